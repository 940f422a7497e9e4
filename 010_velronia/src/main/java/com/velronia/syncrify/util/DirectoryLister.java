package com.velronia.syncrify.util;

import java.io.File;

public class DirectoryLister {

  public static void main(String[] args) {
    DirectoryLister lister = new DirectoryLister();

    try {      

      File root = new File(unnamed.G.L(""));      
      File temp = lister.prepareDirectory(root);
      File[] list = temp.listFiles();
      for (int i=0; i < list.length; i++) {
        System.out.println(list[i].getAbsolutePath());
      }
      lister.restoreDirectory(root, temp);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Hook for subclasses: returns the directory whose files are listed for 
   * <code>root</code>. This base version returns <code>null</code>.
   */
  public File prepareDirectory (File root) throws Exception{
    return null;
  }

  /**
   * Hook for subclasses to clean up after listing. This base version does nothing.
   */
  public void restoreDirectory (File root, File file) throws Exception{    
  }
  
}
