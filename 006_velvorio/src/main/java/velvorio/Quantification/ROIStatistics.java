/*
 * Holds one ROI's measurements as JavaFX observable properties, grouped into descriptive metadata,
 * intensity values, voxel count and volume, texture features and two Patlak values, so UI controls
 * can bind to or observe them. Each property is created once in the constructor and never
 * replaced, since the fields are final. The get and set methods only read and write those
 * properties, so a set notifies any listeners when the value changes. Nothing here computes a
 * statistic; values come from whatever calls the setters. The static getAvailableStatistics tells
 * callers which statistic keys apply to a given series.
 */
package velvorio.Quantification;

import Dicom.DicomSeries;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

public class ROIStatistics {

    //META INFO
    public final SimpleStringProperty Name;
    /**
     * Name, Modality and Tissue hold null strings until their setters run.
     */
    public final SimpleStringProperty Modality;
    public final SimpleStringProperty Tissue;
    /**
     * Elapsed time in whole seconds, kept in an int property that reads 0 until set.
     */
    public final SimpleIntegerProperty SecsSinceStart;

    //CONTRAST PARAMS    
    public final SimpleDoubleProperty Max;
    public final SimpleDoubleProperty Min;
    /**
     * Peak is filled only by callers; getAvailableStatistics lists PEAK solely for PT series that
     * carry peak data.
     */
    public final SimpleDoubleProperty Peak;
    public final SimpleDoubleProperty Mean;
    public final SimpleDoubleProperty Stdev;
    public final SimpleDoubleProperty Cv;

    //MORPHOLOGICAL PARAMS
    public final SimpleIntegerProperty Count;
    public final SimpleDoubleProperty Volume;

    //Radiomics PARAMS
    public final SimpleDoubleProperty Skew;
    public final SimpleDoubleProperty Kurtosis;
    public final SimpleDoubleProperty Energy;
    public final SimpleDoubleProperty Entropy;
    public final SimpleDoubleProperty Homogeneity;
    public final SimpleDoubleProperty Contrast;
    public final SimpleDoubleProperty Correlation;
    public final SimpleDoubleProperty Inversedifference;
    public final SimpleDoubleProperty Autocorrelation;
    public final SimpleDoubleProperty Clustertendency;
    public final SimpleDoubleProperty Clustershade;
    public final SimpleDoubleProperty Clusterprominence;
    public final SimpleDoubleProperty Dissimilarity;

    //FOR PARAMETRIC NUCLEAR IMAGES
    public final SimpleDoubleProperty Patlakx;
    public final SimpleDoubleProperty Patlaky;

    /**
     * The owning ROIObject is fixed at construction and handed back unchanged by getParent;
     * nothing else in this class reads it.
     */
    private final ROIObject parent;
    
    /**
     * Every property is created here whether or not the series offers that statistic, so each
     * numeric one reads 0 and each string one reads null until a setter is called.
     */
    public ROIStatistics(ROIObject _parent) {
        parent = _parent;
        
        Name = new SimpleStringProperty();
        Modality = new SimpleStringProperty();
        Tissue = new SimpleStringProperty();
        SecsSinceStart =new SimpleIntegerProperty();

        //CONTRAST PARAMS    
        Max = new SimpleDoubleProperty();
        Min = new SimpleDoubleProperty();
        Peak = new SimpleDoubleProperty();
        Mean = new SimpleDoubleProperty();
        Stdev = new SimpleDoubleProperty();
        Cv = new SimpleDoubleProperty();
        
        //MORPHOLOGICAL PARAMS
        Count = new SimpleIntegerProperty();
        Volume = new SimpleDoubleProperty();

        //FULL RADIOMICS PARAMS
        Skew = new SimpleDoubleProperty();
        Kurtosis = new SimpleDoubleProperty();
        Energy = new SimpleDoubleProperty();
        Entropy = new SimpleDoubleProperty();
        Homogeneity = new SimpleDoubleProperty();
        Contrast = new SimpleDoubleProperty();
        Correlation = new SimpleDoubleProperty();
        Inversedifference = new SimpleDoubleProperty();
        Autocorrelation = new SimpleDoubleProperty();
        Clustertendency = new SimpleDoubleProperty();
        Clustershade = new SimpleDoubleProperty();
        Clusterprominence = new SimpleDoubleProperty();
        Dissimilarity = new SimpleDoubleProperty();

        Patlakx = new SimpleDoubleProperty();
        Patlaky = new SimpleDoubleProperty();
    }

    /**
     * Builds the statistic keys that apply to a series in a fixed order: MAX and MIN, then PEAK
     * only for PT series with peak data, then MEAN, STDEV, CV, COUNT and VOLUME, then 13 texture
     * keys when radiomics is enabled, then PATLAKX and PATLAKY for parametric series. A CT series
     * without radiomics that is not parametric yields 7 keys; a PT series with peak data,
     * radiomics and parametric data yields 7 + 1 + 13 + 2 = 23.
     */
    public static String[] getAvailableStatistics(DicomSeries ds) {
        List<String> stats = new ArrayList<>();
        
        stats.add("MAX");
        stats.add("MIN");
        // The modality is trimmed and compared ignoring case, so " pt " also counts; a null
        // modality string throws NullPointerException at trim, and the peak data check runs only
        // after the modality matches.
        if (("PT".equalsIgnoreCase(ds.Modality().trim())) && ds.getPEAKData() != null) {
            stats.add("PEAK");
        }
        stats.add("MEAN");
        stats.add("STDEV");
        stats.add("CV");
        stats.add("COUNT");
        stats.add("VOLUME");

        // The texture keys come in this order, which differs from the field declarations
        // (DISSIMILARITY follows CORRELATION), so code relying on key order gets this list's
        // order.
        if (ds.getUseRadiomics()) {
            stats.add("SKEW");
            stats.add("KURTOSIS");
            stats.add("ENERGY");
            stats.add("ENTROPY");
            stats.add("HOMOGENEITY");
            stats.add("CONTRAST");
            stats.add("CORRELATION");
            stats.add("DISSIMILARITY");
            stats.add("INVERSEDIFFERENCE");
            stats.add("AUTOCORRELATION");
            stats.add("CLUSTERTENDENCY");
            stats.add("CLUSTERPROMINENCE");
            stats.add("CLUSTERSHADE");
        }
        if (ds.isParametric()) {
            stats.add("PATLAKX");
            stats.add("PATLAKY");
        }
        // Passing an empty array makes toArray return a new String array sized to the list.
        return stats.toArray(new String[0]);
    }

