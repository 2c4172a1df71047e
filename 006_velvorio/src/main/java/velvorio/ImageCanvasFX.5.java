package velvorio;

import Dicom.DicomSeries;
import velvorio.Quantification.ROICollection;
import velvorio.Quantification.ROICollector;
import velvorio.Quantification.ROIObject;
import velvorio.Quantification.ROISamplePanelController;
import velvorio.Quantification.RTSSMgr;
import velvorio.Quantification.TissueClassification.TissueClass;
import velvorio.Quantification.TissueClassification.TissueClassFamily;
import velvorio.Quantification.TissueClassification.TissueClassMgr;
import velvorio.Quantification.VOIs.ContourROI;
import velvorio.Quantification.VOIs.CubeROI;
import velvorio.Quantification.VOIs.SeedPointROI;
import velvorio.Quantification.VOIs.SphereROI;
import velvorio.Quantification.VOIs.threshCubeROI;
import velvorio.Quantification.VOIs.threshSphereROI;

import brivaNex.DisplaySource;
import brivaNex.ImageLayout;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import javafx.geometry.Point3D;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import lordeVia.DateAndTime;

public class ImageCanvasFX extends Canvas implements AppProperties, ImageLayout, DisplaySource, MouseModes, MouseROIModes, AVIInterleaveModes {

    private static final Logger LOGGER = Logger.getLogger(ImageCanvasFX.class.getName());

    // Ancillary image sets
    private DicomSeries secondaryDS = null;
    private DicomSeries primaryDS = null;
    // ROI Support 
    private ROICollection ROIs = new ROICollection();
    private ROISamplePanelController roiSampleViewer = null;
    private File defROIPath = new File(System.getProperty("user.home"));

    /**
     * Does nothing without a primary series. The return value reports whether any ROIs are loaded
     * at all, not whether this load succeeded.
     */
    public boolean LoadROIsRequested(Window ownderWindow) {

        if (primaryDS != null) {
            final FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Load ROI/RTSS");
            // A remembered path with the Windows extended-length prefix is replaced by the home
            // directory before being offered to the chooser.
            if (defROIPath.getAbsolutePath().startsWith("\\\\?\\")) {
                defROIPath = new File(System.getProperty("user.home"));
            }
            // A directory that no longer exists also falls back to home.
            if (!defROIPath.exists()) {
                defROIPath = new File(System.getProperty("user.home"));
            }
            fileChooser.setInitialDirectory(defROIPath);
            fileChooser.getExtensionFilters().addAll(getImportableROIFormats());

            final File fileToOpen = fileChooser.showOpenDialog(ownderWindow);
            if (fileToOpen != null) {
                // The next dialog opens in the folder of the file chosen now.
                defROIPath = fileToOpen.getParentFile();

                // The case-insensitive name test sends any file ending in "ROI" to the text
                // parser. Every other file is treated as RTSS.
                if (fileToOpen.getName().toUpperCase().endsWith("ROI")) {

                    boolean status = loadROIs(fileToOpen);

                    if (status == false) {

                        Alert alert = new Alert(AlertType.WARNING);
                        alert.setContentText(String.format("There was an error reading the ROI file: %s", fileToOpen.getName()));
                        alert.show();

                    }
                } else {
                    boolean status = loadRTSS(fileToOpen);
                    if (status == false) {
                        Alert alert = new Alert(AlertType.WARNING);
                        alert.setContentText(String.format("There was an error reading the RTSS file: %s", fileToOpen.getName()));
                        alert.show();
                    }
                }
            }

        }

        return (ROIs != null && ROIs.size() > 0);

    }

    /**
     * Invalid contours are dropped. Each remaining ROI is added, sampled and, when a sample viewer
     * exists, registered with it, in file order. The map steps only run because forEachOrdered
     * ends the stream. Returns true only if at least one valid contour was loaded.
     */
    private boolean loadRTSS(File file) {

        boolean status = false;

        ArrayList<ContourROI> vois = RTSSMgr.loadRTSS(primaryDS, secondaryDS, getTissueClassFamily(), file);
        vois.removeIf((r) -> {
            return !r.isValid();
        });
        if (vois.size() > 0) {
            vois.stream().map((roi) -> {
                ROIs.add(roi);
                return roi;
            }).map((roi) -> {
                sampleROI(roi);
                return roi;
            }).filter((roi) -> (roiSampleViewer != null)).forEachOrdered((roi) -> {
                roiSampleViewer.registerROI(roi);
            });
            update();
            status = true;
        }

        return status;
    }

