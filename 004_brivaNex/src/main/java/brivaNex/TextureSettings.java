/*
 * Holds nine texture-analysis options in private fields with only getters, so a value is fixed
 * once a constructor has run. The no-argument constructor sets the defaults, and the full
 * constructor starts from those defaults and then overwrites every field.
 */
package brivaNex;

public class TextureSettings {

  private boolean globalDomain;
  private boolean fixedLevelConstraint;
  private short fixedGrayLevels;
  private double varGrayLevelDepth;
  private int theta;
  private boolean thetaInclusive;
  private boolean voxelIsIsotropic;
  private boolean forceSymmetry;
  private boolean limitCOtoVOI;

  public TextureSettings() {
    globalDomain = true;
    fixedLevelConstraint = true;
    // Default of 64 gray levels, used together with fixedLevelConstraint = true.
    fixedGrayLevels = 64;
    varGrayLevelDepth = 0.5;
    theta = 1;
    thetaInclusive = false;
    voxelIsIsotropic = false;
    forceSymmetry = false;
    limitCOtoVOI = false;
  }

  public TextureSettings(
          boolean _globalDomain,
          boolean _fixedLevelConstraint,
          short _fixedGrayLevels,
          double _varGrayLevelDepth,
          int _theta,
          boolean _thetaInclusive,
          boolean _voxelIsIsotropic,
          boolean _forceSymmetry,
          boolean _limitCOtoVOI) {
    // Every field is reassigned below, so the call to this() only matters if a field is added
    // later without a matching parameter.
    this();
    globalDomain = _globalDomain;
    fixedLevelConstraint = _fixedLevelConstraint;
    fixedGrayLevels = _fixedGrayLevels;
    varGrayLevelDepth = _varGrayLevelDepth;
    theta = _theta;
    thetaInclusive = _thetaInclusive;
    voxelIsIsotropic = _voxelIsIsotropic;
    forceSymmetry = _forceSymmetry;
    limitCOtoVOI = _limitCOtoVOI;
  }

  public boolean isDomainGlobal() {
    return globalDomain;
  }

  public boolean isLevelConstraintFixed() {
    return fixedLevelConstraint;
  }

  public short getGrayLevels() {
    return fixedGrayLevels;
  }

  public double variableGrayLevelDepth() {
    return varGrayLevelDepth;
  }

  public int getTheta() {
    return theta;
  }

  public boolean isThetaInclusive() {
    return thetaInclusive;
  }

  public boolean isVoxelIsotropic() {
    return voxelIsIsotropic;
  }

  public boolean isSymmetryForced() {
    return forceSymmetry;
  }

  public boolean isCOlimitedToVOI() {
    return limitCOtoVOI;
  }
}
