package Dicom;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javafx.geometry.Point3D;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * A dataset keyed by Tag. TreeMap keeps the keys in ascending tag order, which the writers rely on
 * to emit group length elements first. Several derived values (rows, columns, min/max, rescale,
 * pixel layout) are cached in fields on first use.
 */
public class DicomImage extends TreeMap<Tag, DicomField> implements Cloneable {

    private final static Logger LOGGER = Logger.getLogger(DicomImage.class.getName());

    private ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;	// Template ByteOrder
    private VR.VRType vrType = VR.VRType.Explicit;			// Template VRType

    private boolean LOAD_HEADER_ONLY = false;

    /**
     * Default constructor of the DicomImage class will load the image from the
     * supplied BinaryReader while the template byte order is being used.
     *
     * @param br		the BinaryReader object to read the image data from
     *
     */
    public DicomImage(BinaryReader br) {
        br.Endianness(byteOrder);
        loadFromStream(br);
    }

    /**
     * Default constructor of the DicomImage class will load the image from the
     * supplied BinaryReader while using the supplied Byte Order.
     *
     * @param br		the BinaryReader object to read the image data from
     * @param bo		the ByteOrder to use when reading
     *
     */
    public DicomImage(BinaryReader br, ByteOrder bo) {
        // The order is applied to the reader only. The fields' own order comes from the transfer
        // syntax read in readMetaHeader.
        br.Endianness(bo);
        loadFromStream(br);
    }