    /**
     * Reads the text format written by saveROIs. Lines starting with "%%" are headers. Every other
     * line is comma separated: type, name, red, green, blue, then type-specific fields. Lines of
     * an unknown type are skipped.
     */
    private boolean loadROIs(File file) {

        boolean status = false;

        if (ROIs == null) {
            return status;
        }
        TissueClassFamily tcf = null;
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            ROICollector newROIs = new ROICollector();

            while (br.ready()) {
                String input = br.readLine();

                // The family name is the text after the first colon, trimmed. This must stay in
                // step with the header written in saveROIs.
                if (input.startsWith("%% Tissue Class Family")) {
                    String[] components = input.split(":");
                    tcf = TissueClassMgr.getTissueClassFamily(components[1].trim());
                }
                // This is a separate test rather than an else, so the family header and every
                // other "%%" line are never parsed as an ROI.
                if (!input.startsWith("%%")) {
                    String[] components = input.split(",");
                    ROIObject aROI;
                    String objType = components[0];
                    String objName = components[1];
                    Double red = Double.parseDouble(components[2]);
                    Double green = Double.parseDouble(components[3]);
                    Double blue = Double.parseDouble(components[4]);
                    // Color.color expects each component in 0.0 to 1.0.
                    Color objColor = Color.color(red, green, blue);


                    if (objType.equalsIgnoreCase("SphereROI")) {

                        int x = Integer.parseInt(components[5]);
                        int y = Integer.parseInt(components[6]);
                        int z = Integer.parseInt(components[7]);
                        Point3D center = new Point3D(x, y, z);
                        double radius = Double.parseDouble(components[8]);
                        // For spheres and cubes the tissue class is optional and defaults to
                        // "Background".
                        String tissueClassDesc = "Background";
                        if (components.length > 9) {
                            tissueClassDesc = components[9];
                        }

                        // ROIs are built against the current family here. Their tissue class is
                        // reassigned after parsing, once the family to use is settled.
                        aROI = new SphereROI(primaryDS, secondaryDS, getTissueClassFamily(), center, ROIs.size() + 1, radius);
                        aROI.setRoiName(objName);
                        aROI.setColor(objColor);

                        newROIs.add(tissueClassDesc, aROI);

                    } else if (objType.equalsIgnoreCase("CubeROI")) {
                        int x = Integer.parseInt(components[5]);
                        int y = Integer.parseInt(components[6]);
                        int z = Integer.parseInt(components[7]);
                        Point3D center = new Point3D(x, y, z);
                        double radius = Double.parseDouble(components[8]);

                        String tissueClassDesc = "Background";
                        if (components.length > 9) {
                            tissueClassDesc = components[9];
                        }

                        aROI = new CubeROI(primaryDS, secondaryDS, getTissueClassFamily(), center, ROIs.size() + 1, radius);
                        aROI.setRoiName(objName);
                        aROI.setColor(objColor);

                        newROIs.add(tissueClassDesc, aROI);

                    } else if (objType.equalsIgnoreCase("ContourROI")) {

                        // A ContourROI line stores the dimensions in z, y, x order, then the
                        // origin in z, y, x order, then an optional tissue class at index 11. The
                        // Point3D below is built in x, y, z order.
                        int z = Integer.parseInt(components[5]);
                        int y = Integer.parseInt(components[6]);
                        int x = Integer.parseInt(components[7]);
                        int originZ = Integer.parseInt(components[8]);
                        int originY = Integer.parseInt(components[9]);
                        int originX = Integer.parseInt(components[10]);
                        // Negative sizes are rejected before any rows are read. Zero is accepted
                        // and yields an empty mask.
                        if (z < 0 || y < 0 || x < 0) {
                            throw new IOException(String.format("Invalid ContourROI dimensions in %s", file.getName()));
                        }
                        String tissueClassDesc = "Background";
                        if (components.length > 11) {
                            tissueClassDesc = components[11];
                        }

                        Point3D objOrigin = new Point3D(originX, originY, originZ);
                        // skip the line preceding the voxel mask
                        String buf = br.readLine();
                        List<boolean[]> maskRows = new ArrayList<>();
                        // The mask has one row per (z, y) pair, stored slice by slice. For 2,3,4
                        // that is 6 rows of at least 4 values each. The product is taken as long
                        // so large dimensions cannot overflow int.
                        long rowCount = (long) z * y;
                        for (long row = 0; row < rowCount; row++) {
                            buf = br.readLine();
                            if (buf == null) {
                                throw new IOException(String.format("Incomplete ContourROI voxel mask in %s", file.getName()));
                            }
                            String[] elements = buf.split(",");
                            if (elements.length < x) {
                                throw new IOException(String.format("Incomplete ContourROI voxel mask row in %s", file.getName()));
                            }
                            boolean[] maskRow = new boolean[x];
                            for (int X = 0; X < x; X++) {
                                // Only the exact text "1" marks a voxel as inside. Values past the
                                // first x in a row are ignored.
                                maskRow[X] = "1".equals(elements[X]);
                            }
                            maskRows.add(maskRow);
                        }

                        // Row index is Z * y + Y, matching the read order above. The parsed row
                        // arrays are placed into the volume directly.
                        boolean[][][] voi = new boolean[z][y][];
                        int nextRow = 0;
                        for (int Z = 0; Z < z; Z++) {

                            for (int Y = 0; Y < y; Y++) {
                                voi[Z][Y] = maskRows.get(nextRow++);
                            }
                        }
                        aROI = new ContourROI(primaryDS, secondaryDS, getTissueClassFamily(), objOrigin, ROIs.size() + 1, voi);
                        aROI.setRoiName(objName);
                        aROI.setColor(objColor);

                        newROIs.add(tissueClassDesc, aROI);

                    } else if (objType.equalsIgnoreCase("ThreshSphereROI")) {
                        int x = Integer.parseInt(components[5]);
                        int y = Integer.parseInt(components[6]);
                        int z = Integer.parseInt(components[7]);
                        Point3D center = new Point3D(x, y, z);
                        double radius = Double.parseDouble(components[8]);
                        // The threshold-based types require both the tissue class and the
                        // threshold fields.
                        String tissueClassDesc = components[9];
                        double threshold = Double.parseDouble(components[10]);
                        
                       
                        aROI = new threshSphereROI(primaryDS, secondaryDS,getTissueClassFamily(),center, ROIs.size() + 1, radius,threshold);
                        aROI.setRoiName(objName);
                        aROI.setColor(objColor);
                        newROIs.add(tissueClassDesc, aROI);

                    } else if (objType.equalsIgnoreCase("ThreshCubeROI")) {
                        int x = Integer.parseInt(components[5]);
                        int y = Integer.parseInt(components[6]);
                        int z = Integer.parseInt(components[7]);
                        Point3D center = new Point3D(x, y, z);
                        double width = Double.parseDouble(components[8]);
                        String tissueClassDesc = components[9];
                        double threshold = Double.parseDouble(components[10]);
                      
                        aROI = new threshCubeROI(primaryDS,secondaryDS,getTissueClassFamily(),center,ROIs.size() + 1,width,threshold);
                        aROI.setRoiName(objName);
                        aROI.setColor(objColor);
                        newROIs.add(tissueClassDesc, aROI);
                    } else if (objType.equalsIgnoreCase("SeedPointROI")) {
                        int x = Integer.parseInt(components[5]);
                        int y = Integer.parseInt(components[6]);
                        int z = Integer.parseInt(components[7]);
                        Point3D center = new Point3D(x, y, z);
                        double radius = Double.parseDouble(components[8]);
                        String tissueClassDesc = components[9];
                        double threshold = Double.parseDouble(components[10]);
                        
                        aROI = new SeedPointROI(primaryDS, secondaryDS,getTissueClassFamily(),center, ROIs.size()+1, radius, threshold);
                        aROI.setRoiName(objName);
                        aROI.setColor(objColor);
                        newROIs.add(tissueClassDesc, aROI);
                    } 
                }
            }

            // The error alert is non-blocking, and the method returns false.
            if (newROIs.isEmpty()) {
                Alert alert = new Alert(AlertType.ERROR);
                alert.setTitle("Error: ROI Import");
                alert.setHeaderText("No ROIs found to import!");
                String aContent = String.format("No valid ROIs were found in the file: %s", file.getName());
                alert.setContentText(aContent);
                alert.show();
                status = false;
            } else if (ROIs.isEmpty()) {
                // Without a usable family header, the first registered family that lists every
                // class name in the file is adopted as current. Its ROIs are added and the method
                // returns at once without asking. The default "Background" counts as one of those
                // names.
                if (tcf == null) {
                    ArrayList<String> foundClasses = new ArrayList<String>();
                    newROIs.entrySet().forEach((entry) -> {
                        foundClasses.add(entry.getKey());
                    });

                    for (TissueClassFamily bestMatch : TissueClassMgr.getTissueClassFamilies()) {
                        if (bestMatch.getTissueClassNames().containsAll(foundClasses)) {
                            tcf = TissueClassMgr.getTissueClassFamily(bestMatch.getFamilyName());
                            tissueClassProperty().set(tcf.getFamilyName());
                            TissueClass tcb = tcf.getTissueClass("Background");
                            for (Map.Entry<String, ArrayList<ROIObject>> entry : newROIs.entrySet()) {
                                for (ROIObject anROI : entry.getValue()) {
                                    // As the warning texts state, a class name with no match in
                                    // the family falls back to Background.
                                    anROI.setTissueClass(tcf.getMatchingClassSafe(entry.getKey(), tcb));
                                    addROI(anROI);
                                }
                            }
                            return true;
                        }
                    }
                    // No registered family fits. Proceed maps every ROI onto the current family,
                    // while Abort or closing the dialog imports nothing.
                    ButtonType proceed = new ButtonType("Proceed");
                    ButtonType abort = new ButtonType("Abort");
                    Alert alert = new Alert(AlertType.WARNING, "Continue to Import: ", proceed, abort);
                    alert.setTitle("Warning: ROI Import");
                    alert.setHeaderText("Incongruent Tissue Class Definitions");
                    String aContent = "Importing ROIs utilize Tissue Class Definitions "
                            + "for which no matching Tissue Class Family can be found."
                            + " Proceeding will reset an ROI's Tissue Class to 'Background' "
                            + "if a matching class definition can not be found "
                            + "within the current Tissue Class Family.";

                    alert.setContentText(aContent);
                    Optional<ButtonType> result = alert.showAndWait();
                    if (result.isPresent()) {
                        if (result.get() == proceed) {
                            tcf = getTissueClassFamily();
                            TissueClass tcb = tcf.getTissueClass("Background");
                            for (Map.Entry<String, ArrayList<ROIObject>> entry : newROIs.entrySet()) {

                                for (ROIObject anROI : entry.getValue()) {

                                    // force tissue classification match to current tissue class family
                                    anROI.setTissueClass(tcf.getMatchingClassSafe(entry.getKey(), tcb));

                                    addROI(anROI);
                                }

                            }
                            status = true;
                        } else {
                            status = false;
                        }
                    } else {
                        status = false;
                    }

                } else {
                    // Reached only when the header named a family that TissueClassMgr recognises.
                    // An unrecognised name leaves tcf null and takes the search branch above
                    // instead. With nothing loaded yet, the file's family becomes the current one.
                    tissueClassProperty().set(tcf.getFamilyName());
                    TissueClass tcb = tcf.getTissueClass("Background");
                    for (Map.Entry<String, ArrayList<ROIObject>> entry : newROIs.entrySet()) {
                        for (ROIObject anROI : entry.getValue()) {
                            anROI.setTissueClass(tcf.getMatchingClassSafe(entry.getKey(), tcb));
                            addROI(anROI);
                        }
                    }
                    status = true;
                }

            } else {

                // Once ROIs are loaded, the current family is never replaced. Incoming classes are
                // mapped onto it instead.
                boolean okToImport;
                TissueClassFamily curTCF = this.getTissueClassFamily();
                if (tcf == null) {

                    List<String> curClasses = curTCF.getTissueClassNames();
                    List<String> newClasses = new ArrayList<String>();

                    newROIs.entrySet().forEach((entry) -> {
                        newClasses.add(entry.getKey());
                    });

                    // Without a header, the import proceeds silently only if the current family
                    // already lists every incoming class name.
                    okToImport = curClasses.containsAll(newClasses);

                    if (!okToImport) {
                        ButtonType proceed = new ButtonType("Proceed");
                        ButtonType abort = new ButtonType("Abort");
                        Alert alert = new Alert(AlertType.WARNING, "Continue to Import: ", proceed, abort);
                        alert.setTitle("Warning: ROI Import");
                        alert.setHeaderText("Incongruent Tissue Class Families");
                        String aContent = "Importing ROIs utilize a different Tissue Class Family than those currently loaded."
                                + " Proceeding will reset an ROI's Tissue Class to 'Background' "
                                + "if a matching class definition can not be found "
                                + "within the current Tissue Class Family.";
                        alert.setContentText(aContent);
                        Optional<ButtonType> result = alert.showAndWait();

                        // Closing the dialog without a choice leaves okToImport false, so nothing
                        // is imported.
                        if (result.isPresent()) {
                            okToImport = (result.get() == proceed);
                        }
                    }
                    if (okToImport) {
                        TissueClass tcb = curTCF.getTissueClass("Background");
                        for (Map.Entry<String, ArrayList<ROIObject>> entry : newROIs.entrySet()) {
                            for (ROIObject anROI : entry.getValue()) {

                                anROI.setTissueClass(curTCF.getMatchingClassSafe(entry.getKey(), tcb));
                                addROI(anROI);
                            }
                        }
                        status = true;
                    } else {

                        status = false;
                    }

                } else {
                    // Family names are compared without regard to case. A match imports without a
                    // prompt.
                    if (curTCF.getFamilyName().equalsIgnoreCase(tcf.getFamilyName())) {
                        TissueClass tcb = curTCF.getTissueClass("Background");
                        for (Map.Entry<String, ArrayList<ROIObject>> entry : newROIs.entrySet()) {
                            for (ROIObject anROI : entry.getValue()) {

                                anROI.setTissueClass(curTCF.getMatchingClassSafe(entry.getKey(), tcb));
                                addROI(anROI);
                            }
                        }

                        status = true;
                    } else {

                        ButtonType proceed = new ButtonType("Proceed");
                        ButtonType abort = new ButtonType("Abort");
                        Alert alert = new Alert(AlertType.WARNING, "Continue to Import: ", proceed, abort);
                        alert.setTitle("Warning: ROI Import");
                        alert.setHeaderText("Incongruent Tissue Class Definitions");
                        String aContent = "Importing ROIs utilize a different Tissue Class Family than those currently loaded."
                                + " Proceeding will reset an ROI's Tissue Class to 'Background' "
                                + "if a matching class definition can not be found "
                                + "within the current Tissue Class Family.";
                        alert.setContentText(aContent);
                        Optional<ButtonType> result = alert.showAndWait();
                        if (result.isPresent()) {
                            if (result.get() == proceed) {
                                TissueClass tcb = curTCF.getTissueClass("Background");
                                for (Map.Entry<String, ArrayList<ROIObject>> entry : newROIs.entrySet()) {
                                    for (ROIObject anROI : entry.getValue()) {

                                        anROI.setTissueClass(curTCF.getMatchingClassSafe(entry.getKey(), tcb));
                                        addROI(anROI);

                                    }
                                }
                                status = true;
                            } else {
                                status = false;
                            }
                        } else {

                            status = false;
                        }

                    }
                }
            }
        } catch (IOException ex) {
            // ROIs are only added after the whole file has been parsed. A read or format error
            // raised while parsing therefore leaves the collection unchanged and returns false.
            LOGGER.log(Level.SEVERE, null, ex);
        }

