package com.misadex;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. PendingIntent matching ignores extras, so each intent that
 * carries its own extras needs a code of its own. The codes start from the time in seconds, so a
 * later process does not hand out the codes of an earlier one whose PendingIntents still exist.
 */
public final class IdGenerator {

    private static final AtomicInteger LAST =
            new AtomicInteger((int) ((System.currentTimeMillis() / 1000) & 0x7FFFFFFF));

    private IdGenerator() {
    }

    /** A new code on every call; after Integer.MAX_VALUE it starts again from 1. */
    public static int nextId() {
        while (true) {
            int last = LAST.get();
            int next = last == Integer.MAX_VALUE ? 1 : last + 1;
            if (LAST.compareAndSet(last, next)) {
                return next;
            }
        }
    }
}
