package Dicom;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * One DICOM data element. A sequence (SQ) holds its items as children, an item holds its elements,
 * and encapsulated pixel data holds its fragments as items. Binary values are kept in the byte
 * order they were read or built in, and are converted when written in another order.
 */
public class DicomField {

    private static final Tag ITEM_DELIMITER = new Tag((short) 0xFFFE, (short) 0xE00D);
    private static final Tag SEQUENCE_DELIMITER = new Tag((short) 0xFFFE, (short) 0xE0DD);
    private static final int UNDEFINED_LENGTH = 0xFFFFFFFF;
    private static final int CHUNK = 1 << 20;

    // VRs written with 2 reserved bytes and a 4-byte length in explicit VR
    private static final Set<String> LONG_VRS = Set.of("OB", "OD", "OF", "OL", "OV", "OW", "SQ", "UC", "UN", "UR", "UT", "SV", "UV");
    // Binary VRs whose values are shown and set as numbers
    private static final Set<String> NUMERIC_VRS = Set.of("US", "SS", "UL", "SL", "FL", "FD", "SV", "UV", "AT");
    private static final Set<String> INTEGER_VRS = Set.of("US", "SS", "UL", "SL");

    private final Tag _tag;
    private final VR.VRType _vrType;
    private final ByteOrder _byteOrder;
    private String _vr;
    private byte[] _data = new byte[0];
    private final ArrayList<DicomField> _children = new ArrayList<>();

    /**
     * Reads one element (with its items and nested elements) from the reader, decoding in the
     * given byte order and VR type.
     */
    public DicomField(BinaryReader is, VR.VRType t, ByteOrder bo, boolean headerOnly) throws IOException {
        is.Endianness(bo);
        _vrType = t;
        _byteOrder = bo;
        _tag = new Tag(is.ReadShort(), is.ReadShort());

        int length;
        if (_tag.Group() == (short) 0xFFFE) {
            // items and delimiters carry no VR in either form
            _vr = "";
            length = is.ReadInt();
        } else if (t == VR.VRType.Explicit) {
            byte[] vrChars = new byte[2];
            is.readFully(vrChars);
            _vr = new String(vrChars, StandardCharsets.ISO_8859_1);
            if (!VRDictionary.ContainsVR(_vr)) {
                throw new IOException(String.format("Invalid VR \"%s\" in element %s", _vr, _tag.ToString()));
            }
            if (LONG_VRS.contains(_vr)) {
                is.skipNBytes(2);
                length = is.ReadInt();
            } else {
                length = is.ReadUnsignedShort();
            }
        } else {
            String vr = _tag.equals(Tag.IMAGE_DATA) ? "OW" : DataDictionary.DefaultVR(_tag);
            _vr = VRDictionary.ContainsVR(vr) ? vr : "UN";
            length = is.ReadInt();
        }

        if (length == UNDEFINED_LENGTH) {
            if (_tag.equals(Tag.Item)) {
                readChildren(is, t, bo, headerOnly, ITEM_DELIMITER);
            } else if (_tag.equals(Tag.IMAGE_DATA)) {
                readFragments(is);
            } else if (_vr.equals("SQ")) {
                readChildren(is, t, bo, headerOnly, SEQUENCE_DELIMITER);
            } else if (_vr.equals("UN")) {
                // an unknown element of undefined length is a sequence in implicit VR little endian
                _vr = "SQ";
                readChildren(is, VR.VRType.Implicit, ByteOrder.LITTLE_ENDIAN, headerOnly, SEQUENCE_DELIMITER);
            } else {
                throw new IOException(String.format("Undefined length in element %s of VR %s", _tag.ToString(), _vr));
            }
        } else if (_tag.equals(Tag.Item) || _vr.equals("SQ")) {
            BinaryReader sub = new BinaryReader(new ByteArrayInputStream(readValue(is, length)), bo);
            while (sub.available() > 0) {
                addChild(new DicomField(sub, t, bo, headerOnly));
            }
        } else if (headerOnly && _tag.equals(Tag.IMAGE_DATA)) {
            is.skipNBytes(Integer.toUnsignedLong(length));
        } else {
            _data = readValue(is, length);
        }
    }

