/*
 * Collects the DICOM images of one series and turns them into a 4D volume indexed by time point,
 * slice, row and column. Add and ForceAdd fill the map. SortedImageSet groups the images into
 * per-time-point slice sets, and nearly every header accessor, geometry method and pixel reader
 * takes its values from that grouping. staticInitializer has to run before pixel values, min/max,
 * PEAK or MIP data are read: it fills the normalized array from raw pixels, rescale slope and
 * intercept, and per-frame decay factors. The display source chooses which 4D array (native,
 * summed, slope, intercept, correlation, filtered, image-math or Patlak) is returned, ranged,
 * scaled by the unit factor and painted into cached JavaFX images. Many values are cached lazily
 * in fields, and only some of those caches are cleared when units, SUV data or the display source
 * change.
 */
package Dicom;

import Dicom.Dialogs.SUVInfoEditorData;
import Dicom.Dialogs.SUVInfoEditorDialog;

import Interfaces.OneVariableFunction;

import brivaNex.DisplaySource;
import brivaNex.FilterInterface;
import brivaNex.ImageMathOps;
import brivaNex.LUT.LUTObject;
import brivaNex.MIP;
import brivaNex.MatrixOps;
import brivaNex.Sampler;
import brivaNex.SamplerInterface;
import brivaNex.quant.InputFunction;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.geometry.Point3D;
import javafx.scene.control.Dialog;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;

/**
 * The map key is the SOP instance UID, so the map's own order is string order of UIDs, not spatial
 * or temporal order. Geometry and pixel order come from SortedImageSet, while a few accessors such
 * as Rows, Columns, Units and Modality read firstEntry directly, which takes for granted that
 * every image shares those header values.
 */
public class DicomSeries extends TreeMap<String, DicomImage> implements DisplaySource {

    private static final Logger LOGGER = Logger.getLogger(DicomSeries.class.getName());
    private static final long serialVersionUID = 1L;
    /**
     * When true, PatientName, PatientInitials and PatientMRN return fixed placeholder strings
     * instead of reading the header.
     */
    private boolean DEIDENTIFY = false;

    /**
     * Chooses between the executor-based and the single-threaded paths for PEAK and MIP
     * computation on every call, so a change to the thread manager state affects the next
     * computation.
     */
    public static boolean getMP() {
        return ThreadManager.getMultiThreadedState();
    }

    /**
     * The display list starts with NATIVE only; derived sources are appended later by
     * getDisplayableData. The listener clears the cached decay factors whenever the units label
     * changes, including label changes made by setDisplaySource, so the next getImageDecayFactors
     * call rebuilds them from the current baseline time.
     */
    public DicomSeries() {
        displayableData = FXCollections.observableArrayList(DISPLAY_SOURCE.NATIVE.toString());
        imageUnits.addListener(evt -> {
            _imgDecayFactors = null;
        });

    }

    /**
     * Only binds the series UID; the given image is not stored, so callers must still pass it to
     * Add. After this, Add rejects images of any other series and ForceAdd rejects everything.
     */
    public DicomSeries(DicomImage di) {
        this();
        _seriesInstanceUID = di.SeriesInstanceUID();
    }
    /**
     * Null means unbound: Add then accepts any image, and ForceAdd stores images only while this
     * stays null.
     */
    private String _seriesInstanceUID = null;
    /**
     * Index into SortedImageSet used by the per-time-point accessors and the frame renderers; it
     * changes only through setTimePoint, which keeps it in range.
     */
    private int currentTimePoint = 0;

    /**
     * Set by ForceAdd. It makes getSourceSet order images by acquisition time (except for MR) and
     * makes requiresDecayCorrection true for PT data whose units qualify, whatever the header
     * decay correction says.
     */
    protected boolean aggregateSeries = false;

    protected DISPLAY_SOURCE sourceForDisplay = DISPLAY_SOURCE.NATIVE;

    private ObservableList<String> displayableData;

    private boolean calcPEAK = false;
    private boolean calcRadiomics = false;

    /**
     * Returns false and stores nothing when a series UID is bound and differs from the image's. An
     * image whose SOP instance UID is already present takes the place of the stored one, so
     * duplicates never grow the map. Cached grouping, sizes and pixel arrays are not cleared here,
     * so every image must be added before the first accessor runs.
     */
    public Boolean Add(DicomImage di) {
        if ((_seriesInstanceUID != null) && (!_seriesInstanceUID.equals(di.SeriesInstanceUID()))) {
            return false;
        }
        if (containsKey(di.SOPInstanceUID())) {
            replace(di.SOPInstanceUID(), di);
        } else {
            put(di.SOPInstanceUID(), di);
        }
        return true;
    }

    /**
     * Marks the series as an aggregate even when the image is rejected. It stores only while no
     * series UID is bound, which lets images from different series share one map when it was built
     * with the no-argument constructor.
     */
    public Boolean ForceAdd(DicomImage di) {
        aggregateSeries = true;
        if (_seriesInstanceUID == null) {
            if (containsKey(di.SOPInstanceUID())) {
                replace(di.SOPInstanceUID(), di);
            } else {
                put(di.SOPInstanceUID(), di);
            }
            return true;
        }
        return false;
    }

    public void DeIdentify(boolean _deidentify) {
        DEIDENTIFY = _deidentify;
    }

    /**
     * Study-level values come from the first image of time point 0. An empty map fails here,
     * because building the sorted set calls firstEntry().getValue() on a null entry.
     */
    public String StudyUID() {
        DicomField df = SortedImageSet().get(0).first().getField(Tag.StudyInstanceUID);
        if (df != null) {
            return df.getDataAsString().trim();
        }
        return "";
    }

    public String StudyDescription() {
        DicomField df = SortedImageSet().get(0).first().getField(Tag.StudyDescription);
        if (df != null) {
            return df.getDataAsString().trim();
        }
        return "";
    }

    /**
     * Series values come from the current time point, because an aggregate series can hold images
     * from several series, one group per time point.
     */
    public String SeriesUID() {
        DicomField df = SortedImageSet().get(currentTimePoint).first().getField(Tag.SeriesInstanceUID);
        if (df != null) {
            return df.getDataAsString().trim();
        }
        return "";
    }

    /**
     * The time point is not range-checked; an index outside SortedImageSet raises
     * IndexOutOfBoundsException from ArrayList.get.
     */
    public String SeriesUID(int timepoint) {
        DicomField df = SortedImageSet().get(timepoint).first().getField(Tag.SeriesInstanceUID);
        if (df != null) {
            return df.getDataAsString().trim();
        }
        return "";
    }

    public String SeriesDescription() {
        DicomField df = SortedImageSet().get(currentTimePoint).first().getField(Tag.SeriesDescription);
        if (df != null) {
            return df.getDataAsString().trim();
        }
        return "";
    }

 /**
  * Resolution rule shared by the date and time helpers. A non-null override replaces the cached
  * value unless it lies in the future, in which case the cache is dropped. A null or MIN value is
  * then replaced from the header field, or by MIN when there is no field. Example: an override one
  * hour ahead of now is discarded, so the header value is returned instead. Callers store the
  * result, so an accepted override stays in place on later calls.
  */
 private LocalDateTime getDateTime(DicomField df, LocalDateTime theDateTime, LocalDateTime override) {
        if (override != null) {
            theDateTime = override.isAfter(LocalDateTime.now()) ? null : override;
        }
        if ((theDateTime == null) || (theDateTime.equals(LocalDateTime.MIN))) {
            theDateTime = df != null ? df.getDT() : LocalDateTime.MIN;
        }
        return theDateTime;
    }

    /**
     * Same rule for times of day. The future check compares only the clock time, so at 10:00 an
     * override of 14:30 is rejected and the header time is used, even if the scan was on an
     * earlier day.
     */
    private LocalTime getTime(DicomField df, LocalTime theTime, LocalTime override) {
        if (override != null) {
            theTime = override.isAfter(LocalTime.now()) ? null : override;
        }
        if ((theTime == null) || (theTime.equals(LocalTime.MIN))) {
            theTime = df != null ? df.getTM() : LocalTime.MIN;
        }
        return theTime;
    }

    /**
     * Same rule for dates: an override after today is ignored and the header date is read.
     */
    private LocalDate getDate(DicomField df, LocalDate theDate, LocalDate override) {
        if (override != null) {
            theDate = override.isAfter(LocalDate.now()) ? null : override;
        }
        if ((theDate == null) || (theDate.equals(LocalDate.MIN))) {
            theDate = df != null ? df.getDA() : LocalDate.MIN;
        }
        return theDate;
    }

    /**
     * Null until a date is set through AcquisitionDate(date) or the SUV editor. While it is null,
     * the current time point's first image supplies the date.
     */
    private LocalDate _acqDate = null;

    public LocalDate AcquisitionDate() {
        return AcquisitionDate(null);
    }

    public LocalDate AcquisitionDate(LocalDate dateToSet) {
        // A date set here (by the SUV info editor) is kept and takes the place of the image's.
        _acqDate = (dateToSet != null) ? dateToSet : _acqDate;
        // Passing null keeps any date set earlier, so the override persists across time points.
        return (_acqDate != null) ? _acqDate : SortedImageSet().get(currentTimePoint).first().AcquisitionDate();
    }

    private LocalDate _studyDate = null;

    public LocalDate StudyDate() {
        return StudyDate(null);
    }

    public LocalDate StudyDate(LocalDate dateToSet) {
        // The result is stored, so once a header date has been read it is returned from the cache
        // even though the field is still looked up on each call.
        return _studyDate = getDate(SortedImageSet().get(currentTimePoint).first().getField(Tag.StudyDate), _studyDate, dateToSet);
    }

    private LocalDate _seriesDate = null;

    public LocalDate SeriesDate() {
        return SeriesDate(null);
    }

    public LocalDate SeriesDate(LocalDate dateToSet) {
        return _seriesDate = getDate(SortedImageSet().get(currentTimePoint).first().getField(Tag.SeriesDate), _seriesDate, dateToSet);
    }
    /**
     * Per-time-point caches, sized by NumberOfTimeSlices on first use and filled with MIN as the
     * "not read yet" marker.
     */
    private LocalTime[] _acquisitionTime = null;
    private LocalDateTime[] _acquisitionDateTime = null;

    public LocalTime AcquisitionTime() {
        return AcquisitionTime(null);
    }

    /**
     * Entries still at MIN are read from the first image of the current time point. Unlike
     * getTime, an override is stored with no future check and replaces only the current time
     * point's entry; the other time points keep their header times.
     */
    public LocalTime AcquisitionTime(LocalTime override) {
        if (_acquisitionTime == null) {
            _acquisitionTime = new LocalTime[NumberOfTimeSlices()];
            for (int t = 0; t < _acquisitionTime.length; t++) {
                _acquisitionTime[t] = LocalTime.MIN;
            }
        }
        if (_acquisitionTime[currentTimePoint].equals(LocalTime.MIN)) {
            _acquisitionTime[currentTimePoint] = SortedImageSet().get(currentTimePoint).first().AcquisitionTime();
        }
        return _acquisitionTime[currentTimePoint] = (override != null) ? override : _acquisitionTime[currentTimePoint];
    }

    private LocalTime _studyTime = null;

    public LocalTime StudyTime() {
        return StudyTime(null);
    }

    /**
     * Without a StudyTime field in the current time point's first image, the result and the cache
     * become MIN, even when an override is passed.
     */
    public LocalTime StudyTime(LocalTime override) {
        DicomField df = SortedImageSet().get(currentTimePoint).first().getField(Tag.StudyTime);
        if (df != null) {
            return _studyTime = getTime(df, _studyTime, override);
        }
        return _studyTime = LocalTime.MIN;
    }

    private LocalTime[] _seriesTime = null;

    public LocalTime SeriesTime() {
        return SeriesTime(null);
    }

    /**
     * Each time point keeps its own series time, resolved through getTime from that time point's
     * first image.
     */
    public LocalTime SeriesTime(LocalTime override) {
        if (_seriesTime == null) {
            _seriesTime = new LocalTime[NumberOfTimeSlices()];
            for (int t = 0; t < _seriesTime.length; t++) {
                _seriesTime[t] = LocalTime.MIN;
            }
        }
        return _seriesTime[currentTimePoint] = getTime(SortedImageSet().get(currentTimePoint).first().getField(Tag.SeriesTime), _seriesTime[currentTimePoint], override);
    }
    private LocalTime[] _frameTime = null;

    public LocalTime FrameTime() {
        return FrameTime(null);
    }

    /**
     * Frame time is cached per time point in the same way, using the FrameTime tag.
     */
    public LocalTime FrameTime(LocalTime override) {
        if (_frameTime == null) {
            _frameTime = new LocalTime[NumberOfTimeSlices()];
            for (int t = 0; t < _frameTime.length; t++) {
                _frameTime[t] = LocalTime.MIN;
            }
        }
        return _frameTime[currentTimePoint] = getTime(SortedImageSet().get(currentTimePoint).first().getField(Tag.FrameTime), _frameTime[currentTimePoint], override);
    }

