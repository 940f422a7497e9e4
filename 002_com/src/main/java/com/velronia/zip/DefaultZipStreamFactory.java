/*
 * Opens an in-memory zip byte array as a stream; this constructor decodes entry names as UTF-8.
 */
package com.velronia.zip;

import java.io.ByteArrayInputStream;
import java.util.zip.ZipInputStream;

public class DefaultZipStreamFactory implements ZipStreamFactory {

    @Override
    public ZipInputStream open(byte[] jar) {
        return new ZipInputStream(new ByteArrayInputStream(jar));
    }
}
