package com.velronia.commons.util;

import com.velronia.commons.util.fileio.FileInfoTool;
import com.velronia.commons.util.regex.RegexUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class PatternFileFilter implements FilenameFilter { 
  private ArrayList<String> excludes  = new ArrayList<String>(10);
  private ArrayList<String> includes  = new ArrayList<String>(10);
  
  public static final boolean caseInsensitive = SystemProperties.isMac() || SystemProperties.isLinux();

  private boolean acceptAllDirectories = false;
  private boolean defaultAccept        = false;  
  private boolean checkPermission      = false;
  private boolean skipHidden           = false;
  private boolean useRegex             = false;   

  private long modifiedSince  = 0;
  
  public static final int ALL_ENTRIES       = 3;
  public static final int FILES_ONLY        = 1;
  public static final int DIRECTORIES_ONLY  = 2;
  private int fileType = FILES_ONLY;

  public void setUseRegex(boolean regexSupported) {
    useRegex = regexSupported;
  }
  
  /**
   * Converts the wildcard characters *, . and ? of the given pattern, copying all other characters unchanged
   */
  public String convertWildcards(String wildcard) {
    StringBuffer sb = new StringBuffer(wildcard.length() + 10);
    char [] chars = wildcard.toCharArray(); 
    for (int i=0; i<chars.length; i++) {
      switch (chars[i]) { 
      case '.' :
        sb.append(unnamed.h.k(""));
        break;
      case '*' :
        sb.append(unnamed.h.k(""));
        break;
      case '?' :
        sb.append("");
        break;
      default :
        sb.append(chars[i]);
        break;
      }
    }
    return(sb.toString());    
  }
  
  /**
	 * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
	 */
	@Override
	public boolean accept(File dir, String name) {    
	  File file = new File(dir.getAbsolutePath(), name); 
	  if (skipHidden == true) {
	    if (file.exists() == true) {
	      if (file.isHidden() == true) {
	        return(false);
	      }
	    }	    
	  }
    
    // START: check system based permission
	  if (checkPermission == true) {
      if (file.exists() == true) {
        // if permission check is enabled and the file exists, we want to validate file permissions
        // If we do not have permission, skip this entry.
        if (file.isFile() == true) {
          if (FileInfoTool.createDefault().isAllowed(file) == false) {
            return(false);    
          }	              
        }
      }		     
    }  
    // END: check system based permission
    // ==========================================================================================

    if (file.isDirectory() == true) {
      if (fileType == FILES_ONLY) {
        // Only files need to be returned
        return(false);
      }
    } else {
      if (fileType == DIRECTORIES_ONLY) {
        // Only directories need to be returned
        return(false);
      }      
    }
    
	  if (file.isDirectory() == true) {
	    // An empty name is replaced by the directory name
	    if (name != null && name.length() == 0) {
	      name = file.getName();
	    }
	  } 
	  
	  if (name.endsWith(unnamed.h.k(""))) {
	    // Replace the last character
	    name = name.substring(0, name.length() - 1) + "";
	  }
	  
	  if (file.isDirectory() == true) {
	    if (name.endsWith("") == false) {
	      name = name + "";
	    }
	  }
	  
	  for (int i=0; i<excludes.size(); i++) {
	    String exclude = null;
	    exclude = (String) excludes.get(i);
	    
	    if (useRegex == true) {    
	      if (exclude.equals(unnamed.h.k("")) == true) {
	        if (name.startsWith("") == true) {
	          return(false);
	        }
	      } else {
  	      if (RegexUtil.containsPattern(name, exclude) == true) {	        
  	        return(false);
  	      }        
	      }
	    } else {
  	    if (name.endsWith(exclude) == true) {
            return(false);
          }
	    }
	  }
    if (modifiedSince > 0) {
      if (file.isFile() && file.lastModified() <= modifiedSince) {
        return(false);
      }
    }

	  if (acceptAllDirectories == true && file.isDirectory() == true) {
	    return(true);
	  }
	  
    // If you have reached here, then this file does not match the exclude criteria
	  // We return this file only if it matches include criteria  
	  	    
	  for (int i=0; i<includes.size(); i++) {
      String include = null;
      include = (String) includes.get(i);
      if (useRegex == true) {
        if (include.equals(unnamed.h.k("")) == true) {
          if (name.startsWith("") == true) {
            return(true);
          }
        } else {
          if (RegexUtil.containsPattern(name, include) == true) {          
            return(true);
          }        
        }
      } else {
  	    if (caseInsensitive == true && name != null && include != null) {
  	      if (name.toLowerCase().endsWith(include.toLowerCase())) {
  	        return(true);
  	      }
  	    } else {
    	    if (name.endsWith(include) == true) {
    	      return(true);
    	    }
  	    }
      }
    }
    
	  // No include or exclude matched, so return default
	  return(defaultAccept);
	}  

  /**
   * @return Returns the modifiedSince.
   */
  public long getModifiedSince() {
    return modifiedSince;
  }
  /**
   * @param fileType The fileType to set.
   */
  public void setFileType(int fileType) {
    this.fileType = fileType;
  }
  /**
   * @return Returns the acceptAllDirectories.
   */
  public boolean getAcceptAllDirectories() {
    return acceptAllDirectories;
  }
  /**
   * Adds a file name suffix to be excluded
   * @param exclude A file name suffix to be excluded
   */
  public void addExclude(String exclude) {
    if (exclude != null) {
      this.excludes.add(exclude);
    }
  }
  /**
   * Sets the checkPermission.
   * @param checkPermission The checkPermission to set
   */
  public void setCheckPermission(boolean checkPermission) {
    this.checkPermission = checkPermission;
  }
  /**
   * Sets a data for the last modified time - files before (or less than) this time will be skipped
   */
  public void setModifiedSince(long modifiedSince) {
    this.modifiedSince = modifiedSince;
  }
  /**
   * Constructor
   * @param useRegex Set to indicate if regular expression is used for include / exclude or not
   */
  public PatternFileFilter(boolean useRegex) {
    this.useRegex = useRegex;
  }
  /**
   * @return Returns the defaultAccept.
   */
  public boolean getDefaultAccept() {
    return defaultAccept;
  }
  /**
   * Adds a file name suffix to be included, case insensitive on Mac and Linux
   * @param include A file name suffix to be included
   */
  public void addInclude(String include) {
    if (include != null) {
      this.includes.add(include);
    }
  } 
  /**
   * Default constructor
   */
  public PatternFileFilter() { 
  }
  /**
   * Sets the acceptAllDirectories.
   * @param acceptAllDirectories The acceptAllDirectories to set
   */
  public void setAcceptAllDirectories(boolean acceptAllDirectories) {
    this.acceptAllDirectories = acceptAllDirectories;
  }
  
  /**
   * Sets the skipHidden.
   * @param skipHidden The skipHidden to set
   */
  public void setSkipHidden(boolean skipHidden) {
    this.skipHidden = skipHidden;
  }
  
  /**
   * Sets the defaultAccept.
   * @param defaultAccept The defaultAccept to set
   */
  public void setDefaultAccept(boolean defaultAccept) {
    this.defaultAccept = defaultAccept;
  }  
  
  /**
   * Creates a filter based on a file name suffix - e.g. .doc, .docx, .ppt etc
   * @param includes A file name suffix to be included
   */
  public PatternFileFilter(String includes) {
    addInclude(includes);
  }  
  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return(
        unnamed.h.k("")
        + TGlob.listToCSV(includes)  
        + unnamed.h.k("")
        + TGlob.listToCSV(excludes)
        + unnamed.h.k("")
        + useRegex 
        + unnamed.h.k("")
        + fileType);
  }
}