    /**
     * The person-name components are joined with a caret, which restores the DICOM component
     * layout.
     */
    public String PatientName() {
        if (DEIDENTIFY) {
            return "ANON";
        }
        DicomField df = SortedImageSet().get(0).first().getField(Tag.PatientName);
        if (df != null) {
            String[] pName = df.getPN();
            return String.join("^", pName);
        }
        return "";
    }

    /**
     * Takes the upper-cased first letter of each of the first two name components, skipping empty
     * ones. For example, components "ABC" and "XYZ" give "AX", and a single component "ABC" gives
     * "A". "AN" is returned when the name field is absent.
     */
    public String PatientInitials() {
        if (DEIDENTIFY) {
            return "AN";
        }
        DicomField df = SortedImageSet().get(0).first().getField(Tag.PatientName);
        if (df != null) {
            String[] pName = df.getPN();
            String initials = "";
            for (int i = 0; i < 2; i++) {
                if ((pName.length > i) && (pName[i].length() >= 1)) {
                    initials += pName[i].toUpperCase().substring(0, 1);
                }
            }
            return initials;
        }
        return "AN";
    }

    /**
     * Uses the PatientID field of the first image, trimmed.
     */
    public String PatientMRN() {
        if (DEIDENTIFY) {
            return "00000";
        }
        DicomField df = SortedImageSet().get(0).first().getField(Tag.PatientID);
        if (df != null) {
            return df.getDataAsString().trim();
        }
        return "";
    }
    /**
     * NaN marks "not read yet". The SUV editor overwrites this with the edited weight, which
     * ImageUnitsTransform then uses.
     */
    private float _weight = Float.NaN;

    /**
     * Read once from the first image of time point 0. A NaN header value leaves the marker in
     * place, so the header is read again on the next call.
     */
    public Float PatientWeight() {
        if (Float.isNaN(_weight)) {
            _weight = SortedImageSet().get(0).first().PatientWeight().floatValue();
        }
        return _weight;
    }
    private float _height = Float.NaN;

    public Float PatientHeight() {
        if (Float.isNaN(_height)) {
            _height = SortedImageSet().get(0).first().PatientHeight().floatValue();
        }
        return _height;
    }
    /**
     * The empty string marks "not read yet", so a header with an empty sex value is looked up
     * again on every call.
     */
    private String _sex = "";

    public String PatientSex() {
        if (_sex.isEmpty()) {
            _sex = SortedImageSet().get(0).first().PatientSex();
        }
        return _sex;
    }
    /**
     * Cached after the first non-null lookup. A missing sequence leaves this null, so every caller
     * repeats the lookup.
     */
    private DicomField _radioPharmaceuticalInformationSequence = null;

    private DicomField RadiopharmaceuticalInformationSequence() {
        return _radioPharmaceuticalInformationSequence = (_radioPharmaceuticalInformationSequence == null) ? SortedImageSet().get(0).first().getField(Tag.RadiopharmaceuticalInformationSequence) : _radioPharmaceuticalInformationSequence;
    }

    /**
     * Walks the information sequence, then the code sequence, then CodeValue, and returns an empty
     * string as soon as any level is missing.
     */
    private String RadiopharmaceuticalCode() {
        DicomField df = RadiopharmaceuticalInformationSequence();
        if (df != null) {
            DicomField rnc = df.getEmbeddedField(Tag.RadiopharmaceuticalCodeSequence);
            if (rnc != null) {
                DicomField code = rnc.getEmbeddedField(Tag.CodeValue);
                if (code != null) {
                    return code.getDataAsString().trim();
                }
            }
        }
        return "";
    }

    private String RadiopharmaceuticalCodeMeaning() {
        DicomField df = RadiopharmaceuticalInformationSequence();
        if (df != null) {
            DicomField rnc = df.getEmbeddedField(Tag.RadiopharmaceuticalCodeSequence);
            if (rnc != null) {
                DicomField code = rnc.getEmbeddedField(Tag.CodeMeaning);
                if (code != null) {
                    return code.getDataAsString().trim();
                }
            }
        }
        return "";
    }

    public String RadionuclideCode() {
        DicomField df = RadiopharmaceuticalInformationSequence();
        if (df != null) {
            DicomField rnc = df.getEmbeddedField(Tag.RadionuclideCodeSequence);
            if (rnc != null) {
                DicomField code = rnc.getEmbeddedField(Tag.CodeValue);
                if (code != null) {
                    return code.getDataAsString().trim();
                }
            }
        }
        return "";
    }

    public String RadionuclideCodeMeaning() {
        DicomField df = RadiopharmaceuticalInformationSequence();
        if (df != null) {
            DicomField rnc = df.getEmbeddedField(Tag.RadionuclideCodeSequence);
            if (rnc != null) {
                DicomField code = rnc.getEmbeddedField(Tag.CodeMeaning);
                if (code != null) {
                    return code.getDataAsString().trim();
                }
            }
        }
        return "";
    }

    /**
     * The dictionary lookup by code wins. When it yields an empty string, for example because the
     * code is unknown or absent, the free-text code meaning is shown instead.
     */
    public String Radiopharmaceutical() {
        String radioPharmaceuticalCode = RadiopharmaceuticalCode();
        String radioPharmaceutical = RadioPharmaceuticalDictionary.getPharmaceutical(radioPharmaceuticalCode);
        if (radioPharmaceutical.isEmpty()) {
            radioPharmaceutical = RadiopharmaceuticalCodeMeaning();
        }
        return radioPharmaceutical;
    }

    /**
     * Same rule for the isotope: dictionary name first, then the code meaning.
     */
    public String Radioisotope() {
        String isotopeCode = RadionuclideCode();
        String radioIsotope = RadioNuclideDictionary.getRadionuclide(isotopeCode);
        if (radioIsotope.isEmpty()) {
            radioIsotope = RadionuclideCodeMeaning();
        }
        return radioIsotope;
    }

    /**
     * Returns 0 when the sequence or the half-life field is missing. Float.parseFloat throws
     * NumberFormatException on a malformed DS value.
     */
    public float RadioisotopeHalflife() {
        DicomField df = RadiopharmaceuticalInformationSequence();
        if (df != null) {
            DicomField hl = df.getEmbeddedField(Tag.RadionuclideHalfLife);
            if (hl != null) {
                return Float.parseFloat(hl.getDS());
            }
        }
        return 0;
    }
    /**
     * Injection-time caches. The SUV editor writes the time cache directly, and getBaselineTime
     * prefers it over the header.
     */
    private LocalTime _radiopharmaceuticalStartTime = null;
    private LocalDateTime _radiopharmaceuticalStartDateTime = null;

    public LocalTime RadiopharmaceuticalStartTime() {
        return RadiopharmaceuticalStartTime(null);
    }

    /**
     * Without an override a cached value is returned at once. Otherwise the time comes from
     * RadiopharmaceuticalStartTime, or from the time part of RadiopharmaceuticalStartDateTime,
     * which is cached too. With an override the header is skipped, and getTime accepts the
     * override unless it is later than now; a rejected override, like a missing field, yields MIN,
     * which is then cached.
     */
    public LocalTime RadiopharmaceuticalStartTime(LocalTime override) {
        if ((override == null) && (_radiopharmaceuticalStartTime != null)) {
            return _radiopharmaceuticalStartTime;
        }
        DicomField df = RadiopharmaceuticalInformationSequence();
        if (((override == null) && (df != null))) {
            DicomField rst = df.getEmbeddedField(Tag.RadiopharmaceuticalStartTime);
            if (rst != null) {
                return _radiopharmaceuticalStartTime = getTime(rst, _radiopharmaceuticalStartTime, null);
            }
            rst = df.getEmbeddedField(Tag.RadiopharmaceuticalStartDateTime);
            if (rst != null) {
                _radiopharmaceuticalStartDateTime = getDateTime(rst, _radiopharmaceuticalStartDateTime, null);
                return _radiopharmaceuticalStartTime = _radiopharmaceuticalStartDateTime.toLocalTime();
            }
        }
        return _radiopharmaceuticalStartTime = getTime(null, _radiopharmaceuticalStartTime, override);
    }

    /**
     * Same pattern for the date-time. With an override, rsdt stays null, so a future override
     * gives MIN rather than the header value.
     */
    public LocalDateTime RadiopharmaceuticalStartDateTime(LocalDateTime override) {
        if ((override == null) && (_radiopharmaceuticalStartDateTime != null)) {
            return _radiopharmaceuticalStartDateTime;
        }
        DicomField df = RadiopharmaceuticalInformationSequence();
        DicomField rsdt = null;
        if ((override == null) && (df != null)) {
            rsdt = df.getEmbeddedField(Tag.RadiopharmaceuticalStartDateTime);
            if (rsdt != null) {
                _radiopharmaceuticalStartDateTime = getDateTime(rsdt, _radiopharmaceuticalStartDateTime, null);
            }
        }
        return _radiopharmaceuticalStartDateTime = getDateTime(rsdt, _radiopharmaceuticalStartDateTime, override);
    }

    /**
     * The first image in sorted order at time point 0. That image depends on isInverted, so PT and
     * NM series can take their origin from opposite ends of the stack.
     */
    public Point3D Origin() {
        return SortedImageSet().get(0).first().ImagePositionPatient();
    }
    /**
     * -1 marks "not read yet". Rows and columns come from the first map entry and are reused for
     * every slice and time point.
     */
    private int _numberOfRows = -1;

    public int Rows() {
        if (_numberOfRows == -1) {
            _numberOfRows = firstEntry().getValue().Rows();
        }
        return _numberOfRows;
    }
    private int _numberOfColumns = -1;

    public int Columns() {
        if (_numberOfColumns == -1) {
            _numberOfColumns = firstEntry().getValue().Columns();
        }
        return _numberOfColumns;
    }

    /**
     * Filling the array is delegated to SlicePosition, so both share one cache.
     */
    public double[] SliceLocations() {
        if (_sliceLocations == null) {
            SlicePosition(0);
        }
        return _sliceLocations;
    }
    double _sliceLocations[] = null;

    /**
     * A single (multi-frame) image gets evenly spaced positions starting at 0, for example
     * thickness 2.5 gives 0, 2.5, 5.0. Otherwise each entry is the SliceLocation of the matching
     * image at time point 0 in sorted order. The index is clamped: -3 gives slice 0, and 500 with
     * 100 slices gives slice 99.
     */
    public double SlicePosition(int sliceNum) {
        if (_sliceLocations == null) {
            _sliceLocations = new double[Slices()];
            int index = 0;
            if (size() == 1) {
                double sliceThickness = firstEntry().getValue().SliceThickness();
                for (int z = 0; z < Slices(); z++) {
                    _sliceLocations[z] = ((double) z) * sliceThickness;
                }
            } else {
                for (DicomImage di : SortedImageSet().get(0)) {
                    _sliceLocations[index++] = di.SliceLocation();
                }
            }
        }
        sliceNum = (sliceNum < 0) ? 0 : (sliceNum >= _sliceLocations.length) ? _sliceLocations.length - 1 : sliceNum;
        return _sliceLocations[sliceNum];
    }
    /**
     * A separate cache from _sliceLocations with the same content. It is kept apart because
     * SliceByPosition also needs the direction flag below, which is computed alongside it.
     */
    double _slicePositions[] = null;
    boolean _slicePositionsAscending = true;

    /**
     * At least two slices are needed, because the direction is read from the first two positions.
     * A position before the first slice maps to 0. Otherwise the bracketing pair is found and the
     * nearer slice is chosen by comparing the offset with half of VoxelZ. Example, ascending 0,
     * 2.5, 5.0 with VoxelZ 2.5: position 3.0 gives index 1, and 4.0 gives index 2. Descending 5.0,
     * 2.5, 0: position 3.0 gives index 1. Positions past the last slice return the last index.
     */
    public int SliceByPosition(double position) {
        if (_slicePositions == null) {
            _slicePositions = new double[Slices()];
            int index = 0;
            for (DicomImage di : SortedImageSet().get(0)) {
                _slicePositions[index++] = di.SliceLocation();
            }
            if (size() == 1) {
                _slicePositions = SliceLocations().clone();
            }
            _slicePositionsAscending = _slicePositions[1] > _slicePositions[0];
        }
        // The half-slice threshold takes for granted that the spacing between slices equals
        // VoxelZ. With wider spacing, positions beyond half a voxel from the lower slice go to the
        // upper one.
        double halfSlice = VoxelZ() / 2.0;
        if (_slicePositionsAscending) {
            if (position < _slicePositions[0]) {
                return 0;
            }
        } else {
            if (position > _slicePositions[0]) {
                return 0;
            }
        }
        int index;
        for (index = 0; index < _slicePositions.length - 1; index++) {
            double lower = Math.min(_slicePositions[index], _slicePositions[index + 1]);
            double upper = Math.max(_slicePositions[index], _slicePositions[index + 1]);
            if ((position >= lower) && (position <= upper)) {
                double delta = position - lower;
                return (delta < halfSlice)
                        ? (_slicePositionsAscending ? index : index + 1)
                        : (_slicePositionsAscending ? index + 1 : index);
            }
        }
        return index;
    }