    /**
     * Builds a new element from a dictionary VR (such as "CS".getBytes()) and its raw value bytes,
     * padded to even length.
     */
    public DicomField(Tag tag, VR.VRType t, ByteOrder bo, byte[] vrChars, byte[] data) {
        _tag = tag;
        _vrType = t;
        _byteOrder = bo;
        String vr = new String(vrChars, StandardCharsets.ISO_8859_1).trim();
        _vr = VRDictionary.ContainsVR(vr) ? vr : "UN";
        _data = pad(data);
    }

    private DicomField(Tag tag, VR.VRType t, ByteOrder bo, byte[] data) {
        _tag = tag;
        _vrType = t;
        _byteOrder = bo;
        _vr = "";
        _data = data;
    }

    private void readChildren(BinaryReader is, VR.VRType t, ByteOrder bo, boolean headerOnly, Tag end) throws IOException {
        while (true) {
            DicomField df = new DicomField(is, t, bo, headerOnly);
            if (df._tag.equals(end)) {
                return;
            }
            addChild(df);
        }
    }

    private void addChild(DicomField df) {
        if (!df._tag.equals(ITEM_DELIMITER) && !df._tag.equals(SEQUENCE_DELIMITER)) {
            _children.add(df);
        }
    }

    /**
     * Encapsulated pixel data: the offset table and fragments are items of raw bytes, ended by a
     * sequence delimiter.
     */
    private void readFragments(BinaryReader is) throws IOException {
        while (true) {
            Tag tag = new Tag(is.ReadShort(), is.ReadShort());
            int length = is.ReadInt();
            if (tag.equals(SEQUENCE_DELIMITER)) {
                return;
            }
            if (!tag.equals(Tag.Item)) {
                throw new IOException(String.format("Unexpected element %s in encapsulated pixel data", tag.ToString()));
            }
            _children.add(new DicomField(Tag.Item, _vrType, _byteOrder, readValue(is, length)));
        }
    }

