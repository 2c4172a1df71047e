/*
 * Writes DICOM Part 10 files from scratch. Each Synth collects encoded elements in its own buffer.
 * The helpers str, us, ow and seq encode one value each and go through put, which writes the
 * header and then the bytes. write wraps the data set in a preamble, "DICM" and an explicit VR
 * file meta group whose length it computes first. Sequence items are separate Synth instances
 * whose buffers seq copies into the parent. pet and ct are fixed recipes built from these calls.
 */
package Dicom;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

/**
 * Test helper: writes small synthetic DICOM data sets byte by byte, in explicit or implicit VR
 * little endian, independently of the code under test. Elements must be added in tag order.
 */
public final class Synth {

    /**
     * Every PET slice shares this study UID. ct does not use it.
     */
    public static final String STUDY = "1.2.826.0.1.3680043.9.7001.1";
    /**
     * In explicit VR these VRs take two reserved bytes and a 4-byte length. Every other VR takes a
     * 2-byte length.
     */
    private static final Set<String> LONG = Set.of("OB", "OW", "SQ", "UN", "UT");

    /**
     * The elements already encoded, in call order. seq reads an item's buffer directly.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Picks the data set encoding. write always encodes the meta group explicitly, whatever this
     * flag says.
     */
    private final boolean explicit;

    public Synth(boolean explicit) {
        this.explicit = explicit;
    }

    /**
     * Twelve bytes fit the longest header: tag 4 + VR 2 + reserved 2 + length 4. Only position()
     * bytes are written: 8 for implicit, 8 for short explicit and 12 for long explicit. The short
     * cast keeps 16 bits, so a short-VR value must fit in 65535 bytes.
     */
    private Synth header(int group, int element, String vr, int length) {
        ByteBuffer b = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putShort((short) group).putShort((short) element);
        if (!explicit) {
            b.putInt(length);
        } else if (LONG.contains(vr)) {
            b.put(vr.getBytes(StandardCharsets.US_ASCII)).putShort((short) 0).putInt(length);
        } else {
            b.put(vr.getBytes(StandardCharsets.US_ASCII)).putShort((short) length);
        }
        out.write(b.array(), 0, b.position());
        return this;
    }

    /**
     * No padding is added here, so callers must supply an even-length value.
     */
    public Synth put(int group, int element, String vr, byte[] value) {
        header(group, element, vr, value.length);
        out.writeBytes(value);
        return this;
    }

    public Synth str(int group, int element, String vr, String text) {
        // DICOM values have even length. UI pads with NUL and other VRs pad with a space, so "FDG"
        // becomes "FDG " and "1.75" stays as it is.
        if (text.length() % 2 == 1) {
            text += vr.equals("UI") ? "\0" : " ";
        }
        return put(group, element, vr, text.getBytes(StandardCharsets.ISO_8859_1));
    }

    public Synth us(int group, int element, int value) {
        // Little-endian: low byte first. The value must lie in 0 to 65535.
        return put(group, element, "US", new byte[]{(byte) value, (byte) (value >> 8)});
    }

