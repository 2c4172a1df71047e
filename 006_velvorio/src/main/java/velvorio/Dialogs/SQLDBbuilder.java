package velvorio.Dialogs;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import lordeVia.DBTools;
import lordeVia.dbTableIntegrity;

/**
 * Static helpers that read the patient, study, series and image tables one level at a time. Each
 * study and series row carries the instance key that the next level down is searched by.
 */
public class SQLDBbuilder implements dbTableIntegrity
{
   // values to provide sorting ability for the patient list
   public enum DBSORTORDER { PatientNam, PatientID }
   
   public static final String sqlIdentity = "SELECT @@identity"; //necessary for retrieving last auto-incremented field
   /**
    * Pairs of column name and SQL type. The [i][0] names are spliced into getPatientIdx, so
    * reordering these rows changes that query.
    */
   public static final String[][] tblDefPatient   = {{"PatientID", "VARCHAR (64)"}, 
                                                    {"PatientNam", "VARCHAR (64) NOT NULL"},
                                                    {"PatientSex", "VARCHAR (16)"}};
   
   // SELECT PatientID FROM PATIENTS WHERE PatientNam='%s' AND PatientSex='%s'
   public static final String getPatientIdx  = "SELECT ".concat(tblDefPatient[0][0]).concat(" FROM PATIENTS WHERE ") + 
                                               tblDefPatient[1][0] + "='%s' AND " + tblDefPatient[2][0] + "='%s'";
   
   // interrogate the database for patient info   
   public static final String getPatientRows = "SELECT PatientID, PatientNam, PatientSex FROM DICOMPatients";
   /**
    * The PatientID column links each study to its patient. StudyDate is a fixed eight characters,
    * so sorting it as text in getStudyRows gives date order for DICOM year-month-day dates.
    */
   public static final String[][] tblDefStudy = {{"StudyInsta",     "VARCHAR (64)"},
                                                 {"StudyDate",      "CHAR (8)"},
                                                 {"StudyTime",      "VARCHAR (16)"},
                                                 {"StudyDescr",     "VARCHAR (64)" },
                                                 {"PatientID",      "VARCHAR (64)"}};   // primary table id for each patient
   // given an instance of a patient, get a list of all study instances
   public static final String getStudyRows  = "SELECT StudyInsta, StudyDate, StudyTime, StudyDescr FROM DICOMStudies WHERE PatientID='%s' ORDER BY StudyDate";

   /**
    * The StudyInsta column ties each series to the study row with the same StudyInsta.
    */
   public static final String[][] tblDefSeries = {{"SeriesInst",      "VARCHAR (64)"},
                                                  {"SeriesDate",      "CHAR (8)"},
                                                  {"SeriesTime",      "VARCHAR (16)"},
                                                  {"Modality",        "VARCHAR (16)"},
                                                  {"SeriesDesc",      "VARCHAR (64)" },
                                                  {"StudyInsta",      "VARCHAR (64)"}};  // primary table id for each study
   // given an instance of the patient study, get a list of all series objects
   public static final String getSeriesRows  = "SELECT SeriesInst, SeriesDate, SeriesTime, SeriesDesc, Modality FROM DICOMSeries WHERE StudyInsta='%s' ORDER BY SeriesTime";

   /**
    * Each row links one stored file name to a series. getImageRows joins the name to a base
    * folder.
    */
   public static final String[][] tblDefImages = {{"SeriesInst",      "VARCHAR (64)"},
                                                  {"ObjectFile",      "VARCHAR (254)"}};
   // given an instance of a series, get a list of all image files
   public static final String getImageRows  = "SELECT ObjectFile FROM DICOMImages WHERE SeriesInst='%s'";

