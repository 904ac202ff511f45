package com.MivaZo.SmoothJazz;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for pending intents and results, a new one each call. They start above the
 * screen's fixed request codes (1 to 3 and 50).
 */
final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
