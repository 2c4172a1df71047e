/*
 * Represents one study in the tree and, on populate, rebuilds its children as SeriesNode entries
 * from the series rows stored under its study instance key.
 */
package velvorio.Dialogs;

import java.sql.Connection;

class StudyNode extends NodeClass
{
   private String studyID = "";
   
   public StudyNode(String studyDesc, String aStudyID, String studyDate, String studyTime)
   {
      super(String.format("%s %s : %s", studyDate, studyTime, studyDesc));
      studyID = aStudyID;
   }
   
   public String getStudyID()
   {
      return studyID;
   }

   @Override
   public void populate(Connection conn)
   {
      if(conn!=null)
      {
         // Clearing first makes repeated populate calls replace the series children rather than
         // add duplicates, and a null result from getSeriesRows leaves the list empty.
         getChildren().clear();
         String[][] series = SQLDBbuilder.getSeriesRows(conn, getStudyID());
         if(series!=null)
         {
            for(String[] serie : series)
            {  // seriesDate, seriesTime, modality, seriesDesc, seriesInst 
               // Row indices are reordered because the SeriesNode constructor takes description,
               // key, date, time and then modality.
               SeriesNode sn = new SeriesNode(serie[3], serie[4], serie[0], serie[1], serie[2]);
               getChildren().add(sn);
            }
         }
      }
   }
}
