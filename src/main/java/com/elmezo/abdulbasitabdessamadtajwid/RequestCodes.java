/*
 * One process-wide counter that next() increments atomically, so callers on any thread each get a
 * distinct code, starting at 1.
 */
package com.elmezo.abdulbasitabdessamadtajwid;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. Each call returns a new, larger value, so two
 * PendingIntents that differ only in their extras are never merged by the system.
 */
public final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(0);

    private RequestCodes() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
