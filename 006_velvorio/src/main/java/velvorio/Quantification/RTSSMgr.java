/*
 * Reads an RT Structure Set DICOM file and turns each contoured structure into a ContourROI whose
 * boolean voxel mask matches the primary series' grid. loadRTSS first compares the file's
 * referenced UID with the primary StudyUID; on a mismatch it asks the user through a modal dialog,
 * so it must run on the JavaFX application thread. It then walks each ROIContourSequence item and
 * takes the name from StructureSetROISequence. It rasterises every contour polygon onto a slice of
 * a full-size mask, crops the mask and builds the ROI with colour and tissue class. The private
 * helpers supply the dialog answer, referenced UID and colour.
 */
package velvorio.Quantification;

import Dicom.DicomField;
import Dicom.DicomImage;
import Dicom.DicomSeries;
import Dicom.Tag;

import velvorio.Quantification.TissueClassification.TissueClassFamily;
import velvorio.Quantification.VOIs.ContourROI;

import brivaNex.MatrixOps;
import brivaNex.geom.extents3D;

import java.awt.Polygon;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.geometry.Point3D;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.paint.Color;

public class RTSSMgr {

    private static final Logger LOGGER = Logger.getLogger(RTSSMgr.class.getName());
    // (3006,0022) ROI Number of a StructureSetROISequence item
    private static final Tag ROINumber = new Tag((short) 0x3006, (short) 0x0022);