    public double[] ColumnLocations() {
        if (_columnLocations == null) {
            ColumnPosition(0);
        }
        return _columnLocations;
    }
    private double[] _columnLocations = null;

    /**
     * Positions start at the x of the first sorted image and step by VoxelX, for example origin
     * -250 and VoxelX 2 give -250, -248, -246. Out-of-range indices are clamped the same way as
     * slices.
     */
    public double ColumnPosition(int index) {
        if (_columnLocations == null) {
            _columnLocations = new double[Columns()];
            Point3D origin = SortedImageSet().get(0).first().ImagePositionPatient();
            for (int i = 0; i < _columnLocations.length; i++) {
                _columnLocations[i] = origin.getX() + (((double) i) * VoxelX());
            }
        }
        index = (index < 0) ? 0 : (index >= _columnLocations.length) ? _columnLocations.length - 1 : index;
        return _columnLocations[index];
    }

    /**
     * ColumnPosition(0) has to run first, because it builds _columnLocations, which the following
     * lines read directly. Example with origin -250 and VoxelX 2: -249.5 has offset 0.5, less than
     * 1, so it maps to column 0, while -248.7 has offset 1.3 and maps to column 1. Positions
     * outside the grid clamp to the first or last column.
     */
    public int ColumnByPosition(double position) {
        double halfColumn = VoxelX() / 2.0;
        if (position < ColumnPosition(0)) {
            return 0;
        }
        if (position > _columnLocations[Columns() - 1]) {
            return Columns() - 1;
        }
        int index;
        for (index = 0; index < Columns() - 1; index++) {
            if ((position >= _columnLocations[index]) && (position < _columnLocations[index + 1])) {
                double delta = position - _columnLocations[index];
                return (delta < halfColumn) ? index : index + 1;
            }
        }
        return index;
    }

    public double[] RowLocations() {
        if (_rowLocations == null) {
            RowPosition(0);
        }
        return _rowLocations;
    }
    private double[] _rowLocations = null;

    /**
     * Row positions step from the origin's y by VoxelY, built the same way as the column
     * positions.
     */
    public double RowPosition(int index) {
        if (_rowLocations == null) {
            _rowLocations = new double[Rows()];
            Point3D origin = SortedImageSet().get(0).first().ImagePositionPatient();
            for (int i = 0; i < _rowLocations.length; i++) {
                _rowLocations[i] = origin.getY() + (((double) i) * VoxelY());
            }
        }
        index = (index < 0) ? 0 : (index >= _rowLocations.length) ? _rowLocations.length - 1 : index;
        return _rowLocations[index];
    }

    /**
     * RowPosition(0) has to run before the direct reads of _rowLocations. Nearest-row rounding
     * then works as in ColumnByPosition, using half of VoxelY.
     */
    public int RowByPosition(double position) {
        double halfRow = VoxelY() / 2.0;
        if (position < RowPosition(0)) {
            return 0;
        }
        if (position > _rowLocations[Rows() - 1]) {
            return Rows() - 1;
        }
        int index;
        for (index = 0; index < Rows() - 1; index++) {
            if ((position >= _rowLocations[index]) && (position < _rowLocations[index + 1])) {
                double delta = position - _rowLocations[index];
                return (delta < halfRow) ? index : index + 1;
            }
        }
        return index;
    }

    /**
     * Each index is clamped by its position method, so out-of-range indices return edge
     * coordinates instead of throwing.
     */
    public Point3D getCoordsByIndex(int _x, int _y, int _z) {
        double xCoord = ColumnPosition(_x);
        double yCoord = RowPosition(_y);
        double zCoord = SlicePosition(_z);
        return new Point3D(xCoord, yCoord, zCoord);
    }

    /**
     * Indices are returned as doubles in a Point3D, but each one is a whole number already snapped
     * to the nearest grid line.
     */
    public Point3D getIndexByCoords(Point3D point) {
        double xIndex = ColumnByPosition(point.getX());
        double yIndex = RowByPosition(point.getY());
        double zIndex = SliceByPosition(point.getZ());
        return new Point3D(xIndex, yIndex, zIndex);
    }
    /**
     * -1 marks "not computed". NumberOfTimeSlices also writes this field, and Slices depends on
     * that.
     */
    private int _numberOfSlices = -1;

    /**
     * Evaluating isDynamic runs NumberOfTimeSlices, which sets _numberOfSlices as a side effect. A
     * dynamic series therefore keeps the per-frame count computed there. A static series
     * overwrites it with NumberOfSlices, or NumberOfFrames, of a single image, or with the image
     * count.
     */
    public int Slices() {
        if ((_numberOfSlices == -1) && (!isDynamic())) {
            if (size() == 1) {
                _numberOfSlices = firstEntry().getValue().NumberOfSlices();
                if (_numberOfSlices == 0) {
                    _numberOfSlices = firstEntry().getValue().NumberOfFrames();
                }
            } else {
                _numberOfSlices = size();
            }
        }
        return _numberOfSlices;
    }
    /**
     * Starts at -1, and the counting branch below relies on that starting value.
     */
    int _numOfTimeSlices = -1;

    /**
     * When the first image reports no slice count, the images sharing its z position are counted:
     * the -1 start plus the count plus one equals the count, because the first image matches
     * itself. Slices are then the image count divided by that, rounded up: 300 images with 3 at
     * that z give 3 time points and 100 slices, while 301 images give 101 slices. Otherwise one
     * time point is used when the slice count equals the image count. Failing that, the header
     * value is used, or the image count over the slice count rounded up, for example 94 images
     * over 47 slices gives 2.
     */
    public int NumberOfTimeSlices() {
        if (_numOfTimeSlices < 0) {
            _numberOfSlices = firstEntry().getValue().NumberOfSlices();
            if (_numberOfSlices == 0) {
                double startPos = firstEntry().getValue().ImagePositionPatient().getZ();
                Iterator<DicomImage> iter = values().iterator();
                while (iter.hasNext()) {
                    if (iter.next().ImagePositionPatient().getZ() == startPos) {
                        _numOfTimeSlices++;
                    }
                }
                _numOfTimeSlices++;
                _numberOfSlices = size() / _numOfTimeSlices;
                int rem = size() % _numOfTimeSlices;
                if (rem > 0) {
                    _numberOfSlices += 1;
                }
            } else {
                if (_numberOfSlices == size()) {
                    _numOfTimeSlices = 1;
                } else if (_numOfTimeSlices < 0) {
                    _numOfTimeSlices = firstEntry().getValue().NumberOfTimeSlices();
                    if (_numOfTimeSlices == 0) {
                        _numOfTimeSlices = size() / _numberOfSlices;
                        int rem = size() % _numberOfSlices;
                        if (rem > 0) {
                            _numOfTimeSlices++;
                        }
                    }
                }
            }
        }
        return _numOfTimeSlices;
    }

    public boolean isDynamic() {
        return NumberOfTimeSlices() > 1;
    }

    /**
     * Parametric models are offered only for multi-frame PT or MR data.
     */
    public boolean isParametric() {
        return isDynamic() && (Modality().equalsIgnoreCase("PT") || Modality().equalsIgnoreCase("MR"));
    }
    private int[] _frameTimesInSecondsFrom = null;

    /**
     * Rebuilds and caches the frame start times of every time point, each taken from the first
     * image of that time point minus start.
     */
    private int[] _frameTimesInSecondsFrom(int start) {
        _frameTimesInSecondsFrom = new int[NumberOfTimeSlices()];
        for (int t = 0; t < _frameTimesInSecondsFrom.length; t++) {
            _frameTimesInSecondsFrom[t] = SortedImageSet().get(t).first().FrameTimeInSecondsFromMidnight() - start;
        }
        return _frameTimesInSecondsFrom;
    }

    /**
     * PT and NM frames are measured from the injection time and other modalities from the first
     * frame. For example, an injection at 09:00:00 (32400 s) and a frame at 09:30:00 (34200 s)
     * give 1800. The SUV editor clears the cache, so an edited injection time takes effect on the
     * next call.
     */
    public int[] FrameTimesInSecondsFromStart() {
        if (_frameTimesInSecondsFrom == null) {
            int start;
            if (this.Modality().equalsIgnoreCase("PT") || this.Modality().equalsIgnoreCase("NM")) {
                start = RadiopharmaceuticalStartTime().toSecondOfDay();
            } else {
                start = SortedImageSet().get(0).first().FrameTimeInSecondsFromMidnight();
            }
            return _frameTimesInSecondsFrom(start);
        }
        return _frameTimesInSecondsFrom;
    }
    private int[] _frameDurationsInSeconds = null;

    /**
     * A duration of zero or below becomes 1 second, so that per-second rates and
     * FrameDurationNormalizers never divide by zero. Each value is logged at INFO on the first
     * build.
     */
    public int[] FrameDurationsInSeconds() {
        if (_frameDurationsInSeconds == null) {
            _frameDurationsInSeconds = new int[NumberOfTimeSlices()];
            for (int t = 0; t < _frameDurationsInSeconds.length; t++) {
                int _frameDuration = SortedImageSet().get(t).first().FrameDurationInSeconds();
                _frameDurationsInSeconds[t] = _frameDuration > 0 ? _frameDuration : 1;
                LOGGER.log(Level.INFO, String.format("%s FrameDurationsSeconds[%d] = %d", this.getClass().getName(), t, _frameDurationsInSeconds[t]));
            }
        }
        return _frameDurationsInSeconds;
    }
    private float[] _frameDurationsInMinutes = null;

    /**
     * Converted from the second values, for example 90 s gives 1.5 minutes.
     */
    public float[] FrameDurationsInMinutes() {
        if (_frameDurationsInMinutes == null) {
            int[] seconds = FrameDurationsInSeconds();
            _frameDurationsInMinutes = new float[seconds.length];
            for (int t = 0; t < seconds.length; t++) {
                _frameDurationsInMinutes[t] = (float) (((double) seconds[t]) / 60.0);
            }
        }
        return _frameDurationsInMinutes;
    }
    private double[] _frameNormalizers = null;

    /**
     * Each frame's duration is divided by the first frame's duration: 60, 120, 300 s give 1, 2, 5.
     * The first duration is at least 1, so the division is always defined.
     */
    public double[] FrameDurationNormalizers() {
        if (_frameNormalizers == null) {
            int[] frameDurations = FrameDurationsInSeconds();
            _frameNormalizers = new double[frameDurations.length];
            for (int i = 0; i < _frameNormalizers.length; i++) {
                double curDur = ((double) frameDurations[i]) * 1.0;
                double baseDur = ((double) frameDurations[0]) * 1.0;
                _frameNormalizers[i] = 1.0 * curDur / baseDur;
            }
        }
        return _frameNormalizers;
    }
    /**
     * NaN marks "not read yet". These caches sit on top of the per-axis caches inside PixelSize.
     */
    private Float _xAxisVoxelSize = Float.NaN;

    public Float VoxelX() {
        if (Float.isNaN(_xAxisVoxelSize)) {
            _xAxisVoxelSize = PixelSize('X');
        }
        return _xAxisVoxelSize;
    }
    private Float _yAxisVoxelSize = Float.NaN;

    public Float VoxelY() {
        if (Float.isNaN(_yAxisVoxelSize)) {
            _yAxisVoxelSize = PixelSize('Y');
        }
        return _yAxisVoxelSize;
    }
    private Float _zAxisVoxelSize = Float.NaN;

    public Float VoxelZ() {
        if (Float.isNaN(_zAxisVoxelSize)) {
            _zAxisVoxelSize = PixelSize('Z');
        }
        return _zAxisVoxelSize;
    }

    /**
     * Ratios used to scale views with non-square voxels, for example VoxelY 2 over VoxelX 4 gives
     * 0.5.
     */
    public Float YXAspect() {
        return VoxelY() / VoxelX();
    }

    public Float ZXAspect() {
        return VoxelZ() / VoxelX();
    }

    public Float ZYAspect() {
        return VoxelZ() / VoxelY();
    }
    /**
     * The label of the units currently shown. setUnitsForTransform and setDisplaySource change it,
     * and each change clears the decay factors through the constructor's listener.
     */
    private final SimpleStringProperty imageUnits = new SimpleStringProperty("");

    public SimpleStringProperty imageUnitsProperty() {
        return imageUnits;
    }

