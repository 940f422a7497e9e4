/*
 * Wraps a caller's zip bytes in an in-memory ZipInputStream that uses ZipInputStream's default
 * entry-name charset.
 */
package com.velronia.commons.util.zipstream;

import java.io.ByteArrayInputStream;
import java.util.zip.ZipInputStream;

/**
 * Creates instances of ZipInputStream
 */
public class DefaultZipStreamFactory implements ZipStreamFactory {
    @Override
    public ZipInputStream createZipInputStream(byte[] zipData) {
        // ByteArrayInputStream reads the caller's array directly, so callers must not change it
        // while entries are still being read.
        return new ZipInputStream(new ByteArrayInputStream(zipData));
    }
}
