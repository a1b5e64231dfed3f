// Stand-in for firebase-jobdispatcher's Trigger (the library is not served): an execution window
// in seconds; the stand-in dispatcher starts the job at the window's start.
package com.firebase.jobdispatcher;

public final class Trigger {

    final int windowStart;
    final int windowEnd;

    private Trigger(int windowStart, int windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }

    public static Trigger executionWindow(int windowStart, int windowEnd) {
        return new Trigger(windowStart, windowEnd);
    }
}
