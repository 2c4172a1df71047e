package brivaNex;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * Table model tailored for VOI display, identification and selection for use in
 * analyzing and assembling heterogenous volumes from a volume of interest file.
 *
 * @see VOIObjVector
 *
 */
class VOIObjTable extends AbstractTableModel {

    /**
     * Column headings. They are always built before the data array, because the width of every
     * data row is taken from headings.length.
     */
    private String[] headings;

    /**
     * Cell cache read by the JTable: one row per VOI object, or four blank rows when no vector was
     * given.
     */
    private final Object[][] data;

    /**
     * VOI object arraylist to be displayed in the table
     */
    private VOIObjVector vObjVector = null;

    /**
     * Raw detector name as passed in. Only the headings see the "PERCIST" to "PEAK" mapping; the
     * "Max" test in getFullDataTable reads this raw value.
     */
    private final String detector;

    private boolean enableTexture = true;

    /**
     * Constructor, generates a new table with VOI object vector and detector
     * type.
     *
     * @param aVObjVector assembled VOI object vector
     * @param theDetector detector name used for the detector value column
     * ("PERCIST" is shown as "PEAK")
     * @param _enableTexture switch to enable displaying texture features
     */
    public VOIObjTable(VOIObjVector aVObjVector, String theDetector, 
            double x, double y, double z, boolean _enableTexture) {
        vObjVector = aVObjVector;
        this.detector = theDetector;
        // Must be assigned before the column names are built, since it decides whether the four
        // texture columns exist.
        this.enableTexture = _enableTexture;
        // Converts a voxel of x*y*z cubic millimeters to cubic centimeters. For example, 4 x 4 x 2
        // mm gives 32 mm³, which is 0.032 cc.
        double cell_volume = ((x*y*z)/1000);

        if (vObjVector == null) {
            // The detector name must not be null here. The empty table from VOIObjVector passes
            // "Detector".
            setEmptyTableColumnNames(detector.equalsIgnoreCase("PERCIST") ? "PEAK" : detector);
            data = getEmptyTable();
        } else {
            // Headings come first because getFullDataTable sizes each row from them.
            setColumnNames(detector.equalsIgnoreCase("PERCIST") ? "PEAK" : detector);
            data = getFullDataTable(cell_volume);
        }
    }

    /**
     * Private method for setting the table column headers based on selected and
     * displayed detector values and columns of interest. Default display
     * selections are USE (boolean), Object (#0001 - #9999), Classification
     * (text), MAX, MEAN, SD, COUNT, Volume (cc), TLG, SKEW, KURTOSIS
     * and CV.
     *
     * @param detector detector name used for the detector value column
     */
    private void setColumnNames(String detector) {
        // The order here must match the fill order in getFullDataTable. That gives 12 columns, 13
        // with a separate detector column, plus 4 when texture is enabled.
        ArrayList<String> myColumns = new ArrayList<>();
        myColumns.add("Use");
        myColumns.add("Object");
        myColumns.add("Class");
        // A "Max" detector would duplicate the Max column, so it is not added twice.
        if(!detector.equalsIgnoreCase("Max"))
            myColumns.add(detector);
        myColumns.add("Max");
        myColumns.add("Mean");
        myColumns.add("SD");
        myColumns.add("Count");
        myColumns.add("Volume (cc)");
        myColumns.add("TLG");
        myColumns.add("Skew");
        myColumns.add("Kurtosis");
        myColumns.add("CV");
        if(enableTexture){
            myColumns.add("ASM");
            myColumns.add("IDM");
            myColumns.add("Energy");
            myColumns.add("Entropy");
        }
        headings = myColumns.toArray(new String[0]);
    }

    /**
     * Private method for setting the table column headers based on selected and
     * displayed detector values and columns of interest. Default display
     * selections are USE (boolean), Object (#0001 - #9999), Classification
     * (text), MAX, MEAN, SD, COUNT, Volume (cc), TLG, SKEW, KURTOSIS
     * and CV.
     *
     * @param detector detector name used for the detector value column
     */
    private void setEmptyTableColumnNames(String detector) {
        ArrayList<String> myColumns = new ArrayList<>();
        myColumns.add("Use");
        myColumns.add("Object");
        myColumns.add("Class");
        if(!detector.equalsIgnoreCase("Max"))
            myColumns.add(detector);
        myColumns.add("Max");
        myColumns.add("Mean");
        myColumns.add("SD");
        myColumns.add("Count");
        myColumns.add("Volume (cc)");
        myColumns.add("TLG");
        myColumns.add("Skew");
        myColumns.add("Kurtosis");
        myColumns.add("CV");
        if(enableTexture){
            myColumns.add("ASM");
            myColumns.add("IDM");
            myColumns.add("Energy");
            myColumns.add("Entropy");
        }
        headings = myColumns.toArray(new String[0]);
    }

    /**
     * Private function for creating a default empty table based on the heading
     * columns described in the setColumnNames method.
     *
     * @return Table with all blank rows and columns
     *
     */
    private Object[][] getEmptyTable() {
        // Four placeholder rows. getColumnClass reads row 0, so at least one row is needed, and
        // every column then reports String.
        Object[][] emptyData = new Object[4][this.headings.length];
        for (Object[] row : emptyData) {
            for (int col = 0; col < emptyData[0].length; col++) {
                row[col] = "";
            }
        }
        return emptyData;
    }

