/*
 * Wraps a recycle-bin RbArtifact for display. It passes through the key, deleter, folder flag and
 * formatted deletion date. It also derives the artifact's original path, relative to the user home
 * or shared folder it came from, and shows its recorded size next to the current size of the
 * recycled file.
 */
package com.velronia.wefmanager.bean;

import com.velronia.commons.util.FileUtils;
import com.velronia.wefmanager.recycler.RbArtifact;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import unnamed.StringDecoder;

/**
 * Recycle Bin Artifact Bean
 *
 */

public class RbArtifactBean {

    /**
     * Every getter reads through this reference, so a null artifact makes each of them throw
     * NullPointerException.
     */
    private RbArtifact artifact;  // Actual object

    public String getArtifactKey() {
        return artifact.getKeyValue();
    }

    public String getUserWhoDeleted() {
        return artifact.getDeletedBy();
    }

    public RbArtifactBean(RbArtifact a) {
        artifact = a;
    }

    /**
     * An empty mounting point means the artifact came from the deleting user's home. Otherwise it
     * came from the named shared folder. If that user or folder is not found, a fixed decoded text
     * is returned instead of a path.
     */
    public String getPath() {
        // Determine where the artifact originated from
        Path source;
        if (artifact.getMountingPoint().equals("")) {
            UserHolder uh = UserManager.getInstance().fetchUserByLogin(artifact.getDeletedBy());
            if (uh == null) {
                return StringDecoder.decode("");
            }
            source = Paths.get(uh.getHomePath());
        } else {
            FolderHolder fh = UserManager.getInstance().getFolderByName(artifact.getMountingPoint());
            if (fh == null) {
                return StringDecoder.decode("");
            }
            source = Paths.get(fh.getPath());
        }

        // Isolate the path of the artifact
        String artifactPath;
        artifactPath = artifact.getFullPath();
        if (artifact.isFolder()) {
            // fullPath leads to the handle file and needs to be adjusted
            File ab = new File(artifactPath);
            // Example: a handle file at /home/u/docs/handle with folder name pics becomes
            // /home/u/docs/pics.
            artifactPath = ab.getParentFile().getAbsolutePath() + FileUtils.FILE_SEPARATOR + artifact.getFolderName();
        }
        // With source /home/u the example above yields docs/pics. A path outside source yields a
        // result that starts with "..", and mixing absolute and relative paths makes relativize
        // throw IllegalArgumentException.
        Path p1 = source.relativize(Paths.get(artifactPath));

        return p1.toString();
    }

    /**
     * File.length() returns 0 for a missing recycled file, so a vanished copy shows as the zero
     * size next to the recorded one.
     */
    public String getSize() {
        final File f = new File(artifact.getRecycledFilePath());
        long actualSize = f.length(); // Based on the path(s), get the size. 

        return FileUtils.formatSize(artifact.getFileSize()) + StringDecoder.decode("") + FileUtils.formatSize(actualSize);
    }

    public boolean isFolder() {
        return artifact.isFolder();
    }

    public String getDeleteDate() {
        return FileUtils.formatDateTime(artifact.getDeletionDate());
    }
}
