/*
 * Prints concatenated messages to standard output only while the debug level is full; the level
 * can be swapped at runtime, and the old one is handed back for restoring.
 */
package lordeVia;

public class ConsoleReporter implements ConsoleInterface {

    private DEBUG_STATE myState = DEBUG_STATE.none;

    public void Console() {
        myState = DEBUG_STATE.none;
    }

    public void Console(DEBUG_STATE aDebugState) {
        myState = aDebugState;
    }

    public DEBUG_STATE changeState(DEBUG_STATE aDebugState) {
        DEBUG_STATE oldState = myState;
        myState = aDebugState;
        return oldState;
    }

    public void printMsg(Object... args) {
        if (myState == DEBUG_STATE.full) {
            String msg = "";
            for (Object s : args) {
                // Parts are joined with no separator, and no newline is added.
                msg = msg + s.toString();
            }
            System.out.print(msg);
        }
    }

}
