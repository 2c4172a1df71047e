/*
 * Checks that RedConsoleHandler writes to whatever System.err is when a record is published.
 * System.err is swapped for an in-memory stream after the handler exists, a warning is logged, and
 * the captured text must contain it.
 */
package velvorio.Dialogs.fxml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.junit.jupiter.api.Test;

/** The log window makes the handler first and redirects System.err afterwards. */
class RedConsoleHandlerTest {

    @Test
    void writesToTheSystemErrReplacedAfterItWasMade() {
        RedConsoleHandler handler = new RedConsoleHandler();
        Logger logger = Logger.getLogger("RedConsoleHandlerTest");
        // Parent handlers are off so the record goes only through the handler under test.
        logger.setUseParentHandlers(false);
        logger.addHandler(handler);
        PrintStream original = System.err;
        ByteArrayOutputStream window = new ByteArrayOutputStream();
        System.setErr(new PrintStream(window, true));
        try {
            logger.log(Level.WARNING, "shown in the log window");
        } finally {
            // Restored in finally so later tests get the real stream even if logging throws; the
            // handler is removed because loggers are shared by name.
            System.setErr(original);
            logger.removeHandler(handler);
        }
        assertTrue(window.toString().contains("shown in the log window"));
    }
}
