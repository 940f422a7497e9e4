/*
 * Serves directory listings for a request: getFolderNames returns the names of subdirectories, and
 * getFileNames returns the names of plain files, optionally filtered by a regular expression. Both
 * results are sorted without regard to case. Each listing first passes the PermissionManager
 * check, so a manager swapped in through setPermissionManager changes what every later call on the
 * shared instance may read. getRootNames lists the file system roots with no permission check. The
 * constructor is private, so callers get the one instance from getInstance.
 */
package com.velronia.ajaxofd.server;

import com.velronia.ajaxofd.contract.PermissionManager;
import com.velronia.commons.util.PatternFileFilter;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class FolderManager {
   /**
    * Starts as a DefaultPermissionManager and is shared by every caller of the single instance.
    */
   private PermissionManager permissionManager = new DefaultPermissionManager(); 
   /**
    * Sets a permission manager. The permission manager will determine 
    * what directories can be accessed by the request.
    *
    */
   public void setPermissionManager(PermissionManager manager){
      this.permissionManager = manager;
   }

   private static FolderManager instance = null;
   
   public String[] getFolderNames(HttpServletRequest request, String path){
      // A null path gives a one-element array holding an empty string, not null, and logs at level
      // 30000.
      if(path == null){
         LoggingFW.log(30000, this, StringDecoder.xorDecode(""));
         return new String[]{""};
      }

      // A denied path and a path that does not exist both return null, so the caller cannot tell
      // them apart from the result.
      if(!permissionManager.isHalaal(request, path)){
         return null;
      }

      File f = new File(path);
      
      if(!f.exists()){
         return null;
      }
      
      List<String> folders = new ArrayList<String>();
      // listFiles returns null when the path is not a directory or cannot be read; the method then
      // returns an empty array.
      File[] list = f.listFiles();

      if(list != null){
         for (int i = 0; i < list.length; i++) {
            if(list[i].isDirectory()){
               folders.add(list[i].getName());
            }
         }      

         // Now, sort these before they are sent back
         Collections.sort(folders, new Comparator<String>(){
            // compareToIgnoreCase puts "alpha", "Beta", "gamma" in that order, whereas natural
            // String order would put "Beta" before "alpha".
            public int compare(String o1, String o2) {
               return o1.compareToIgnoreCase(o2);
            }
         });
      }
      
      return folders.toArray(new String[0]);
   }
   
   /**
    * Creates the instance lazily on the first call.
    */
   public static FolderManager getInstance(){
      if(instance == null){
         instance = new FolderManager();
      }
      
      return instance;
   }
   /**
    * Returns the absolute paths of the file system roots at the server side.
    *
    */
   public String[] getRootNames(HttpServletRequest request){
      // The request parameter is not used, and no permission check applies here.
      File[] rootFile = File.listRoots();
      String[] names = new String[rootFile.length];
      
      for (int i = 0; i < rootFile.length; i++) {
         names[i] = rootFile[i].getAbsolutePath();
      }
      return names;
   }
   private FolderManager(){
   }
   public String[] getFileNames(HttpServletRequest request, String path, String filterPattern) {
      File f = null;
      if(path == null){
         LoggingFW.log(30000, this, StringDecoder.xorDecode(""));
         return new String[]{""};
      }
      
      if(!permissionManager.isHalaal(request, path)){
         return null;         
      }
      
      f = new File(path);
      
      if(!f.exists()){
         return null;
      }
      
      List<String> fileList = new ArrayList<String>();
      File[] list = null;
      // A null or empty pattern lists every entry; otherwise the pattern is added as an include
      // and matched as a regular expression.
      if(filterPattern != null && filterPattern.length() > 0){
         PatternFileFilter filter = new PatternFileFilter();
         filter.addInclude(filterPattern);
         filter.setUseRegex(true);
         list = f.listFiles(filter);
      }else{
         list = f.listFiles();
      }

      if(list != null){
         for (int i = 0; i < list.length; i++) {
            // isFile drops directories, the reverse of the isDirectory test in getFolderNames.
            if(list[i].isFile()){
               fileList.add(list[i].getName());
            }
         }      

         // Now, sort these before they are sent back
         Collections.sort(fileList, new Comparator<String>(){
            public int compare(String o1, String o2) {
               return o1.compareToIgnoreCase(o2);
            }
         });
      }
      
      
      return fileList.toArray(new String[0]);
   }
}
