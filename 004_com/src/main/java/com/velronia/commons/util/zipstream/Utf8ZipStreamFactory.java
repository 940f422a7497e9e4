/*
 * Builds in-memory zip streams that decode entry names explicitly as UTF-8;
 * PlatformUtil.createStreamFactory picks it when isAlternatePlatform is true.
 */
package com.velronia.commons.util.zipstream;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipInputStream;

public class Utf8ZipStreamFactory implements ZipStreamFactory {
    @Override
    public ZipInputStream createZipInputStream(byte[] zipData) {
        return new ZipInputStream(new ByteArrayInputStream(zipData), Charset.forName("UTF-8"));
    }
}