    /**
     * Private function for creating a detector based output table based on the
     * heading columns described in the setColumnNames method.
     *
     * @param cell_volume per cell volume in cubic centimeters
     * @return Table with all statistics for all VOI in VOI object vector.
     *
     */
    private Object[][] getFullDataTable(double cell_volume) {
        if (vObjVector != null) {
            // One row per object. The row width comes from headings and must equal the number of
            // cells written below.
            Object[][] fulldata = new Object[vObjVector.size()][this.headings.length];
            int row = 0;
            int col;
            for (VOIObject aVObj : vObjVector) {
                col = 0;
                VOIObject voi = aVObj;
                fulldata[row][col++] = voi.getUseInAssembly(); // USE
                // Labels are 1-based list positions, e.g. row 0 becomes "#0001".
                // VOIObjVector.getVOIObject parses them back to an index.
                fulldata[row][col++] = String.format("#%04d", row + 1); // OBJECT
                fulldata[row][col++] = voi.getVOIClass(); // CLASS
                // Same test as in setColumnNames, so the later cells stay under their headings.
                if(!detector.equalsIgnoreCase("Max"))
                    fulldata[row][col++] = voi.getDetectorValue();
                fulldata[row][col++] = voi.getMax(); // Max
                fulldata[row][col++] = voi.getMean(); // MEAN
                fulldata[row][col++] = voi.getMeanSD(); // SD
                fulldata[row][col++] = voi.getCount(); // COUNT
                // Voxel count times voxel volume. For example, 250 voxels x 0.032 cc gives 8.0 cc.
                fulldata[row][col++] = voi.getCount() * cell_volume; // VOLUME
                fulldata[row][col++] = voi.getTLG(); // TLG
                fulldata[row][col++] = voi.getSkew(); // SKEW
                fulldata[row][col++] = voi.getKurtosis(); // KURTOSIS
                fulldata[row][col++] = voi.getCV(); // CV
                // Must mirror the enableTexture block in setColumnNames, or the row width would
                // not match.
                if(enableTexture){
                    fulldata[row][col++] = voi.getASM();
                    fulldata[row][col++] = voi.getIDM();
                    fulldata[row][col++] = voi.getEnergy();
                    fulldata[row][col++] = voi.getEntropy();
                }
                row++;
            }
            return fulldata;
        } else {
            return null;
        }
    }

    /**
     * Method for getting the column name for a selected column.
     *
     * @return String containing the name of the column specified by int col
     *
     */
    @Override
    public String getColumnName(int col) {
        return headings[col];
    }

    /**
     * Method for getting the class for a given column, based on the first
     * element in the chosen column.
     *
     * @return classname of objects in a chosen column
     */
    @Override
    public Class getColumnClass(int c) {
        // Takes the type of whatever row 0 holds in that column. It needs at least one row and a
        // non-null value in row 0.
        return getValueAt(0, c).getClass();
    }

    /**
     * Method to make specific columns eligible for cell editing.
     *
     * @return Boolean for whether or not a cell can be edited
     */
    @Override
    public boolean isCellEditable(int row, int col) {
        //Note that the data/cell address is constant, 
        //no matter where the cell appears onscreen.
        return col == 0 || col == 2;
    }
    
    /**
     * Method called to change the value of the selected row and column being 
     * edited.
     * @param aValue
     * @param rowIndex row index
     * @param columnIndex column index
     */
    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex){
        // Only Use (0) and Class (2) are editable. Both come before the optional detector and
        // texture columns, so their positions never shift.
        if (columnIndex == 0){
            // With no vector, which is the blank placeholder table, edits are ignored.
            if(vObjVector!=null){
                // The value must be a Boolean for this column, otherwise the cast throws
                // ClassCastException.
                Boolean newValue = (Boolean)aValue;
                // The row index is used directly as the vector index. This holds only while the
                // vector keeps the order it had when the table was built.
                VOIObject voi = vObjVector.get(rowIndex);
                voi.setUseInAssembly(newValue);
                // Both the VOI object and the cached cell are updated, so later reads of this
                // model agree with the object.
                data[rowIndex][columnIndex] = newValue;
                fireTableCellUpdated(rowIndex, columnIndex);
            }
        } else if (columnIndex == 2){
            if(vObjVector!=null){
                String newValue = (String)aValue;
                VOIObject voi = vObjVector.get(rowIndex);
                voi.setVOIClass(newValue);
                data[rowIndex][columnIndex] = newValue;
                fireTableCellUpdated(rowIndex, columnIndex);
            }
        }
    }

    /**
     * Method for getting the row count.
     *
     * @return number of rows in table
     */
    @Override
    public int getRowCount() {
        // This is 4 for the placeholder table.
        return data.length;
    }

    /**
     * Method for getting the column count.
     *
     * @return number of columns in table
     */
    @Override
    public int getColumnCount() {
        return headings.length;
    }

    /**
     * Method for getting the value for a selected cell.
     *
     * @return object contained in the selected cell
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        return data[rowIndex][columnIndex];
    }
}
