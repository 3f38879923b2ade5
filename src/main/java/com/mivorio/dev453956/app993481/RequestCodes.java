package com.mivorio.dev453956.app993481;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes for PendingIntents, a new one on each call, so that no two match. */
public final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int nextCode() {
        return lastCode.incrementAndGet();
    }
}
