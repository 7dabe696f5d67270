package com.aldatia.nigeriansong;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique within the process, such as PendingIntent request codes.
 */
final class IdGenerator {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private IdGenerator() {
    }

    static int nextId() {
        return nextId.getAndIncrement();
    }
}