    /**
     * The stored units from the first image's header. They stay the same whatever imageUnits says,
     * and ImageUnitsTransform converts from them.
     */
    public String Units() {
        return firstEntry().getValue().Units();
    }

    /**
     * Loads the current SUV inputs into the editor and shows it modally; showAndWait must run on
     * the JavaFX application thread. Only when the dialog returns a value are the edited height,
     * weight, sex, acquisition date and injection time copied into the caches, and the dependent
     * results rebuilt.
     */
    public void AdjustUnitSettings() {
        SUVInfoEditorData ued = new SUVInfoEditorData();
        ued.pHeight = PatientHeight();
        ued.pWeight = PatientWeight();
        ued.pSex = PatientSex().trim();
        ued.pAcqDate = AcquisitionDate(null);

        ued.pTOI = RadiopharmaceuticalStartTime(null);
        ued.pRadiopharmaceutical = Radiopharmaceutical();
        ued.pRadioisotope = Radioisotope();
        ued.pRadioisotopeHalflife = RadioisotopeHalflife();

        Dialog<SUVInfoEditorData> dialog = new SUVInfoEditorDialog(ued);
        Optional<SUVInfoEditorData> result = dialog.showAndWait();
        result.ifPresent(suvData -> {
            _height = (float) suvData.pHeight;
            _weight = (float) suvData.pWeight;
            _sex = suvData.pSex;
            _acqDate = suvData.pAcqDate;
            _radiopharmaceuticalStartTime = suvData.pTOI;
            // The SUV factor and the frame times are computed again from the edited values.
            _frameTimesInSecondsFrom = null;
            // The requested units equal the current ones, so the label stays the same and only the
            // factor is recomputed, provided those units are still listed by validUnits.
            setUnitsForTransform(imageUnits.get());
            // The decay correction is made again from the edited injection time (getBaselineTime),
            // with the values and views derived from the corrected data.
            _imgDecayFactors = null;
            peakData = null;
            nativeMIPData = null;
            // NaN forces calcMinMax to rescan the normalized data once staticInitializer has
            // rebuilt it.
            minValue = maxValue = Float.NaN;
            // Rebuilding the normalized data applies the new decay factors, and PEAK data is
            // recomputed if it is switched on.
            staticInitializer(calcPEAK);
        });
    }

    public String Modality() {
        return firstEntry().getValue().Modality();
    }
    Float _xPixelSize = Float.NaN;
    Float _yPixelSize = Float.NaN;
    Float _zPixelSize = Float.NaN;

    /**
     * X and Y come from the first map entry's header and are cached per axis. An axis letter other
     * than X, Y or Z returns NaN.
     */
    private Float PixelSize(char axis) {
        Float _size = Float.NaN;
        switch (axis) {
            case 'X':
                if (Float.isNaN(_xPixelSize)) {
                    _xPixelSize = firstEntry().getValue().PixelSize(axis).floatValue();
                }
                _size = _xPixelSize;
                break;
            case 'Y':
                if (Float.isNaN(_yPixelSize)) {
                    _yPixelSize = firstEntry().getValue().PixelSize(axis).floatValue();
                }
                _size = _yPixelSize;
                break;
            case 'Z':
                if (Float.isNaN(_zPixelSize)) {
                    _zPixelSize = firstEntry().getValue().PixelSize(axis).floatValue();
                    // The two images compared are the first two slices of the first time point. The
                    // z spacing is the smaller of the header size and the gap between their
                    // position z values. For example, 3.0 against z of -100.0 and -102.5 gives 2.5.
                    DicomImage[] _images = SortedImageSet().get(0).toArray(new DicomImage[0]);
                    if (_images.length > 1) {
                        DicomImage d1 = _images[0];
                        DicomImage d2 = _images[1];
                        DicomField df1 = d1.get(Tag.ImagePositionPatient);
                        DicomField df2 = d2.get(Tag.ImagePositionPatient);
                        if ((df1 != null) && (df2 != null)) {
                            String df1Data = df1.getDataAsString().trim();
                            String df2Data = df2.getDataAsString().trim();
                            // ImagePositionPatient is a backslash-separated x, y, z triple, so
                            // index 2 is the z coordinate.
                            String[] df1Pos = df1Data.split(Pattern.quote("\\"));
                            String[] df2Pos = df2Data.split(Pattern.quote("\\"));

                            Double size1 = Double.parseDouble(df1Pos[2]);
                            Double size2 = Double.parseDouble(df2Pos[2]);
                            _zPixelSize = (float) Math.min(_zPixelSize, Math.abs(size1 - size2));
                        }
                    }
                }
                _size = _zPixelSize;
                break;
            default:
                break;
        }
        return _size;
    }

    /**
     * When the first image's manufacturer model name equals "XD" (ignoring case), images are
     * ordered by instance number; otherwise by slice location.
     */
    private TreeSet<DicomImage> SortedBySlice(boolean inverse) {
        if (firstEntry().getValue().ManufacturerModelName().equalsIgnoreCase("XD")) {
            return SortedByInstanceNumber(inverse);
        }
        return SortedBySliceLocation(inverse);
    }

    /**
     * Sort dicom images by slice location
     *
     * @param inverse reverses the slice ordering
     */
    private TreeSet<DicomImage> SortedBySliceLocation(boolean inverse) {
        // A TreeSet keeps one image out of any group the comparator returns 0 for, so images that
        // compare equal are dropped from the sorted view.
        TreeSet<DicomImage> sortedSet = new TreeSet<>(new BySliceLocation(inverse));
        sortedSet.addAll(values());
        return sortedSet;
    }

    private TreeSet<DicomImage> SortedByInstanceNumber(boolean inverse) {
        TreeSet<DicomImage> sortedSet = new TreeSet<>(new ByInstanceNumber(inverse));
        sortedSet.addAll(values());
        return sortedSet;
    }

    private TreeSet<DicomImage> SortedByAcquisitionTime(boolean inverse) {
        TreeSet<DicomImage> sortedSet = new TreeSet<>(new ByAcquisitionTime(inverse));
        sortedSet.addAll(values());
        return sortedSet;
    }

    private TreeSet<DicomImage> SortedByTemporalPositionIdentifier(boolean inverse) {
        TreeSet<DicomImage> sortedSet = new TreeSet<>(new ByTemporalPositionIdentifier(inverse));
        sortedSet.addAll(values());
        return sortedSet;
    }

    /**
     * MR is always ordered by temporal position identifier. Otherwise aggregates are ordered by
     * acquisition time, dynamic series by instance number and static series by slice location.
     * Each time frame's images must come out contiguous, because SortedByTimeFrame cuts this order
     * into fixed-size chunks.
     */
    private TreeSet<DicomImage> getSourceSet() {
        if (Modality().equalsIgnoreCase("MR")) {
            return SortedByTemporalPositionIdentifier(isInverted());
        }
        if (aggregateSeries) {
            return SortedByAcquisitionTime(isInverted());
        } else if (isDynamic()) {
            return SortedByInstanceNumber(isInverted());
        } else {
            return SortedBySliceLocation(isInverted());
        }
    }
    private Boolean _isInverted = null;

    /**
     * True for every modality except NM, and passed as the inverse flag to every comparator, so NM
     * stacks come out in the opposite order.
     */
    private boolean isInverted() {
        if (_isInverted == null) {
            _isInverted = !Modality().equalsIgnoreCase("NM");
        }
        return _isInverted;
    }

    /**
     * Group dicom images into time frames ordered by acquisition time
     *
     * @return list of per-frame slice sets
     */
    private ArrayList<TreeSet<DicomImage>> SortedByTimeFrame() {
        // Cuts the source order into chunks of Slices() images. Each chunk is re-sorted by slice
        // location, and the chunks are ordered by the acquisition time of their first image.
        // Example: 300 images with 100 slices give 3 chunks. When the image count does not exceed
        // Slices(), the whole source set becomes the single time point without re-sorting. A count
        // that is not a multiple leaves a short last chunk.
        int numOfSlicesPerTimeFrame = Slices();
        TreeSet<DicomImage> sourceSet = getSourceSet();
        ArrayList<TreeSet<DicomImage>> resultSet = new ArrayList<>();
        Iterator<DicomImage> iter = sourceSet.iterator();
        if (sourceSet.size() > numOfSlicesPerTimeFrame) {
            while (iter.hasNext()) {
                TreeSet<DicomImage> sliceSet = new TreeSet<>(new BySliceLocation(isInverted()));
                for (int i = 0; i < numOfSlicesPerTimeFrame; i++) {
                    if (iter.hasNext()) {
                        sliceSet.add(iter.next());
                    }
                }
                resultSet.add(sliceSet);
            }
            resultSet.sort(new AcqTimeComparator());
        } else {
            resultSet.add(sourceSet);
        }
        return resultSet;
    }

    /**
     * Compares the acquisition time of each chunk's first image in slice order. List.sort is
     * stable, so chunks with equal times keep their source order.
     */
    class AcqTimeComparator implements Comparator<TreeSet<DicomImage>> {

        @Override
        public int compare(TreeSet<DicomImage> o1, TreeSet<DicomImage> o2) {
            return o1.first().AcquisitionTime().compareTo(o2.first().AcquisitionTime());
        }
    }
    /**
     * Built once: index = time point, and each set holds that time point's images in slice order.
     * No method of this class resets it, so images added later are not seen.
     */
    private ArrayList<TreeSet<DicomImage>> _sortedImageSet = null;

    /**
     * Data required to be time contiguous in an arrayList
     */
    protected ArrayList<TreeSet<DicomImage>> SortedImageSet() {
        if (_sortedImageSet == null) {
            if (isDynamic()) {
                _sortedImageSet = SortedByTimeFrame();
            } else {
                _sortedImageSet = new ArrayList<>();
                _sortedImageSet.add(SortedBySlice(isInverted()));
            }
        }
        return _sortedImageSet;
    }

    /**
     * A time point held as one multi-frame image uses that image's slope for every frame.
     * Otherwise the slice-th image in sorted order supplies it, and an index past the last image
     * gives 1.0, leaving raw values unscaled.
     */
    public Float RescaleSlope(int timePoint, int slice) {
        TreeSet<DicomImage> tp = SortedImageSet().get(timePoint);
        if (tp.size() == 1) {

            return tp.first().RescaleSlope().floatValue();
        }
        int frame = 0;
        for (DicomImage image : tp) {
            if (frame == slice) {
                return image.RescaleSlope().floatValue();
            }
            frame++;
        }
        return 1.0f;
    }

    /**
     * Same lookup as RescaleSlope; the fallback is 0.0, which adds no offset.
     */
    public Float RescaleIntercept(int timePoint, int slice) {
        TreeSet<DicomImage> tp = SortedImageSet().get(timePoint);
        if (tp.size() == 1) {
            return tp.first().RescaleIntercept().floatValue();
        }
        int frame = 0;
        for (DicomImage image : tp) {
            if (frame == slice) {
                return image.RescaleIntercept().floatValue();
            }
            frame++;
        }
        return 0.0f;
    }

    /**
     * An out-of-range slice falls back to the minimum pixel value. Because that equals the
     * minimum, ImageData then skips padding replacement for the slice.
     */
    private Integer PixelPaddingValue(int timePoint, int slice) {
        TreeSet<DicomImage> tp = SortedImageSet().get(timePoint);
        if (tp.size() == 1) {
            return tp.first().PixelPaddingValue();
        }
        int frame = 0;
        for (DicomImage image : tp) {
            if (frame == slice) {
                return image.PixelPaddingValue();
            }
            frame++;
        }
        return MinPixelValue(timePoint, slice);
    }

    /**
     * Falls back to the minimum pixel value, which validPixel reads as "no range given".
     */
    private Integer PixelPaddingRangeLimit(int timePoint, int slice) {
        TreeSet<DicomImage> tp = SortedImageSet().get(timePoint);
        if (tp.size() == 1) {
            return tp.first().PixelPaddingRangeLimit();
        }
        int frame = 0;
        for (DicomImage image : tp) {
            if (frame == slice) {
                return image.PixelPaddingRangeLimit();
            }
            frame++;
        }
        return MinPixelValue(timePoint, slice);
    }

    /**
     * No replacement when the padding value equals the image minimum. With a range limit, every
     * pixel from the padding value up to the limit becomes the minimum; otherwise only pixels
     * equal to the padding value do. Example: pad -2000, limit -1000, minimum -1024: pixel -1500
     * becomes -1024, while -900 is kept.
     */
    private int validPixel(int pixel, int padValue, int padRange, int imageMin) {
        if (padValue != imageMin) {
            if (padRange != imageMin) {
                return (pixel >= padValue) && (pixel <= padRange) ? imageMin : pixel;
            }
            return (pixel == padValue) ? imageMin : pixel;
        }
        return pixel;
    }
    private int[][][][] _raw_image_data = null;

