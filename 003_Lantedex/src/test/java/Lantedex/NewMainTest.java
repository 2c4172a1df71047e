/*
 * Writes tiny NIfTI-1 volumes, runs NewMain.main on each one while capturing standard output, and
 * checks the printed range. It then reads the testout.nii.gz that NewMain writes back through
 * Nifti1File and checks the voxels are unchanged. One case is unsigned 8-bit uncompressed input
 * and the other is signed 16-bit gzipped input.
 */
package Lantedex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NewMainTest {

    /** Little-endian NIfTI-1 file of 2x2x2 voxels (data type code, bits per voxel, raw voxel bytes). */
    private static Path write(Path file, int type, int bitpix, byte[] voxels) throws Exception {
        // The header is 348 bytes, plus a 4-byte gap before the voxels at offset 352.
        ByteBuffer b = ByteBuffer.allocate(352 + voxels.length).order(ByteOrder.LITTLE_ENDIAN);
        // sizeof_hdr is 348 and dim is 3, 2, 2, 2.
        b.putInt(0, 348).putShort(40, (short) 3).putShort(42, (short) 2).putShort(44, (short) 2).putShort(46, (short) 2);
        // datatype and bitpix come from the arguments, and every pixdim entry is 1.
        b.putShort(70, (short) type).putShort(72, (short) bitpix).putFloat(76, 1f).putFloat(80, 1f).putFloat(84, 1f).putFloat(88, 1f);
        // vox_offset is 352, scl_slope is 1 and xyzt_units is 2. The single-file magic "n+1" is
        // left NUL-terminated by byte 347.
        b.putFloat(108, 352f).putFloat(112, 1f).put(123, (byte) 2).put(344, (byte) 'n').put(345, (byte) '+').put(346, (byte) '1');
        b.position(352);
        b.put(voxels);
        // Names ending in "gz" are gzipped. Closing the stream writes the gzip trailer.
        try (OutputStream os = file.toString().endsWith("gz") ? new GZIPOutputStream(Files.newOutputStream(file)) : Files.newOutputStream(file)) {
            os.write(b.array());
        }
        return file;
    }

    /** Runs NewMain on the file, returns its output and the volume it wrote to testout.nii.gz. */
    private static String run(Path in, Path out) throws Exception {
        // Output is captured by swapping System.out, which finally restores even if main throws.
        PrintStream old = System.out;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        System.setOut(new PrintStream(text, true));
        try {
            NewMain.main(new String[]{"/in:" + in});
        } finally {
            System.setOut(old);
        }
        // NewMain writes testout.nii.gz in the working directory. Moving it to a new name each
        // call keeps the two runs from colliding.
        Files.move(Path.of("testout.nii.gz"), out);
        return text.toString();
    }

    @Test
    void reportsRangeAndWritesSameVoxels(@TempDir Path dir) throws Exception {
        // These bytes include 128, 200 and 255, which are negative as Java bytes. A reported max
        // of 255 shows type code 2 is read as unsigned.
        byte[] u8 = {0, 3, 100, (byte) 128, (byte) 200, (byte) 255, 17, 42};
        Path out8 = dir.resolve("back8.nii.gz");
        String text = run(write(dir.resolve("u8.nii"), 2, 8, u8), out8);
        assertTrue(text.contains("Image min = 0, max = 255"), text);
        byte[][][] back8 = new Nifti1File(out8.toFile()).getDataAsByte();
        // File order has x fastest, so the expected array is [z][y][x].
        assertArrayEquals(new byte[][][]{{{u8[0], u8[1]}, {u8[2], u8[3]}}, {{u8[4], u8[5]}, {u8[6], u8[7]}}}, back8);

        // Signed 16-bit input (type 4), with -300 as the minimum and 32000 as the maximum.
        short[] s = {-300, 0, 5, 32000, 7, -2, 1200, 9};
        ByteBuffer raw = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        for (short v : s) {
            raw.putShort(v);
        }
        Path out16 = dir.resolve("back16.nii.gz");
        // A .nii.gz input, which tests reading gzipped data.
        text = run(write(dir.resolve("s16.nii.gz"), 4, 16, raw.array()), out16);
        assertTrue(text.contains("Image min = -300, max = 32000"), text);
        short[][][] back16 = new Nifti1File(out16.toFile()).getDataAsShort();
        assertArrayEquals(new short[][][]{{{s[0], s[1]}, {s[2], s[3]}}, {{s[4], s[5]}, {s[6], s[7]}}}, back16);
    }
}
