/*
 * Returns the given file unchanged; it is the fallback used when no redirector class is
 * configured.
 */
package com.velronia.syncrify.fileredirect;

import java.io.File;

public class PassThroughRedirector implements FileRedirector {
    @Override
    public File redirect(File soruce) {
        return soruce;
    }
}