    public ROIObject getParent() {
        return parent;
    }

    /**
     * The properties are public; if a caller has bound one, its set throws RuntimeException,
     * because JavaFX refuses to set a bound property.
     */
    public void setName(String _name) {
        Name.set(_name);
    }

    public String getName() {
        return Name.get();
    }

    public void setModality(String _modality) {
        Modality.set(_modality);
    }

    public String getModality() {
        return Modality.get();
    }

    public void setTissue(String _tissue) {
        Tissue.set(_tissue);
    }

    public String getTissue() {
        return Tissue.get();
    }

    public void setSecsSinceStart(int _sss) {
        SecsSinceStart.set(_sss);
    }

    public int getSecsSinceStart() {
        return SecsSinceStart.get();
    }
    
    public void setMax(double _max) {
        Max.set(_max);
    }

    /**
     * For a SimpleDoubleProperty, doubleValue returns the same number as get.
     */
    public double getMax() {
        return Max.doubleValue();
    }

    public void setMin(double _min) {
        Min.set(_min);
    }

    public double getMin() {
        return Min.doubleValue();
    }

    public void setPeak(double _peak) {
        Peak.set(_peak);
    }

    public double getPeak() {
        return Peak.doubleValue();
    }
            
    public void setMean(double _mean) {
        Mean.set(_mean);
    }

    public double getMean() {
        return Mean.doubleValue();
    }

    public void setStdev(double _stdev) {
        Stdev.set(_stdev);
    }

    public double getStdev() {
        return Stdev.doubleValue();
    }

    public void setCv(double _cv) {
        Cv.set(_cv);
    }

    public double getCv() {
        return Cv.doubleValue();
    }

    public void setVolume(double _volume) {
        Volume.set(_volume);
    }

    public double getVolume() {
        return Volume.doubleValue();
    }

    /**
     * Count takes an int, so fractional counts cannot be stored here.
     */
    public void setCount(int _count) {
        Count.set(_count);
    }

    public int getCount() {
        return Count.get();
    }

    /**
     * Skew and Kurtosis store the value exactly as given; no range is enforced.
     */
    public void setSkew(double _volume) {
        Skew.set(_volume);
    }

    public double getSkew() {
        return Skew.doubleValue();
    }

    public void setKurtosis(double _volume) {
        Kurtosis.set(_volume);
    }

    public double getKurtosis() {
        return Kurtosis.doubleValue();
    }

    public void setEnergy(double _energy) {
        Energy.set(_energy);
    }

    public double getEnergy() {
        return Energy.doubleValue();
    }

    public void setEntropy(double _entropy) {
        Entropy.set(_entropy);
    }

    public double getEntropy() {
        return Entropy.doubleValue();
    }

    public void setHomogeneity(double _Homogeneity) {
        Homogeneity.set(_Homogeneity);
    }

    public double getHomogeneity() {
        return Homogeneity.doubleValue();
    }

    public void setContrast(double _contrast) {
        Contrast.set(_contrast);
    }

    public double getContrast() {
        return Contrast.doubleValue();
    }

    public void setCorrelation(double _correlation) {
        Correlation.set(_correlation);
    }

    public double getCorrelation() {
        return Correlation.doubleValue();
    }

    public void setInversedifference(double _invDifference) {
        Inversedifference.set(_invDifference);
    }

    public double getInversedifference() {
        return Inversedifference.doubleValue();
    }

    public void setAutocorrelation(double _autocorrelation) {
        Autocorrelation.set(_autocorrelation);
    }

    public double getAutocorrelation() {
        return Autocorrelation.doubleValue();
    }

    public void setDissimilarity(double _dissimilarity) {
        Dissimilarity.set(_dissimilarity);
    }

    public double getDissimilarity() {
        return Dissimilarity.doubleValue();
    }

    public void setClustertendency(double _cluster) {
        Clustertendency.set(_cluster);
    }

    public double getClustertendency() {
        return Clustertendency.doubleValue();
    }

    public void setClustershade(double _clustershade) {
        Clustershade.set(_clustershade);
    }

    public double getClustershade() {
        return Clustershade.doubleValue();
    }

    public void setClusterprominence(double _clusterprominence) {
        Clusterprominence.set(_clusterprominence);
    }

    public double getClusterprominence() {
        return Clusterprominence.doubleValue();
    }

    /**
     * Patlakx and Patlaky are offered by getAvailableStatistics only when the series reports
     * isParametric.
     */
    public void setPatlakx(double _patlakX) {
        Patlakx.set(_patlakX);
    }

    public double getPatlakx() {
        return Patlakx.doubleValue();
    }

    public void setPatlaky(double _patlakY) {
        Patlaky.set(_patlakY);
    }

    public double getPatlaky() {
        return Patlaky.doubleValue();
    }

}
