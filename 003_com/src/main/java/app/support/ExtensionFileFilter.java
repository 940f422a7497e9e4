/*
 * Swing file-chooser filter that shows directories and files whose names end with the given
 * suffix, labelled by the given description.
 */
package app.support;

import java.io.File;

import javax.swing.filechooser.FileFilter;

final class ExtensionFileFilter extends FileFilter {

    private String extension;
    private String description;

    ExtensionFileFilter(String extension, String description) {
        this.extension = extension;
        this.description = description;
    }

    @Override
    public final boolean accept(File f) {
        // Directories must pass so the user can still browse into them.
        if (f.isDirectory())
            return true;

        // The suffix check is case-sensitive: with ".txt", "A.TXT" is rejected.
        if (f.getName().endsWith(extension))
            return true;

        return false;
    }

    @Override
    public final String getDescription() {
        return description;
    }
}
