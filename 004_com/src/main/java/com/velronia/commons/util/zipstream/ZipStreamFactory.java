/*
 * Lets callers turn zip bytes into a ZipInputStream without choosing a charset.
 */
package com.velronia.commons.util.zipstream;

import java.util.zip.ZipInputStream;

public interface ZipStreamFactory {
    public ZipInputStream createZipInputStream(byte[] zipData);
}
