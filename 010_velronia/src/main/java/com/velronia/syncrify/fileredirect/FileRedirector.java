/*
 * Declares a single-method contract that maps one file to another file.
 */
package com.velronia.syncrify.fileredirect;

import java.io.File;

public interface FileRedirector {
    File redirect( File file );
}