    /**
     * Returns one ContourROI per ROIContourSequence item that has a ReferencedROINumber, a
     * ROIDisplayColor and a ContourSequence; other items are dropped without any log entry. The
     * list is empty when the file cannot be found or the user declines the mismatch dialog. The
     * primary series fixes the mask size and the position-to-index mapping, while secondary and
     * _tcf are passed on to each ContourROI.
     */
    public static ArrayList<ContourROI> loadRTSS(DicomSeries primary, DicomSeries secondary, TissueClassFamily _tcf, File f) {

        ArrayList<ContourROI> rtStructs = new ArrayList<>();
        try {
            // Only a FileNotFoundException is caught below; any other exception, such as a
            // NumberFormatException from bad contour or colour text, leaves this method.
            DicomImage rtss = new DicomImage(f.getAbsolutePath());

            // if the RTSS references another study, the user decides whether to load it anyway
            boolean status = primary.StudyUID().equalsIgnoreCase(getReferencedSOPInstanceUID(rtss));
            // The || short-circuits, so the confirmation dialog appears only when the UIDs differ.
            if (status || overrideStatus()) {
                DicomField StructureSetROISequence = rtss.getField(Tag.StructureSetROISequence);
                DicomField ROIContourSequence = rtss.getField(Tag.ROIContourSequence);

                ArrayList<DicomField> rois = ROIContourSequence.getChildren();
                // Only Item children are processed, and forEachOrdered keeps file order, so the
                // returned list follows the ROIContourSequence order.
                rois.stream()
                        .filter((roi) -> (roi.getTag().equals(Tag.Item)))
                        .map((roi) -> roi.getChildren())
                        .forEachOrdered((roiFields) -> {
                            DicomField refROINumber = null;
                            DicomField contourSequence = null;
                            DicomField contourColor = null;
                            // If a tag appears more than once in an item, the last occurrence
                            // wins.
                            for (DicomField field : roiFields) {
                                if (field.getTag().equals(Tag.ReferencedROINumber)) {
                                    refROINumber = field;
                                } else if (field.getTag().equals(Tag.ROIDisplayColor)) {
                                    contourColor = field;
                                } else if (field.getTag().equals(Tag.ContourSequence)) {
                                    contourSequence = field;
                                }
                            }
                            if (refROINumber != null) {
                                int roiNum = refROINumber.getIS();

                                if (contourColor != null && contourSequence != null) {
                                    String roiName = "";
                                    if (StructureSetROISequence != null) {
                                        ArrayList<DicomField> setSequence = StructureSetROISequence.getChildren();
                                        // The name comes from the StructureSetROISequence item
                                        // whose ROINumber is the referenced number. A number no
                                        // item carries leaves the name empty.
                                        boolean found = false;
                                        for (DicomField roiFromSequence : setSequence) {
                                            ArrayList<DicomField> roiSubFields = roiFromSequence.getChildren();
                                            // An item matches when any ROINumber sub-field reads
                                            // as roiNum; if several items match, the last one's
                                            // ROIName is kept, and a match without ROIName leaves
                                            // the name empty.
                                            if (roiSubFields.stream().anyMatch(sub -> sub.getTag().equals(ROINumber) && sub.getIS() == roiNum)) {
                                                found = true;
                                                for (DicomField field : roiSubFields) {
                                                    if (field.getTag().equals(Tag.ROIName)) {
                                                        roiName = field.getDataAsString().trim();
                                                    }
                                                }
                                            }
                                        }
                                        if (!found) {
                                            LOGGER.log(Level.WARNING, String.format("ROI number %d not found in structure set sequence", roiNum));
                                        }

                                    }

                                    LOGGER.log(Level.INFO, String.format("Contour #%d found with Name: %s!", roiNum, roiName));

                                    // A fresh full-size mask indexed [slice][row][column] is
                                    // allocated for each ROI; 200 slices of 512 by 512 take
                                    // 52,428,800 booleans before cropping.
                                    boolean[][][] mask = new boolean[primary.Slices()][primary.Rows()][primary.Columns()];
                                    ArrayList<DicomField> contourElements = contourSequence.getChildren();

                                    double[] roi_colors = parseContourColor(contourColor);

                                    // Each contour Item maps to its last ContourData field, or to
                                    // null when it has none; the null case is logged below and the
                                    // load continues.
                                    contourElements.stream()
                                            .filter((contour) -> (contour.getTag().equals(Tag.Item)))
                                            .map((contour) -> {
                                                DicomField rawContourData = null;
                                                for (DicomField rcd : contour.getChildren()) {
                                                    if (rcd.getTag().equals(Tag.ContourData)) {
                                                        rawContourData = rcd;
                                                    }
                                                }
                                                return rawContourData;
                                            })
                                            .forEachOrdered((rawContourData) -> {
                                                if (rawContourData != null) {
                                                    // ContourData is a backslash-separated list of x, y,
                                                    // z triples in patient coordinates, and the regex
                                                    // matches one literal backslash. "10.5\-3\42" gives
                                                    // the single point (10.5, -3, 42); one or two
                                                    // trailing values beyond a full triple are dropped
                                                    // by the integer division.
                                                    String[] pts = rawContourData.getDataAsString().split("\\\\");
                                                    LOGGER.log(Level.INFO, String.format("Found %d points!", pts.length / 3));
                                                    double[][] realCoords = new double[pts.length / 3][3];
                                                    int index = 0;
                                                    for (int i = 0; i < realCoords.length; i++) {
                                                        realCoords[i][0] = Double.parseDouble(pts[index++]);
                                                        realCoords[i][1] = Double.parseDouble(pts[index++]);
                                                        realCoords[i][2] = Double.parseDouble(pts[index++]);
                                                    }

                                                    // z is overwritten for every point, so after the
                                                    // loop it holds the slice of the last point and the
                                                    // whole polygon is drawn onto that one slice.
                                                    int z = 0;
                                                    boolean[][] tmp = new boolean[mask[0].length][mask[0][0].length];

                                                    int[] xPoints = new int[realCoords.length];
                                                    int[] yPoints = new int[realCoords.length];

                                                    // convert patient coordinates to voxel indices
                                                    for (int p = 0; p < realCoords.length; p++) {
                                                        // The primary series maps positions to indices, x to
                                                        // column and y to row, matching the [row][column]
                                                        // layout of tmp.
                                                        z = primary.SliceByPosition(realCoords[p][2]);
                                                        int x = primary.ColumnByPosition(realCoords[p][0]);
                                                        int y = primary.RowByPosition(realCoords[p][1]);
                                                        xPoints[p] = x;
                                                        yPoints[p] = y;
                                                    }

                                                    Polygon poly = new Polygon(xPoints, yPoints, realCoords.length);

                                                    // Every integer point (x, y) of the slice is tested
                                                    // with Polygon.contains, which uses the even-odd
                                                    // rule; a 512 by 512 slice costs 262,144 tests per
                                                    // contour.
                                                    for (int y = 0; y < tmp.length; y++) {
                                                        for (int x = 0; x < tmp[0].length; x++) {
                                                            tmp[y][x] = poly.contains(x, y);
                                                        }
                                                    }

                                                    // Only true pixels are copied, so several contours
                                                    // on the same slice add up as a union and never
                                                    // clear earlier pixels. A slice index outside the
                                                    // mask skips the contour with a warning instead of
                                                    // throwing.
                                                    if (z >= 0 && z < mask.length) {
                                                        for (int r = 0; r < tmp.length; r++) {
                                                            for (int c = 0; c < tmp[0].length; c++) {
                                                                if (tmp[r][c]) {
                                                                    mask[z][r][c] = tmp[r][c];
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        LOGGER.log(Level.WARNING, String.format("Contour slice %d of ROI[%d] lies outside the primary image", z, roiNum));
                                                    }

                                                } else {
                                                    LOGGER.log(Level.SEVERE, String.format("Fatal Error! No contour data found for ROI[%d]", roiNum));
                                                }

                                            });

                                    // JavaFX Color requires components between 0 and 1, so a
                                    // display colour component above 255 makes this constructor
                                    // throw IllegalArgumentException; a colour that did not parse
                                    // into three values gives opaque black.
                                    Color roiColor = new Color(roi_colors[0], roi_colors[1], roi_colors[2], 1);
                                    // The mask is cut down to the bounding box of its true voxels,
                                    // and the box's upper-left corner becomes voiOrigin, which
                                    // places the cropped mask within the primary volume.
                                    extents3D voiExtents = MatrixOps.getExtents3D(mask);
                                    Point3D voiCentroid = new Point3D(voiExtents.getUpperLeft().getX() + voiExtents.getWidth() / 2, voiExtents.getUpperLeft().getY() + voiExtents.getHeight() / 2, voiExtents.getUpperLeft().getZ() + voiExtents.getDepth() / 2);
                                    Point3D voiOrigin = new Point3D(voiExtents.getUpperLeft().getX(), voiExtents.getUpperLeft().getY(), voiExtents.getUpperLeft().getZ());
                                    boolean[][][] voi = MatrixOps.crop(mask, voiExtents);

                                    ContourROI cROI = new ContourROI(primary, secondary, _tcf, voiOrigin, 0, voi);
                                    cROI.setRoiName(roiName);
                                    cROI.setColor(roiColor);
                                    // The tissue class is looked up from the ROI name, so renaming
                                    // a structure in the file can change the class it gets.
                                    cROI.setTissueClass(_tcf.getClosestMatch(roiName,
                                            _tcf.getTissueClass(1)));
                                    rtStructs.add(cROI);

                                }

                            }

                        });
            }
        } catch (FileNotFoundException ex) {
            // The error is only logged, and the method still returns the list, which is empty when
            // the file could not be opened.
            LOGGER.log(Level.SEVERE, null, ex);
        }
        return rtStructs;
    }

    /**
     * Blocks on a modal confirmation dialog; any result other than YES, including closing the
     * window, counts as declining.
     */
    private static boolean overrideStatus() {
        String msg = "Load anyways?";
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
        alert.setTitle("SOP UID Mismatch Error");
        alert.setHeaderText("RTSS and Primary image SOP UIDs do not match.");
        alert.showAndWait();
        return alert.getResult() == ButtonType.YES;
    }

    /**
     * Walks ReferencedFrameOfReferenceSequence, its Items, RTReferencedStudySequence and its
     * Items, and returns the first ReferencedSOPInstanceUID found, trimmed. When any step is
     * absent it returns the empty string.
     */
    private static String getReferencedSOPInstanceUID(DicomImage rtss) {
        String uid = "";
        DicomField rfors = rtss.getField(Tag.ReferencedFrameOfReferenceSequence);
        if (rfors != null) {
            for (DicomField df : rfors.getChildren()) {
                if (df.getTag().equals(Tag.Item)) {
                    for (DicomField df2 : df.getChildren()) {
                        if (df2.getTag().equals(Tag.RTReferencedStudySequence)) {
                            for (DicomField df3 : df2.getChildren()) {
                                if (df3.getTag().equals(Tag.Item)) {
                                    for (DicomField df4 : df3.getChildren()) {
                                        if (df4.getTag().equals(Tag.ReferencedSOPInstanceUID)) {
                                            return df4.getDataAsString().trim();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return uid;
    }

    /**
     * Parses ROIDisplayColor, a backslash-separated R, G, B triple of integers, into fractions of
     * 255: "255\128\0" gives 1.0, about 0.502 and 0.0. A null field or any other number of
     * components leaves all three at 0.
     */
    private static double[] parseContourColor(DicomField cColor) {
        double[] out = new double[3];
        if (cColor != null) {
            String[] cComponents = cColor.getDataAsString().trim().split("\\\\");
            if (cComponents.length == 3) {
                for (int i = 0; i < cComponents.length; i++) {
                    // Only the whole string is trimmed, so a component with its own spaces or a
                    // decimal point throws NumberFormatException, which loadRTSS does not catch.
                    out[i] = (double) Integer.parseInt(cComponents[i]);
                    out[i] /= 255.0;
                }
            }
        }
        return out;
    }
}
