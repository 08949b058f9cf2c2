package app;

/**
 * Shared between the float view's ticks and the module's isShowing check.
 */
public class ClockState {
    /**
     * Wall-clock time (ms) of the last tick that finished without an exception.
     */
    public static long lastTick;
}
