/*
 * Immutable bundle of texture analysis settings: a Global or Local domain, a gray level count, a
 * gray level width, and flags for variable bin size, forced symmetry and quantization
 * normalization. TextureDlg takes one to seed its controller and returns one on Apply.
 */
package velvorio.Dialogs;

public class TextureData
{
   public enum Domain {Global, Local};
   private final Domain domain;
   /**
    * Held as a short, so the level count is limited to at most 32767.
    */
   private final short LevelsOfGray;
   private final float GrayLevelWidth;
   private final boolean UseVariableGrayLevelBinSize;
   private final boolean ForceSymmetry;
   private final boolean QuantizationNormalization;
    
   public TextureData(Domain _domain, short _levelsOfGray, float _grayLevelWidth, boolean _useVariableGrayLevelBinSize, boolean _forceSymmetry, boolean _quantNormalize)
   {
      domain = _domain;
      LevelsOfGray = _levelsOfGray;
      GrayLevelWidth = _grayLevelWidth;
      UseVariableGrayLevelBinSize = _useVariableGrayLevelBinSize;
      ForceSymmetry = _forceSymmetry;
      QuantizationNormalization = _quantNormalize;
   }
   
   public Domain getDomain()
   {
      return domain;
   }

   public short getLevelsOfGray()
   {
      return LevelsOfGray;
   }

   public float getGrayLevelWidth()
   {
      return GrayLevelWidth;
   }

   public boolean getUseVariableGrayLevelBinSize()
   {
      return UseVariableGrayLevelBinSize;
   }

   public boolean forceSymmetry()
   {
      return ForceSymmetry;
   }
   
   public boolean quantizationNormalization()
   {
      return QuantizationNormalization;
   }
}
