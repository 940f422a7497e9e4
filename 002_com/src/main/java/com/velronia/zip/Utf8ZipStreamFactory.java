/*
 * Opens an in-memory zip byte array as a stream, passing UTF-8 explicitly as the charset for entry
 * names.
 */
package com.velronia.zip;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipInputStream;

public class Utf8ZipStreamFactory implements ZipStreamFactory {

    @Override
    public ZipInputStream open(byte [] jar) {
        return new ZipInputStream(new ByteArrayInputStream(jar), Charset.forName("UTF-8")); 
    }
}
