/*
 * Declares the three verbosity levels a console reporter can run at.
 */
package lordeVia;

public interface ConsoleInterface {
    enum DEBUG_STATE {
        none,
        partial,
        full
    }
}
