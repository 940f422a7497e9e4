/*
 * Callback contract for sending a locally modified file to a remote folder and reporting failures,
 * with state constants 0 to 4.
 */
package com.velronia.wefmanager.client;

import java.io.File;

public interface ModifiedFileHandler {
   public static final int STATE_IDLE = 0;
   public static final int STATE_STARTED = 1;
   public static final int STATE_RUNNING = 2;
   public static final int STATE_DONE = 3;
   public static final int STATE_FAILED = 4;
   
   public boolean uploadModifiedFile( File modifiedFile, String remoteFolder, String host, String secret);

   public void handleModificationError(File modifiedFile, int errorCode, String errorMessage);
    
}
