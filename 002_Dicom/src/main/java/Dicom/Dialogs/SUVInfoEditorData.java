package Dicom.Dialogs;

import java.time.LocalDate;
import java.time.LocalTime;

/**
 * Class of Data for Use in SUVInfoEditorDialog Display and Editing.
 * 
 */
public class SUVInfoEditorData {
    
    public double pWeight = 0;
    public double pHeight = 0;
    public String pSex = "O";
    /**
     * Defaults are the epoch date, midnight time of injection, zero weight, height and half-life,
     * and sex "O".
     */
    public LocalDate pAcqDate = LocalDate.ofEpochDay(0);
    public LocalTime pTOI = LocalTime.MIN;
    public String pRadiopharmaceutical = "";
    public String pRadioisotope = "";
    public float pRadioisotopeHalflife = 0.f;
 
}
