/*
 * Hands out request codes from one counter shared by the whole process, so two calls never get the
 * same code until the counter wraps.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives request codes that differ within the process, so PendingIntents don't replace each other.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int nextId() {
        // The counter starts at 0, so the first code is 1. After Integer.MAX_VALUE the next code
        // is Integer.MIN_VALUE.
        return lastId.incrementAndGet();
    }
}