   /**
    * Returns one {PatientID, PatientNam, PatientSex} array per row. Returns null if conn is null,
    * the table is missing or the query fails. An empty table gives an empty array, not null.
    */
   public static String[][] getPatientRows(Connection conn, DBSORTORDER order)
   {
      if(conn != null && DBTools.tableExists(conn, "DICOMPatients"))
      {
         // order.name() goes straight into ORDER BY, so enum constants must match column names
         // exactly. A null order adds no ORDER BY clause.
         String sqlStr = "SELECT PatientID, PatientNam, PatientSex FROM DICOMPatients".concat(order!=null?" ORDER BY "+order.name():"");
         try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sqlStr))
         {
            ArrayList<String[]> results = new ArrayList<String[]>();
            String PID, name, sex;
            while(rs.next())
            {
               PID = rs.getString(1);  // PatientID
               name = rs.getString(2); // PatientName
               sex = rs.getString(3);
               String[] entry = {PID, name, sex};
               results.add(entry);
            }
            return results.toArray(new String[][]{});
         } 
         catch (SQLException ex) 
         {
            Logger.getLogger(SQLDBbuilder.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
         }
      }
      return null;
   }

   /**
    * Returns {StudyDate, StudyTime, StudyDescr, StudyInsta} per study, earliest date first. The
    * key moves to index 3 for callers. The null rules are the same as getPatientRows.
    */
   public static String[][] getStudyRows(Connection conn, String patID)
   {
      if(conn != null && DBTools.tableExists(conn, "DICOMStudies"))
      {
         String sqlStr = "SELECT StudyInsta, StudyDate, StudyTime, StudyDescr FROM DICOMStudies WHERE PatientID=? ORDER BY StudyDate";
         try (PreparedStatement st = conn.prepareStatement(sqlStr))
         {
            // the id is bound as a query parameter
            st.setString(1, patID);
            ResultSet rs = st.executeQuery();
            ArrayList<String[]> results = new ArrayList<String[]>();
            while(rs.next())
            {
               String studyInst = rs.getString(1);  // ID instance (key for next search)
               String studyDate = rs.getString(2);
               String studyTime = rs.getString(3);
               String studyDesc = rs.getString(4);
               String[] entry = {studyDate, studyTime, studyDesc, studyInst};
               results.add(entry);
            }
            return results.toArray(new String[][]{});
         } 
         catch (SQLException ex) 
         {
            Logger.getLogger(SQLDBbuilder.class.getName()).log(Level.SEVERE, null, ex);
         }
      }
      return null;
   }

   /**
    * Returns five strings per series, ordered by SeriesTime alone. The null rules are the same as
    * getPatientRows.
    */
   public static String[][] getSeriesRows(Connection conn, String studyInstance)
   {
      if(conn != null && DBTools.tableExists(conn, "DICOMSeries"))
      {
         String sqlStr = "SELECT SeriesInst, SeriesDate, SeriesTime, SeriesDesc, Modality FROM DICOMSeries WHERE StudyInsta=? ORDER BY SeriesTime";
         try (PreparedStatement st = conn.prepareStatement(sqlStr))
         {
            // the id is bound as a query parameter
            st.setString(1, studyInstance);
            ResultSet rs = st.executeQuery();
            ArrayList<String[]> results = new ArrayList<String[]>();
            while(rs.next())
            {
               String seriesInst = rs.getString(1);  // ID instance (key for next search)
               String seriesDate = rs.getString(2);
               String seriesTime = rs.getString(3);
               // Column 4 of the SELECT is SeriesDesc and column 5 is Modality. So entry[2] holds
               // Modality and entry[3] holds SeriesDesc. StudyNode reads them in that order.
               String seriesDesc = rs.getString(4);
               String modality   = rs.getString(5);
               String[] entry = {seriesDate, seriesTime, modality, seriesDesc, seriesInst}; // last item needed for image search
               results.add(entry);
            }
            return results.toArray(new String[][]{});
         } 
         catch (SQLException ex) 
         {
            Logger.getLogger(SQLDBbuilder.class.getName()).log(Level.SEVERE, null, ex);
         }
      }
      return null;
   }

   /**
    * Returns full paths built as pathTo, then File.separator, then the stored name. For example,
    * "/data" and "a.dcm" give "/data/a.dcm" on Unix. pathTo must be non-null once any row is
    * found.
    */
   public static String[] getImageRows(Connection conn, String seriesInstance, String pathTo)
   {
      if(conn != null && DBTools.tableExists(conn, "DICOMImages"))
      {
         String sqlStr = "SELECT ObjectFile FROM DICOMImages WHERE SeriesInst=?";
         try (PreparedStatement st = conn.prepareStatement(sqlStr))
         {
            // the id is bound as a query parameter
            st.setString(1, seriesInstance);
            ResultSet rs = st.executeQuery();
            ArrayList<String> results = new ArrayList<String>();
            while (rs.next()) 
            {
                String objectFile = pathTo.concat(File.separator).concat(rs.getString(1));
                results.add(objectFile);
            }
            return results.toArray(new String[]{});
         } 
         catch (SQLException ex) 
         {
            Logger.getLogger(SQLDBbuilder.class.getName()).log(Level.SEVERE, null, ex);
         }
      }
      return null;
   }

}
