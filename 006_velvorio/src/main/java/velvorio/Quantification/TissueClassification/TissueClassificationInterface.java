package velvorio.Quantification.TissueClassification;

/**
 * Shared constants; DEFAULT_FAMILY is the family name getDefaultTissueClassFamily matches,
 * ignoring case.
 */
public interface TissueClassificationInterface {
    public final static String BACKGROUND = "Background";
    public final static String NOMINAL = "Nominal";  
    public final static String DEFAULT_FAMILY = "F18-FDG";
    
}
