package com.velronia.syncrify.client;

import com.velronia.commons.util.OsDetector;

/**
 * Provides a static method that returns the platform specific FileStore implementation.
 * Falls back to a NullFileAccessor when no other implementation applies.
 */
public class HostFactory {

    public static FileStore create() {
        if (OsDetector.isCategoryZero()) {
            return new ScheduledTaskManager();
        } else if (OsDetector.isCategoryTwo() || OsDetector.isCategoryFour()) {
            return new StandardFileStore();
        } else if (OsDetector.isCategoryOne()) {
            return new DefaultScheduler();
        }
        return new NullFileAccessor();
    }
}
