/*
 * Tracks the running version and drives an update check and a patch download. checkForNewVersion
 * compares a build number read from a URL with the current one and records the newer value.
 * downloadNewVersion saves the step-one XML into the patches folder and runs it as a build on a
 * background thread. A Lifecycle listener, when set, is told of each stage: advance or stop after
 * the check, finish after step one is saved, start after the build, reset after step two is saved.
 * setBuildNumber must run before checkForNewVersion.
 */
package com.velronia.sradef.util;

import com.velronia.commons.ant.BuildRunner;
import com.velronia.commons.ant.task.DownloadProgressManager;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.api.Lifecycle;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;

import unnamed.StringDecoder;

public class VersionManager {
   private String majorVersion;
   private String minorVersion;
   /**
    * -1 marks an unknown current build. newBuildNumber starts at -2, so isNewBuildAvailable stays
    * false until a check finds a newer build.
    */
   private int buildNumber = -1; 
   private int newBuildNumber;

   private static VersionManager instance = null;
   private Lifecycle listener;


   
   public File getPatchesDir() throws VelroniaException {
      File dir = null;
      File patchesDir;
      // An empty data folder puts patches under the working directory. mkdir creates only the last
      // level, so a missing data folder makes it fail and throw.
      if (StaticConfig.getInstance().getDataFolder().isEmpty()) {
         patchesDir = new File("patches");
         dir = patchesDir;
      } else {
         patchesDir = new File(StaticConfig.getInstance().getDataFolder(), "patches");
         dir = patchesDir;
      }
      
      if (!dir.exists()) {
         if (!patchesDir.mkdir()) {
            throw new VelroniaException(StringDecoder.decode(""));
         }
      }
      
      return patchesDir;
   }

   
   
   public int getNewBuildNumber() {
      return newBuildNumber;
   }

   
   
   public void setBuildNumber(int versionNumber) {
      this.buildNumber = versionNumber;
   }
   public static final String STEPONE_FILE = "step1.xml";
   public static final String STEPTWO_FILE = "step2.xml";


   
   public File downloadStep1Xml(File patchesDir) throws VelroniaException {
      File cfgFile = new File(patchesDir, STEPONE_FILE);
      // The whole response is read into memory and written to cfgFile, and finish is called only
      // after the write succeeds.
      String xml = FileUtil.readUrl(StaticConfig.getInstance().getPatchOneUrl());
      FileUtil.writeToFile(cfgFile, xml);

      if (listener != null) {
         listener.finish();
      }
      return cfgFile;
   }

   
   
   public void setNewBuildNumber(int newBuildNumber) {
      this.newBuildNumber = newBuildNumber;
   }

   
   
   public Lifecycle getListener() {
      return listener;
   }
   


   
   private VersionManager() {
      newBuildNumber = -2;
   }

   
   
   public String getFullVersion() {
      // Before the setters run, the parts print as "null" and the build as -1, since string
      // concatenation renders null that way.
      return majorVersion + StringDecoder.decode("") + minorVersion + StringDecoder.decode("") +  buildNumber;
   }

   
   
   public void setMajorVersion(String majorVersion) {
      this.majorVersion = majorVersion;
   }

   
   
   public String getMajorVersion() {
      return majorVersion;
   }


   
   public boolean downloadNewVersion() throws VelroniaException {
      // Step one is downloaded synchronously, but true is returned as soon as the thread starts.
      // Build failures surface through DownloadProgressManager's error message and count, not as
      // an exception here.
      File patchesDir = getPatchesDir();
      File step1Xml = downloadStep1Xml(patchesDir);
      
      if (!step1Xml.exists()) {
         throw new VelroniaException(StringDecoder.decode(""));
      }
      
      LoggingFW.log(20000, this, StringDecoder.decode(""));
      // Counters are reset before the thread starts so progress from an earlier run does not carry
      // over.
      DownloadProgressManager.getInstance().resetCounters();

      Runnable job = new Runnable() {


         public void run() {
            BuildRunner br = new BuildRunner();
            try {
               LoggingFW.log(20000, this, StringDecoder.decode(""));
               // The path is rebuilt from patchesDir and STEPONE_FILE, which names the same file
               // as step1Xml.
               br.runBuild(new File(patchesDir, STEPONE_FILE).getAbsolutePath(), null, null);

               // start is called only when runBuild returns without throwing.
               if (listener != null) {
                  listener.start();
               }

               DownloadProgressManager.getInstance().markTheJobFinished();

            } catch (Exception e) {
               DownloadProgressManager.getInstance().setLastErrorMessage(e.getMessage());
               DownloadProgressManager.getInstance().incrementErrorCount();
               LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e);
            }

         }
      };

      Thread patchThread = new Thread(job);
      patchThread.start();

      return true;
   }

   
   
   public File downloadStep2Xml() throws VelroniaException {
      File patchesDir = null;
      // Resolves the same patches folder as getPatchesDir, but never creates it.
      if (StaticConfig.getInstance().getDataFolder().isEmpty()) {
         patchesDir = new File("patches");
      } else {
         patchesDir = new File(StaticConfig.getInstance().getDataFolder(), "patches");
      }

      File cfgFile = new File(patchesDir, STEPTWO_FILE);
      String xml = FileUtil.readUrl(StaticConfig.getInstance().getPatchTwoUrl());
      FileUtil.writeToFile(cfgFile, xml);
      
      if (listener != null) {
         listener.reset();
      }
      
      return cfgFile;
   }
   

   
   public void setListener(Lifecycle listener) {
      this.listener = listener;
   }



   
   public void setMinorVersion(String minorVersion) {
      this.minorVersion = minorVersion;
   }
   

   
   public static VersionManager getInstance() {
      if (instance == null) {
         instance = new VersionManager();
      }
      return instance;
   }
   
   
   
   public int getBuildNumber() {
      return buildNumber;
   }

   
   
   public boolean checkForNewVersion() throws VelroniaException {

      // -1 means setBuildNumber was never called, so there is nothing to compare against.
      if (buildNumber == -1) {
         throw new VelroniaException(StringDecoder.decode(""));
      }

      String result = FileUtil.readUrl(StaticConfig.getInstance().getVersionCheckUrl()) ;
      try {
         // The response is trimmed before parsing. Example: build 120 and response "125\n" give
         // advance(125), newBuildNumber 125 and true; a response of "120" gives stop() and leaves
         // newBuildNumber unchanged. A non-numeric response throws with the current build number
         // appended.
         int newVersionNumber = Integer.parseInt(result.trim());
         boolean newVersionFound = newVersionNumber > buildNumber;
         
         if (newVersionFound && listener != null) {
            listener.advance(newVersionNumber);
         }
         
         if (!newVersionFound && listener != null) {
            listener.stop();
         }

         if (newVersionFound) {
            newBuildNumber = newVersionNumber;
         }
         return newVersionFound;

      } catch (NumberFormatException e) {
         throw new VelroniaException(StringDecoder.decode("") + buildNumber);
      }

   }
   
   
   
   public boolean isNewBuildAvailable() {
      // The > 0 test excludes the initial -2, and the comparison guards against a later
      // setBuildNumber that reaches or passes the found build.
      if (newBuildNumber > 0 && newBuildNumber > buildNumber) {
         return true;
      } else
         return false;
   }
   
   

   
   public String getMinorVersion() {
      return minorVersion;
   }
}