    /**
     * Cached raw integers laid out as [time][slice][row][col]. A single multi-frame image per time
     * point spreads its frames over the slices. Otherwise each single-frame image fills the next
     * slice from its frame 0. The slice count comes from the first time point only.
     */
    private int[][][][] ImageData() {
        if (_raw_image_data == null) {
            int rows = Rows();
            int cols = Columns();
            int numOfTimepoints = SortedImageSet().size();
            int numOfSlices;
            if (SortedImageSet().get(0).size() == 1) {
                numOfSlices = SortedImageSet().get(0).first().NumberOfSlices();
            } else {
                numOfSlices = SortedImageSet().get(0).size();
            }
            _raw_image_data = new int[numOfTimepoints][numOfSlices][rows][cols];
            int timePoint = 0;
            for (TreeSet<DicomImage> frame : SortedImageSet()) {
                int slice = 0;
                for (DicomImage image : frame) {
                    if (image.NumberOfFrames() > 1) {
                        // The slice counter runs from its current value up to the frame count, and
                        // frame index slice is read for slice slice. This matches the time point
                        // layout of one multi-frame image starting at slice 0.
                        for (; slice < image.NumberOfFrames(); slice++) {
                            int padValue = PixelPaddingValue(timePoint, slice);
                            int _minValue = MinPixelValue(timePoint, slice);
                            if (padValue != _minValue) {
                                int padRange = PixelPaddingRangeLimit(timePoint, slice);
                                for (int r = 0; r < rows; r++) {
                                    for (int c = 0; c < cols; c++) {
                                        _raw_image_data[timePoint][slice][r][c] = validPixel(
                                                image.getRawVoxel(slice, r, c),
                                                padValue, padRange, _minValue);
                                    }
                                }
                            } else {
                                for (int r = 0; r < rows; r++) {
                                    for (int c = 0; c < cols; c++) {
                                        _raw_image_data[timePoint][slice][r][c] = image.getRawVoxel(slice, r, c);
                                    }
                                }
                            }
                        }
                    } else {
                        int padValue = PixelPaddingValue(timePoint, slice);
                        int _minValue = MinPixelValue(timePoint, slice);
                        if (padValue != _minValue) {
                            int padRange = PixelPaddingRangeLimit(timePoint, slice);
                            for (int r = 0; r < rows; r++) {
                                for (int c = 0; c < cols; c++) {
                                    _raw_image_data[timePoint][slice][r][c] = validPixel(
                                            image.getRawVoxel(0, r, c),
                                            padValue, padRange, _minValue);
                                }
                            }
                        } else {
                            for (int r = 0; r < rows; r++) {
                                for (int c = 0; c < cols; c++) {
                                    _raw_image_data[timePoint][slice][r][c] = image.getRawVoxel(0, r, c);
                                }
                            }
                        }
                        slice++;
                    }
                }
                timePoint++;
            }
        }
        return _raw_image_data;
    }

    /**
     * The first call builds the whole raw array. The axes are time point, slice, row, column.
     */
    public int RawImagePixel(int timePoint, int Z, int Y, int X) {
        return ImageData()[timePoint][Z][Y][X];
    }

    /**
     * Out-of-range values are ignored silently, so currentTimePoint stays valid for the array
     * lookups.
     */
    public void setTimePoint(int timepoint) {
        if ((timepoint >= 0) && (timepoint < NumberOfTimeSlices())) {
            currentTimePoint = timepoint;
        }
    }

    public int getTimePoint() {
        return currentTimePoint;
    }

    /**
     * Takes the image's MinMax first element. With several images the slice-th one is used; an
     * out-of-range slice, or a single multi-frame image, falls back to the first image of the time
     * point.
     */
    private int MinPixelValue(int timePoint, int slice) {
        TreeSet<DicomImage> tp = SortedImageSet().get(timePoint);
        if (tp.size() > 1) {
            int frame = 0;
            for (DicomImage image : tp) {
                if (frame == slice) {
                    return image.MinMax()[0];
                }
                frame++;
            }
        }
        return tp.first().MinMax()[0];
    }

    private int MaxPixelValue(int timePoint, int slice) {
        TreeSet<DicomImage> tp = SortedImageSet().get(timePoint);
        if (tp.size() > 1) {
            int frame = 0;
            for (DicomImage image : tp) {
                if (frame == slice) {
                    return image.MinMax()[1];
                }
                frame++;
            }
        }
        return tp.first().MinMax()[1];
    }
    /**
     * NaN marks "not computed" for the native range. The derived sources use their own MinMax
     * arrays, which must be filled before their source is shown.
     */
    private Float maxValue = Float.NaN;

    /**
     * The derived sources read their MinMax arrays, which throws while an array is still null.
     * PATLAKX and PATLAKY fall into the default branch and report the native range in stored
     * units.
     */
    public Float getMaxValue() {
        switch (sourceForDisplay) {
            case SUMMED:
                return summedMinMax[1];
            case SLOPE:
                return slopeMinMax[1];
            case INTERCEPT:
                return interceptMinMax[1];
            case CORRELATION:
                return correlationMinMax[1];
            case FILTERED:
                return filteredMinMax[1];
            case IMAGEMATH:
                return imageMathMinMax[1];
            default:
                if (Float.isNaN(maxValue)) {
                    calcMinMax();
                }
                return maxValue;
        }
    }

    /**
     * The range in display units. For example, a max of 5000 with a factor of 0.001 gives 5. For
     * summed and parametric sources the factor is 1.
     */
    public Float getTrueRangeMax() {
        return this.getMaxValue() * this.getImageUnitsTransform();
    }

    public Float getReqRangeMax() {
        return getReqWindowLevelAsRange()[1];
    }

    /**
     * Scans every time point of the normalized array, so it needs staticInitializer to have run
     * first. The values are in stored units, before the unit factor.
     */
    private void calcMinMax() {
        float[] minmax = MatrixOps.getMinMax(NormalizedImageData());
        minValue= minmax[0];
        maxValue= minmax[1];
        LOGGER.log(Level.INFO, String.format("%s calcMinMax(%.2f,%.2f)", this.getClass().getName(), minValue,maxValue));    
    }
    private Float minValue = Float.NaN;

    public Float getMinValue() {
        switch (sourceForDisplay) {
            case SUMMED:
                return summedMinMax[0];
            case SLOPE:
                return slopeMinMax[0];
            case INTERCEPT:
                return interceptMinMax[0];
            case CORRELATION:
                return correlationMinMax[0];
            case FILTERED:
                return filteredMinMax[0];
            case IMAGEMATH:
                return imageMathMinMax[0];
            default:
                if (Float.isNaN(minValue)) {
                    calcMinMax();
                }
                return minValue;
        }
    }

    public Float getTrueRangeMin() {
        return this.getMinValue() * this.getImageUnitsTransform();
    }

    public Float getReqRangeMin() {
        return getReqWindowLevelAsRange()[0];
    }
    private float[] reqWindowLevelAsRange = null;

    /**
     * Built once. It starts from the true range, and when both window tags are present, the first
     * center/width pair replaces it. Example: center 40 and width 400 give [-160, 240]. Later unit
     * or source changes do not refresh it.
     */
    private float[] getReqWindowLevelAsRange() {
        if (reqWindowLevelAsRange == null) {
            reqWindowLevelAsRange = new float[2];
            reqWindowLevelAsRange[0] = getTrueRangeMin();
            reqWindowLevelAsRange[1] = getTrueRangeMax();
            DicomImage di = SortedImageSet().get(0).first();
            DicomField winCenter = di.get(Tag.WindowCenter);
            DicomField winWidth = di.get(Tag.WindowWidth);
            if ((winCenter != null) && (winWidth != null)) {
                String[] centers = winCenter.getDataAsString().split(Pattern.quote("\\"));
                String[] widths = winWidth.getDataAsString().split(Pattern.quote("\\"));
                float _center = Float.parseFloat(centers[0]);
                float _width = Float.parseFloat(widths[0]);
                reqWindowLevelAsRange[0] = (float) (_center - _width / 2.0);
                reqWindowLevelAsRange[1] = (float) (_center + _width / 2.0);
            }
        }
        return reqWindowLevelAsRange;
    }
    protected float[][][][] _normalized_image_data = null;

    /**
     * Returns a new task bound to this series; running it, and choosing the thread, is up to the
     * caller.
     */
    public Task<Object> getInitializationTask(boolean calcPeak) {
        return new InitializeDataStructuresTask(this, calcPeak);
    }

    /**
     * Each normalized value is (raw × slope + intercept) × that time point's decay factor. For
     * example, raw 1000, slope 0.5, intercept -10 and factor 1.2 give (500 - 10) × 1.2 = 588. PEAK
     * is set up only after the array is filled, because it filters the normalized data. The method
     * always returns true once it completes, since the array was just allocated.
     */
    public boolean staticInitializer(boolean calcPeak) {
        int rows = Rows();
        int cols = Columns();
        int numOfTimepoints = NumberOfTimeSlices();
        int numOfSlices = Slices();
        _normalized_image_data = new float[numOfTimepoints][numOfSlices][rows][cols];
        int timePoint = 0;
        // Uses the cached factors when present. They are rebuilt only after the units listener or
        // the SUV editor has cleared them.
        Float[] decay_factors = getImageDecayFactors(null);
        for (TreeSet<DicomImage> frame : SortedImageSet()) {
            int tp = timePoint;
            int slice = 0;
            float decay_corrector = decay_factors[tp];
            for (DicomImage image : frame) {
                if (image.NumberOfFrames() > 1) {
                    for (; slice < image.NumberOfFrames(); slice++) {
                        final float slope = RescaleSlope(tp, slice);
                        final float intercept = RescaleIntercept(tp, slice);
                        for (int r = 0; r < rows; r++) {
                            for (int c = 0; c < cols; c++) {
                                _normalized_image_data[tp][slice][r][c] = (RawImagePixel(tp, slice, r, c) * slope + intercept) * decay_corrector;
                            }
                        }
                    }
                } else {
                    final float slope = RescaleSlope(tp, slice);
                    final float intercept = RescaleIntercept(tp, slice);
                    for (int r = 0; r < rows; r++) {
                        for (int c = 0; c < cols; c++) {
                            _normalized_image_data[tp][slice][r][c] = (RawImagePixel(tp, slice, r, c) * slope + intercept) * decay_corrector;
                        }
                    }
                    slice++;
                }
            }
            timePoint++;
        }
        // Enabling PEAK computes it now from the freshly filled normalized array; disabling drops
        // any old result.
        setUsePeak(calcPeak);

        addDisplaySource(DISPLAY_SOURCE.NATIVE);
        return _normalized_image_data != null;
    }

    /**
     * Null until staticInitializer runs. The values are in stored units, without the unit factor.
     */
    public float[][][][] NormalizedImageData() {
        return _normalized_image_data;
    }

    /**
     * Only native, filtered and image-math values are multiplied by the unit factor, which matches
     * getImageUnitsTransform. Summed and parametric values are returned as stored, and Patlak
     * reads give 0 when their array is missing.
     */
    public Float NormalizedImagePixel(int tp, int z, int y, int x) {
        switch (sourceForDisplay) {
            case SUMMED:
                return SummedImage()[tp][z][y][x];
            case SLOPE:
                return SlopeImage()[tp][z][y][x];
            case INTERCEPT:
                return InterceptImage()[tp][z][y][x];
            case CORRELATION:
                return CorrelationImage()[tp][z][y][x];
            case FILTERED:
                return FilteredImage()[tp][z][y][x] * _imageUnitsTransformer;
            case IMAGEMATH:
                return ImageMathImage()[tp][z][y][x] * _imageUnitsTransformer;
            case PATLAKX:
                return PatlakXimage() != null ? PatlakXimage()[tp][z][y][x] : 0.0f;
            case PATLAKY:
                return PatlakYimage() != null ? PatlakYimage()[tp][z][y][x] : 0.0f;
            default:
                return NormalizedImageData()[tp][z][y][x] * _imageUnitsTransformer;
        }
    }

    /**
     * Returns the live array without the unit factor, which may be null for a derived source that
     * has not been computed.
     */
    public float[][][][] getCurrentImageData() {
        switch (sourceForDisplay) {
            case SUMMED:
                return SummedImage();
            case SLOPE:
                return SlopeImage();
            case INTERCEPT:
                return InterceptImage();
            case CORRELATION:
                return CorrelationImage();
            case FILTERED:
                return FilteredImage();
            case IMAGEMATH:
                return ImageMathImage();
            case PATLAKX:
                return PatlakXimage();
            case PATLAKY:
                return PatlakYimage();
            default:
                return NormalizedImageData();
        }
    }

