/*
 * Throttles JavaFX's per-frame callback so that the subclass's handle() runs at most once per set
 * interval. Milliseconds are turned into nanoseconds, so 50 ms becomes 50,000,000 ns, and that is
 * compared with the frame timestamp.
 */
package velvorio;

import javafx.animation.AnimationTimer;

public abstract class Animator extends AnimationTimer {
    private long sleepNs = 0L;
    private long prevTime = 0L;

    public Animator(long sleepMs) {
        sleepNs = sleepMs*1000*1000;
    }

    public void updateSpeed(long sleepMs) {
        sleepNs = sleepMs*1000*1000;
    }

    @Override
    public void handle(long now) {
        if (now-prevTime < sleepNs) {
            return;
        }

        prevTime = now;

        handle();
    }

    public abstract void handle();
}
