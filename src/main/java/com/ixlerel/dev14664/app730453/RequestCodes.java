/*
 * Keeps one process-wide counter that next() advances atomically, so concurrent callers never get
 * the same code.
 */
package com.ixlerel.dev14664.app730453;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes unique within the process, for PendingIntents and the like. */
public final class RequestCodes {

    /**
     * Starts at 1000, so the first code is 1001, and the count starts over each time the process
     * starts.
     */
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