    /**
     * Copies the current time point through NormalizedImagePixel, so the values carry the unit
     * factor. A new array is allocated on every call.
     */
    public float[][][] getCurrentTransformedVolume() {
        int tp = getTimePoint();
        float ctv[][][] = new float[Slices()][Rows()][Columns()];
        for (int z = 0; z < ctv.length; z++) {
            for (int y = 0; y < ctv[0].length; y++) {
                for (int x = 0; x < ctv[0][0].length; x++) {
                    ctv[z][y][x] = NormalizedImagePixel(tp, z, y, x);
                }
            }
        }
        return ctv;
    }

    public Float NormalizedImagePixel(int z, int y, int x) {
        return (NormalizedImagePixel(currentTimePoint, z, y, x));
    }

    /**
     * With PEAK switched off, getPEAKData returns null and this lookup throws
     * NullPointerException.
     */
    public Float PEAKVoxelValue(int tp, int z, int y, int x) {
        return (getPEAKData()[tp][z][y][x]);
    }

    /**
     * For PT, the header start date-time of the first image is the fallback, and series time is
     * used when its time part is null. Other modalities always start from the series time.
     */
    private LocalTime getBaselineTime() {
        LocalTime startTime;
        if (Modality().equalsIgnoreCase("PT")) {
            // An injection time edited in the SUV info editor takes the place of the header's.
            startTime = (_radiopharmaceuticalStartTime != null) ? _radiopharmaceuticalStartTime
                    : SortedImageSet().get(0).first().getRadionuclideStartDateTime().toLocalTime();
            if (startTime == null) {
                startTime = SortedImageSet().get(0).first().SeriesTime();
            }
        } else {
            startTime = SortedImageSet().get(0).first().SeriesTime();
        }
        return startTime;
    }

    public String DecayCorrection() {
        return (SortedImageSet().get(0).first().DecayCorrection());
    }

    public String DecayCorrection(int tp) {
        return (SortedImageSet().get(tp).first().DecayCorrection());
    }

    /**
     * Decay correction applies only to PT whose stored units are not GML, NONE or BINS, and only
     * for aggregates or when the header says the data is decay-corrected to scan start.
     */
    public boolean requiresDecayCorrection() {
        return Modality().equalsIgnoreCase("PT") && !Units().equalsIgnoreCase("GML") && !Units().equalsIgnoreCase("NONE") && !Units().equalsIgnoreCase("BINS") && (aggregateSeries || (DecayCorrection().equalsIgnoreCase("Start")));
    }
    private Float[] _imgDecayFactors = null;

    /**
     * The argument is used only while the cache is empty; once built, the cached array is returned
     * whatever start time is passed. Each factor is exp(lambda × seconds from baseline to that
     * time point's acquisition). Example: lambda 0.0001 per second and 600 s give exp(0.06) ≈
     * 1.062. Time points that need no correction get 1.
     */
    public Float[] getImageDecayFactors(LocalTime start_time) {
        if (_imgDecayFactors == null) {
            Float[] factors = new Float[NumberOfTimeSlices()];
            if (start_time == null) {
                start_time = getBaselineTime();
            }
            for (int t = 0; t < factors.length; t++) {
                if (requiresDecayCorrection()) {
                    LocalTime scan_time = SortedImageSet().get(t).first().AcquisitionTime();
                    Float lambda = SortedImageSet().get(t).first().RadionuclideLambda().floatValue();
                    int seconds = scan_time.toSecondOfDay() - start_time.toSecondOfDay();
                    factors[t] = (float) Math.exp(lambda * seconds);
                } else {
                    factors[t] = 1.0f;
                }
            }
            _imgDecayFactors = factors;
        }
        return _imgDecayFactors;
    }

    private int getRadionuclideTotalDose() {
        return SortedImageSet().get(0).first().getRadionuclideTotalDose();
    }

    /**
     * PT data in BQML also offers body-weight and body-surface variants, but only when height and
     * total dose are both positive. LBM additionally needs a positive weight and a sex of M or F.
     * Every other modality offers only its stored units, or "unk" for MR and others when those
     * units are empty.
     */
    public List<String> validUnits() {
        ArrayList<String> units = new ArrayList<>();
        if (Modality().equalsIgnoreCase("CT")) {
            {
                units.add("HU");
            }
        } else if (Modality().equalsIgnoreCase("MR")) {
            {
                units.add(Units().isEmpty() ? "unk" : Units());
            }
        } else if (Modality().equalsIgnoreCase("NM")) {
            {
                units.add(Units());
            }
        } else if (Modality().equalsIgnoreCase("PT")) {
            {
                units.add(Units());
                if (Units().equalsIgnoreCase("BQML")) {
                    Float pHeight = PatientHeight();
                    int totalDose = getRadionuclideTotalDose();
                    if ((pHeight > 0) && (totalDose > 0)) {
                        units.add("BW");
                        units.add("BSA1");
                        units.add("BSA2");
                        units.add("BSA3");
                        units.add("BSA4");
                        Float pWeight = PatientWeight();
                        String pSex = PatientSex();
                        if ((pWeight > 0) && ((pSex.equalsIgnoreCase("M") || (pSex.equalsIgnoreCase("F"))))) {
                            units.add("LBM");
                        }
                    }
                }
            }
        } else {
            {
                units.add(Units().isEmpty() ? "unk" : Units());
            }
        }
        return units;
    }
    /**
     * The factor applied to native, filtered and image-math values; it stays 1 until a conversion
     * is chosen.
     */
    private Float _imageUnitsTransformer = 1.0f;

    /**
     * Units not listed by validUnits are ignored. The returned label is whatever is in effect
     * afterwards, so callers can tell whether the request took.
     */
    public String setUnitsForTransform(String requestedUnits) {
        if (validUnits().contains(requestedUnits)) {
            imageUnits.set(requestedUnits);
            _imageUnitsTransformer = ImageUnitsTransform(imageUnits.get());
        }
        return imageUnits.get();
    }

    public Float getImageUnitsTransform() {
        // Only NATIVE, FILTERED and IMAGEMATH values carry the unit factor. Every other source is
        // reported as is.
        switch (sourceForDisplay) {
            case FILTERED:
            case IMAGEMATH:
                return _imageUnitsTransformer;
            case NATIVE:
                return _imageUnitsTransformer;
            default:
                return 1.0f;
        }
    }

    /**
     * Returns 1 when the stored units are missing or equal the request. Only PT stored in BQML
     * gets a computed factor; every other pairing, and unknown request names, keep 1. Height is
     * scaled by 100 before use. The method also writes the result into _imageUnitsTransformer
     * itself.
     */
    private Float ImageUnitsTransform(String requestedUnits) {
        String baseUnits = firstEntry().getValue().Units();
        if ((baseUnits == null) || baseUnits.equalsIgnoreCase(requestedUnits)) {
            return 1.0f;
        }
        float unitsTransformer = 1.0f;
        if (Modality().equalsIgnoreCase("PT") && baseUnits.equalsIgnoreCase("BQML")) {
            double weight = PatientWeight();
            double height = PatientHeight() * 100.0;
            double Kg2g = 1000.0;
            double m2cm2 = 10000.0;
            float dcd = getRadionuclideTotalDose();
            switch (requestedUnits) {
                // Example: weight 70 and dose 370000000 give 70 × 1000 / 370000000 ≈ 1.89e-4.
                case "BW" -> {
                    // SUV by body weight
                    unitsTransformer = (float) (weight * Kg2g / dcd);

                }
                // The four body-surface variants share one form, coefficient × 10000 × weight^a ×
                // height^b divided by the dose, and differ only in their constants.
                case "BSA1" -> {
                    unitsTransformer = (float) (0.007184 * m2cm2 * Math.pow(weight, 0.425) * Math.pow(height, 0.725)) / dcd;

                }
                case "BSA2" -> {
                    unitsTransformer = (float) (0.0235 * m2cm2 * Math.pow(weight, 0.51456) * Math.pow(height, 0.42246)) / dcd;

                }
                case "BSA3" -> {
                    unitsTransformer = (float) (0.024265 * m2cm2 * Math.pow(weight, 0.5378) * Math.pow(height, 0.3964)) / dcd;

                }
                case "BSA4" -> {
                    unitsTransformer = (float) (0.0167 * m2cm2 * Math.pow(weight, 0.5) * Math.pow(height, 0.5)) / dcd;

                }
                case "LBM" -> {
                    // SUV by lean body mass
                    String sex = PatientSex();
                    double lbm;
                    // Any sex other than M takes the second formula. Example, male with weight 70
                    // and scaled height 175: 1.1 × 70 - 128 × (70 / 175)² = 77 - 20.48 = 56.52.
                    if (sex.toUpperCase().equalsIgnoreCase("M")) {
                        lbm = 1.1 * weight - 128.0 * Math.pow(weight / height, 2.0);
                    } else {
                        lbm = 1.07 * weight - 148.0 * Math.pow(weight / height, 2.0);
                    }
                    unitsTransformer = (float) (lbm * Kg2g / dcd);
                }
                default -> {
                }
            }
        }
        LOGGER.log(Level.INFO, String.format("Conversion from %s to %s requires transformation by %.8f", baseUnits, requestedUnits, unitsTransformer));
        _imageUnitsTransformer = unitsTransformer;
        return _imageUnitsTransformer;
    }

    /**
     * Appends a source for each derived array that now exists and never removes any. The list
     * returned is the live observable list, so bound controls update.
     */
    public ObservableList<String> getDisplayableData() {
        if (summedImage != null) {
            addDisplaySource(DISPLAY_SOURCE.SUMMED);
        }
        if (slopeImage != null) {
            addDisplaySource(DISPLAY_SOURCE.SLOPE);
        }
        if (interceptImage != null) {
            addDisplaySource(DISPLAY_SOURCE.INTERCEPT);
        }
        if (correlationImage != null) {
            addDisplaySource(DISPLAY_SOURCE.CORRELATION);
        }
        if (filteredImage != null) {
            addDisplaySource(DISPLAY_SOURCE.FILTERED);
        }
        if (imageMathImage != null) {
            addDisplaySource(DISPLAY_SOURCE.IMAGEMATH);
        }
        return displayableData;
    }

    protected void addDisplaySource(DISPLAY_SOURCE dMode) {
        if (!displayableData.contains(dMode.toString())) {
            displayableData.add(dMode.toString());
        }
    }

    protected void removeDisplaySource(DISPLAY_SOURCE dMode) {
        if (displayableData.contains(dMode.toString())) {
            displayableData.remove(dMode.toString());
        }
    }

    /**
     * True for slope, intercept, correlation and both Patlak sources; native, summed, filtered and
     * image-math data count as non-parametric.
     */
    public boolean isCurrentDataParametric() {
        boolean result = false;
        switch (sourceForDisplay) {
            case SUMMED:
            case FILTERED:
            case IMAGEMATH:
            case NATIVE:
                break;
            default:
                result = true;
        }
        return result;
    }

    public DISPLAY_SOURCE getDisplaySource() {
        return sourceForDisplay;
    }

    /**
     * Units label remembered per source. It is stored when that source is left and restored when
     * it is shown again.
     */
    private String prefSummedUnits = "SUM";
    private String prefSlopeUnits = "K";
    private String prefInterceptUnits = "V0";
    private String prefCorrelationUnits = "r";
    private String prefFilteredUnits = "raw";
    private String prefImageMathUnits = "raw";
    private String prefDefaultUnits = null;

    public String getFilteredImageUnits() {
        return prefFilteredUnits;
    }


    protected void setPrefFilteredUnits(String _units) {
        prefFilteredUnits = _units;
    }

