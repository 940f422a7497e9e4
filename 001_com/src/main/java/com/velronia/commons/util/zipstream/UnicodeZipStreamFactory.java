/*
 * Opens a zip held in memory and decodes its entry names explicitly as UTF-8; RuntimeEnvironment
 * selects it for legacy runtimes.
 */
package com.velronia.commons.util.zipstream;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipInputStream;

public class UnicodeZipStreamFactory implements ZipStreamFactory
{
    @Override
    public ZipInputStream openZip(byte[] bytesZip)
    {
        return new ZipInputStream(new ByteArrayInputStream(bytesZip), Charset.forName("UTF-8"));
    }
}
