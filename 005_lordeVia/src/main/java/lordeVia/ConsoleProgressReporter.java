/*
 * Draws a spinner on standard output, where each successful update backspaces over the last mark
 * and counts toward a closing summary; a static helper frames a title in stars.
 */
package lordeVia;

import java.util.Collections;

public class ConsoleProgressReporter {
    private int Progress;
    private final String[] ProgressMarkers = new String[]{"-", "\\", "|", "/"};

    public void ConsoleProgressReporter() {
        Progress = 0;
    }

    public boolean Update(boolean status) {
        if (status) {
            // The mark cycles -, \, |, / by counter modulo 4.
            System.out.print("\b".concat(ProgressMarkers[Progress++ % ProgressMarkers.length]));
        } else {
            // Failures go to standard error and leave the counter unchanged.
            System.err.print("\b".concat("Error!\n"));
        }
        return status;
    }

    public void Cleanup(boolean report_stats, String eventDescription) {
        if (report_stats) {
            System.out.println("\b".concat(Integer.toString(Progress)).concat(" ").concat(eventDescription));
        } else {
            System.out.println("\b");
        }
    }

    public static String getMarquee(String text, int width) {
        String eol = System.getProperty("line.separator");
        String buffer = String.join("", Collections.nCopies(width, "*"));
        // Width 20 with text Hi gives (20-2-2)/2 = 8 stars per side, which makes a 20-character
        // title line.
        String border = String.join("", Collections.nCopies(Math.max(0, (width - 2 - text.length()) / 2), "*"));
        String title = String.format("%s %s %s", border, text, border);
        return eol + buffer + eol + title + eol + buffer + eol;
    }
}
