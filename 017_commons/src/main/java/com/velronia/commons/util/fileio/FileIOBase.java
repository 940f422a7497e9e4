package com.velronia.commons.util.fileio;

import com.velronia.commons.util.OSInfo;
import com.velronia.commons.util.ProcessStarter;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;

public class FileIOBase {

   public File getRootFile(File candidate) {
      // Depth starts at 1; for "/a/b" the recursion goes "/a/b", "/a", "/" and returns "/" at
      // depth 3.
      return getRootFile(candidate, 1);
   }

   /**
    * Figures out the root folder of this candidate object. This function
    * doesn't check if candidate is a sym link.
    * 
    * @param candidate
    *           File candidate
    * @param depth
    *           Max recursion used for safety
    * @return File object representing the root
    */
   private File getRootFile(File candidate, int depth) {
      // Paths deeper than 512 levels give null instead of a root, so callers must handle null.
      if (depth > 512) {
         LoggingFW.log(40000, this, "Unable to get root for " + candidate.getAbsolutePath() + " - MAX depth reached.");
         return null;
      }

      // getParentFile works on the path string only. A relative path such as "a/b" therefore
      // yields "a", not a file system root.
      File parent = candidate.getParentFile();

      if (parent == null) {
         return candidate;
      }

      return getRootFile(parent, depth + 1);
   }

   public void grantExecutionPermission(File candidate) {
      
      // No-op on Windows, where files have no execute bit to set.
      if(OSInfo.isWindows()){
         return;
      }
      
      String[] commands = new String[3];
      commands[0] = "chmod";
      commands[1] = "+x";
      commands[2] = candidate.getAbsolutePath();

      ProcessStarter ps = new ProcessStarter();
      StringBuffer stdoutString = new StringBuffer();
      StringBuffer stderrString = new StringBuffer();

      final int TIMEOUT_MS = 10000;
      // Waits up to 10 seconds. The outcome is only logged and the caller is never told whether
      // chmod succeeded.
      int retCode = ps.quickCommand(commands, stdoutString, stderrString, TIMEOUT_MS);

      if (retCode == 0) {
         LoggingFW.log(20000, this, "Execution permission granted to " + candidate.getAbsolutePath());
      } else {
         LoggingFW.log(30000, this, "Unable to grant executable permission to " + candidate.getAbsolutePath() + ". StdOut: " + stdoutString.toString() + ". StdErr: " + stderrString.toString());
      }
   }

}
