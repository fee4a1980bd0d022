/*
 * Hands out request sns from one atomic counter, so concurrent callers get distinct values until
 * it wraps.
 */
package com.galdarix.uhome.base.sequence;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sequence numbers for requests: positive, increasing, wrapping to 1.
 */
public class SequenceGenerator {
    private final AtomicInteger last = new AtomicInteger();

    public static SequenceGenerator getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final SequenceGenerator instance = new SequenceGenerator();
    }

    public int next() {
        int sn;
        do {
            sn = last.incrementAndGet();
            // Past Integer.MAX_VALUE the increment gives a negative; one thread resets the counter
            // to 0, and the loop then gets 1.
            if (sn <= 0) {
                last.compareAndSet(sn, 0);
            }
        } while (sn <= 0);
        return sn;
    }
}