    /**
     * Unknown names fall back to NATIVE, and choosing the current source does nothing. The label
     * of the source being left is saved. The MIP images are dropped so that they are repainted
     * from the new source's MIP data. The new source's label is then set, which also clears the
     * decay factors through the listener. The unit factor itself is left unchanged.
     */
    public void setDisplaySource(String dataToDisplay) {
        DISPLAY_SOURCE newValue;
        try {
            newValue = DISPLAY_SOURCE.valueOf(dataToDisplay);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, String.format("setDisplayedData(%s) is invalid! Setting to NATIVE", dataToDisplay));
            newValue = DISPLAY_SOURCE.NATIVE;
        }
        if (!newValue.equals(sourceForDisplay)) {
            //Store current units
            switch (sourceForDisplay) {
                case SUMMED:
                    prefSummedUnits = imageUnits.get();
                    break;
                case SLOPE:
                    prefSlopeUnits = imageUnits.get();
                    break;
                case INTERCEPT:
                    prefInterceptUnits = imageUnits.get();
                    break;
                case CORRELATION:
                    prefCorrelationUnits = imageUnits.get();
                    break;
                case FILTERED:
                    prefFilteredUnits = imageUnits.get();
                    break;
                case IMAGEMATH:
                    prefImageMathUnits = imageUnits.get();
                    break;
                default:
                    prefDefaultUnits = imageUnits.get();
            }
            sourceForDisplay = newValue;
            mips=null;
            //Set units for displayed data
            switch (sourceForDisplay) {
                case SUMMED:
                    imageUnits.setValue(prefSummedUnits != null ? prefSummedUnits : "SUM");
                    break;
                case SLOPE:
                    imageUnits.setValue(prefSlopeUnits != null ? prefSlopeUnits : "K");
                    break;
                case INTERCEPT:
                    imageUnits.setValue(prefInterceptUnits != null ? prefInterceptUnits : "V0");
                    break;
                case CORRELATION:
                    imageUnits.setValue(prefCorrelationUnits != null ? prefCorrelationUnits : "r");
                    break;
                case FILTERED:
                    imageUnits.setValue(prefFilteredUnits != null ? prefFilteredUnits : "raw");
                    break;
                case IMAGEMATH:
                    // The image-math label is derived from the label in effect before the switch,
                    // for example "BW" becomes "iBW", so any stored image-math label is replaced.
                    String curUnits = imageUnits.get();
                    prefImageMathUnits = String.format("i%s", curUnits.toUpperCase());
                    imageUnits.setValue(prefImageMathUnits);
                    break;
                default:
                    imageUnits.setValue(prefDefaultUnits != null ? prefDefaultUnits : Units());
            }
        }
    }

    public List<String> getAvailableModels() {
        List<String> availableModels = new ArrayList<>();
        if (Modality().equalsIgnoreCase("PT") || Modality().equalsIgnoreCase("MR")) {
            availableModels.add("Patlak");
            availableModels.add("LSF");
        } else {
            availableModels.clear();
        }
        return availableModels;
    }

    /**
     * The peak-based input handlers are listed only when PEAK data is enabled, since they read it.
     */
    public List<String> getInputFxHandlers() {
        List<String> inputHandlers = new ArrayList<>();
        if (Modality().equalsIgnoreCase("PT")) {
            inputHandlers.add("Scaled-Mean");
            inputHandlers.add("Scaled-Max");
            if (calcPEAK) {
                inputHandlers.add("Scaled-Peak");
            }
            inputHandlers.add("ROI-Mean");
            inputHandlers.add("ROI-Max");
            if (calcPEAK) {
                inputHandlers.add("ROI-Peak");
            }
            inputHandlers.add("File");
        } else {
            inputHandlers.clear();
        }
        return inputHandlers;
    }

    /**
     * Every voxel starts as nominal. Then, in each slice, each row is scanned inward from both
     * ends and each column from top and bottom, and voxels below the threshold are marked
     * background until the first voxel at or above it. Example row 0, 0, 5, 0, 7, 0 with threshold
     * 1: positions 0, 1 and 5 become background, and position 3 stays nominal. Values are
     * unit-scaled and come from the current time point.
     */
    public byte[][][] getBodyMask(byte background, byte nominal, float threshold) {
        byte[][][] body = new byte[Slices()][Rows()][Columns()];
        float[][][] src = getCurrentTransformedVolume();
        LOGGER.log(Level.INFO, String.format("Threshold = %.5f", threshold));
        for (int z = 0; z < src.length; z++) {
            for (int y = 0; y < src[0].length; y++) {
                for (int x = 0; x < src[0][0].length; x++) {
                    body[z][y][x] = nominal;
                }
            }
        }
        int y, x;
        for (int z = 0; z < src.length; z++) {
            for (y = 0; y < src[0].length; y++) {
                for (x = 0; (x < src[0][0].length) && (src[z][y][x] < threshold); x++) {
                    body[z][y][x] = background;
                }
                if (x < src[0][0].length) {
                    for (x = src[0][0].length - 1; (x >= 0) && (src[z][y][x] < threshold); x--) {
                        body[z][y][x] = background;
                    }
                }
            }
            for (x = 0; x < src[0][0].length; x++) {
                for (y = 0; (y < src[0].length) && (src[z][y][x] < threshold); y++) {
                    body[z][y][x] = background;
                }
                if (y < src[0].length) {
                    for (y = src[0].length - 1; (y >= 0) && (src[z][y][x] < threshold); y--) {
                        body[z][y][x] = background;
                    }
                }
            }
        }
        return body;
    }

    /**
     * Returns the live set from the cached grouping; changes to it change every later lookup.
     */
    public TreeSet<DicomImage> getImageList(int timepoint) {
        return SortedImageSet().get(timepoint);
    }

    //Parametrics
    protected float[][][][] patlakXimage = null;
    protected float[][][][] patlakYimage = null;
    protected float[][][][] slopeImage = null;
    protected float[] slopeMinMax = null;
    protected float[][][][] interceptImage = null;
    protected float[] interceptMinMax = null;
    protected float[][][][] correlationImage = null;
    protected float[] correlationMinMax = null;

    /**
     *
     * @return image array to be plotted on the X coordinates
     */
    public float[][][][] PatlakXimage() {
        return patlakXimage;
    }

    /**
     *
     * @return image array to be plotted on the Y coordinates
     */
    public float[][][][] PatlakYimage() {
        return patlakYimage;
    }

    public float[][][][] SlopeImage() {
        return slopeImage;
    }

    public float[][][][] InterceptImage() {
        return interceptImage;
    }

    public float[][][][] CorrelationImage() {
        return correlationImage;
    }

    /**
     * For one slice index, gives each time point's acquisition time of that slice minus the
     * baseline time. Example: baseline 10:00:00 and a slice at 10:05:30 give 330. Each time point
     * must have more images than the index.
     */
    protected int[] getTimesFromTOIForSliceInSeconds(int slice) {
        int timePoints = SortedImageSet().size();
        int[] times = new int[timePoints];
        int toi = getBaselineTime().toSecondOfDay();
        for (int t = 0; t < timePoints; t++) {
            DicomImage di = SortedImageSet().get(t).toArray(new DicomImage[0])[slice];
            times[t] = di.AcquisitionTime().toSecondOfDay() - toi;
        }
        return times;
    }

    /**
     * Same times in minutes, for example 330 s gives 5.5.
     */
    protected float[] getTimesFromTOIForSliceInMinutes(int slice) {
        int[] timesInSeconds = getTimesFromTOIForSliceInSeconds(slice);
        float[] timesInMinutes = new float[timesInSeconds.length];
        for (int t = 0; t < timesInSeconds.length; t++) {
            timesInMinutes[t] = (float) (((double) timesInSeconds[t]) / 60.0);
        }
        return timesInMinutes;
    }

    public Task<Object> getPatlakTask(OneVariableFunction _inputFx, InputFunction _integrator, boolean _weightedFit) {
        return new PatlakImageDataTask(this, _inputFx, _integrator, _weightedFit);
    }

    public Task<Object> getLSFTask(boolean _weightedFit) {
        return new SimpleLSFTask(this, _weightedFit);
    }

    /**
     * Each time point is quantized against the range of the whole current source, so levels stay
     * comparable across time points.
     */
    public short[][][][] getCurrentGLCMFixedLevels(short levels) {
        short[][][][] _glcm = new short[NumberOfTimeSlices()][][][];
        for (int t = 0; t < NumberOfTimeSlices(); t++) {
            _glcm[t] = MatrixOps.getGLCMFixedFloat(this.getCurrentImageData()[t], getMinValue(), getMaxValue(), levels);
        }
        return _glcm;
    }

    public short[][][][] getGlobalGLCMSDynamicLevels(float width) {
        short[][][][] _glcm = new short[NumberOfTimeSlices()][][][];
        for (int t = 0; t < NumberOfTimeSlices(); t++) {
            _glcm[t] = MatrixOps.getGLCMDynamic(this.getCurrentImageData()[t], this.getImageUnitsTransform(), getMinValue(), getMaxValue(), width);
        }
        return _glcm;
    }

    //ImageMath
    protected float[] imageMathMinMax = null;
    protected float[][][][] imageMathImage = null;

    public Task<Object> getImageMathTask(ImageMathOps.IMAGE_MATH_OPS imageMathOp) {
        return new ImageMathOpTask(this, imageMathOp);
    }

    public float[][][][] ImageMathImage() {
        return imageMathImage;
    }

    //Filtered
    protected float[] filteredMinMax = null;
    protected float[][][][] filteredImage = null;

    public Task<Object> getFilteredImageTask(String filter_type, int window, FilterInterface.FILTER_SHAPE filter_shape) {
        return new FilterImageTask(this, filter_type, window, filter_shape);
    }

    public Task<Object> getFilteredImageBySphereTask(double volume_in_cc) {
        return new FilterSphereByVolumeTask(this, volume_in_cc);
    }

    public float[][][][] FilteredImage() {
        return filteredImage;
    }
