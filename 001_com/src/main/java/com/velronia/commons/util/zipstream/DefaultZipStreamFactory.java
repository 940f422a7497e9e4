/*
 * Opens a zip held in memory using the single-argument ZipInputStream constructor and its default
 * entry-name charset.
 */
package com.velronia.commons.util.zipstream;

import java.io.ByteArrayInputStream;
import java.util.zip.ZipInputStream;

public class DefaultZipStreamFactory implements ZipStreamFactory
{
    @Override
    public ZipInputStream openZip(byte[] bytesZip)
    {
        return new ZipInputStream(new ByteArrayInputStream(bytesZip));
    }
}
