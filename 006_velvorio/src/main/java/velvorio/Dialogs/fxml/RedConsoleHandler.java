package velvorio.Dialogs.fxml;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * Logging handler that writes each record to System.err as it stands at publish
 * time. A ConsoleHandler keeps the stream it found when it was made, so it would
 * miss the log window, which redirects System.err after making this handler.
 */
public class RedConsoleHandler extends Handler {

    public RedConsoleHandler() {
        setFormatter(new SimpleFormatter());
    }

    @Override
    public void publish(LogRecord record) {
        if (isLoggable(record)) {
            System.err.print(getFormatter().format(record));
        }
    }

    @Override
    public void flush() {
        System.err.flush();
    }

    @Override
    public void close() {
        flush();
    }
}
