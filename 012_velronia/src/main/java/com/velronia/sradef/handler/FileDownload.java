/*
 * Serves the file named by "fn" as an attachment, rejecting names that are already absolute unless
 * "absPath" is present.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.WorkerHandler;

import java.io.File;

/**
 * Downloads the requested file as an attachment
 */
public class FileDownload extends WorkerHandler {

   @Override
   public boolean handle() {

      String fileNameOnly = request.getParameter("fn");
      boolean isAbsolutePath = request.getParameter("absPath") != null;

      if (fileNameOnly == null) {
         displayError("Error", "A required parameter is missing");
         return true;
      }

      File file = new File(fileNameOnly);
      // A name that matches its own absolute path, ignoring case, such as "/tmp/a.txt", needs
      // "absPath" with any value. A relative name like "a.txt" resolves against the working
      // directory.
      if (!isAbsolutePath && file.getAbsolutePath().equalsIgnoreCase(fileNameOnly)) {
         LoggingFW.log( 30000, this, "An absolute file was requested but the required param is missing." );
         displayError("Error", "Requested file not found");
         return false;
      }
         
      // Serve the file to the client
      serveFile( file, true);
      return true;
   }
}