    public Synth ow(int group, int element, short[] values) {
        ByteBuffer b = ByteBuffer.allocate(2 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        // The short view takes the little-endian order the buffer has when the view is created.
        b.asShortBuffer().put(values);
        return put(group, element, "OW", b.array());
    }

    /** A sequence of undefined length whose items have defined lengths. */
    public Synth seq(int group, int element, Synth... items) {
        // Length -1 writes 0xFFFFFFFF, the undefined length.
        header(group, element, "SQ", -1);
        for (Synth item : items) {
            byte[] body = item.out.toByteArray();
            // An item tag (FFFE,E000) carries the body's defined length, followed by the body
            // bytes.
            out.writeBytes(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0xFFFE).putShort((short) 0xE000).putInt(body.length).array());
            out.writeBytes(body);
        }
        // Sequence delimitation item, with length 0, closes the undefined-length sequence.
        out.writeBytes(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0xFFFE).putShort((short) 0xE0DD).putInt(0).array());
        return this;
    }

    public Synth item() {
        // Gives an item builder with the same encoding as this one, so nested items match the
        // parent.
        return new Synth(explicit);
    }

    /** Writes preamble, "DICM", the explicit VR little endian meta group and this data set. */
    public Path write(Path file, String sopUID) throws IOException {
        // The meta group is encoded first so that its byte count is known for the group length,
        // which must come before it.
        Synth meta = new Synth(true).put(0x0002, 0x0001, "OB", new byte[]{0, 1})
                .str(0x0002, 0x0002, "UI", "1.2.840.10008.5.1.4.1.1.128")
                .str(0x0002, 0x0003, "UI", sopUID)
                .str(0x0002, 0x0010, "UI", explicit ? "1.2.840.10008.1.2.1" : "1.2.840.10008.1.2");
        ByteArrayOutputStream file10 = new ByteArrayOutputStream();
        // The 128-byte preamble is left all zero.
        file10.writeBytes(new byte[128]);
        file10.writeBytes("DICM".getBytes(StandardCharsets.US_ASCII));
        // The group length value is the byte count of the meta elements that follow it.
        file10.writeBytes(new Synth(true).put(0x0002, 0x0000, "UL",
                ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(meta.out.size()).array()).out.toByteArray());
        file10.writeBytes(meta.out.toByteArray());
        file10.writeBytes(out.toByteArray());
        // Creates or overwrites the file and returns its path.
        return Files.write(file, file10.toByteArray());
    }

    /**
     * A 4x4 PET slice (SOP UID series.uid) of 70 kg, 1.75 m, male, 370 MBq F-18 FDG injected at
     * 09:30:00, at position z, acquired at acqTime for 60 s; voxel (r,c) holds raw + c.
     */
    public static Path pet(Path dir, String series, int uid, int instance, double z, String acqTime, int slices, int frames,
            String decayCorrection, double slope, int raw) throws IOException {
        // The SOP UID also names the file, so two calls with the same series and uid in one
        // directory overwrite each other.
        String sop = series + "." + uid;
        short[] px = new short[16];
        for (int i = 0; i < px.length; i++) {
            // Pixels are stored row-major and i % 4 is the column, so each row runs raw to raw +
            // 3.
            px[i] = (short) (raw + i % 4);
        }
        Synth nuclide = new Synth(true).str(0x0008, 0x0100, "SH", "C-111A1").str(0x0008, 0x0104, "LO", "^18^Fluorine");
        Synth pharm = new Synth(true).str(0x0008, 0x0100, "SH", "C-B1031").str(0x0008, 0x0104, "LO", "FDG");
        // The radiopharmaceutical item holds injection time, total dose and half-life, with
        // nuclide and pharmaceutical code sequences nested inside it.
        Synth info = new Synth(true).str(0x0018, 0x1072, "TM", "093000").str(0x0018, 0x1074, "DS", "370000000")
                .str(0x0018, 0x1075, "DS", "6586.2").seq(0x0054, 0x0300, nuclide).seq(0x0054, 0x0304, pharm);
        // Elements go in ascending tag order: dates, times, patient, geometry, 16-bit unsigned
        // pixels, rescale slope, per-series slice and frame counts, BQML units, the decay
        // correction code, and last the pixel data.
        return new Synth(true).str(0x0008, 0x0018, "UI", sop).str(0x0008, 0x0020, "DA", "20240102")
                .str(0x0008, 0x0021, "DA", "20240102").str(0x0008, 0x0022, "DA", "20240102")
                .str(0x0008, 0x0031, "TM", "100000").str(0x0008, 0x0032, "TM", acqTime)
                .str(0x0008, 0x0060, "CS", "PT").str(0x0008, 0x103E, "LO", "PET")
                .str(0x0010, 0x0010, "PN", "DOE^JOHN").str(0x0010, 0x0020, "LO", "MRN1").str(0x0010, 0x0040, "CS", "M")
                .str(0x0010, 0x1020, "DS", "1.75").str(0x0010, 0x1030, "DS", "70")
                .str(0x0018, 0x0050, "DS", "3.27").str(0x0018, 0x1242, "IS", "60000")
                .str(0x0020, 0x000D, "UI", STUDY).str(0x0020, 0x000E, "UI", series)
                .str(0x0020, 0x0011, "IS", "1").str(0x0020, 0x0013, "IS", Integer.toString(instance))
                .str(0x0020, 0x0032, "DS", "-4\\-4\\" + z)
                .us(0x0028, 0x0010, 4).us(0x0028, 0x0011, 4).str(0x0028, 0x0030, "DS", "2\\2")
                .us(0x0028, 0x0100, 16).us(0x0028, 0x0101, 16).us(0x0028, 0x0102, 15).us(0x0028, 0x0103, 0)
                .str(0x0028, 0x1052, "DS", "0").str(0x0028, 0x1053, "DS", Double.toString(slope))
                .seq(0x0054, 0x0016, info).us(0x0054, 0x0081, slices).us(0x0054, 0x0101, frames)
                .str(0x0054, 0x1001, "CS", "BQML").str(0x0054, 0x1102, "CS", decayCorrection)
                .ow(0x7FE0, 0x0010, px)
                .write(dir.resolve(sop + ".dcm"), sop);
    }

    /** A 4x4 CT slice in implicit VR little endian, signed pixels -2..13 with intercept -1024. */
    public static Path ct(Path dir) throws IOException {
        short[] px = new short[16];
        for (int i = 0; i < px.length; i++) {
            // Pixel representation 1 makes these signed. With intercept -1024 and slope 1 they
            // rescale to -1026 through -1011.
            px[i] = (short) (i - 2);
        }
        // The SOP UID and the name ct.dcm are fixed, so a second call in the same directory
        // overwrites the first.
        String sop = "1.2.826.0.1.3680043.9.7001.3.1";
        // In implicit mode no VR bytes are written, but str still uses the VR to choose padding.
        // "101530.25" is padded to 10 bytes.
        return new Synth(false).str(0x0008, 0x0018, "UI", sop).str(0x0008, 0x0020, "DA", "20240102")
                .str(0x0008, 0x0030, "TM", "101530.25").str(0x0008, 0x0060, "CS", "CT")
                .str(0x0010, 0x0010, "PN", "DOE^JANE").str(0x0018, 0x0050, "DS", "1.5")
                .str(0x0020, 0x000E, "UI", "1.2.826.0.1.3680043.9.7001.3").str(0x0020, 0x0013, "IS", "7")
                .str(0x0020, 0x0032, "DS", "0\\0\\-12.5")
                .us(0x0028, 0x0010, 4).us(0x0028, 0x0011, 4).str(0x0028, 0x0030, "DS", "0.5\\0.75")
                .us(0x0028, 0x0100, 16).us(0x0028, 0x0101, 16).us(0x0028, 0x0102, 15).us(0x0028, 0x0103, 1)
                .str(0x0028, 0x1052, "DS", "-1024").str(0x0028, 0x1053, "DS", "1")
                .ow(0x7FE0, 0x0010, px)
                .write(dir.resolve("ct.dcm"), sop);
    }
}