    /**
     * Reads a value of the given length; a length beyond the data fails with EOFException before
     * a large buffer is allocated.
     */
    private static byte[] readValue(BinaryReader is, int length) throws IOException {
        if (length < 0) {
            throw new IOException(String.format("Invalid value length %d", Integer.toUnsignedLong(length)));
        }
        if (length <= CHUNK) {
            byte[] value = new byte[length];
            is.readFully(value);
            return value;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[CHUNK];
        for (int left = length; left > 0; left -= CHUNK) {
            int n = Math.min(left, CHUNK);
            is.readFully(buf, 0, n);
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    private byte[] pad(byte[] data) {
        if (data == null) {
            return new byte[0];
        }
        if (data.length % 2 == 0) {
            return data;
        }
        byte[] padded = Arrays.copyOf(data, data.length + 1);
        padded[data.length] = (_vr.equals("UI") || _vr.equals("OB") || _vr.equals("UN")) ? (byte) 0 : (byte) ' ';
        return padded;
    }

    public Tag getTag() {
        return _tag;
    }

    //--------------------------------------------------------------------------
    // Writing
    //--------------------------------------------------------------------------

    /**
     * Writes this element in its own VR type and in the writer's byte order.
     */
    public void writeToStream(BinaryWriter bw) {
        try {
            writeToStream(bw, _vrType);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Writes this element in the requested VR type and the writer's byte order. Group 0002 is
     * always written as explicit VR little endian. Sequences and items are written with undefined
     * length and closed by delimiters.
     */
    public void writeToStream(BinaryWriter bw, VR.VRType req) throws IOException {
        ByteOrder order = bw.Endianness();
        if (_tag.Group() == 0x0002) {
            bw.Endianness(ByteOrder.LITTLE_ENDIAN);
            req = VR.VRType.Explicit;
        }
        try {
            write(bw, req);
        } finally {
            bw.Endianness(order);
        }
    }

    private void write(BinaryWriter bw, VR.VRType req) throws IOException {
        bw.WriteShort(_tag.Group());
        bw.WriteShort(_tag.Element());

        if (_tag.Group() == (short) 0xFFFE) {
            if (_children.isEmpty()) {
                bw.WriteInt(_data.length);
                bw.write(_data);
            } else {
                bw.WriteInt(UNDEFINED_LENGTH);
                for (DicomField child : _children) {
                    child.write(bw, req);
                }
                writeDelimiter(bw, ITEM_DELIMITER);
            }
            return;
        }

        boolean container = _vr.equals("SQ") || (_tag.equals(Tag.IMAGE_DATA) && !_children.isEmpty());
        byte[] value = container ? null : valueIn(bw.Endianness());
        int length = container ? UNDEFINED_LENGTH : value.length;

        if (req == VR.VRType.Explicit) {
            bw.write(_vr.getBytes(StandardCharsets.ISO_8859_1));
            if (LONG_VRS.contains(_vr)) {
                bw.WriteShort((short) 0);
                bw.WriteInt(length);
            } else {
                if (length > 0xFFFF) {
                    throw new IOException(String.format("Value of %s too long for VR %s", _tag.ToString(), _vr));
                }
                bw.WriteUnsignedShort(length);
            }
        } else {
            bw.WriteInt(length);
        }

        if (container) {
            for (DicomField child : _children) {
                child.write(bw, req);
            }
            writeDelimiter(bw, SEQUENCE_DELIMITER);
        } else {
            bw.write(value);
        }
    }

    private static void writeDelimiter(BinaryWriter bw, Tag delimiter) throws IOException {
        bw.WriteShort(delimiter.Group());
        bw.WriteShort(delimiter.Element());
        bw.WriteInt(0);
    }

    private static int valueWidth(String vr) {
        switch (vr) {
            case "US": case "SS": case "OW": case "AT":
                return 2;
            case "UL": case "SL": case "FL": case "OF": case "OL":
                return 4;
            case "FD": case "OD": case "SV": case "UV": case "OV":
                return 8;
            default:
                return 1;
        }
    }

    /**
     * The value bytes in the requested byte order.
     */
    private byte[] valueIn(ByteOrder order) {
        int width = valueWidth(_vr);
        if (width == 1 || order.equals(_byteOrder)) {
            return _data;
        }
        byte[] swapped = Arrays.copyOf(_data, _data.length);
        for (int i = 0; i + width <= swapped.length; i += width) {
            for (int j = 0; j < width / 2; j++) {
                byte b = swapped[i + j];
                swapped[i + j] = swapped[i + width - 1 - j];
                swapped[i + width - 1 - j] = b;
            }
        }
        return swapped;
    }

    //--------------------------------------------------------------------------
    // Setting values
    //--------------------------------------------------------------------------

    /**
     * Sets a single 4-byte value, as used for group lengths (UL).
     */
    public void setData(int value) {
        _data = ByteBuffer.allocate(4).order(_byteOrder).putInt(value).array();
    }

    public void setData(short[] values) {
        ByteBuffer bb = ByteBuffer.allocate(2 * values.length).order(_byteOrder);
        bb.asShortBuffer().put(values);
        _data = bb.array();
    }

    public void setData(byte[] values) {
        _data = (values != null) ? values : new byte[0];
    }

    /**
     * Sets the value from text. Numeric binary VRs (US, SS, UL, SL, FL, FD, SV, UV, AT) are encoded
     * in binary from backslash-separated numbers; all others are stored as text padded to even
     * length. A null value empties the element.
     */
    public void setDataFromString(String value) {
        String text = (value != null) ? value : "";
        if (!NUMERIC_VRS.contains(_vr)) {
            _data = pad(text.getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        String[] values = text.isBlank() ? new String[0] : text.split(Pattern.quote("\\"));
        ByteBuffer bb = ByteBuffer.allocate(values.length * Math.max(valueWidth(_vr), 4)).order(_byteOrder);
        for (String v : values) {
            v = v.trim();
            switch (_vr) {
                case "US":
                case "SS":
                    bb.putShort((short) Integer.parseInt(v));
                    break;
                case "UL":
                case "SL":
                    bb.putInt((int) Long.parseLong(v));
                    break;
                case "FL":
                    bb.putFloat(Float.parseFloat(v));
                    break;
                case "FD":
                    bb.putDouble(Double.parseDouble(v));
                    break;
                case "SV":
                    bb.putLong(Long.parseLong(v));
                    break;
                case "UV":
                    bb.putLong(Long.parseUnsignedLong(v));
                    break;
                default: // AT as gggg eeee in hex
                    bb.putShort((short) Integer.parseInt(v.substring(0, 4), 16));
                    bb.putShort((short) Integer.parseInt(v.substring(4, 8), 16));
            }
        }
        _data = Arrays.copyOf(bb.array(), bb.position());
    }

    //--------------------------------------------------------------------------
    // Reading values
    //--------------------------------------------------------------------------

    public byte[] Data() {
        return _data;
    }

    public byte[] getDataAsByte() {
        return Arrays.copyOf(_data, _data.length);
    }

    /**
     * The whole value as text; multiple values are separated by a backslash. Numeric binary VRs
     * are shown as numbers, sequences as an empty string. Trailing NUL padding is removed.
     */
    public String getDataAsString() {
        if (_vr.equals("SQ")) {
            return "";
        }
        if (!NUMERIC_VRS.contains(_vr)) {
            int end = _data.length;
            while (end > 0 && _data[end - 1] == 0) {
                end--;
            }
            return new String(_data, 0, end, StandardCharsets.ISO_8859_1);
        }
        ByteBuffer bb = ByteBuffer.wrap(_data).order(_byteOrder);
        int width = valueWidth(_vr);
        ArrayList<String> values = new ArrayList<>();
        while (bb.remaining() >= width) {
            switch (_vr) {
                case "US" -> values.add(Integer.toString(bb.getShort() & 0xFFFF));
                case "SS" -> values.add(Short.toString(bb.getShort()));
                case "UL" -> values.add(Integer.toUnsignedString(bb.getInt()));
                case "SL" -> values.add(Integer.toString(bb.getInt()));
                case "FL" -> values.add(Float.toString(bb.getFloat()));
                case "FD" -> values.add(Double.toString(bb.getDouble()));
                case "SV" -> values.add(Long.toString(bb.getLong()));
                case "UV" -> values.add(Long.toUnsignedString(bb.getLong()));
                default -> {
                    if (bb.remaining() < 4) {
                        bb.position(bb.limit());
                    } else {
                        values.add(String.format("%04X%04X", bb.getShort(), bb.getShort()));
                    }
                }
            }
        }
        return String.join("\\", values);
    }

    public String getLO() {
        return getDataAsString().trim();
    }

    public String getCS() {
        return getDataAsString().trim();
    }

    public String getDS() {
        return getDataAsString().trim();
    }

    public String[] getPN() {
        return getDataAsString().trim().split(Pattern.quote("^"));
    }

    private String firstValue() {
        String text = getDataAsString();
        int sep = text.indexOf('\\');
        return (sep >= 0 ? text.substring(0, sep) : text).trim();
    }

    private static int digits(String s, int from, int count, int missing) {
        return (s.length() >= from + count) ? Integer.parseInt(s.substring(from, from + count)) : missing;
    }

    private static int nanos(String fraction) {
        return Integer.parseInt((fraction + "000000000").substring(0, 9));
    }

    /**
     * Parses HHMMSS.FFFFFF (and its shorter forms, and the old HH:MM:SS form). An empty or
     * unreadable value gives LocalTime.MIN.
     */
    public LocalTime getTM() {
        String s = firstValue().replace(":", "");
        if (s.isEmpty()) {
            return LocalTime.MIN;
        }
        try {
            int dot = s.indexOf('.');
            String main = (dot >= 0) ? s.substring(0, dot) : s;
            int nano = (dot >= 0) ? nanos(s.substring(dot + 1)) : 0;
            return LocalTime.of(digits(main, 0, 2, 0), digits(main, 2, 2, 0), Math.min(digits(main, 4, 2, 0), 59), nano);
        } catch (NumberFormatException | DateTimeException ex) {
            return LocalTime.MIN;
        }
    }

    /**
     * Parses YYYYMMDD (and the old YYYY.MM.DD form). An empty or unreadable value gives
     * LocalDate.MIN.
     */
    public LocalDate getDA() {
        String s = firstValue().replace(".", "").replace("-", "");
        if (s.length() < 8) {
            return LocalDate.MIN;
        }
        try {
            return LocalDate.of(digits(s, 0, 4, 1), digits(s, 4, 2, 1), digits(s, 6, 2, 1));
        } catch (NumberFormatException | DateTimeException ex) {
            return LocalDate.MIN;
        }
    }

    /**
     * Parses YYYYMMDDHHMMSS.FFFFFF&amp;ZZXX; missing trailing parts take their lowest value and the
     * offset from UTC is ignored. An empty or unreadable value gives LocalDateTime.MIN.
     */
    public LocalDateTime getDT() {
        String s = firstValue();
        int zone = Math.max(s.indexOf('+', 4), s.indexOf('-', 4));
        if (zone >= 0) {
            s = s.substring(0, zone);
        }
        if (s.length() < 4) {
            return LocalDateTime.MIN;
        }
        try {
            int dot = s.indexOf('.');
            String main = (dot >= 0) ? s.substring(0, dot) : s;
            int nano = (dot >= 0) ? nanos(s.substring(dot + 1)) : 0;
            return LocalDateTime.of(digits(main, 0, 4, 1), digits(main, 4, 2, 1), digits(main, 6, 2, 1),
                    digits(main, 8, 2, 0), digits(main, 10, 2, 0), Math.min(digits(main, 12, 2, 0), 59), nano);
        } catch (NumberFormatException | DateTimeException ex) {
            return LocalDateTime.MIN;
        }
    }

    /**
     * The first binary value: unsigned for US, sign-extended for SS, as int for UL and SL. Text
     * VRs are parsed as an integer string.
     */
    public int getUS() {
        ByteBuffer bb = ByteBuffer.wrap(_data).order(_byteOrder);
        switch (_vr) {
            case "US":
            case "OW":
                return (_data.length >= 2) ? bb.getShort(0) & 0xFFFF : 0;
            case "SS":
                return (_data.length >= 2) ? bb.getShort(0) : 0;
            case "UL":
            case "SL":
                return (_data.length >= 4) ? bb.getInt(0) : 0;
            default:
                return getIS();
        }
    }

    /**
     * The first value as an integer; an empty value gives 0.
     */
    public int getIS() {
        if (INTEGER_VRS.contains(_vr)) {
            return getUS();
        }
        String s = firstValue();
        if (s.isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException ex) {
            return (int) Double.parseDouble(s);
        }
    }

    //--------------------------------------------------------------------------
    // Sequences
    //--------------------------------------------------------------------------

    /**
     * A sequence returns its items, an item its elements, anything else an empty list.
     */
    public ArrayList<DicomField> getChildren() {
        return _children;
    }

    /**
     * Searches the items and nested sequences depth first and returns the first element with the
     * tag, or null.
     */
    public DicomField getEmbeddedField(Tag tag) {
        for (DicomField child : _children) {
            if (child._tag.equals(tag)) {
                return child;
            }
            DicomField found = child.getEmbeddedField(tag);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Returns this UID with "." and the suffix appended, dropping trailing components so that the
     * result stays within 64 characters. This element is not changed.
     */
    public String amendUID(String suffix) {
        String orig = getDataAsString().replace("\0", "").trim();
        if (orig.isEmpty()) {
            return suffix;
        }
        String[] components = orig.split(Pattern.quote("."));
        int n = components.length;
        while (n > 1 && String.join(".", Arrays.copyOf(components, n)).length() + suffix.length() + 1 > 64) {
            n--;
        }
        return String.join(".", Arrays.copyOf(components, n)) + "." + suffix;
    }

    public MutableTreeNode getAsTreeNode() {
        boolean raw = Set.of("OB", "OD", "OF", "OL", "OV", "OW", "UN").contains(_vr) || _data.length > 256;
        String value = raw ? String.format("<%d bytes>", _data.length) : getDataAsString().trim();
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(String.format("%s %s [%s] %s",
                _tag.ToString(), DataDictionary.GetDescription(_tag), _vr, value));
        for (DicomField child : _children) {
            node.add(child.getAsTreeNode());
        }
        return node;
    }
}
