package com.mivorio.dev331365.app1001184;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are never reused while the process lives: request codes for PendingIntents
 * (which would otherwise share extras) and ids for the services' own notifications.
 */
public final class NotificationIds {

    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private NotificationIds() {
    }

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
