/*
 * Tree node for one database. When populated, it rebuilds its children as patient nodes from the
 * rows returned for the current sort order, and populates each child with the same connection.
 */
package velvorio.Dialogs;

import java.sql.Connection;

class DatabaseNode extends NodeClass {
	private String dbName = "";
	private SQLDBbuilder.DBSORTORDER SortOrder = SQLDBbuilder.DBSORTORDER.PatientNam;
	
	DatabaseNode(String defCatalog) {
		super(defCatalog);
		dbName = defCatalog;
	}
	
	public String getDBName() {
		return dbName;
	}
	
	/**
	 * Does not refresh the children; call populate again to relabel them.
	 */
	public SQLDBbuilder.DBSORTORDER setSortOrder(SQLDBbuilder.DBSORTORDER _order) {
		return SortOrder = _order;
	}
	
	public SQLDBbuilder.DBSORTORDER getSortOrder() {
		return SortOrder;
	}
	
	@Override
	public void populate(Connection conn) {
		if (conn != null) {
			getChildren().clear();
			
			String[][] patients = SQLDBbuilder.getPatientRows(conn, getSortOrder());
			if (patients != null) {
				for (String[] patient : patients) {
					String formatter = "%s [%s] (%s)";
					String descriptor;
					switch (getSortOrder()) {
						case PatientNam:
							// For a row {"A","B","C"} this gives "B [A] (C)", while the PatientID
							// case gives "A [B] (C)"; PatientNode always receives the first
							// column.
							descriptor = String.format(formatter, patient[1], patient[0], patient[2]);
							break;
							
						case PatientID:
							descriptor = String.format(formatter, patient[0], patient[1], patient[2]);
							break;

						default:
							throw new UnsupportedOperationException("Unsupported Sort Order requested!");
					}
					
					PatientNode pn = new PatientNode(descriptor, patient[0]);
					pn.populate(conn);
					getChildren().add(pn);
				}
			}
		}
	}
}
