/*
 * Decides whether a directory entry passes a chain of rules, which accept applies in this order:
 * hidden and access checks, a directory/file mode, exclude patterns, a modification-time cutoff,
 * an accept-all-directories switch, and include patterns. Patterns are suffixes unless regex mode
 * is on. An exclude match rejects at once and the first include match accepts. Anything left falls
 * back to defaultAccept, which is false unless set.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.fileio.FileSystemProbe;
import com.velronia.commons.util.regex.RegexUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import unnamed.StringCodec;

public class PatternFileFilter implements FilenameFilter {
   
   private boolean defaultAccept = false;
   private ArrayList<String> includes = new ArrayList<String>(10);
   private boolean hideHidden = false; // Reject hidden files?
   private boolean checkAccess = false; // Reject files that fail the file system probe?
   public static final int MODE_ANY = 3;
   public static final int MODE_DIRS_ONLY = 1;
   public static final int MODE_FILES_ONLY = 2;
   /**
    * Fixed once at class load; when true, include suffixes are compared lowercased, but excludes
    * never are.
    */
   public static final boolean CASE_INSENSITIVE = PlatformDetector.isOsFamilyA() || PlatformDetector.isOsFamilyB();
   
   private int mode = MODE_DIRS_ONLY;
   private ArrayList<String> excludes = new ArrayList<String>(10);
   private long modifiedSince = 0;
   private boolean acceptDirectories = false;
   private boolean useRegex = false;

   public void setDefaultAccept(boolean value) {
      this.defaultAccept = value;      
   }
   
   public void setHideHidden(boolean value) {
      this.hideHidden = value;
   }
   
   public void setAcceptDirectories(boolean value) {
      this.acceptDirectories = value;
   }
   
   public boolean acceptsDirectories() {
      return acceptDirectories;
   }
   
   public void addInclude(String value) {
      if (value != null) {
         includes.add(value);
      }
   }   
   
   public void addExclude(String value) {
      if (value != null) {
         excludes.add(value);
      }
   }
   
   public void setUseRegex(boolean value) {
      this.useRegex = value;
   }

   public PatternFileFilter() {}
   
   public boolean isDefaultAccept() {
      return defaultAccept;
   }

   @Override
   public String toString() {
      return StringCodec.xorDecode("") +
      CommonUtil.joinList(includes, ",") +
      StringCodec.xorDecode("") + 
      CommonUtil.joinList(excludes, ",") +
      StringCodec.xorDecode("") + 
      useRegex + StringCodec.xorDecode("") + mode;
   }
   
   public PatternFileFilter(String pattern) {
      addInclude(pattern);
   }
   

   /*
    * Converts from wildcard to a regular expression that java's regexe engine will understand
    */
   public String wildcardToRegex(String wildcard){
      // Each '*', '.' and '?' becomes a decoded regex fragment; every other character,
      // metacharacters such as '+' included, is copied unchanged.
      StringBuffer s = new StringBuffer(wildcard.length() + 10);

      char[] chars = wildcard.toCharArray();
      for ( int i = 0 ; i < chars.length ; i++ ) {
         switch ( chars[i] ) {
            case '*' : s.append(StringCodec.xorDecode(""));
            break;
            case '.' : s.append(StringCodec.xorDecode(""));
            break;
            case '?' : s.append(StringCodec.xorDecode(""));
            break;
            // add all others
            default : s.append( chars[i] );
         }
      }
      return( s.toString() );
   }   

   public void setMode(int value) {
      this.mode = value;
   }

   public long getModifiedSince() {
      return modifiedSince;
   }
   
   /**
    * When set, existing files that fail the file system probe are not accepted.
    * 
    * @param value
    */
   public void setCheckAccess(boolean value) {
      checkAccess = value;
   }

   public void setModifiedSince(long value) {
      this.modifiedSince = value;
   }

   /**
    * Only switches regex mode; includes and excludes are added afterwards.
    */
   public PatternFileFilter(boolean useRegex2) {
      useRegex = useRegex2;
   }

   @Override
   public boolean accept(File dir, String name) {
      File file = new File(dir.getAbsolutePath(), name);
      // The hidden and access checks apply only to entries that exist, and the access probe only
      // to plain files.
      if (hideHidden && file.exists() && file.isHidden()) {
         return false;
      }
      if (checkAccess && file.exists() && file.isFile()) {
         com.velronia.commons.util.fileio.FileOperations probe = FileSystemProbe.createOperations();
         if (!probe.isAccessible(file)) {
            return false;
         }
      }
      // Mode 1, the default, rejects every directory; mode 2 rejects every non-directory; any
      // other value, such as MODE_ANY, lets both through.
      if (file.isDirectory() && mode == MODE_DIRS_ONLY) {
         return false;
      }
      if (file.isDirectory() == false && mode == MODE_FILES_ONLY) {
         return false;
      }
      if (file.isDirectory() && name != null && name.length() == 0) {
         // An empty name for a directory: fall back to the file's own name
         name = file.getName();
      }
      // A name that ends in the decoded suffix loses its last character before matching.
      if (name.endsWith(StringCodec.xorDecode(""))) {
         name = name.substring(0, name.length() - 1) + "";
      }
      if (file.isDirectory() && (name.endsWith("") == false)) {
         name = name + "";
      }

      
      // Excludes run before includes, so an entry that matches both is rejected; non-regex
      // excludes are case-sensitive suffix tests on every platform.
      for (int i = 0; i < excludes.size(); i++) {
         String pattern = excludes.get(i);
         if (useRegex) {
            // In regex mode, one decoded pattern is handled as a prefix test on the name instead
            // of as a regular expression.
            if (pattern.equals(StringCodec.xorDecode(""))) {
               if (name.startsWith(StringCodec.xorDecode(""))) {
                  return false;   
               }
            } else if (RegexUtil.matches(name, pattern)) {
               return false;
            }
         } else {
            if (name.endsWith(pattern)) {
               return false;
            }
         }
      }
      
      long date = getModifiedSince();
      // Only plain files are dated, and the cutoff is exclusive: with modifiedSince 1000, a file
      // stamped 1000 is rejected and one stamped 1001 passes; 0 turns the check off.
      if (date > 0 && file.isFile()) {
         long fileDate = file.lastModified();
         if (fileDate <= date) {
            return false;
         }
      }
      
      // A directory that survived the earlier checks is accepted here without needing an include
      // match.
      if (acceptsDirectories() && file.isDirectory()) {
         return true;
      }

      // The first matching include accepts; with no includes, or none that match, the result is
      // defaultAccept.
      for (int i = 0; i < includes.size(); i++) {
         String pattern = includes.get(i);
         if (useRegex) {
            if (pattern.equals(StringCodec.xorDecode(""))) {
               if (name.startsWith(StringCodec.xorDecode(""))) {
                  return true;   
               }
            } else if (RegexUtil.matches(name, pattern)) {
               return true;
            }
         } else if (CASE_INSENSITIVE && name != null && pattern != null) {
            if (name.toLowerCase().endsWith(pattern.toLowerCase())) {
               return true;
            }            
         } else if (name.endsWith(pattern)) {
            return true;
         }
      }
      return defaultAccept;
   }
}