        return status;
    }

    /**
     * Writes nothing and returns false when no ROIs are loaded. Each ROI's sample voxels are taken
     * from the primary series.
     */
    private boolean saveROIValues(File file) {
        boolean result = false;

        if ((ROIs != null) && (ROIs.size() > 0)) {

            try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {

                bw.write("%% Imager-4D VOI Value File\n");
                // The "%%" prefix is passed as an argument because "%%" inside the format string
                // would print a single percent sign. The remaining fields are day name, month,
                // day, time, zone and year of the same timestamp.
                bw.write(String.format("%s %2$ta %2$tb %2$td %2$tT %2$tZ %2$tY\n", "%%", DateAndTime.getRightNow()));
                bw.write("%% \n");
                for (ROIObject roi : ROIs) {
                    String values = roi.getSampleVoxels(primaryDS);
                    bw.write(values);
                }
                result = true;

            } catch (IOException ioe) {
                LOGGER.log(Level.SEVERE, null, ioe);
            }
        }

        return result;
    }

    /**
     * The background warning comes first, then the conversion offer, and only then is the file
     * written. Cancelling the warning writes nothing.
     */
    private boolean saveROIs(File file) {

        boolean result = false;

        if ((ROIs != null) && (ROIs.size() > 0)) {

            // first account for ROIs with background classification
            boolean containsBackground = ROIs.containsBackground();
            if (containsBackground) {
                Alert alert = new Alert(AlertType.CONFIRMATION);
                alert.setTitle("Classification Warning!");
                alert.setHeaderText("Possible Tissue Classification Error");

                Label lb = new Label("One or more ROIs have been detected\nwith BACKGROUND tissue classifications.\nContinue saving?");
                lb.setWrapText(true);
                alert.getDialogPane().setContent(lb);

                Optional<ButtonType> selButton = alert.showAndWait();
                if (selButton.get() != ButtonType.OK) {

                    return false;
                }
            }

            // then offer to convert threshold-based ROIs to fixed geometry
            boolean containsVarGeometry = ROIs.containsVariableGeometry();
            // Threshold-based ROIs keep their variable geometry unless the user confirms
            // conversion.
            ROIObject.ROI_TYPE preferredGeometry = ROIObject.ROI_TYPE.VARIABLE_GEOMETRY;
            if (containsVarGeometry) {
                Alert alert = new Alert(AlertType.CONFIRMATION);
                alert.setTitle("Convert ROIs?");
                alert.setHeaderText("Convert threshold-based ROIs to Contours?");

                Label lb = new Label("Converting will guarantee their current shape\nwill be retained if loaded on a derived or alternative\nimage set.");
                lb.setWrapText(true);
                alert.getDialogPane().setContent(lb);

                Optional<ButtonType> selButton = alert.showAndWait();
                if (selButton.get() == ButtonType.OK) {
                    preferredGeometry = ROIObject.ROI_TYPE.FIXED_GEOMETRY;
                }
            }

            try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {

                bw.write("%% Imager-4D VOI Object Descriptors\n");
                bw.write(String.format("%s %2$ta %2$tb %2$td %2$tT %2$tZ %2$tY\n", "%%", DateAndTime.getRightNow()));
                // loadROIs looks for this exact "%% Tissue Class Family" prefix and the colon to
                // restore the family.
                bw.write(String.format("%s Tissue Class Family: %s\n", "%%",
                        this.getTissueClassFamily().getFamilyName()));
                bw.write("%% \n");

                for (ROIObject roi : ROIs) {
                    roi.saveToFile(bw, preferredGeometry);
                }
                result = true;

            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            }
        }
        return result;
    }

    /**
     * Writes one "description,value" line per class of the current family, after the same header
     * block used by the ROI file.
     */
    private boolean saveTissueClassificationMapping(File file) {

        boolean result = false;

        try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {

            TissueClassFamily tcf = this.getTissueClassFamily();

            bw.write("%% Imager-4D Tissue Classification Mapping\n");
            bw.write(String.format("%s %2$ta %2$tb %2$td %2$tT %2$tZ %2$tY\n", "%%", DateAndTime.getRightNow()));
            bw.write(String.format("%s Tissue Class Family: %s\n", "%%", tcf.getFamilyName()));
            bw.write("%% \n");

            for (Map.Entry<Integer, TissueClass> entry : tcf.entrySet()) {
                TissueClass tc = entry.getValue();
                String output = String.format("%s,%d\n", tc.getDescription(), tc.getValue());
                bw.write(output);
            }
            result = true;

        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
        return result;

    }

}
