/*
 * A tree node for one patient. When it is populated with a live connection, it rebuilds its
 * children as study nodes fetched by its patient ID, and each study is populated in turn.
 */
package velvorio.Dialogs;

import java.sql.Connection;

/**
 * PatientNode:
 * Represents the Database ID of the patient and links to a list of
 * StudyNode(s)
 */
class PatientNode extends NodeClass
{
    private String patientID="";
    public PatientNode(String descriptor, String aPatientID)
    {
        super(descriptor);
        patientID = aPatientID;
    }
    public String getPatientID()
    {
        return patientID;
    }
    @Override
    public void populate(Connection conn)
    {
        if(conn != null)
            {
            // Clearing first means a repeated populate replaces the study list rather than
            // appending duplicates. A null connection leaves the existing children untouched.
            getChildren().clear();
            String[][] studies = SQLDBbuilder.getStudyRows(conn, getPatientID());
            if(studies != null)
                for(String[] study:studies)
                    {
                        StudyNode sn = new StudyNode(study[2], study[3], study[0], study[1]);
                        sn.populate(conn);
                        getChildren().add(sn);
                    }
            }
    }
}