//Textured

    public Task<Object> getTextureFilterTask(FilterInterface.TEXTURE_KERNELS statistic, String domain, String fShape, int kernel_size, int levels, boolean normal_indices) {
        return new FilterRadiomicsImageTask(this, domain, fShape, kernel_size, levels, normal_indices, statistic);
    }

    protected float[] summedMinMax = null;
    protected float[][][][] summedImage = null;

    public Task<Object> getSummedImageTask(boolean _time_average) {
        return new SumImageDataTask(this, _time_average);
    }

    public float[][][][] SummedImage() {
        return summedImage;
    }

    public Float getMinInCurrentUnits(Float percentOfMax) {
        float range = (getMaxValue() - getMinValue());
        return (this.getMinValue() + range * percentOfMax) * getImageUnitsTransform();
    }

    /**
     * Maps the pixel to a fraction of min..max. Below floor it takes the last LUT entry, above
     * ceiling the first, and in between the index runs downward from the last. Example: 256
     * entries, min 0, max 100, floor 0, ceiling 1, pixel 25 gives 0.25 and index (int)(255 -
     * 63.75) = 191.
     */
    private int calcColor(float pixel, LUTObject lut, float min, float max, float floor, float ceiling) {
        int lutRange = lut.getLUT().length - 1;
        double target = Math.abs((pixel - min) / (max - min));

        return target < floor ? lut.getLUT()[lutRange] : target > ceiling ? lut.getLUT()[0] : lut.getLUT()[(int) (lutRange - (target - floor) / (ceiling - floor) * lutRange)];
    }
    private WritableImage[][] axlWI = null;

    private float[][][][] getDataToDisplay() {
        switch (sourceForDisplay) {
            case SUMMED:
                return SummedImage();
            case SLOPE:
                return SlopeImage();
            case INTERCEPT:
                return InterceptImage();
            case CORRELATION:
                return CorrelationImage();
            case FILTERED:
                return FilteredImage();
            case IMAGEMATH:
                return ImageMathImage();
            case NATIVE:
                return NormalizedImageData();
            default:
                return NormalizedImageData();
        }
    }

    /**
     * The correlation mask applies only when correlation data exists and the mask switch is on.
     */
    private boolean maskImage() {
        return ((correlationImage != null) && correlationMask.get());
    }

    /**
     * The image grid is sized on first use by time points and slices, and each image is reused and
     * repainted on every call. With masking on, voxels that fail the correlation test are painted
     * as min. With the R² switch the threshold is squared and r² must reach it; without it, r must
     * be at least the threshold, or at most minus the threshold when positive is off. Example:
     * threshold 0.7 with R² gives 0.49, so r = -0.8 (r² 0.64) is kept.
     */
    public WritableImage getAxialFrame(int frame, LUTObject lut, Float floor, Float ceiling) {
        if (axlWI == null) {
            axlWI = new WritableImage[NumberOfTimeSlices()][Slices()];
        }
        axlWI[currentTimePoint][frame] = axlWI[currentTimePoint][frame] == null ? new WritableImage(Columns(), Rows()) : axlWI[currentTimePoint][frame];
        PixelWriter pw = axlWI[currentTimePoint][frame].getPixelWriter();
        float[][][][] imageData = getDataToDisplay();
        Float min = getMinValue();
        Float max = getMaxValue();
        boolean _maskImage = maskImage();
        boolean _maskR2 = correlationR2Mask.get();
        boolean _RPositive = correlationRPositive.get();
        float _maskValue = correlationMaskValue.floatValue();
        _maskValue = _maskR2 ? _maskValue * _maskValue : _maskValue;
        for (int r = 0; r < Rows(); r++) {
            for (int c = 0; c < Columns(); c++) {
                float pixel = imageData[currentTimePoint][frame][r][c];
                if (_maskImage) {
                    float correlation = correlationImage[currentTimePoint][frame][r][c];
                    if (_maskR2) {
                        correlation *= correlation;
                    }
                    if ((!_maskR2) && (!_RPositive)) {
                        pixel = correlation <= -_maskValue ? pixel : min;
                    } else {
                        pixel = correlation >= _maskValue ? pixel : min;
                    }
                }
                pw.setArgb(c, r, calcColor(pixel, lut, min, max, floor, ceiling));
            }
        }
        return axlWI[currentTimePoint][frame];
    }
    private WritableImage[][] sagWI = null;

    /**
     * The frame picks a column. The image is Rows wide and Slices tall, so it reads
     * [slice][row][frame] and masks it by the same rules as the axial view.
     */
    public WritableImage getSagitalFrame(int frame, LUTObject lut, Float floor, Float ceiling) {
        if (sagWI == null) {
            sagWI = new WritableImage[NumberOfTimeSlices()][Columns()];
        }
        sagWI[currentTimePoint][frame] = sagWI[currentTimePoint][frame] == null ? new WritableImage(Rows(), Slices()) : sagWI[currentTimePoint][frame];
        PixelWriter pw = sagWI[currentTimePoint][frame].getPixelWriter();
        float[][][][] imageData = getDataToDisplay();
        Float min = getMinValue();
        Float max = getMaxValue();
        boolean _maskImage = maskImage();
        boolean _maskR2 = correlationR2Mask.get();
        boolean _RPositive = correlationRPositive.get();
        float _maskValue = correlationMaskValue.floatValue();
        _maskValue = _maskR2 ? _maskValue * _maskValue : _maskValue;
        for (int r = 0; r < Slices(); r++) {
            for (int c = 0; c < Rows(); c++) {
                float pixel = imageData[currentTimePoint][r][c][frame];
                if (_maskImage) {
                    float correlation = correlationImage[currentTimePoint][r][c][frame];
                    if (_maskR2) {
                        correlation *= correlation;
                    }
                    if ((!_maskR2) && (!_RPositive)) {
                        pixel = correlation <= -_maskValue ? pixel : min;
                    } else {
                        pixel = correlation >= _maskValue ? pixel : min;
                    }
                }
                pw.setArgb(c, r, calcColor(pixel, lut, min, max, floor, ceiling));
            }
        }
        return sagWI[currentTimePoint][frame];
    }
    private WritableImage[][] corWI = null;

    /**
     * The frame picks a row. The image is Columns wide and Slices tall, reading
     * [slice][frame][column] with the same masking.
     */
    public WritableImage getCoronalFrame(int frame, LUTObject lut, Float floor, Float ceiling) {
        if (corWI == null) {
            corWI = new WritableImage[NumberOfTimeSlices()][Rows()];
        }
        corWI[currentTimePoint][frame] = corWI[currentTimePoint][frame] == null ? new WritableImage(Columns(), Slices()) : corWI[currentTimePoint][frame];
        PixelWriter pw = corWI[currentTimePoint][frame].getPixelWriter();
        float[][][][] imageData = getDataToDisplay();
        Float min = getMinValue();
        Float max = getMaxValue();
        boolean _maskImage = maskImage();
        boolean _maskR2 = correlationR2Mask.get();
        boolean _RPositive = correlationRPositive.get();
        float _maskValue = correlationMaskValue.floatValue();
        _maskValue = _maskR2 ? _maskValue * _maskValue : _maskValue;
        for (int r = 0; r < Slices(); r++) {
            for (int c = 0; c < Columns(); c++) {
                float pixel = imageData[currentTimePoint][r][frame][c];
                if (_maskImage) {
                    float correlation = correlationImage[currentTimePoint][r][frame][c];
                    if (_maskR2) {
                        correlation *= correlation;
                    }
                    if ((!_maskR2) && (!_RPositive)) {
                        pixel = correlation <= -_maskValue ? pixel : min;
                    } else {
                        pixel = correlation >= _maskValue ? pixel : min;
                    }
                }
                pw.setArgb(c, r, calcColor(pixel, lut, min, max, floor, ceiling));
            }
        }
        return corWI[currentTimePoint][frame];
    }
    private WritableImage[][] mips = null;

    /**
     * getMIPData runs first because building new MIP data resets mips, and the grid is then sized
     * from that data. Width is the last axis and height the one before it.
     */
    public WritableImage getMIPFrame(int frame, int totFrames, LUTObject lut, Float floor, Float ceiling) {
        float[][][][] _mipData = getMIPData(totFrames);

        if (mips == null) {
            mips = new WritableImage[_mipData.length][_mipData[0].length];
        }
        mips[currentTimePoint][frame] = mips[currentTimePoint][frame] == null ? new WritableImage(
                _mipData[currentTimePoint][frame][0].length, _mipData[currentTimePoint][frame].length) : mips[currentTimePoint][frame];
        PixelWriter pw = mips[currentTimePoint][frame].getPixelWriter();
        int imgW = _mipData[currentTimePoint][frame][0].length;
        int imgH = _mipData[currentTimePoint][frame].length;
        Float min = getMinValue();
        Float max = getMaxValue();
        for (int h = 0; h < imgH; h++) {
            for (int w = 0; w < imgW; w++) {
                pw.setArgb(w, h, calcColor(_mipData[currentTimePoint][frame][h][w], lut, min, max, floor, ceiling));
            }
        }
        return mips[currentTimePoint][frame];
    }

    public void setUseRadiomics(boolean _calcRadiomics) {
        calcRadiomics = _calcRadiomics;
    }

    public boolean getUseRadiomics() {
        return calcRadiomics;
    }
    protected float[][][][] peakData = null;

    /**
     * Enabling computes PEAK now, so normalized data must already exist; disabling releases it.
     */
    public void setUsePeak(boolean _usePEAK) {
        calcPEAK = _usePEAK;
        if (calcPEAK) {
            peakData = getPEAKData();
        } else {
            peakData = null;
        }
    }

    public boolean getUsePeak() {
        return calcPEAK;
    }

    /**
     * Computed lazily while PEAK is on, and null whenever it is off.
     */
    public float[][][][] getPEAKData() {
        if (calcPEAK) {
            if (peakData == null) {
                peakData = calcPEAKData();
            }
            return peakData;
        }
        return null;
    }

    private float[][][][] calcPEAKData() {
        return getMP() ? calcPEAKData_MP() : calcPEAKData_SP();
    }

    /**
     * When the sampler cannot be set up, the result is returned as all zeros.
     */
    private float[][][][] calcPEAKData_SP() {
        long timer = System.nanoTime();

        float[][][][] src = NormalizedImageData();

        float[][][][] _peakData = new float[src.length][src[0].length][src[0][0].length][src[0][0][0].length];
        double mm3 = 1e3;
        double pErr = 0.5;
        if (Sampler.getSampler(SamplerInterface.SAMPLERTYPE.AUTO_HYPER, VoxelX(), VoxelY(), VoxelZ(), mm3, new Object[]{pErr})) {
            int[][][] densities = Sampler.getDensities();
            for (int t = 0; t < src.length; t++) {
                _peakData[t] = MatrixOps.filterPEAK(src[t], densities);
            }
        }
        LOGGER.log(Level.INFO, String.format("CalcPEAKData_SP Runtime: %.5f seconds", (System.nanoTime() - timer) / 1e9));
        return _peakData;
    }

    /**
     * One task per time point, each writing only its own slot. The executor is shut down and
     * polled until it terminates, so every slot is filled before the array is returned.
     */
    private float[][][][] calcPEAKData_MP() {
        long timer = System.nanoTime();
        float[][][][] src = NormalizedImageData();
        float[][][][] _peakData = new float[src.length][src[0].length][src[0][0].length][src[0][0][0].length];
        double mm3 = 1e3;
        double pErr = 0.5;

        float _voxelX = VoxelX();
        float _voxelY = VoxelY();
        float _voxelZ = VoxelZ();

        if (Sampler.getSampler(SamplerInterface.SAMPLERTYPE.AUTO_HYPER, _voxelX, _voxelY, _voxelZ, mm3, new Object[]{pErr})) {

            int[][][] densities = Sampler.getDensities();

            ExecutorService exec = ThreadManager.getPreferredThreadPool(src.length);
            for (int t = 0; t < src.length; t++) {
                int timePoint = t;
                float[][][] _src = src[timePoint];
                exec.execute(() -> _peakData[timePoint] = MatrixOps.filterPEAK(_src, densities));
            }
            exec.shutdown();
            while (!exec.isTerminated()) {
            }
        }
        LOGGER.log(Level.INFO, String.format("Runtime: %.5f seconds", (System.nanoTime() - timer) / 1e9));
        return _peakData;
    }

    protected float[][][][] nativeMIPData = null;
    protected float[][][][] filteredMIPData = null;
    protected float[][][][] imageMathMIPData = null;
    protected float[][][][] summedMIPData = null;
    protected float[][][][] slopeMIPData = null;
    protected float[][][][] interceptMIPData = null;
    protected float[][][][] correlationMIPData = null;

    private float[][][][] calcMIPData(int numOfFrames, float[][][][] src) {
        return getMP() ? calcMIPData_MP(numOfFrames, src) : calcMIPData_SP(numOfFrames, src);
    }

    /**
     * Each time point's slot is replaced by the array MIP.createMIP returns.
     */
    private float[][][][] calcMIPData_SP(int numOfFrames, float[][][][] src) {
        long timer = System.nanoTime();
        float[][][][] _mipData = new float[src.length][numOfFrames][src[0].length][src[0][0][0].length];
        for (int t = 0; t < src.length; t++) {
            _mipData[t] = MIP.createMIP(src[t], numOfFrames);
        }
        LOGGER.log(Level.INFO, String.format("Runtime: %.5f seconds", (System.nanoTime() - timer) / 1e9));

        return _mipData;
    }

    /**
     * Same per-time-point split as the PEAK path, waiting for termination before returning.
     */
    private float[][][][] calcMIPData_MP(int numOfFrames, float[][][][] src) {
        long timer = System.nanoTime();
        float[][][][] _mipData = new float[src.length][numOfFrames][src[0].length][src[0][0][0].length];

        ExecutorService exec = ThreadManager.getPreferredThreadPool(src.length);
        for (int t = 0; t < src.length; t++) {
            int tp = t;
            exec.execute(() -> _mipData[tp] = MIP.createMIP(src[tp], numOfFrames));
        }
        exec.shutdown();
        while (!exec.isTerminated()) {
        }
        LOGGER.log(Level.INFO, String.format("Runtime: %.5f seconds", (System.nanoTime() - timer) / 1e9));

        return _mipData;
    }

    /**
     * Each source keeps its own MIP cache. numOfFrames matters only when a cache is first built,
     * so later calls get that cache whatever count they pass. A fresh build clears the painted
     * images.
     */
    private float[][][][] getMIPData(int numOfFrames
    ) {
        switch (sourceForDisplay) {
            case SUMMED:
                if (summedMIPData == null) {
                    summedMIPData = calcMIPData(numOfFrames, SummedImage());
                    mips = null;
                }
                return summedMIPData;
            case SLOPE:
                if (slopeMIPData == null) {
                    slopeMIPData = calcMIPData(numOfFrames, SlopeImage());
                    mips = null;
                }
                return slopeMIPData;
            case INTERCEPT:
                if (interceptMIPData == null) {
                    interceptMIPData = calcMIPData(numOfFrames, InterceptImage());
                    mips = null;
                }
                return interceptMIPData;
            case CORRELATION:
                if (correlationMIPData == null) {
                    correlationMIPData = calcMIPData(numOfFrames, CorrelationImage());
                    mips = null;
                }
                return correlationMIPData;
            case FILTERED:
                if (filteredMIPData == null) {
                    filteredMIPData = calcMIPData(numOfFrames, FilteredImage());
                    mips = null;
                }
                return filteredMIPData;
            case IMAGEMATH:
                if (imageMathMIPData == null) {
                    imageMathMIPData = calcMIPData(numOfFrames, ImageMathImage());
                    mips = null;
                }
                return imageMathMIPData;
            default:
                if (nativeMIPData == null) {
                    nativeMIPData = calcMIPData(numOfFrames, NormalizedImageData());
                    mips = null;
                }
                return nativeMIPData;
        }
    }

    /**
     * Switches correlation masking of the slice views; it has no effect until correlation data
     * exists.
     */
    private final SimpleBooleanProperty correlationMask = new SimpleBooleanProperty(false);

    public SimpleBooleanProperty correlationMaskProperty() {
        return correlationMask;
    }

    /**
     * When on, both the correlation and the threshold are squared before comparison.
     */
    private final SimpleBooleanProperty correlationR2Mask = new SimpleBooleanProperty(false);

    public SimpleBooleanProperty correlationR2MaskProperty() {
        return correlationR2Mask;
    }

    /**
     * The masking threshold, defaulting to 1.0, which keeps only voxels at or beyond a perfect
     * correlation.
     */
    private final SimpleDoubleProperty correlationMaskValue = new SimpleDoubleProperty(1.0d);

    public SimpleDoubleProperty correlationMaskValueProperty() {
        return correlationMaskValue;
    }

    /**
     * With the R² switch off, false keeps voxels with correlation at or below minus the threshold
     * instead.
     */
    private final SimpleBooleanProperty correlationRPositive = new SimpleBooleanProperty(true);

    public SimpleBooleanProperty correlationRPositiveProperty() {
        return correlationRPositive;
    }



}
