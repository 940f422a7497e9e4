/*
 * Tracks download progress in one of two modes, chosen by enableMultipleDownloads. Single mode
 * keeps one file name with soFar and total counts. Multiple mode keeps a DownloadFileHolder per
 * file, keyed by file name. Callers feed addProgress, call downloadCompleted when a file ends, and
 * read getPercentDone or getPercentDoneStr. resetCounters acts by mode: in multiple mode it only
 * replaces the holder table and leaves all counters as they were. The single shared instance comes
 * from getInstance.
 */
package com.velronia.commons.ant.task;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import unnamed.StringDecoder;

public class DownloadProgressManager{
   /**
    * resetCounters never clears this, so it keeps counting across jobs.
    */
   private int finishCount;

   /** Number of files downloaded so far - including the finished ones */
   private int downloadCount;   
   private int errorCount;
   private int soFar;
   private int total;
   private String fileName;
   private String lastErrorMessage;
   private boolean jobFinished = false;
   private boolean multipleDownloads =  false;

   /**
    * Used only in multiple mode; a holder is added on the first addProgress for a name and removed
    * by downloadCompleted.
    */
   private Hashtable <String, DownloadFileHolder> holders = new Hashtable(5);

   public String getLastErrorMessage() {
      return lastErrorMessage;
   }

   public void downloadCompleted(String filePath){
      DownloadFileHolder holder = holders.get(filePath);
      if(holder != null){
         holders.remove(filePath);
      }
      
      // In single mode this makes getPercentDone report 100 once the file completes.
      if(!multipleDownloads){
         soFar = total;
      }
      finishCount++;
   }

   public int getSoFar() {
      return soFar;
   }

   public String getFileName() {
      return fileName;
   }

   public int getTotal() {
      return total;
   }

   public int getFinishCount() {
      return finishCount;
   }

   public int getdownloadCount(){
      return downloadCount;
   }
   public int getErrorCount(){
      return errorCount;
   }

   public synchronized void incrementErrorCount(){
      errorCount++;
   }

   /**
    * In multiple mode a name with no holder gives -1, and 250 of 1000 bytes gives 25.0. In single
    * mode the -1 starting values from resetCounters give 0.0. The float cast avoids integer
    * division, which would give 0.
    */
   public float getPercentDone(String fPath){
      if(multipleDownloads){
         DownloadFileHolder holder = holders.get(fPath);
         if(holder == null)
            return -1;
         else{
            // (Bytes done/Total bytes) * 100
            return (((float)holder.bytesDone/holder.totalBytes) * 100);
         }
      }
      if(soFar <= 0 || total <= 0)
         return 0.0f;
      else
         return (((float)soFar/(float)total) * 100);
   }

   private static DownloadProgressManager instance = null;
   private DownloadProgressManager(){
      resetCounters();
   }

   public static DownloadProgressManager getInstance(){
      if(instance == null){
         instance = new DownloadProgressManager();
      }
      return instance;
   }

   public boolean isJobFinished(){
      return jobFinished;
   }

   public String getPercentDoneStr(String filePath){
      float f = getPercentDone(filePath);
      // Both the -1 and the 0 results give an empty string. Otherwise one decimal is forced, so
      // 33.333 formats as 33.3 in the default locale's number format, followed by a fixed suffix.
      if(f <= 0)
         return "";
      else{
         NumberFormat nf = NumberFormat.getNumberInstance();
         nf.setMaximumFractionDigits(1);
         nf.setMinimumFractionDigits(1);
         return nf.format(f) + StringDecoder.xorDecode("");
      }
   }

   public void addProgress(String fileName, int soFar, int total){
      // The count goes up whenever the name differs from the last single-mode name; in multiple
      // mode this.fileName is not updated.
      if(!fileName.equals(this.fileName))
         downloadCount++;
      if(multipleDownloads){
         DownloadFileHolder holder = null;

         holder = holders.get(fileName);
         if(holder == null){
            holder = new DownloadFileHolder();
            holder.fileName = fileName;
            // A holder's total is fixed on the first call; later totals for the same name are
            // ignored.
            holder.totalBytes = total;
            holders.put(fileName, holder);
         }

         holder.bytesDone = soFar;
         return;
      }

      this.fileName = fileName;
      this.soFar = soFar;
      this.total = total;
   }

   public synchronized void setLastErrorMessage(String errMsg){
      this.lastErrorMessage = errMsg;
   }
   public void markTheJobFinished(){
      jobFinished = true;
   }
   
   public void enableMultipleDownloads(boolean enable){
      multipleDownloads = enable;
   }

   public void resetCounters(){
      if(multipleDownloads){
         holders = new Hashtable(5);
         return;
      }
      
      // Starting values of -1 for soFar and total keep getPercentDone at 0 until the first
      // progress arrives.
      jobFinished = false;
      fileName = "";
      soFar = -1;
      total = -1;
      downloadCount = 0;
      errorCount = 0;
   }
   
   public List<String> getCurrentFileNames(){
      // Key order follows the Hashtable and is unspecified; single mode returns null, not an empty
      // list.
      if(multipleDownloads){
         Enumeration enumeration = holders.keys();
         List<String> fileNames = new ArrayList<String>(holders.size());
         while (enumeration.hasMoreElements()) {
            String key = (String) enumeration.nextElement();
            fileNames.add(key);
         }   
         
         return fileNames;
      }
      
      return null;
   }

   class DownloadFileHolder{
      String fileName;
      int totalBytes;
      int bytesDone;
   }
}
