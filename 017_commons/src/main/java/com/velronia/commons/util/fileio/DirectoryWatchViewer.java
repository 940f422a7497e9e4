package com.velronia.commons.util.fileio;

import java.nio.file.Path;

public interface DirectoryWatchViewer {

   public enum FileModificationType {

      /**
       * Not supported at this time for file system
       */
      INVALID,

      /**
       * File is created
       */
      FILE_CREATE,

      /**
       * File is modified
       */
      FILE_MODIFIED,

      /**
       * File is deleted
       */
      FILE_DELETED
   };

   /**
    * Called on the "DirWatcher" thread, not on the thread that registered the viewer. INVALID is
    * passed for any kind other than create, delete or modify.
    */
   public void fileOrFolderModified(Path thePath, FileModificationType fmType);

}