    /**
     * Default constructor of the DicomImage class will load the image from the
     * supplied filename.
     *
     * @param filename		the path of the file to read the image data from
     *
     * @throws FileNotFoundException if filename is not found
     */
    public DicomImage(String filename) throws FileNotFoundException {
        BinaryReader br = new BinaryReader(filename);
        try (br) {
            br.Endianness(byteOrder);
            loadFromStream(br);
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
    }

    //---------------------------------------------------------------------------
    private void loadFromStream(BinaryReader is) {
        is = skipMetaPrefix(is);
        is = readMetaHeader(is);

        try {
            while (is.available() > 0) {
                is = loadNextElement(is);
            }
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }

    }

    /*
     * Reads all group 2 (meta header) elements, then resets the reader to the
     * first non group 2 element and sets the transfer syntax.
     */
    private BinaryReader readMetaHeader(BinaryReader is) {

        // The meta header is read as Explicit VR Little Endian, whatever order was passed to the
        // constructor.
        byteOrder = ByteOrder.LITTLE_ENDIAN;
        vrType = VR.VRType.Explicit;

        byte[] head = new byte[4];	// need a four byte buffer to store tag

        try {

            is.mark(head.length);
            is.read(head);

            // Only little-endian group 2 is recognised, because the meta header is always read as
            // Explicit VR Little Endian (see the start of this method).
            if (head[0] == 2 && head[1] == 0) {  // shortcut if group 2
                int group = (head[1] << 8) | head[0];

                // Each pass rewinds to the start of the tag and reads the whole element. The last
                // peek is then undone, so the reader sits at the first element outside group 2.
                while (group == 2) {
                    is.reset();
                    is = loadNextElement(is);
                    is.mark(head.length);
                    is.read(head);
                    group = (head[1] << 8) | head[0];
                }
                is.reset();
            } else {
                is.reset();
            }
        } catch (IOException ioe) {
            LOGGER.log(Level.SEVERE, null, ioe);
        }
        // Switches to the transfer syntax before any dataset element is read. Everything after the
        // meta header is decoded with the order and VR type chosen here.
        setSyntax();

        return is;
    }

    /**
     * A DICOM file will optionally have a 128 byte header. This method will
     * skip this header if present.
     *
     *
     */
    private synchronized BinaryReader skipMetaPrefix(BinaryReader is) {
        int prefixHdr = 128;
        byte[] DICM = {'D', 'I', 'C', 'M'};
        byte[] prefix = new byte[DICM.length];

        if (is.markSupported()) {
            // The mark limit allows the 128-byte preamble, 4 bytes of "DICM" and one spare byte.
            // Without "DICM", the reader is reset to the start and the stream is treated as having
            // no preamble.
            is.mark(prefixHdr + DICM.length + 1);
            try {
                is.skip(prefixHdr);
                is.read(prefix);
                if (!Arrays.equals(DICM, prefix)) {
                    is.reset();
                }
                return is;
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
                return is;
            }
        }

        byte[] metaheader = new byte[prefixHdr + DICM.length];
        PushbackInputStream pbis = new PushbackInputStream(is, metaheader.length);

        try {
            pbis.read(metaheader);
            System.arraycopy(metaheader, prefixHdr, prefix, 0, prefix.length);

            if (!Arrays.equals(DICM, prefix)) {
                pbis.unread(metaheader);
            }
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }

        return is;
    }

    private void addDicomField(Tag tag, byte[] _vrChars, byte[] data) {
        // New fields take the VR type and byte order of the current transfer syntax.
        DicomField df = new DicomField(tag, getVRType(), getByteOrder(), _vrChars, data);
        put(df.getTag(), df);
    }

    private BinaryReader loadNextElement(BinaryReader is) {
        try {
            // put replaces an earlier field with the same tag, so the last occurrence in the
            // stream wins.
            DicomField df = new DicomField(is, vrType, byteOrder, LOAD_HEADER_ONLY);
            put(df.getTag(), df);
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
        return is;
    }

    //---------------------------------------------------------------------------
    // *********  The below methods are used to write the data to a BinaryWriter *
    //---------------------------------------------------------------------------
    private void writeMetaPrefix(BinaryWriter bw) throws IOException {
        byte[] prefixHdr = new byte[128];
        byte[] DICM = {'D', 'I', 'C', 'M'};
        bw.WriteByte(prefixHdr);
        bw.WriteByte(DICM);
    }

    /**
     * Serializes every element of the group into memory and returns the byte count. This includes
     * the group length element when present, so callers adjust for it.
     */
    private int calcSizeOfGroup(int group, ByteOrder reqEndian, VR.VRType reqVR) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        BinaryWriter mw = new BinaryWriter(baos, reqEndian);

        for (Map.Entry<Tag, DicomField> entry : entrySet()) {
            Tag key = entry.getKey();

            if (key.Group() == group) {
                entry.getValue().writeToStream(mw, reqVR);
            }
        }

        return baos.size();
    }

    private void writeMetaHeader(BinaryWriter bw, String reqSyntax) {
        TreeMap<Tag, DicomField> metaHeader = new TreeMap<>();
        DicomField groupHdr = null;
        DicomField syntaxField = null;

        for (Map.Entry<Tag, DicomField> entry : entrySet()) {
            Tag key = entry.getKey();
            if (key.Group() == 2) {

                if (key.Element() == 0) {
                    groupHdr = entry.getValue();
                } else if (key.equals(Tag.TransferSyntaxUID)) {
                    syntaxField = entry.getValue();
                }

                metaHeader.put(entry.getKey(), entry.getValue());
            }
        }

        // The new syntax UID is set before sizing the group, because its length changes the group
        // size.
        String origSyntax = null;
        if (syntaxField != null) {
            origSyntax = syntaxField.getDataAsString();
            syntaxField.setDataFromString(reqSyntax);
        }

        try {
            // The group is sized in Explicit VR and in the writer's byte order, because meta
            // header elements are written that way.
            int group_size = this.calcSizeOfGroup(0x0002, bw.Endianness(), VR.VRType.Explicit);
            // The computed size includes the group length element itself. That element takes 4
            // bytes of tag, 2 of VR, 2 of length and 4 of value, which is 12 bytes.
            group_size -= 12;

            // Without a (0002,0000) element, no group 2 element is written at all.
            if (groupHdr != null) {
                groupHdr.setData(group_size);
                metaHeader.values().stream().forEach((df) -> {
                    df.writeToStream(bw);
                });
            }
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }

        if (origSyntax != null) {
            syntaxField.setDataFromString(origSyntax);
        }

    }

    /**
     * A method to write the DicomImage to a file.
     *
     * @param filename 	The path and filename of the file to write.
     * @param reqEndian	The Syntax ByteOrder to use when writing the file
     * @param reqVR	The Syntax VRType to use when writing the file
     */
    public void writeToStream(String filename, ByteOrder reqEndian, VR.VRType reqVR) {

        try (BinaryWriter bw = new BinaryWriter(filename, reqEndian)) {
            writeMetaPrefix(bw);

            // A big-endian Implicit request throws a RuntimeException here. It is not caught
            // below, and the 132-byte prefix has already been written to the file.
            String reqSyntax = getSyntax(reqEndian, reqVR);
            writeMetaHeader(bw, reqSyntax);

            for (Map.Entry<Tag, DicomField> entry : entrySet()) {
                Tag tag = entry.getKey();
                if (tag.Group() != 2) {
                    DicomField df = entry.getValue();
                    // Group length elements sort first in their group because TreeMap orders by
                    // Tag. Their value must be set before any element of that group is written.
                    if (tag.Element() == 0) {
                        // The group length excludes its own 12-byte element, as in writeMetaHeader.
                        int groupSize = this.calcSizeOfGroup(tag.Group(), reqEndian, reqVR) - 12;
                        df.setData(groupSize);
                    }
                    df.writeToStream(bw, reqVR);
                }
            }

        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
    }

    private boolean ExportDicomPart10Header(BinaryWriter bw) {
        boolean status = true;

        try {
            // 128 zero bytes followed by "DICM", which is 132 bytes in total.
            byte[] buf = new byte[132];

            for (int i = 0; i < buf.length; i++) {
                buf[i] = 0;
            }

            buf[128] = 'D';
            buf[129] = 'I';
            buf[130] = 'C';
            buf[131] = 'M';

            bw.write(buf);

        } catch (IOException ioe) {
            status = false;
        }

        return status;
    }

    /**
     * A method to export the current DicomImage to an OutputStream.
     *
     * @param out The OutputStream to write the data to. The 128 byte preamble
     * and DICM prefix are written, followed by all fields in the current Byte
     * Order.
     *
     * @return true if the data is written successfully
     *
     */
    public boolean ExportToStream(OutputStream out) {
        boolean status = false;

        BinaryWriter bw = new BinaryWriter(out, this.byteOrder);
        if (ExportDicomPart10Header(bw)) {

            // Fields are written in tag order, in this image's byte order and with their own VR
            // handling, including any group 2 elements. The return value reflects only the
            // 132-byte header write.
            entrySet().forEach((entry) -> {
                entry.getValue().writeToStream(bw);
            });

            status = true;
        }

        return status;
    }

    /**
     * A method to return a deep copy of the current DicomImage.
     *
     * @return the deep copy as another DicomImage
     *
     */
    public DicomImage copy() {
        DicomImage di = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        if (this.ExportToStream(baos)) {
            // Round-trips through bytes so that the copy shares no DicomField with this image. The
            // copy starts with empty caches and re-reads the transfer syntax from its own meta
            // header. The result is null when the export fails.
            di = new DicomImage(new BinaryReader(new ByteArrayInputStream(baos.toByteArray())));
        }

        return di;
    }

    /**
     * A method to export the current DicomImage to a file. All private
     * and reserved DICOM tags are removed in order to make a "clean" file for
     * exporting Optionally, the Series Description, Instance and Series UIDs
     * can also be changed on the new file set by passing in Strings which are
     * not null
     *
     *
     * @param out The path of the file to write the data to.
     * @param SOPInstanceUID The SOPInstanceUID to set
     * @param seriesDesc The Series Description to set
     * @param seriesUID The Series UID to set
     * @return true if the data is written successfully
     *
     */
    public boolean exportAsPart10File(String out, String SOPInstanceUID, String seriesDesc, String seriesUID) {
        boolean status = false;

        try {

            // Works on a byte-level copy, so this image keeps its private, group length and
            // retired tags. Null strings leave the matching fields unchanged.
            DicomImage di = this.copy();
            if (di != null) {

                // Group length elements are removed, so ExportToStream writes no group lengths,
                // including (0002,0000).
                di.CleanOfPrivateTags();
                di.CleanOfGroupSizeElements();
                di.CleanOfRetiredTags();

                di.SOPInstanceUID(SOPInstanceUID);
                di.SeriesDescription(seriesDesc);
                di.SeriesInstanceUID(seriesUID);

                try (FileOutputStream fos = new FileOutputStream(out)) {
                    status = di.ExportToStream(fos);
                }
            }

        } catch (FileNotFoundException fnfe) {
            LOGGER.log(Level.SEVERE, null, fnfe);
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }

        return status;
    }

    /**
     * A method to export the current DicomImage to a file. All private
     * and reserved DICOM tags are removed in order to make a "clean" file for
     * exporting Optionally, the Series Description, Instance and Series UIDs
     * can also be changed on the new file set by passing in Strings which are
     * not null
     *
     *
     * @param out The path of the file to write the data to.
     * @param SOPInstanceUID The SOPInstanceUID to set
     * @param seriesDesc The Series Description to set
     * @param seriesUID The Series UID to set
     * @param slope the Rescale Slope to set
     * @param intercept the Rescale Intercept to set
     * @param data the image data to set
     * @param units the Units to set
     * @return true if the data is written successfully
     *
     */
    public boolean exportAsPart10File(String out, String SOPInstanceUID, String seriesDesc, String seriesUID,
            String units, double slope, double intercept, short[] data) {
        boolean status = false;

        try {

            DicomImage di = this.copy();
            if (di != null) {

                di.CleanOfPrivateTags();
                di.CleanOfGroupSizeElements();
                di.CleanOfRetiredTags();

                di.SOPInstanceUID(SOPInstanceUID);
                di.SeriesDescription(seriesDesc);
                di.SeriesInstanceUID(seriesUID);
                di.RescaleSlope(slope);
                di.RescaleIntercept(intercept);
                // A null units value throws a NullPointerException when the copy has no Units
                // field. Only IOExceptions are caught here.
                di.Units(units);

                // Requires a pixel data element. If it is missing, getField returns null and this
                // line throws a NullPointerException.
                di.getField(Tag.IMAGE_DATA).setData(data);

                try (FileOutputStream fos = new FileOutputStream(out)) {
                    status = di.ExportToStream(fos);
                }
            }

        } catch (FileNotFoundException fnfe) {
            LOGGER.log(Level.SEVERE, null, fnfe);
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }

        return status;
    }

    /**
     * A method to export the current DicomImage to a file. All private
     * and reserved DICOM tags are removed in order to make a "clean" file for
     * exporting Optionally, the Series Description, Instance and Series UIDs
     * can also be changed on the new file set by passing in Strings which are
     * not null
     *
	 *
	 * @param out The path of the file to write the data to.
     * @param SOPInstanceUID The SOPInstanceUID to set
     * @param seriesDesc The Series Description to set
     * @param seriesUID The Series UID to set
     * @param slope the Rescale Slope to set
     * @param intercept the Rescale Intercept to set
     * @param rows the number of rows to set
     * @param cols the number of columns to set
     * @param ySize the pixel spacing in Y to set
     * @param xSize the pixel spacing in X to set
     * @param units the Units to set
     * @param data the image data to set
     * @return true if the data is written successfully
	 *
     */
    public boolean exportAsPart10File(String out, String SOPInstanceUID, String seriesDesc, String seriesUID,
            String units, double slope, double intercept, int rows, int cols, double ySize, double xSize,
            short[] data) {
        boolean status = false;

        try {

            DicomImage di = this.copy();
            if (di != null) {

                di.CleanOfPrivateTags();
                di.CleanOfGroupSizeElements();
                di.CleanOfRetiredTags();

                di.SOPInstanceUID(SOPInstanceUID);
                di.SeriesDescription(seriesDesc);
                di.SeriesInstanceUID(seriesUID);
                di.RescaleSlope(slope);
                di.RescaleIntercept(intercept);
                di.Units(units);

                // Row spacing comes first, then column spacing, to three decimals. ySize 0.5 and
                // xSize 0.75 give "0.500\0.750".
                String newPixelSpacing = String.format(Locale.ROOT, "%1.3f\\%1.3f", ySize, xSize);
                di.getField(Tag.PixelSpacing).setDataFromString(newPixelSpacing);

                di.setFieldValue(Tag.Rows, String.format("%d", rows));
                di.setFieldValue(Tag.Columns, String.format("%d", cols));

                di.getField(Tag.IMAGE_DATA).setData(data);

                try (FileOutputStream fos = new FileOutputStream(out)) {
                    status = di.ExportToStream(fos);
                }
            }

        } catch (FileNotFoundException fnfe) {
            LOGGER.log(Level.SEVERE, null, fnfe);
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }

        return status;
    }

    /**
     * A method to export the current DicomImage to a file. All private
     * and reserved DICOM tags are removed in order to make a "clean" file for
     * exporting Optionally, the Series Description, Instance and Series UIDs
     * can also be changed on the new file set by passing in Strings which are
     * not null
     *
     *
     * @param out The path of the file to write the data to.
     * @param SOPInstanceUID The SOPInstanceUID to set
     * @param seriesDesc The Series Description to set
     * @param seriesUID The Series UID to set
     * @param units the Units to set
     * @param modality the Modality to set
     * @param slope the Rescale Slope to set
     * @param intercept the Rescale Intercept to set
     * @param data the image data to set
     * @return true if the data is written successfully
     *
     */
    public boolean exportAsPart10File(String out, String SOPInstanceUID, String seriesDesc, String seriesUID,
            String units, String modality, double slope, double intercept, short[] data) {
        boolean status = false;

        try {

            DicomImage di = this.copy();
            if (di != null) {

                di.CleanOfPrivateTags();
                di.CleanOfGroupSizeElements();
                di.CleanOfRetiredTags();

                di.SOPInstanceUID(SOPInstanceUID);
                di.SeriesDescription(seriesDesc);
                di.SeriesInstanceUID(seriesUID);
                di.Modality(modality.trim());

                di.Units(units);
                di.RescaleSlope(slope);
                di.RescaleIntercept(intercept);

                di.getField(Tag.IMAGE_DATA).setData(data);

                try (FileOutputStream fos = new FileOutputStream(out)) {
                    status = di.ExportToStream(fos);
                }

            }

        } catch (FileNotFoundException fnfe) {
            LOGGER.log(Level.SEVERE, null, fnfe);
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }

        return status;
    }

    /**
     * A method to export the current DicomImage to a file. All private
     * and reserved DICOM tags are removed in order to make a "clean" file for
     * exporting Optionally, the Series Description, Instance and Series UIDs
     * can also be changed on the new file set by passing in Strings which are
     * not null
     *
     *
     * @param out The path of the file to write the data to.
     * @param SOPInstanceUID The SOPInstanceUID to set
     * @param seriesDesc The Series Description to set
     * @param seriesUID The Series UID to set
     * @param units the Units to set
     * @param modality the Modality to set
     * @param slope the Rescale Slope to set
     * @param intercept the Rescale Intercept to set
     * @param data the image data to set
     * @return true if the data is written successfully
     *
     */
    public boolean exportPhantomAsPart10File(String out, String SOPInstanceUID, String seriesDesc, String seriesUID,
            String units, String modality, double slope, double intercept, short[] data) {
        boolean status = false;

        try {

            DicomImage di = this.copy();
            if (di != null) {

                di.CleanOfPrivateTags();
                di.CleanOfGroupSizeElements();
                di.CleanOfRetiredTags();

                di.SOPInstanceUID(SOPInstanceUID);
                di.SeriesDescription(seriesDesc);
                di.SeriesInstanceUID(seriesUID);

                // Modality, Units, PixelSpacing and SliceThickness must already exist. Here they
                // are set on the field directly, rather than through setters that add missing
                // fields.
                di.getField(Tag.Modality).setDataFromString(modality.trim());
                di.getField(Tag.Units).setDataFromString(units);

                DicomField df = di.getField(Tag.RescaleType);
                if (df != null) {
                    df.setDataFromString(units);
                }

                di.RescaleSlope(slope);
                di.RescaleIntercept(intercept);

                di.getField(Tag.PixelSpacing).setDataFromString("1.000\\1.000");
                di.getField(Tag.SliceThickness).setDataFromString("1.000");

                di.getField(Tag.IMAGE_DATA).setData(data);

                try (FileOutputStream fos = new FileOutputStream(out)) {
                    status = di.ExportToStream(fos);
                }

            }

        } catch (FileNotFoundException fnfe) {
            LOGGER.log(Level.SEVERE, null, fnfe);
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }

        return status;
    }

	/**
     * A method to export the current DicomImage to a file. All private
     * and reserved DICOM tags are removed in order to make a "clean" file for
     * exporting Optionally, the Series Description, Instance and Series UIDs
     * can also be changed on the new file set by passing in Strings which are
     * not null
     *
     *
     * @param out The path of the file to write the data to.
     * @param desc Series Description to set
     * @param SeriesUID The Series UID to set
     * @param data The 2d array of image data
     * @return true if the data is written successfully
	 *
     */
    public boolean exportAsPart10FileCT(String out, String desc, int SeriesUID, int[][] data) {
        boolean status = false;
        
        try {
            
            DicomImage di = this.copy();
            if (di != null) {

                di.CleanOfPrivateTags();
                di.CleanOfGroupSizeElements();
                di.CleanOfRetiredTags();

                di.SeriesDescription(desc);

                // Without a positive value, only the description and the pixel data change.
                if (SeriesUID > 0) {
                    di.amendUIDField(Tag.SeriesInstanceUID, SeriesUID);
                    di.getField(Tag.SeriesNumber).setDataFromString(String.format("%d", SeriesUID));

                    di.amendUIDField(Tag.SOPInstanceUID, SeriesUID);

                    di.getField(Tag.Modality).setDataFromString("CT");
                    di.RescaleSlope(1.0);
                    // With slope 1 and intercept −1024, a raw 0 reads as −1024 HU and a raw 1024
                    // as 0.
                    di.RescaleIntercept(-1024.0);
                    di.getField(Tag.Units).setDataFromString("HU");
                }

                di.setRawImageData(data);

                try (FileOutputStream fos = new FileOutputStream(out)) {
                    status = di.ExportToStream(fos);
                }
            }

        } catch (FileNotFoundException fnfe) {
            LOGGER.log(Level.SEVERE, null, fnfe);
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
        
        return status;
    }

	/**
     * A method to export the current DicomImage to a file. All private
     * and reserved DICOM tags are removed in order to make a "clean" file for
     * exporting Optionally, the Series Description, Instance and Series UIDs
     * can also be changed on the new file set by passing in Strings which are
     * not null
     *
     *
     * @param out The path of the file to write the data to.
     * @param desc Series Description to set
     * @param SeriesUID The Series UID to set
     * @param data The 2d array of image data
     * @return true if the data is written successfully
	 *
     */
    public boolean exportAsPart10FileGeneral(String out, String desc, int SeriesUID, int[][] data) {
        boolean status = false;
        
        try {
            
            DicomImage di = this.copy();
            if (di != null) {

                di.CleanOfPrivateTags();
                di.CleanOfGroupSizeElements();
                di.CleanOfRetiredTags();

                di.SeriesDescription(desc);

                // A SeriesUID of 0 leaves the Series Instance UID as it was.
                di.amendUIDField(Tag.SeriesInstanceUID, SeriesUID);
                
                di.setRawImageData(data);

                try (FileOutputStream fos = new FileOutputStream(out)) {
                    status = di.ExportToStream(fos);
                }
            }

        } catch (FileNotFoundException fnfe) {
            LOGGER.log(Level.SEVERE, null, fnfe);
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
        
        return status;
    }

	public boolean exportAsPart10FilePhantom(String out, String desc, int SeriesUID, short[] data) {
		boolean status;

		try {

			status = false;

			// Works on a byte-level copy, so no DicomField is shared with this image and the
			// copy starts with empty caches.
			DicomImage di = this.copy();

			di.CleanOfPrivateTags();
			di.CleanOfGroupSizeElements();
			di.CleanOfRetiredTags();

			di.SeriesDescription(desc);

			if (SeriesUID > 0) {
				di.amendUIDField(Tag.SeriesInstanceUID, SeriesUID);
				di.getField(Tag.SeriesNumber).setDataFromString(String.format("%d", SeriesUID));

				di.amendUIDField(Tag.SOPInstanceUID, SeriesUID);

				di.getField(Tag.Modality).setDataFromString("CT");
				di.RescaleSlope(1.0);
				di.RescaleIntercept(0.0);
				di.getField(Tag.Units).setDataFromString("UNK");
			}

			di.getField(Tag.PixelSpacing).setDataFromString("1.000\\1.000");
			di.getField(Tag.SliceThickness).setDataFromString("1.000");

			di.getField(Tag.IMAGE_DATA).setData(data);

			try (FileOutputStream fos = new FileOutputStream(out)) {

				status = di.ExportToStream(fos);

			}

		} catch (FileNotFoundException fnfe) {
			status = false;
			LOGGER.log(Level.SEVERE, null, fnfe);
		} catch (IOException ex) {
			status = false;
			LOGGER.log(Level.SEVERE, null, ex);
		}

		return status;
	}

    /**
     * Returns the Byte Order for the current image
     *
     * @return Byte Order or this or little endian if not set.
     */
    public ByteOrder getByteOrder() {
        return this.byteOrder;
    }

    /**
     * Returns the VRType (Implicit/Explicit) for the current image
     *
     * @return VRType or this or explicit if not set.
     */
    public VR.VRType getVRType() {
        return this.vrType;
	}

    /**
     * Returns SOPInstanceUID for the current image
     *
     * @return SOPInstanceUID for this or an empty String if field is not set.
	 * 
	 */
    public String SOPInstanceUID() {
        DicomField df = this.getField(Tag.SOPInstanceUID);
        return (df != null) ? df.getDataAsString() : "";
	}

    /**
     * Sets the supplied SOP value to this DicomImage's SOP field
     *
     * @param sop the new SOPInstanceUID
	 * 
	 */
    public void SOPInstanceUID(String sop) {
        // A null value, or a missing field, leaves the dataset unchanged. The field is never
        // created here.
        if (sop != null) {
            DicomField df = getField(Tag.SOPInstanceUID);
            if (df != null) {
                df.setDataFromString(sop);
            }
        }
	}

    /**
     * Reads the Patient ID (MRN)
     *
     * @return a String containing the Patient ID (MRN)
	 * 
	 */
    public String PatientMRN() {
        DicomField df = getField(Tag.PatientID);
        if (df != null) {
            return df.getDataAsString().trim();
        }
        return "";
	}

    /**
     * Returns the Series Instance UID by trying to read it. Use overloaded
     * method instead to set the default.
     *
     * @return the contents of the Series Instance UID element or an empty
     * String if not available.
	 * 
	 */
    public String SeriesInstanceUID() {
        DicomField df = getField(Tag.SeriesInstanceUID);
        return (df != null) ? df.getDataAsString() : "";
	}

    /**
     * Sets the supplied String to this DicomImage's Series Instance UID field
     *
     * @param uid the new Series Instance UID
	 * 
	 */
    public void SeriesInstanceUID(String uid) {
        if (uid != null) {
            DicomField df = getField(Tag.SeriesInstanceUID);
            if (df != null) {
                df.setDataFromString(uid);
            }
        }
	}

    /**
     * Returns the Series Description by trying to read it. Use overloaded
     * method instead to set the default.
     *
     * @return a String containing the Series Description or "" if no such
     * field.
	 * 
	 */
    public String SeriesDescription() {
        DicomField df = getField(Tag.SeriesDescription);
        return (df != null) ? df.getLO() : "";
	}

    /**
     * Sets the supplied String to this DicomImage's SeriesDescription field.
     *
     * @param desc the new Series Description
	 * 
	 */
    public void SeriesDescription(String desc) {
        if (desc != null) {
            DicomField df = getField(Tag.SeriesDescription);
            if (df != null) {
                df.setDataFromString(desc);
            }
        }
	}

    /**
     * Returns the Study Time.
     *
     * @return The Study Time as a LocalTime object or LocalTime MIN if the
     * field does not exist.
	 * 
	 */
    public LocalTime StudyTime() {
        DicomField df = getField(Tag.StudyTime);
        return (df != null) ? df.getTM() : LocalTime.MIN;
	}

    /**
     * Returns the Study Date as a LocalDate object. The LocalDate MIN value is
     * returned if the field does not exist.
     *
     * @return the Study Date as a LocalDate object.
	 * 
	 */
    public LocalDate StudyDate() {
        DicomField df = getField(Tag.StudyDate);
        return (df != null) ? df.getDA() : LocalDate.MIN;
	}

    /**
     * Returns the Series Time. If the Series Time field does not exist or
     * holds LocalTime MIN then the Study Time is returned.
     *
     * @return The Series Time as a LocalTime object
	 * 
	 */
    public LocalTime SeriesTime() {
        DicomField df = getField(Tag.SeriesTime);
        LocalTime _seriesTime;

        // A stored LocalTime.MIN counts as unset and falls back to the study time.
        if (df != null && !df.getTM().equals(LocalTime.MIN)) {
            _seriesTime = df.getTM();
        } else {
            _seriesTime = StudyTime();
        }

        return _seriesTime;
	}

    /**
     * Returns the Series Date as a LocalDate object. If the Series Date field
     * does not exist or holds LocalDate MIN then the Study Date is returned.
     *
     * @return the Series Date as a LocalDate object.
	 * 
	 */
    public LocalDate SeriesDate() {
        DicomField df = getField(Tag.SeriesDate);
        LocalDate _seriesDate;

        if (df != null && !df.getDA().equals(LocalDate.MIN)) {
            _seriesDate = df.getDA();
        } else {
            _seriesDate = StudyDate();
        }

        return _seriesDate;
	}

    /**
     * Returns the Series DateTime by combining the return values from the
     * seperate SeriesDate() and SeriesTime() methods into one LocalDateTime
     * object. The use of the SeriesDate & SeriesTime methods means that any
     * millisecond data in the image is lost!
     *
     * @return The Series DateTime as a LocalDateTime object
	 * 
	 */
    public LocalDateTime SeriesDateTime() {
        LocalDate serDate = SeriesDate();
        LocalTime serTime = SeriesTime();

        // Any fraction of a second is dropped.
        return LocalDateTime.of(serDate.getYear(), serDate.getMonth(), serDate.getDayOfMonth(),
                serTime.getHour(), serTime.getMinute(), serTime.getSecond());
	}

    /**
     * Returns the Acquisition Date as a LocalDate object. If the Acquisition
     * Date field does not exist or holds LocalDate MIN then the Series Date is
     * returned.
     *
     * @return the Acquisition Date as a LocalDate object.
	 * 
	 */
    public LocalDate AcquisitionDate() {
        DicomField df = getField(Tag.AcquisitionDate);
        LocalDate _acqDate;

        // The fallback chain is acquisition date, then series date, then study date, then
        // LocalDate.MIN.
        if (df != null && !df.getDA().equals(LocalDate.MIN)) {
            _acqDate = df.getDA();
        } else {
            _acqDate = SeriesDate();
        }

        return _acqDate;
	}

    /**
     * Returns the Acquisition Time. If the Acquisition Time field does not
     * exist or holds LocalTime MIN then the Series Time is returned.
     *
     * @return the Acquisiton Time as a LocalTime object
     *
	 */
    public LocalTime AcquisitionTime() {
        DicomField df = getField(Tag.AcquisitionTime);
        LocalTime _acqTime;

        if (df != null && !df.getTM().equals(LocalTime.MIN)) {
            _acqTime = df.getTM();
        } else {
            _acqTime = SeriesTime();
        }

        return _acqTime;
    }

    /**
     * Returns the Acquisition DateTime field if it exists and is not empty.
     * Otherwise the return values from the seperate AcquisitionDate() and
     * AcquisitionTime() methods are combined into one LocalDateTime object, in
     * which case any millisecond data in the image is lost!
     *
     * @return The Acquisition DateTime as a LocalDateTime object
	 * 
	 */
    public LocalDateTime AcquisitionDateTime() {
        DicomField df = getField(Tag.AcquisitionDateTime);

        // An empty or all-space AcquisitionDateTime is treated as missing.
        if (df != null && !df.getDataAsString().trim().isEmpty()) {
            return df.getDT();
        } else {
            LocalDate acqDate = AcquisitionDate();
            LocalTime acqTime = AcquisitionTime();

            return LocalDateTime.of(acqDate.getYear(), acqDate.getMonth(), acqDate.getDayOfMonth(),
                    acqTime.getHour(), acqTime.getMinute(), acqTime.getSecond());
        }
	}

    /**
     * Returns the Image Position (Patient) as 3D point in mm:<br>
     * The x is the x-coordinate of the Image Position Patient in patient-based
     * coordinate system.<br>
     * The y is the y-coordinate of the Image Position Patient in patient-based
     * coordinate system.<br>
     * The z is the z-coordinate of the Image Position Patient in patient-based
     * coordinate system.
     *
     * @return the Image Position (Patient) as a 3D point in mm.
     *
	 * 
	 */
    public Point3D ImagePositionPatient() {
        DicomField df = getField(Tag.ImagePositionPatient);

        if (df != null) {
            // Expects three backslash-separated numbers, such as "-250.0\-250.0\100.5". Fewer
            // values or non-numeric text throw.
            String[] values = df.getDataAsString().split(Pattern.quote("\\"));
            double x = Double.parseDouble(values[0]);
            double y = Double.parseDouble(values[1]);
            double z = Double.parseDouble(values[2]);

            return new Point3D(x, y, z);
        }

        return new Point3D(0.0, 0.0, 0.0);
	}

    /**
     * Returns the Radionuclide Half Life of the Radionuclide at the time of
     * scan in sec, truncated to whole seconds. Returns zero if no value could
     * be found.
     *
     * @return the Radionuclide Half Lifetime in seconds.
	 * 
	 */
    public Integer RadionuclideHalfLife() {
        DicomField df = getField(Tag.RadiopharmaceuticalInformationSequence);

        if (df != null) {
            DicomField df2 = df.getEmbeddedField(Tag.RadionuclideHalfLife);

            if (df2 != null) {
                String strHalfLife = df2.getDataAsString().trim();

                // The fraction is cut off rather than rounded, so "6586.2" gives 6586. Text that
                // is still not an integer throws a NumberFormatException.
                if (strHalfLife.contains(".")) {
                    strHalfLife = strHalfLife.substring(0, strHalfLife.indexOf("."));
                }

                return Integer.parseInt(strHalfLife);
            }
        }

        return 0;
	}

    /**
     * Returns the Radionuclide Decay constant of the Radionuclide calculated as
     * decay constant (lambda) = ln(2) / half-life in 1/sec
     *
     * @return the Radionuclide Decay constant in sec-1.
	 * 
	 */
    public Double RadionuclideLambda() {
        double half_life = RadionuclideHalfLife();

        // For example, 6586 s gives ln 2 / 6586 ≈ 1.0525e-4 per second. A half life of 0 gives
        // positive infinity.
        return Math.log(2) / (half_life);
	}

    /**
     * Returns the Radiopharmaceutical Start DateTime. The Acquisition Date
     * value is combined with the Radiopharmaceutical Start Time when no Start
     * DateTime can be read from the DICOM image.
     *
     * @return the the Radiopharmaceutical Start DateTime or null
	 * 
	 */
    public LocalDateTime getRadionuclideStartDateTime() {
        LocalDate ld = AcquisitionDate();

        DicomField df = getField(Tag.RadiopharmaceuticalInformationSequence);
        if (df != null) {
            // A full DateTime takes precedence. Otherwise the time is attached to AcquisitionDate,
            // which itself falls back to the series and study dates. The result is null when
            // neither element exists.
            DicomField df2 = df.getEmbeddedField(Tag.RadiopharmaceuticalStartDateTime);

            if (df2 != null) {
                return df2.getDT();
            }

            df2 = df.getEmbeddedField(Tag.RadiopharmaceuticalStartTime);

            if (df2 != null) {
                return ld.atTime(df2.getTM());
            }
        }

        return null;
	}

    /**
     * Returns the Radiopharmaceutical Stop DateTime. The Acquisition Date
     * value is combined with the Radiopharmaceutical Stop Time when no Stop
     * DateTime can be read from the DICOM image.
     *
     * @return the the Radiopharmaceutical Stop DateTime or, if that cannot be
     * read, the getRadionuclideStartDateTime() return value
	 * 
	 */
    public LocalDateTime getRadionuclideStopDateTime() {
        LocalDate ld = AcquisitionDate();

        DicomField df = getField(Tag.RadiopharmaceuticalInformationSequence);
        if (df != null) {
            DicomField df2 = df.getEmbeddedField(Tag.RadiopharmaceuticalStopDateTime);

            if (df2 != null) {
                return df2.getDT();
            }

            df2 = df.getEmbeddedField(Tag.RadiopharmaceuticalStopTime);

            if (df2 != null) {
                return ld.atTime(df2.getTM());
            }
        }

        // Falls back to the start time, and so can also be null.
        return getRadionuclideStartDateTime();
	}

    /**
     * Returns the Radiopharmaceutical Total Dose. <br>
     *
     * @return the the Radiopharmaceutical Total Dose or 0 if no such field
     * exists.
	 * 
	 */
    public int getRadionuclideTotalDose() {
        DicomField df = getField(Tag.RadiopharmaceuticalInformationSequence);

        if (df != null) {
            DicomField df2 = df.getEmbeddedField(Tag.RadionuclideTotalDose);

            if (df2 != null) {
                Double result = Double.valueOf(df2.getDataAsString().trim());
                // Fractions are cut off, and values above Integer.MAX_VALUE saturate at that
                // limit.
                return result.intValue();
            }
        }

        return 0;
	}

    /**
     * Returns the Decay Corrction Status reported in the current
     * DicomDataSet.Values used are START, NONE, ADMIN. START indicates that the
     * image data have been corrected for decay in accordance with the
     * Radionuclide Decay Correction Code Sequence from the start point to the
     * scan mid-point. NONE implies no decay correction has been applied. ADMIN
     * indicates that the images were decay-corrected at the time of tracer
     * administration.
     *
     * @return the Decay Corrction Status from the current image.
	 * 
	 */
    public String DecayCorrection() {
        DicomField df = getField(Tag.DecayCorrection);

        if (df != null) {
            return df.getDataAsString().trim();
        }

        return "";
	}

    /**
     * Returns the Patient's Weight or returns zero if no such tag exists in the
     * dicom image
     *
     * @return the Patient's Weight or zero by default if tag does not exist or
     * is malformed
	 * 
	 */
    public Double PatientWeight() {
        DicomField df = getField(Tag.PatientWeight);

        if (df != null) {
            double pw;
            try {
                // Unparsable text, including an empty value, gives 0.0.
                pw = Double.parseDouble(df.getDataAsString());
            } catch (NumberFormatException ex) {
                pw = 0.0;
            }

            return pw;
        }

        return 0.0;
	}

    /**
     * Returns the Patient's Height or returns zero if no such tag exists in the
     * dicom image
     *
     * @return the Patient's Height or zero by default if tag does not exist or
     * is malformed
	 * 
	 */
    public Double PatientHeight() {
        DicomField df = getField(Tag.PatientSize);

        if (df != null) {
            double ph;

            try {
                ph = Double.parseDouble(df.getDataAsString());
            } catch (NumberFormatException ex) {
                ph = 0.0;
            }

            return ph;
        }

        return 0.0;
	}

    /**
     * Returns the Patient's Sex from Dicom image
     *
     * @return a String containing the contents of field Tag.PatientSex or O if
	 * the tag does not exist.
	 * 
	 */
    public String PatientSex() {
        DicomField df = getField(Tag.PatientSex);

        if (df != null) {
            return df.getDataAsString().toUpperCase().trim();
        }

        // "O" is returned when there is no PatientSex field.
        return "O";
	}

    /**
     * Returns the number of bits stored for each pixel.
     *
     * @return the number of bits stored
	 * 
	 */
    public int BitsStored() {

        DicomField df = getField(Tag.BitsStored);

        if (df != null) {
            return df.getUS();
        }

        return 0;
	}

    /**
     * Returns the PixelPaddingValue for the current dataset. If no value is
     * found in the Dicom file then the smallest pixel value is returned. If the
     * field exists, its value is compared with the first voxel of the image
     * data and the first voxel is returned when they differ.
     *
     * @return The PixelPaddingValue for this image dataset.
	 * 
	 */
    public Integer PixelPaddingValue() {
        DicomField df;

        df = getField(Tag.PixelPaddingValue);

        if (df != null) {
            int _data = df.getUS();

            // Whenever the field exists, the result is always the voxel at frame 0, row 0, column
            // 0. The field value only matters when it is equal to that voxel.
            int _testVoxel = getRawVoxel(0, 0, 0);

            if (_data != _testVoxel) {
                _data = _testVoxel;
            }

            return _data;
        }

        return MinMax()[0];
	}

    /**
     * Returns the PixelPaddingRangeLimit for the current dataset. If no value
     * is included in the Dicom file then this method returns the smallest pixel
     * value.
     *
     * @return The PixelPaddingRangeLimit for this image dataset or the lowest
     * voxel intensity value by default.
	 * 
	 */
    public Integer PixelPaddingRangeLimit() {
        DicomField df;

        df = getField(Tag.PixelPaddingRangeLimit);

        if (df != null) {
            return df.getUS();
        }

        return MinMax()[0];
	}

    /**
     * Returns the PixelRepresentation value for the current dataset
     *
     * @return the PixelRepresentation for the current dataset.
	 * 
	 */
    public Integer PixelRepresentation() {
        DicomField df = getField(Tag.PixelRepresentation);

        if (df != null) {
            return df.getUS();
        }

        return 0;
	}

    /**
     * Returns the HighBit.
     *
     * @return the HighBit
	 * 
	 */
    public int HighBit() {

        DicomField df = getField(Tag.HighBit);

        if (df != null) {
            return df.getUS();
        }

        return 0;
	}

    /**
     * Returns the ManufacturerModelName.
     *
     * @return the ManufacturerModelName
	 * 
	 */
    public String ManufacturerModelName() {

        DicomField df = getField(Tag.ManufacturerModelName);
        return (df != null) ? df.getDataAsString().trim() : "";
	}

    private int _rows = 0;

    /**
     * Returns the Number of Rows.
     *
     * @return the Number of Rows
	 * 
	 */
    public int Rows() {
        // 0 means not yet read. Without a Rows field, every call looks the field up again. Once
        // cached, later edits to the field are not seen.
        if (_rows == 0) {
            DicomField df = getField(Tag.Rows);

            if (df != null) {
                _rows = df.getUS();
            }
        }

        return _rows;
	}

    private int _columns = 0;

    /**
     * Returns the Number of Columns.
     *
     * @return the Number of Columns
	 * 
	 */
    public int Columns() {
        // Same caching rule as Rows().
        if (_columns == 0) {
            DicomField df = getField(Tag.Columns);

            if (df != null) {
                _columns = df.getUS();
            }
        }

        return _columns;
	}

    /**
     * Returns the Modality from this DICOM image.
     *
     * @return the Modality for this DICOM image or the default of "RAW" if the
     * Modality tag does NOT exist.
	 * 
	 */
    public String Modality() {
        DicomField df = getField(Tag.Modality);

        if (df != null) {
            return df.getCS();
        }

        return "RAW";
	}

    /**
     * Sets the Modality for this DICOM image. The Modality tag is created with
     * the first valid VR from the DataDictionary if it does not already exist.
     * If it does exist then the current value is replaced.
     *
     * @param modality the new Modality as a String
	 * 
	 */
    public void Modality(String modality) {

        DicomField df = getField(Tag.Modality);

        if (df != null) {
            df.setDataFromString(modality);
        } else {
            // A new Modality field uses the first VR listed for the tag in the DataDictionary.
            String vrChars = DataDictionary.ValidVRs(Tag.Modality.Group(), Tag.Modality.Element())[0];
            addDicomField(Tag.Modality, vrChars.getBytes(), modality.getBytes());
        }

	}

    /**
     * Returns the number of slices in the multiframe spatial axis.
     *
     * @return the number of slices in the Z-axis
	 * 
	 */
    public int NumberOfSlices() {
        DicomField df = getField(Tag.NumberOfSlices);

        if (df != null) {
            return df.getUS();
        }

        return 0;
	}

    /**
     * Will read the number of frames from the NumberOfFrames field. Returns 1
     * if the field is not found
     *
     * @return the Number of frames in Time/Z-axis
	 * 
	 */
    public int NumberOfFrames() {
        DicomField df = getField(Tag.NumberOfFrames);

        if (df != null) {
            return df.getIS();
        }

        return 1;
	}

    /**
     * Will read the number of time slices from a Tag that is unique to the
     * specific modality in which time slices might exist. At present that is
     * NumberOfTemporalPositions for MR and NumberOfTimeSlices for PT
     *
     * @return the number of time slices in this modality
	 * 
	 */
    public int NumberOfTimeSlices() {
        DicomField df;

        // Only MR and PT report time slices, and they use different tags.
        switch (this.Modality()) {
            case "MR":
                df = getField(Tag.NumberOfTemporalPositions);
                if (df != null) {
                    return df.getIS();
                }
                break;
            case "PT":
                df = getField(Tag.NumberOfTimeSlices);
                if (df != null) {
                    return df.getUS();
                }
                break;
            default:
                return 0;
        }

        return 0;
	}

    /**
     * Returns the acquisition second of the day from midnight as read from the
     * Image Acquisition Time tag.
     *
     * @return the acquisition second of the day from midnight or zero if that
     * tag does not exist.
	 * 
	 */
    public int FrameTimeInSecondsFromMidnight() {
        DicomField df = getField(Tag.AcquisitionTime);
        if (df != null) {
            return df.getTM().toSecondOfDay();
        }

        return 0;
	}

    /**
     * Returns the frame duration in ms as read from the Actual Frame Duration
     * field
     *
     * @return the frame duration in ms or zero if that tag does not exist.
	 * 
	 */
    public int FrameDurationInMS() {
        DicomField df = getField(Tag.ActualFrameDuration);

        if (df != null) {
            return df.getIS();
        }

        return 0;
	}

    /**
     * Returns the frame duration in s as read from the Actual Frame Duration
     * field
     *
     * @return the frame duration in s or zero if that tag does not exist.
     * Truncates to whole seconds.
	 * 
	 */
    public int FrameDurationInSeconds() {
        // Whole seconds, truncated, so 1500 ms gives 1.
        return FrameDurationInMS() / 1000;
	}

    /**
     * Returns the Intensity Units of the image data either as read from the
     * Units DICOM field which applies to PET images or the RescaleType DICOM
     * field for other modalities.
     *
     * @return the Intensity Units of the image data
	 * 
	 */
    public String Units() {
        // The lookup order is Units, then RescaleType, then "HU" for CT, then "UNK".
        DicomField df = getField(Tag.Units);

        if (df != null) {
            return df.getDataAsString().trim();
        }

        df = getField(Tag.RescaleType);
        if (df != null) {
            return df.getDataAsString().trim();
        }

        if (Modality().equalsIgnoreCase("CT")) {
            return "HU";
        }

        return "UNK";
	}

    /**
     * Sets supplied String value to Units field. Note - if there is no Units
     * field then one is added with a value = units, and an existing
     * RescaleType field is also set to units. This is to ensure retrieving
     * image data in the code works correctly
     *
     * @param units the Intensity Units of the image data
	 * 
	 */
    public void Units(String units) {
        DicomField df = getField(Tag.Units);

        if (df != null) {
            df.setDataFromString(units);
        } else {
            String vrChars = DataDictionary.ValidVRs(Tag.Units.Group(), Tag.Units.Element())[0];
            addDicomField(Tag.Units, vrChars.getBytes(), units.getBytes());

            // RescaleType is only updated when Units had to be added.
            df = getField(Tag.RescaleType);
            if (df != null) {
                df.setDataFromString(units);
            }
        }

	}

    int[] _minmax = null;

    /**
     * Min and max of every raw voxel in all frames, cached in _minmax. Zero frames, rows or
     * columns leave {Integer.MAX_VALUE, Integer.MIN_VALUE}.
     */
    private int[] _minmax() {

        if (_minmax == null) {

            _minmax = new int[2];
            _minmax[0] = Integer.MAX_VALUE;
            _minmax[1] = Integer.MIN_VALUE;

            int numFrames = NumberOfFrames();
            int numRows = Rows();
            int numCols = Columns();
            for (int f = 0; f < numFrames; f++) {
                for (int r = 0; r < numRows; r++) {
                    for (int c = 0; c < numCols; c++) {
                        int voxel = getRawVoxel(f, r, c);
                        _minmax[0] = Math.min(_minmax[0], voxel);
                        _minmax[1] = Math.max(_minmax[1], voxel);
                    }
                }
            }
        }

        return _minmax;
    }

    /**
     * Scans every frame, skipping voxels in the closed range [ignoreValue, ignoreRangeLimit]. The
     * result is not cached here. If every voxel is skipped, the result stays {Integer.MAX_VALUE,
     * Integer.MIN_VALUE}.
     */
    private int[] _minmax_SP(int ignoreValue, int ignoreRangeLimit) {
        long timer = System.nanoTime();

        int[] minmax = new int[2];
        minmax[0] = Integer.MAX_VALUE;
        minmax[1] = Integer.MIN_VALUE;

        for (int z = 0; z < NumberOfFrames(); z++) {
            for (int r = 0; r < Rows(); r++) {
                for (int c = 0; c < Columns(); c++) {
                    int voxel = getRawVoxel(z, r, c);

                    if (voxel < ignoreValue || voxel > ignoreRangeLimit) {
                        minmax[0] = Math.min(minmax[0], voxel);
                        minmax[1] = Math.max(minmax[1], voxel);
                    }
                }
            }
        }

        LOGGER.log(Level.INFO, String.format("Runtime: %.5f seconds.", (double) (System.nanoTime() - timer) / 1e9));

        return minmax;
    }

    /**
     * Returns the min and max raw voxel values of all frames of the image. If
     * a non-zero PixelPaddingValue is found then voxels between the
     * PixelPaddingValue and the PixelPaddingRangeLimit are ignored. The result
     * is cached.
     *
     * @return min & max in a two element array
	 * 
	 */
    public int[] MinMax() {

        // _minmax() stores its result in the _minmax field before returning. PixelPaddingValue and
        // PixelPaddingRangeLimit below fall back to MinMax()[0], which then hits the cache instead
        // of recursing. Keep this assignment ahead of those calls.
        if (_minmax == null) {
            _minmax = _minmax();

            // When neither padding field exists, both calls return the overall minimum. A nonzero
            // minimum then becomes a one-value range that is left out on the rescan below.
            int pixelPaddingValue = PixelPaddingValue();
            int pixelPaddingRangeLimit = PixelPaddingRangeLimit();

            if (pixelPaddingValue != 0) {
                if (pixelPaddingRangeLimit == 0) {
                    pixelPaddingRangeLimit = pixelPaddingValue;
                }

                if (pixelPaddingValue > pixelPaddingRangeLimit) {
                    int t = pixelPaddingRangeLimit;
                    pixelPaddingRangeLimit = pixelPaddingValue;
                    pixelPaddingValue = t;
                }

                // The rescan overwrites the cached array in place, so callers that already hold
                // the array see the new values.
                _minmax[0] = Integer.MAX_VALUE;
                _minmax[1] = Integer.MIN_VALUE;

                for (int z = 0; z < NumberOfFrames(); z++) {
                    for (int r = 0; r < Rows(); r++) {
                        for (int c = 0; c < Columns(); c++) {
                            int voxel = getRawVoxel(z, r, c);

                            // Voxels inside the closed range [pixelPaddingValue,
                            // pixelPaddingRangeLimit] are skipped. With a range of 0 to 10, a
                            // voxel of 10 is skipped and 11 is counted.
                            if (voxel < pixelPaddingValue || voxel > pixelPaddingRangeLimit) {
                                _minmax[0] = Math.min(_minmax[0], voxel);
                                _minmax[1] = Math.max(_minmax[1], voxel);
                            }
                        }
                    }
                }
            }
        }

        return _minmax;
    }

    /**
     * Another MinMax method that checks if the PixelPaddingValue and/or
     * PixelPaddingRangeLimit fields exist in the current dataset and ignores
     * voxels within that range when finding the min and max values of the
     * image. If no PixelPaddingValue field exists then all voxels are used. The
     * result is cached.
     *
     * @return min & max in a two element array
	 * 
	 */
    public int[] MinMax2() {

        // MinMax and MinMax2 share the _minmax cache, so whichever runs first decides the result
        // for both.
        if (_minmax == null) {
            DicomField pixelPaddingValue = getField(Tag.PixelPaddingValue);

            if (pixelPaddingValue != null) {
                Integer ignoreValue = pixelPaddingValue.getUS();

                // Values above 0xFFFF are treated as 0.
                if (ignoreValue > 0xFFFF) {
                    ignoreValue = 0;
                }

                DicomField pixelPaddingRangeLimit = getField(Tag.PixelPaddingRangeLimit);

                Integer ignoreValueRangeLimit = (pixelPaddingRangeLimit != null) ? pixelPaddingRangeLimit.getUS() : null;

                if (ignoreValueRangeLimit != null) {
                    if (ignoreValueRangeLimit > 0xFFFF) {
                        ignoreValueRangeLimit = 0;
                    }

                    // Swaps the two values so that the lower bound passed to _minmax_SP is never
                    // above the upper one.
                    if (ignoreValueRangeLimit < ignoreValue) {
                        Integer t = ignoreValue;
                        ignoreValue = ignoreValueRangeLimit;
                        ignoreValueRangeLimit = t;
                    }
                } else {
                    // With no range limit, only voxels equal to the padding value are ignored.
                    ignoreValueRangeLimit = ignoreValue;
                }

                _minmax = _minmax_SP(ignoreValue, ignoreValueRangeLimit);
            } else {
                _minmax = _minmax();
            }
        }

        return _minmax;
    }

    private Double _largestImagePixelValue = Double.NaN;
    private Double _smallestImagePixelValue = Double.NaN;

    /**
     * Returns the Largest Image Pixel Value. Looks for either a Largest Image
     * Pixel Value or a Largest Valid Pixel Value and returns the first one. If
     * neither then we set the rescaled max voxel value using the Rescale Slope
     * & intercept values to scale the raw voxel value
     *
     * @return the Largest Image Pixel Value
	 * 
	 */
    public Double LargestImagePixelValue() {

        if (Double.isNaN(_largestImagePixelValue)) {
            DicomField df = getField(Tag.LargestImagePixelValue);

            if (df == null) {
                df = getField(Tag.LargestValidPixelValue);
            }

            if (df == null) {
                // Rescaled from the raw maximum. Slope 2, intercept −1024 and a raw maximum of
                // 3000 give 4976. NaN marks the value as not yet computed.
                _largestImagePixelValue = (double) RescaleSlope() * MinMax()[1] + RescaleIntercept();
            } else {
                _largestImagePixelValue = (double) RescaleSlope() * df.getUS() + RescaleIntercept();
            }
        }

        return _largestImagePixelValue;
    }

    /**
     * Returns the Smallest Image Pixel Value. Looks for either a Smallest Image
     * Pixel Value or a Smallest Valid Pixel Value and returns the first one. If
     * neither then we set the rescaled min voxel value using the Rescale Slope
     * & intercept values to scale the raw voxel value
     *
     * @return the Smallest Image Pixel Value
	 * 
	 */
    public Double SmallestImagePixelValue() {

        if (Double.isNaN(_smallestImagePixelValue)) {

            DicomField df = getField(Tag.SmallestImagePixelValue);

            if (df == null) {
                df = getField(Tag.SmallestValidPixelValue);
            }

            if (df == null) {
                _smallestImagePixelValue = (double) RescaleSlope() * MinMax()[0] + RescaleIntercept();
            } else {
                _smallestImagePixelValue = RescaleSlope() * df.getUS() + RescaleIntercept();
            }

        }

        return _smallestImagePixelValue;
    }

    private Double _rescaleSlope = Double.NaN;

    /**
     * Returns the Rescale Slope of the current dataset
     *
     * @return the Rescale Slope
	 * 
	 */
    public Double RescaleSlope() {

        // NaN marks the value as not yet read. A missing or unparsable field gives 1.0.
        if (Double.isNaN(_rescaleSlope)) {

            DicomField df = getField(Tag.RescaleSlope);

            if (df != null) {
                try {
                    _rescaleSlope = Double.parseDouble(df.getDataAsString().trim());
                } catch (NumberFormatException | NullPointerException ne) {
                    LOGGER.log(Level.SEVERE, null, ne);
                    _rescaleSlope = 1.0;
                }
            } else {
                _rescaleSlope = 1.0;
            }
        }

        return _rescaleSlope;
    }

    /**
     * Sets & changes the Rescale Slope for the current dataset
     *
     * @param slope the Rescale Slope to set
	 * 
	 */
    public void RescaleSlope(double slope) {

        // The cache is updated even when no RescaleSlope field exists, so the getter returns this
        // value although nothing is written to the dataset.
        _rescaleSlope = slope;

        DicomField df = getField(Tag.RescaleSlope);
        if (df != null) {
            // Nine decimals, so 1.0 is written as "1.000000000".
            df.setDataFromString(String.format(Locale.ROOT, "%.9f", slope));
        }
    }

    private Double _rescaleIntercept = Double.NaN;

    /**
     * Returns the Rescale Intercept of the current image
     *
     * @return the Rescale Intercept
	 * 
	 */
    public Double RescaleIntercept() {

        if (Double.isNaN(_rescaleIntercept)) {

            DicomField df = getField(Tag.RescaleIntercept);

            if (df != null) {
                try {
                    _rescaleIntercept = Double.parseDouble(df.getDataAsString().trim());
                } catch (NumberFormatException | NullPointerException ne) {
                    LOGGER.log(Level.SEVERE, null, ne);
                    _rescaleIntercept = 0.0;
                }
            } else {
                _rescaleIntercept = 0.0;
            }
        }

        return _rescaleIntercept;
    }

    /**
     * Sets & changes the Rescale Intercept for the current dataset
     *
     * @param intercept the Rescale Intercept to set
	 * 
	 */
    public void RescaleIntercept(double intercept) {

        // As with the slope, the cache changes even without a RescaleIntercept field.
        _rescaleIntercept = intercept;

        DicomField df = getField(Tag.RescaleIntercept);
        if (df != null) {
            df.setDataFromString(String.format(Locale.ROOT, "%.9f", intercept));
        }

    }

    private DicomField _raw_image_data = null;
    private ByteBuffer _raw_image_buf = null;
    private Integer bits = null;
    private Integer _pixel_size = null;
    private Integer rowLength = null;
    private Integer frameLength = null;
    private int pixel_mask = -1;
    private int bits2shift = 0;
    private boolean CT_FIX = false;
    private boolean twosComplement = false;
    private boolean flipZAxis = false;

    /**
     * Computes the voxel layout once. A null frameLength is the only sign that setup has not run,
     * so all the fields below are fixed after the first voxel read. Later changes to Rows,
     * Columns, BitsStored or the pixel data field are not picked up.
     */
    private boolean setupPixelRetrieval() {
        if (frameLength == null) {

            _raw_image_data = (_raw_image_data == null) ? getField(Tag.IMAGE_DATA) : _raw_image_data;
            _raw_image_buf = (_raw_image_buf == null) ? ByteBuffer.wrap(_raw_image_data.Data()) : _raw_image_buf;

            // Multi-byte samples are decoded in the byte order chosen by the transfer syntax at
            // load time.
            _raw_image_buf.order(getByteOrder());

            twosComplement = (PixelRepresentation() == 1);
            bits = BitsStored();
            flipZAxis = (NumberOfSlices() > 1) && (Modality().equalsIgnoreCase("NM"));

            CT_FIX = Modality().equalsIgnoreCase("CT") && ManufacturerModelName().trim().contains("XD");

            // Anything above 8 bits stored is read as 16-bit samples, and anything up to 8 as
            // bytes. A missing BitsStored (0) therefore means 1-byte samples.
            pixel_mask = (bits > 8) ? 0xFFFF : 0xFF;

            _pixel_size = (bits > 8) ? 2 : 1;

            rowLength = (Columns() * _pixel_size);
            // For example, 512 × 512 with 12 bits stored gives a pixel size of 2, a row length of
            // 1024 and a frame length of 524288 bytes.
            frameLength = (Rows() * Columns() * _pixel_size);

        }

        return frameLength != null;
    }

    /**
     * Returns the Raw Voxel (RescaleSlope and RescaleIntercept are not
     * applied) at location provided or -1 on failure
     *
     * @param z numeric indentifier of current frame
     * @param r the row index of the Voxel
     * @param c the column index of the Voxel
     * @return the raw Voxel at indices [z][r][c] as an int
	 * 
	 */
    public int getRawVoxel(int z, int r, int c) {

        if (setupPixelRetrieval()) {

            int _z = z;
            // Multi-slice NM data is read with the frame index reversed. With 10 slices, z = 0
            // reads stored frame 9 and z = 9 reads frame 0.
            if (flipZAxis) {
                _z = NumberOfSlices() - z - 1;
            }

            // Byte offset of the voxel in the pixel data. For 512 columns at 2 bytes each, frame
            // 1, row 2, column 3 gives 1 × 524288 + 2 × 1024 + 3 × 2 = 526342.
            int offset = (_z * frameLength) + (r * rowLength) + (c * _pixel_size);

            // getShort and get both sign-extend. The mask below turns the result back into an
            // unsigned value unless PixelRepresentation is 1. For example, stored bytes FF FF give
            // -1 when signed and 65535 when unsigned.
            int pixel = (bits > 8) ? _raw_image_buf.getShort(offset) : _raw_image_buf.get(offset);

            if (!twosComplement) {
                pixel &= pixel_mask;
            }

            // The clamp only has an effect on signed data, because masked unsigned values are
            // never below zero. A raw value of -2000 is returned as -1024.
            if (CT_FIX) {
                pixel = (pixel < -1024) ? -1024 : pixel;
            }

            return pixel;
        }

        return -1;
    }

    /**
     * Sets the raw data voxel values based on the supplied 2d array of image
     * data
     *
     * @param image the image data to write
	 * 
	 */
    public void setImageData(int[][] image) {
        DicomField df = getField(Tag.IMAGE_DATA);

        if (df != null) {
            ByteBuffer bBuf = ByteBuffer.wrap(df.getDataAsByte());
            bBuf.order(byteOrder);

            int rows = Rows();
            int cols = Columns();
            int hbit = HighBit();

            if (image != null) {
                // The sample size follows BitsStored, as in setupPixelRetrieval.
                if (BitsStored() > 8) {
                    for (int y = 0; y < rows; y++) {
                        for (int x = 0; x < cols; x++) {
                            int pixel = image[y][x];

                            if (hbit == 16) {
                                pixel = ((pixel << 16) >> 16);
                            } else {
                                pixel = ((pixel << 16) >>> 16);
                            }

                            bBuf.putShort((short) pixel);
                        }
                    }
                } else {
                    for (int y = 0; y < rows; y++) {
                        for (int x = 0; x < cols; x++) {
                            byte pixel = (byte) image[y][x];
                            bBuf.put(pixel);
                        }
                    }
                }
            }

            // The field is always rewritten, even when image is null.
            df.setData(bBuf.array());
        }
    }

    /**
     * Sets the raw data voxel values based on the supplied 2d array of image
     * data
     *
     * @param data the image data to write
	 * 
	 */
    public void setRawImageData(int[][] data) {
        DicomField df = getField(Tag.IMAGE_DATA);

        if (df != null) {
            // Always writes 2 bytes per pixel, whatever BitsStored says. A 256 × 256 image gives
            // 131072 bytes. data must be at least Rows() × Columns().
            ByteBuffer bBuf = ByteBuffer.allocate(Rows() * Columns() * 2);
            bBuf.order(byteOrder);

            for (int y = 0; y < Rows(); y++) {
                for (int x = 0; x < Columns(); x++) {
                    // The cast keeps the low 16 bits, so 70000 is stored as 4464 (70000 − 65536).
                    bBuf.putShort((short) data[y][x]);
                }
            }

            bBuf.rewind();
            if (bBuf.hasArray()) {
                df.setData(bBuf.array());
            }
        }
    }

    /**
     * Returns the RescaleSlope, RescaleIntercept corrected value at location
     * provided
     *
     *
     * @param z numeric indentifier of current frame
     * @param r the row index of the Voxel
     * @param c the column index of the Voxel
     * @return the rescaled Voxel at indices [z][r][c] as a float
	 * 
	 */
    public float getRescaledVoxel(int z, int r, int c) {

        // Computed in float. A raw 1000 with slope 1 and intercept −1024 gives −24.
        return (getRawVoxel(z, r, c) * RescaleSlope().floatValue()) + RescaleIntercept().floatValue();
    }

    /**
     * Returns the Pixel Spacing in the requested Orthogonal X, Y or Z Direction
     * in mm. If the Dimension requested is in the Z plane then the Slice
     * Thickness is returned, which depends on whether the Modality is MR or not
     *
     * @param axis the Orthogonal Axis direction to return the Pixel Size for
     *
     * @return the Pixel Size calculated based on orthogonal X, Y or Z Direction
     * @throws java.lang.UnsupportedOperationException if the Requested Axis is
     * not X, Y, or Z
	 * 
	 */
    public Double PixelSize(char axis) {

        switch (axis) {
            case 'X': {
                DicomField df = getField(Tag.PixelSpacing);
                // Requires PixelSpacing. It holds the row spacing (Y) before the first backslash
                // and the column spacing (X) after it, so "0.976\0.782" gives X 0.782 and Y 0.976.
                String buf = df.getDataAsString();
                return Double.parseDouble(buf.substring(buf.indexOf("\\") + 1).trim());
            }
            case 'Y': {
                DicomField df = getField(Tag.PixelSpacing);
                String buf = df.getDataAsString();
                return Double.parseDouble(buf.substring(0, buf.indexOf("\\")).trim());
            }
            case 'Z':
                return this.SliceThickness();
            default:
                throw new UnsupportedOperationException("DicomElement.getPixelSpacing(char Dimension) - unSupported Dimension [" + String.valueOf(axis) + "]");
        }
    }

    /**
     * Returns the Slice Thickness. Looks for either a Spacing Between Slices
     * field for MR or a Slice Thickness field for all other scans.
     *
     * @return the Slice Thickness
	 * 
	 */
    public double SliceThickness() {
        DicomField df;

        // MR uses SpacingBetweenSlices and all other modalities use SliceThickness. The chosen
        // field must exist.
        if (Modality().equalsIgnoreCase("MR")) {
            df = getField(Tag.SpacingBetweenSlices);
        } else {
            df = getField(Tag.SliceThickness);
        }

        return Double.parseDouble(df.getDataAsString().trim());
    }

    /**
     * Returns the Dicom Temporal Position Identifier value for the current
     * image
     *
     * @return the Temporal Position Identifier for the current image.
	 * 
	 */
    public int TemporalPositionIdentifier() {
        DicomField df = getField(Tag.TemporalPositionIdentifier);

        if (df != null) {
            return df.getIS();
        }

        return 0;
    }

    /**
     * Returns the Dicom ImageIndex value for the current image
     *
     * @return the ImageIndex for the current image.
	 * 
	 */
    public int ImageIndex() {
        DicomField df = getField(Tag.ImageIndex);

        if (df != null) {
            return df.getUS();
        }

        return 0;
    }

    /**
     * Returns the Slice Location (z value) derived from the
     * ImagePositionPatient or Slice Location fields. Looks for an Image
     * Position Patient field first
     *
     * @return the Slice Location
	 * 
	 */
    public double SliceLocation() {
        DicomField df = getField(Tag.ImagePositionPatient);

        if (df != null) {
            String[] positions = df.getDS().trim().split(Pattern.quote("\\"));

            // If ImagePositionPatient exists but has no third value, 0.0 is returned and
            // SliceLocation is not consulted.
            if (positions.length == 3) {
                return Double.parseDouble(positions[2]);
            }
        } else {
            df = getField(Tag.SliceLocation);

            if (df != null) {
                return Double.parseDouble(df.getDS().trim());
            }
        }

        return 0.0;
    }

    /**
     * Returns the Instance Number
     *
     * @return the Instance Number
	 * 
	 */
    public int InstanceNumber() {
        DicomField df = getField(Tag.InstanceNumber);
        if (df != null) {
            return df.getIS();
        }

        return 0;
    }

    public DicomField getField(Tag _tag) {
        return this.get(_tag);
    }

    /**
     * Returns the child field embedded in the given parent field.
     *
     * @param parent the tag of the parent field
     * @param child the tag of the embedded field
     * @return the embedded field or null if the parent does not exist
	 * 
	 */
    public DicomField getEmbeddedField(Tag parent, Tag child) {
        DicomField df = getField(parent);
        // Returns null when the parent is missing.
        return (df != null) ? df.getEmbeddedField(child) : null;
    }

    private void setSyntax() {

        DicomField transferSyntax = this.getField(Tag.TransferSyntaxUID);
        // A missing TransferSyntaxUID element is treated like an empty UID.
        String syntax = (transferSyntax != null) ? transferSyntax.getDataAsString() : "";

        // An empty UID is read as Implicit VR Little Endian.
        if (syntax.isEmpty()) {
            vrType = VR.VRType.Implicit;
            byteOrder = ByteOrder.LITTLE_ENDIAN;
        } else {

            switch (syntax.trim().toUpperCase()) {
                case "1.2.840.10008.1.2":
                    vrType = VR.VRType.Implicit;
                    byteOrder = ByteOrder.LITTLE_ENDIAN;
                    break;
                case "1.2.840.10008.1.2.1":
                    vrType = VR.VRType.Explicit;
                    byteOrder = ByteOrder.LITTLE_ENDIAN;
                    break;
                case "1.2.840.10008.1.2.2":
                    vrType = VR.VRType.Explicit;
                    byteOrder = ByteOrder.BIG_ENDIAN;
                    break;
                case "1.2.840.10008.1.2.4.90":
                    vrType = VR.VRType.Explicit;
                    byteOrder = ByteOrder.LITTLE_ENDIAN;
                    break;
                case "1.2.840.10008.1.2.4.128":
                    vrType = VR.VRType.Explicit;
                    byteOrder = ByteOrder.LITTLE_ENDIAN;
                    break;
                // Any UID not listed, including compressed syntaxes, is decoded as Explicit VR
                // Little Endian.
                default:
                    vrType = VR.VRType.Explicit;
                    byteOrder = ByteOrder.LITTLE_ENDIAN;
                    break;
            }
        }
    }

    /**
     * This is the reverse of setSyntax for the three uncompressed cases. Big-endian Implicit has
     * no UID here and throws.
     */
    private String getSyntax(ByteOrder reqByteOrder, VR.VRType reqVRType) {
        if (reqByteOrder.equals(ByteOrder.BIG_ENDIAN)) {
            if (reqVRType.equals(VR.VRType.Explicit)) {
                return "1.2.840.10008.1.2.2";
            } else {
                throw new RuntimeException(String.format("No syntax with a VR of [%s] and Byte Order of [%s] is available.", reqVRType.toString(), reqByteOrder.toString()));
            }
        } else if (reqVRType.equals(VR.VRType.Implicit)) {
            return "1.2.840.10008.1.2";
        } else {
            return "1.2.840.10008.1.2.1";
        }
    }

    //--------------------------------------------------------------------------
    private void setFieldValue(Tag tag, String value) {
        DicomField df = getField(tag);
        if (df != null) {
            df.setDataFromString(value);
        }
    }

    private void amendUIDField(Tag tag, int value) {
        // A value of 0 leaves the UID unchanged. deIdentify(String, String) relies on this to keep
        // all UIDs.
        if (value != 0) {
            String valStr = String.format("%d", value);

            DicomField df = getField(tag);
            if (df != null) {
                // NUL padding is stripped before measuring, so it does not count towards the
                // length.
                String orig = df.getDataAsString().replaceAll(Character.toString('\0'), "");
                String[] components = orig.split(Pattern.quote("."));

                int total_length = orig.length() + valStr.length() + 1;

                // It is possible that by amending the UID an illegal UID will emerge.
                // In this circumstance, the UID must be shortened by dropping trailing
                // components so that the value can be appended after a period

                while (total_length > 62) {
                    components = Arrays.copyOf(components, components.length - 1);

                    orig = String.join(".", components);
                    total_length = orig.length() + valStr.length() + 1;
                }

                orig = orig + "." + valStr;
                df.setDataFromString(orig);
            }
        }
    }
//-----------------------------------------------------------------------------

    private static char[] getAsHexString(short value) {
        // Four uppercase hex digits, so 0x0008 becomes "0008".
        return String.format("%04X", value).toCharArray();
    }

    /**
     * De-Identifies the current DICOM Image dataset without removing private
     * fields and without amending UIDs.
     *
     * @param newName the new PatientName value
     * @param newMRN the new Patient ID/MRN value
     */
    public void deIdentify(String newName, String newMRN) {
        // A UID of 0 leaves every UID unchanged, and private tags are kept.
        this.deIdentify(newName, newMRN, false, 0, false);
    }

    /**
     * De-Identifies the current DICOM Image dataset
     *
     * @param newName the new PatientName value
     * @param newMRN the new Patient ID/MRN value
     * @param _removePrivateFields weather to remove odd numbered tag regions in
     * the DICOM dataset (are potentially placeholders for identifying info)
     * @param UID the UID to use when calling set methods on reset UID tag
     * values in the dataset
     * @param _maskRGB currently unused
     *
     */
    public void deIdentify(String newName, String newMRN, Boolean _removePrivateFields, int UID, Boolean _maskRGB) {

        //Set the Version using the name of the DICOM software used for this Conversion
        String softwareVersion = "DTKv1.0";

        // The birth date is replaced with the current date, formatted as yyyyMMdd.
        Calendar now = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

        /* General Group Changes */
        amendUIDField(Tag.MediaStorageSOPInstanceUID, UID);
        setFieldValue(Tag.ImplementationVersionName, softwareVersion);

        amendUIDField(Tag.ReferencedSOPInstanceUIDInFile, UID);

        amendUIDField(Tag.InstanceCreatorUID, UID);
        remove(Tag.InstanceCoercionDateTime);
        amendUIDField(Tag.SOPInstanceUID, UID);
        remove(Tag.OverlayDate);
        remove(Tag.CurveDate);
        remove(Tag.OverlayTime);
        remove(Tag.CurveTime);
        setFieldValue(Tag.AccessionNumber, "");
        remove(Tag.InstitutionName);
        remove(Tag.InstitutionAddress);
        remove(Tag.InstitutionCodeSequence);
        setFieldValue(Tag.ReferringPhysicianName, "");
        remove(Tag.ReferringPhysicianAddress);
        remove(Tag.ReferringPhysicianTelephoneNumbers);
        remove(Tag.ReferringPhysicianIdentificationSequence);
        remove(Tag.TimezoneOffsetFromUTC);
        remove(Tag.InstitutionalDepartmentName);
        remove(Tag.PhysiciansOfRecord);
        remove(Tag.PhysiciansOfRecordIdentificationSequence);
        remove(Tag.PerformingPhysicianName);
        remove(Tag.PerformingPhysicianIdentificationSequence);
        remove(Tag.NameOfPhysiciansReadingStudy);
        remove(Tag.PhysiciansReadingStudyIdentificationSequence);
        remove(Tag.OperatorsName);
        remove(Tag.OperatorIdentificationSequence);
        remove(Tag.AdmittingDiagnosesDescription);
        remove(Tag.AdmittingDiagnosesCodeSequence);
        remove(Tag.ReferencedResultsSequence);
        remove(Tag.ReferencedStudySequence);
        remove(Tag.ReferencedPerformedProcedureStepSequence);
        remove(Tag.ReferencedPatientSequence);
        remove(Tag.ReferencedImageSequence);
        remove(Tag.DerivationDescription);
        remove(Tag.SourceImageSequence);
        remove(Tag.IdentifyingComments);

        if (newMRN != null) {
            setFieldValue(Tag.PatientID, newMRN);
        }

        if (newName != null) {
            setFieldValue(Tag.PatientName, newName);
        }

        remove(Tag.IssuerOfPatientID);
        setFieldValue(Tag.PatientBirthDate, sdf.format(now.getTime()));
        remove(Tag.PatientBirthTime);
        remove(Tag.PatientInsurancePlanCodeSequence);
        remove(Tag.PatientPrimaryLanguageCodeSequence);
        remove(Tag.PatientPrimaryLanguageModifierCodeSequence);
        remove(Tag.OtherPatientIDs);
        remove(Tag.OtherPatientNames);
        remove(Tag.OtherPatientIDsSequence);
        remove(Tag.PatientBirthName);
        remove(Tag.PatientAge);
        remove(Tag.PatientAddress);
        remove(Tag.InsurancePlanIdentification);
        remove(Tag.PatientMotherBirthName);
        remove(Tag.MilitaryRank);
        remove(Tag.BranchOfService);
        remove(Tag.MedicalRecordLocator);
        remove(Tag.MedicalAlerts);
        remove(Tag.Allergies);
        remove(Tag.CountryOfResidence);
        remove(Tag.RegionOfResidence);
        remove(Tag.PatientTelephoneNumbers);
        remove(Tag.EthnicGroup);
        remove(Tag.Occupation);
        remove(Tag.AdditionalPatientHistory);
        remove(Tag.LastMenstrualDate);
        remove(Tag.PatientReligiousPreference);
        remove(Tag.PatientSexNeutered);
        remove(Tag.ResponsiblePerson);
        remove(Tag.ResponsibleOrganization);
        remove(Tag.PatientComments);
        remove(Tag.ReferencedPatientPhotoSequence);
        remove(Tag.PatientIdentityRemoved);
        remove(Tag.DeidentificationMethod);
        setFieldValue(Tag.ContrastBolusAgent, "");
        remove(Tag.AcquisitionComments);

        amendUIDField(Tag.StudyInstanceUID, UID);
        amendUIDField(Tag.SeriesInstanceUID, UID);
        amendUIDField(Tag.FrameOfReferenceUID, UID);
        remove(Tag.FrameComments);

        remove(Tag.ModifyingDeviceID);
        remove(Tag.ModifyingDeviceManufacturer);
        remove(Tag.ModifiedImageDescription);
        remove(Tag.ImageComments);
        remove(Tag.ImagePresentationComments);

        remove(Tag.StudyIDIssuer);
        remove(Tag.ScheduledStudyLocation);
        remove(Tag.ReasonForStudy);
        remove(Tag.RequestingPhysician);
        remove(Tag.RequestingService);
        remove(Tag.RequestedProcedureDescription);
        remove(Tag.RequestedContrastAgent);
        remove(Tag.StudyComments);
        remove(Tag.ReferencedPatientAliasSequence);

        remove(Tag.AdmissionID);
        remove(Tag.IssuerOfAdmissionID);
        remove(Tag.ScheduledPatientInstitutionResidence);
        remove(Tag.AdmittingDate);
        remove(Tag.AdmittingTime);
        remove(Tag.DischargeDiagnosisDescription);
        remove(Tag.SpecialNeeds);
        remove(Tag.ServiceEpisodeID);
        remove(Tag.IssuerOfServiceEpisodeID);
        remove(Tag.ServiceEpisodeDescription);
        remove(Tag.CurrentPatientLocation);
        remove(Tag.PatientInstitutionResidence);
        remove(Tag.PatientState);
        remove(Tag.VisitComments);

        remove(Tag.ScheduledStationAETitle);
        remove(Tag.ScheduledProcedureStepStartDate);
        remove(Tag.ScheduledProcedureStepStartTime);
        remove(Tag.ScheduledProcedureStepEndDate);
        remove(Tag.ScheduledProcedureStepEndTime);
        remove(Tag.ScheduledPerformingPhysicianName);
        remove(Tag.ScheduledProcedureStepDescription);
        remove(Tag.ScheduledPerformingPhysicianIdentificationSequence);
        remove(Tag.ScheduledStationName);
        remove(Tag.ScheduledProcedureStepLocation);
        remove(Tag.PreMedication);
        remove(Tag.PerformedLocation);
        remove(Tag.PerformedProcedureStepStartDate);
        remove(Tag.PerformedProcedureStepStartDateTime);
        remove(Tag.PerformedProcedureStepStartTime);
        remove(Tag.PerformedProcedureStepEndDate);
        remove(Tag.PerformedProcedureStepEndDateTime);
        remove(Tag.PerformedProcedureStepEndTime);
        remove(Tag.PerformedProcedureStepID);
        remove(Tag.PerformedProcedureStepDescription);
        remove(Tag.PerformedProcedureTypeDescription);
        remove(Tag.RequestAttributesSequence);
        remove(Tag.CommentsOnThePerformedProcedureStep);
        remove(Tag.AcquisitionContextSequence);

        remove(Tag.RequestedProcedureID);
        remove(Tag.PatientTransportArrangements);
        remove(Tag.RequestedProcedureLocation);
        remove(Tag.NamesOfIntendedRecipientsOfResults);
        remove(Tag.IntendedRecipientsOfResultsIdentificationSequence);
        remove(Tag.PersonIdentificationCodeSequence);
        remove(Tag.PersonAddress);
        remove(Tag.PersonTelephoneNumbers);
        remove(Tag.RequestedProcedureComments);

        remove(Tag.ReasonForTheImagingServiceRequest);
        remove(Tag.OrderEnteredBy);
        remove(Tag.OrderEntererLocation);
        remove(Tag.OrderCallbackPhoneNumber);
        remove(Tag.PlacerOrderNumberImagingServiceRequest);
        remove(Tag.FillerOrderNumberImagingServiceRequest);
        remove(Tag.ImagingServiceRequestComments);

        remove(Tag.ConfidentialityConstraintOnPatientDataDescription);
        remove(Tag.ScheduledProcedureStepStartDateTime);
        remove(Tag.ScheduledProcedureStepModificationDateTime);
        remove(Tag.ExpectedCompletionDateTime);
        remove(Tag.ScheduledStationNameCodeSequence);
        remove(Tag.ScheduledStationClassCodeSequence);
        remove(Tag.PerformedStationNameCodeSequence);
        remove(Tag.PerformedStationGeographicLocationCodeSequence);
        remove(Tag.ScheduledHumanPerformersSequence);
        remove(Tag.ActualHumanPerformersSequence);
        remove(Tag.HumanPerformerOrganization);
        remove(Tag.HumanPerformerName);
        remove(Tag.PerformedProcedureStepStartDateTime);
        remove(Tag.PerformedProcedureStepEndDateTime);
        remove(Tag.ProcedureStepCancellationDateTime);

        remove(Tag.VerifyingOrganization);
        remove(Tag.VerifyingObserverSequence);
        remove(Tag.VerifyingObserverName);
        remove(Tag.AuthorObserverSequence);
        remove(Tag.VerifyingObserverIdentificationCodeSequence);
        remove(Tag.ParticipantSequence);
        remove(Tag.CustodialOrganizationSequence);

        setFieldValue(Tag.PersonName, newName);

        remove(Tag.ObservationDateTrial);
        remove(Tag.ObservationTimeTrial);
        remove(Tag.CurrentObserverTrial);
        remove(Tag.VerbalSourceTrial);
        remove(Tag.AddressTrial);
        remove(Tag.TelephoneNumberTrial);
        remove(Tag.VerbalSourceIdentifierCodeSequenceTrial);

        remove(Tag.ContentSequence);
        remove(Tag.GraphicAnnotationSequence);
        setFieldValue(Tag.ContentCreatorName, softwareVersion);
        remove(Tag.ContentCreatorIdentificationCodeSequence);
        remove(Tag.IconImageSequence);
        remove(Tag.TopicTitle);
        remove(Tag.TopicSubject);
        remove(Tag.TopicAuthor);
        remove(Tag.TopicKeywords);
        remove(Tag.DigitalSignatureUID);
        remove(Tag.ReferencedDigitalSignatureSequence);
        remove(Tag.ReferencedSOPInstanceMACSequence);
        remove(Tag.MAC);
        remove(Tag.ModifiedAttributesSequence);
        remove(Tag.OriginalAttributesSequence);
        remove(Tag.TextString);

        remove(Tag.ReviewerName);
        remove(Tag.SourceSerialNumber);
        remove(Tag.Arbitrary);
        remove(Tag.TextComments);

        remove(Tag.ResultsIDIssuer);
        remove(Tag.InterpretationRecorder);
        remove(Tag.InterpretationTranscriber);
        remove(Tag.InterpretationText);
        remove(Tag.InterpretationAuthor);
        remove(Tag.InterpretationApproverSequence);
        remove(Tag.PhysicianApprovingInterpretation);
        remove(Tag.InterpretationDiagnosisDescription);
        remove(Tag.ResultsDistributionListSequence);
        remove(Tag.DistributionName);
        remove(Tag.DistributionAddress);
        remove(Tag.InterpretationIDIssuer);
        remove(Tag.Impressions);
        remove(Tag.ResultsComments);

        // Remove Overlay | Curve Groups
        for (Iterator<Tag> iterator = keySet().iterator(); iterator.hasNext();) {
            Tag key = iterator.next();
            char[] groupAsHex = getAsHexString(key.Group());

            // for groups 5000 -> 50FF
            if (groupAsHex[0] == '5' && groupAsHex[1] == '0') {
                iterator.remove();
            }
        }

        // Remove elements (60xx,3000) & (60xx,4000)
        for (Iterator<Tag> iterator = keySet().iterator(); iterator.hasNext();) {
            Tag key = iterator.next();
            char[] groupAsHex = getAsHexString(key.Group());

            // for groups 6000 -> 60FF
            if (groupAsHex[0] == '6' && groupAsHex[1] == '0') {
                if (key.Element() == 0x3000 || key.Element() == 0x4000) {
                    iterator.remove();
                }
            }
        }

        remove(Tag.DigitalSignaturesSequence);
        remove(Tag.DataSetTrailingPadding);

        // Remove Private/Reserved Element Groups (where gggg is an odd number)
        if (_removePrivateFields) {
            CleanOfPrivateTags();
        }
    }

    /**
     * Removes any private tags whose group number is not an even number
     *
     */
    public void CleanOfPrivateTags() {
        for (Iterator<Tag> iterator = keySet().iterator(); iterator.hasNext();) {
            Tag key = iterator.next();
            // Odd group numbers are private, so (0009,xxxx) is removed and (0008,xxxx) is kept.
            if (key.Group() % 2 == 1) {
                iterator.remove();
            }
        }
    }

    /**
     * Removes any group length elements (element 0000) from the dataset
     *
     */
    public void CleanOfGroupSizeElements() {
        for (Iterator<Tag> iterator = keySet().iterator(); iterator.hasNext();) {
            Tag key = iterator.next();
            // Removes element 0000 of every group, including the meta header group length.
            if (key.Element() == 0) {
                iterator.remove();
            }
        }
    }

    /**
     * Removes any RETIRED tags from the dataset
     *
     */
    public void CleanOfRetiredTags() {
        for (Iterator<Tag> iterator = keySet().iterator(); iterator.hasNext();) {
            Tag key = iterator.next();
            if (DataDictionary.IsRetired(key)) {
                iterator.remove();
            }
        }
    }

    /**
     * Returns this Dicom Image in tree with a given top node text
     *
     * @param topNodeName the text to be used as the name of the top node
     * @return the top node of a tree representation as a TreeNode
	 * 
	 */
    public TreeNode getTreeNode(String topNodeName) {
        DefaultMutableTreeNode tree = new DefaultMutableTreeNode(topNodeName);

        // One child per top-level field, in tag order.
        entrySet().forEach(entry -> {
            tree.add(entry.getValue().getAsTreeNode());
        });

        return tree;
    }
}
