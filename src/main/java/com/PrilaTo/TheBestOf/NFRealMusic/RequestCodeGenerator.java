/*
 * Codes start at 1000 and rise by one per call; the atomic counter keeps concurrent callers from
 * getting the same code.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on each call, so intents that differ only
 * in extras do not replace each other.
 */
public final class RequestCodeGenerator {
    private static final AtomicInteger next = new AtomicInteger(1000);

    private RequestCodeGenerator() {
    }

    public static int next() {
        // After Integer.MAX_VALUE the counter wraps around to negative values.
        return next.getAndIncrement();
    }
}
