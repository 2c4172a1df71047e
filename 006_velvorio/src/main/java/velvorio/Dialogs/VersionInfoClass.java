/*
 * Holds a major, minor and sub version number with a suffix, formats them as text, and can copy
 * all four from another instance.
 */
package velvorio.Dialogs;

public class VersionInfoClass
{
   private int MajorVersion;
   private int MinorVersion;
   private int SubVersion;
   private String Suffix;
   public VersionInfoClass(int _majorVersion, int _minorVersion, int _subVersion, String _suffix)
   {
      MajorVersion = _majorVersion;
      MinorVersion = _minorVersion;
      SubVersion = _subVersion;
      Suffix = _suffix;
   }
   
   public String getVersionString()
   {
      // The sub version is zero padded to two digits, so 1, 4, 7 and "beta" give "1.4.07 (beta)".
      return String.format("%d.%d.%02d (%s)", MajorVersion, MinorVersion, SubVersion, Suffix);
   }
   
   public void setData(VersionInfoClass _vic)
   {
      MajorVersion = _vic.MajorVersion;
      MinorVersion = _vic.MinorVersion;
      SubVersion = _vic.SubVersion;
      Suffix = _vic.Suffix;
   }
}
