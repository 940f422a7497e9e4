package com.velronia.commons.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

/**
 * This class allows one to filter file names according to a set of rules. The class implements the FilenameFilter interface. 
 */
public class FileFilterRules implements FilenameFilter {

  public static final boolean CASE_INSENSITIVE = OsDetector.isCategoryZero() || OsDetector.isCategoryOne();
  private long modifiedAfter;
  private ArrayList<String> excludeSuffixes;
  private ArrayList<String> includeSuffixes = new ArrayList<String>(10);
  private boolean checkAccess, defaultAccept = false, skipHidden = false, acceptDirectories, regexMode;
  private int fileType;

  public void addInclude(String s) {
    if (s != null) {
      includeSuffixes.add(s);
    }
  }

  public void addExclude(String s) {
    if (s != null) {
      excludeSuffixes.add(s);
    }
  }

  /** File type flag used to indicate files only. */
  public static final int FILES_ONLY = 1;
  public static final int ANY_TYPE = 3;
  /** File type flag used to indicate directories only. */
  public static final int DIRECTORIES_ONLY = 2;

  public FileFilterRules() {
    checkAccess = false;
    fileType = FILES_ONLY;
    excludeSuffixes = new ArrayList<String>(10);
    modifiedAfter = 0;
    acceptDirectories = false;
    regexMode = false;
  }
  
  public void setSkipHidden(boolean skipHidden) {
    this.skipHidden = skipHidden;
  }
  public boolean isDefaultAccept() {
    return defaultAccept;
  }
  public void setAcceptDirectories(boolean acceptDirectories) {
    this.acceptDirectories = acceptDirectories;
  }
  
  public FileFilterRules(boolean regexMode) {
    checkAccess = false;
    fileType = FILES_ONLY;
    excludeSuffixes = new ArrayList<String>(10);
    modifiedAfter = 0;
    acceptDirectories = false;
    this.regexMode = regexMode;
  }

  public FileFilterRules(String inclusionPattern) {
    checkAccess = false;
    fileType = FILES_ONLY;
    excludeSuffixes = new ArrayList<String>(10);
    modifiedAfter = 0;
    acceptDirectories = false;
    regexMode = false;
    addInclude(inclusionPattern);
  }

  public String wildcardToPattern(String string) {
    StringBuffer sb = new StringBuffer(string.length() + 10);
    char chars[] = string.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      switch (chars[i]) {
      case '.':
        sb.append(unnamed.G.L(""));
        break;
      case '*':
        sb.append(unnamed.G.L(""));
      break;
      case '?':
        sb.append(unnamed.G.L(""));
      break;
      default:
        sb.append(chars[i]);
      }
    }
    return sb.toString();
  }
  
   /**
   * Sets regex mode
   * @param regexMode the regexMode to set
   */
  public void setRegexMode(boolean regexMode) {
    this.regexMode = regexMode;
  }
  
  /**
   * Sets if the rules are a directory only, file only or combination of 
   * both.
   * @param fileType the fileType to set
   */
  public void setFileType(int fileType) {
    this.fileType = fileType;
  }
  
  /**
   * Sets the modification date, file of which has to be later than this date to be included
   * @param modifiedAfter The modification date, a long value
   */
  public void setModifiedAfter(long modifiedAfter) {
    this.modifiedAfter = modifiedAfter;
  }
  
  public long getModifiedAfter() {
    return modifiedAfter;
  }
  
   /**
   * Returns this object as a string
   * @return String representation of this object
   */
  @Override
  public String toString() {
    return unnamed.G.L("") + FileUtil.listToString(includeSuffixes) + unnamed.G.L("") + FileUtil.listToString(excludeSuffixes) + unnamed.G.L("") + regexMode + unnamed.G.L("") + fileType;
  }
  
  /** 
   * Determines whether or not the file provided should be included, based 
   * on rules defined in this object. This methods implements the FilenameFilter 
   * interface.
   * @param dir directory that contains the file
   * @param name Name of the file as a String
   * @return true, if the file should be included, false otherwise.  
   */  
  @Override
  public boolean accept(File dir, String name) {
    dir = new File(dir.getAbsolutePath(), name);
    if (skipHidden) {
      if (dir.exists()) {
        if (dir.isHidden()) {
          return false;
        }
      }
    }
    if (checkAccess) {
      if (dir.exists() && dir.isFile() && ! com.velronia.commons.util.fileio.FileInfoTool.createDefault().isReadable(dir)) {
        return false;
      }
    }


    if (dir.isDirectory() && fileType == FILES_ONLY) {
      return false;
    } else if ( ! dir.isDirectory() && fileType == DIRECTORIES_ONLY) {
      return false;
    }

    if (dir.isDirectory() && name != null && name.length() == 0) {
      name = dir.getName();
    }
    if (name.endsWith(unnamed.G.L(""))) {
      name = name.substring(0, name.length() - 1) + "";
    }

    if (dir.isDirectory() && ! name.endsWith("")) {
      name += "";
    }

    for (int i = 0; i < excludeSuffixes.size();) {
      String suffix = excludeSuffixes.get(i);
      if (regexMode) {
        if (suffix.equals(unnamed.G.L(""))) {
          if (name.startsWith(unnamed.G.L(""))) { 
            return false;
          } 
        } else if (com.velronia.commons.util.regex.RegexUtils.containsMatch(name, suffix, false)) {
          return false;
        }
      } else if (name.endsWith(suffix)) {
        return false;
      }      
      i++;
    }

    if (modifiedAfter > 0) {
      if (dir.isFile() && dir.lastModified() <= modifiedAfter) {
        return false;
      }
    }

    if (acceptDirectories && dir.isDirectory()) {
      return true;
    }

    for (int i = 0; i < includeSuffixes.size();) {
      String suffix = includeSuffixes.get(i);
      
      if (regexMode) {
        if (suffix.equals(unnamed.G.L(""))) {
          if (name.startsWith(unnamed.G.L(""))) { 
            return true;
          } 
        } else if (com.velronia.commons.util.regex.RegexUtils.containsMatch(name, suffix, false)) {
          return true;
        }
      } else if (CASE_INSENSITIVE && name != null && suffix != null) {
        if (name.toLowerCase().endsWith(suffix.toLowerCase())) {
          return true;
        }
      } else if (name.endsWith(suffix)) {
        return true;
      }
      i++;
    }
    return defaultAccept;
  }

  public void setDefaultAccept(boolean defaultAccept) {
    this.defaultAccept = defaultAccept;
  }

  public boolean isAcceptDirectories() {
    return acceptDirectories;
  }

  public void setCheckAccess(boolean inCheckAccess) {
    this.checkAccess = inCheckAccess;
  }

}
