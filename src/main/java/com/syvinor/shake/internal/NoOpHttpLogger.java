package com.syvinor.shake.internal;

import okhttp3.logging.HttpLoggingInterceptor;

/**
 * An implementation of HttpLoggingInterceptor.Logger that does nothing.
 */
public class NoOpHttpLogger implements HttpLoggingInterceptor.Logger {
    /**
     * Discards every message, so an HttpLoggingInterceptor built with this logger writes nothing.
     */
    @Override
    public void log(String message) {
        // Do nothing
    }
}
