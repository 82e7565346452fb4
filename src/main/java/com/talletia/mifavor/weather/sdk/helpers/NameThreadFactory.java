/*
 * Names each new thread after a counter held by the factory instance, so threads made through one
 * factory get distinct numbers.
 */
package com.talletia.mifavor.weather.sdk.helpers;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the SDK's worker threads "weather-worker-N".
 */
public class NameThreadFactory implements ThreadFactory {

    private final AtomicInteger mCount = new AtomicInteger(1);

    public NameThreadFactory() {
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // getAndIncrement returns the value before adding one, so the first thread is
        // weather-worker-1, and concurrent calls get different numbers.
        return new Thread(runnable, "weather-worker-" + mCount.getAndIncrement());
    }
}
