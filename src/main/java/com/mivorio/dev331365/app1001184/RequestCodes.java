package com.mivorio.dev331365.app1001184;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for the PendingIntents the pages make: each call gives a new one, so two
 * PendingIntents for the same service never share their extras.
 */
final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    static int next() {
        return last.incrementAndGet();
    }
}
