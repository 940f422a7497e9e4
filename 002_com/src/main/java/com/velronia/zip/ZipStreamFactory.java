/*
 * Turns raw zip bytes into a ZipInputStream for reading entries.
 */
package com.velronia.zip;

import java.util.zip.ZipInputStream;

public interface ZipStreamFactory {
    ZipInputStream open(byte[] jar);

}
