/*
 * Holds one imaging series as a tree node, keeping its series instance key and modality beside a
 * display label built from date, time, modality and description.
 */
package velvorio.Dialogs;

import java.sql.Connection;

class SeriesNode extends NodeClass 
{
   private String seriesID = "";
   private String modality = "";   // modality = format [ CT, MR, USE, etc]
   
   public SeriesNode(String seriesDescription, String aSeriesID, String seriesDate, String seriesTime, String aModality)
   {
      // The label reads date, time, bracketed modality, then description, so date "D", time "T",
      // modality "MR" and description "Head" give "D T [MR] Head".
      super(String.format("%s %s [%s] %s", seriesDate, seriesTime, aModality, seriesDescription));
      seriesID = aSeriesID;
      modality = aModality;
   }
   
   public String getSeriesID()
   {
      return seriesID;
   }
   
   public String getModality()
   {
      return modality;
   }

   @Override
   public void populate(Connection conn)
   {
      throw new UnsupportedOperationException("Not supported yet.");
   }
}
