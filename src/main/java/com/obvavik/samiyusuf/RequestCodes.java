/*
 * Hands out increasing int codes from one atomic counter, so concurrent calls each get a different
 * code.
 */
package com.obvavik.samiyusuf;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * PendingIntent request codes: a new one on every call, so one PendingIntent never replaces another.
 * They start from the clock, so codes of an earlier process are not handed out again.
 */
public class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger((int) System.currentTimeMillis());

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
