/*
 * Declares loading a resource by location as stream or bytes.
 */
package com.velronia.commons.util.net.imap.server;

import java.io.InputStream;

public interface ResourceLoader {
    InputStream openResource(String location);
    byte[] readResourceBytes(String location);
}
