/*
 * Checks, with JUnit 5, how DicomImage and DicomField handle synthetic PET and CT files that Synth
 * writes into a temporary directory. The tests cover typed reads, Part 10 export, rewriting in
 * another byte order, UID amendment, and the exceptions raised for malformed elements. Each test
 * builds its own input files, so no test depends on another's output.
 */
package Dicom;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DicomFileTest {

    /**
     * JUnit injects a fresh directory for each test and deletes it afterwards, so Synth inputs and
     * exported files never collide between tests.
     */
    @TempDir
    Path dir;

    /**
     * Each call writes a new synthetic PET file and loads it, so every test that uses it starts
     * from freshly read data.
     */
    private DicomImage pet() throws IOException {
        return new DicomImage(Synth.pet(dir, "1.2.826.0.1.3680043.9.7001.2", 1, 1, 6.0, "100000.5", 1, 1, "START", 0.5, 1000).toString());
    }

    @Test
    void readsTypedFieldsInExplicitAndImplicitVR() throws IOException {
        DicomImage pet = pet();
        assertEquals(VR.VRType.Explicit, pet.getVRType());
        assertEquals("PT", pet.Modality());
        assertEquals(4, pet.Rows());
        assertEquals(1002, pet.getRawVoxel(0, 1, 2));
        assertEquals(70.0, pet.PatientWeight());
        assertEquals(LocalTime.of(10, 0, 0, 500_000_000), pet.AcquisitionTime());
        assertEquals(LocalDateTime.of(2024, 1, 2, 9, 30), pet.getRadionuclideStartDateTime());
        assertEquals(6586, pet.RadionuclideHalfLife());
        assertEquals(370000000, pet.getRadionuclideTotalDose());
        DicomField code = pet.getEmbeddedField(Tag.RadiopharmaceuticalInformationSequence, Tag.RadiopharmaceuticalCodeSequence);
        assertEquals("C-B1031", code.getEmbeddedField(Tag.CodeValue).getCS());
        assertEquals(6.0, pet.SliceLocation());

        DicomImage ct = new DicomImage(Synth.ct(dir).toString());
        assertEquals(VR.VRType.Implicit, ct.getVRType());
        assertEquals(-2, ct.getRawVoxel(0, 0, 0));
        assertEquals(-1026f, ct.getRescaledVoxel(0, 0, 0));
        assertEquals(0.75, ct.PixelSize('X'));
        assertEquals(0.5, ct.PixelSize('Y'));
        assertArrayEquals(new String[]{"DOE", "JANE"}, ct.getField(Tag.PatientName).getPN());
        assertEquals(LocalDate.of(2024, 1, 2), ct.StudyDate());
        assertEquals(LocalTime.of(10, 15, 30, 250_000_000), ct.StudyTime());
        assertEquals(7, ct.InstanceNumber());

        // numeric VRs are set from text in binary; SS values are sign-extended
        DicomField rows = ct.getField(Tag.Rows);
        // Setting "512" on a US field stores the number as binary, so the value becomes two bytes
        // rather than three characters.
        rows.setDataFromString("512");
        assertEquals(512, rows.getUS());
        assertEquals(2, rows.Data().length);
        // The bytes 0x30, 0xF8 read little-endian as 0xF830 = 63536. Sign-extended as SS, that is
        // 63536 - 65536 = -2000, which getUS must return.
        DicomField ss = new DicomField(Tag.PixelPaddingValue, VR.VRType.Explicit, ByteOrder.LITTLE_ENDIAN, "SS".getBytes(), new byte[]{0x30, (byte) 0xF8});
        assertEquals(-2000, ss.getUS());
        // FL is read as a number, not handed back and forth between getIS and getUS
        DicomField fl = new DicomField(Tag.PixelPaddingValue, VR.VRType.Explicit, ByteOrder.LITTLE_ENDIAN, "FL".getBytes(), new byte[]{0, 0, 0x20, 0x40});
        assertEquals(2, fl.getIS());
    }

    @Test
    void exportAsPart10IsReadBackWithTheSameTagsAndNewPixels() throws IOException {
        DicomImage src = pet();
        short[] px = new short[16];
        for (int i = 0; i < px.length; i++) {
            px[i] = (short) (3 * i);
        }
        Path out = dir.resolve("out.dcm");
        assertTrue(src.exportAsPart10File(out.toString(), "1.2.3.9.1", "SLOPE", "1.2.3.9", "K", "PT", 2.0, -1.0, px));

        DicomImage back = new DicomImage(out.toString());
        TreeSet<Tag> tags = new TreeSet<>(src.keySet());
        // The TreeSet removes this tag by value through compareTo. The assertion that follows
        // requires the export to drop (0002,0000) while keeping every other source tag.
        tags.remove(new Tag((short) 0x0002, (short) 0x0000));
        assertEquals(tags, back.keySet());
        assertEquals("1.2.3.9.1", back.SOPInstanceUID());
        assertEquals("K", back.Units());
        assertEquals(2.0, back.RescaleSlope());
        // Since px[i] = 3i, the value 33 is px[11], and 11 = 2 * 4 + 3 places it at (2, 3) in a
        // 16-value frame with 4 rows.
        assertEquals(33, back.getRawVoxel(0, 2, 3));
        assertEquals(6586, back.RadionuclideHalfLife());
    }

    @Test
    void writingInAnotherSyntaxLeavesTheImageAsLoaded() throws IOException {
        DicomImage src = pet();
        Path out = dir.resolve("big.dcm");
        src.writeToStream(out.toString(), ByteOrder.BIG_ENDIAN, VR.VRType.Explicit);
        assertEquals(1002, new DicomImage(out.toString()).getRawVoxel(0, 1, 2));
        // The copy still yields 1002 after the big-endian write, so writeToStream must leave the
        // loaded pixel data unconverted.
        assertEquals(1002, src.copy().getRawVoxel(0, 1, 2));
    }

    @Test
    void amendUIDLeavesTheSourceUnchanged() throws IOException {
        DicomImage di = pet();
        String uid = di.SOPInstanceUID();
        assertEquals(uid + ".42", di.getField(Tag.SOPInstanceUID).amendUID("42"));
        assertEquals(uid, di.SOPInstanceUID());

        // The source UID is 61 characters, so appending ".1234567890123" would make 75. The
        // expected 64-character result instead replaces the last component with the suffix.
        DicomField longUID = new DicomField(Tag.SOPInstanceUID, VR.VRType.Explicit, ByteOrder.LITTLE_ENDIAN, "UI".getBytes(),
                "1.2.840.113619.2.55.3.604688119.868.1234567890.123.4567890123".getBytes());
        assertEquals("1.2.840.113619.2.55.3.604688119.868.1234567890.123.1234567890123", longUID.amendUID("1234567890123"));
    }

    private static DicomField read(byte[] bytes) throws IOException {
        // Parses a single element as explicit VR little endian, so each test array gives group and
        // element low byte first, then two VR letters, then the length.
        return new DicomField(new BinaryReader(new ByteArrayInputStream(bytes)), VR.VRType.Explicit, ByteOrder.LITTLE_ENDIAN, false);
    }

    @Test
    void malformedElementsFailWithTheirError() {
        // PatientName announcing 10 bytes with 4 present
        assertThrows(EOFException.class, () -> read(new byte[]{0x10, 0, 0x10, 0, 'P', 'N', 10, 0, 'D', 'O', 'E', '^'}));
        // ZZ is not a known VR, so parsing must fail at the VR bytes with an IOException whose
        // message mentions it.
        IOException badVR = assertThrows(IOException.class, () -> read(new byte[]{0x10, 0, 0x10, 0, 'Z', 'Z', 2, 0, 'A', 'B'}));
        assertTrue(badVR.getMessage().contains("Invalid VR"));
        // pixel data announcing 2 GB with nothing behind it
        assertThrows(EOFException.class, () -> read(new byte[]{(byte) 0xE0, 0x7F, 0x10, 0, 'O', 'B', 0, 0, (byte) 0xF0, (byte) 0xFF, (byte) 0xFF, 0x7F}));
    }
}
