/*
 * Copies a five-byte file that includes a 0xFF byte through copyFile.main into a target path whose
 * folders do not exist yet, then checks that the target holds the same bytes.
 */
package lordeVia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class copyFileTest {

    @Test
    void copiesBytesIntoNewFolder(@TempDir Path dir) throws Exception {
        byte[] bytes = {0, 1, (byte) 0xFF, 42, 7};
        Path src = Files.write(dir.resolve("in.bin"), bytes);
        Path dst = dir.resolve("new/sub/out.bin");
        copyFile.main(new String[]{src.toString(), dst.toString()});
        assertArrayEquals(bytes, Files.readAllBytes(dst));
    }
}
