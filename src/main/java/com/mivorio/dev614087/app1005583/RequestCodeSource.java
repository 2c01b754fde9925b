package com.mivorio.dev614087.app1005583;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call returns a new, larger code, so PendingIntents built
 * from equal intents do not replace each other.
 */
public final class RequestCodeSource {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodeSource() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
