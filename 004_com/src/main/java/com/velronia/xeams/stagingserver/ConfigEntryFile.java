/*
 * Keeps one lazily created list of entries read from a file in the configuration directory, so
 * callers can ask whether one value, or any value of a list, is present. Every lookup first calls
 * readIfNecessary and then defers to the inherited containsValue.
 */
package com.velronia.xeams.stagingserver;

import com.velronia.commons.util.FileBackedList;
import com.velronia.xeams.config.AppConfig;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

public class ConfigEntryFile extends FileBackedList {

   private static ConfigEntryFile instance = null;


   @Override
   protected File getFile() { 
      return new File(AppConfig.getConfigPath(), StringDecoder.decode("")); 
   }


   @Override
   public boolean containsValue(String value) {
      
      readIfNecessary();
      return super.containsValue(value);
   }


   public static ConfigEntryFile getInstance() {
      
      if (instance == null) {
         instance = new ConfigEntryFile();
      }
      return instance;
   }


   private ConfigEntryFile() {
      super(false, false, false);
   }

   
   /**
    * Returns true at the first element found and false for an empty list; each element goes
    * through containsValue, so the read check runs before every lookup.
    */
   public boolean containsAnyValue(List<String> values) {
      
      for (Iterator iter = values.iterator(); iter.hasNext();) {
         String element = (String) iter.next();
         if (containsValue(element)) {
            return true;
         }
      }
      return false;
   }
   

}
