package com.velronia.commons.util.fileio;

import java.io.File;

/**
 * Locates special folders under the user's home directory.
 *
 *
 */
public class SpecialFolders {

	public enum SpFolderType {
		SP_DESKTOP,
		SP_DOCUMENTS,
		SP_MUSIC,
		SP_VIDEOS,
		SP_PICTURES,
		SP_USER_HOME	
	}
	
    /**
	 * Return one of the special folders, or null if it does not exist
	 */
	public File getFolder(SpFolderType theType) {

		// user.home is read on every call.
		String usersHomeDir = System.getProperty("user.home");
		
		if(theType==SpFolderType.SP_USER_HOME) {
			File	candidate;    
			candidate = new File(usersHomeDir);


			if(candidate.exists()){
				return candidate;
			}
			return null;
		}

		File	candidate;    
		// The primary name is tried first, then the alternate; for example Documents, then "My
		// Documents".
		candidate = new File(usersHomeDir, getFolderName(theType));

		if(candidate.exists()) {
			return candidate;
		}

		candidate = new File(usersHomeDir, getAlternateFolderName(theType));
		if(candidate.exists()) {
			return candidate;
		}
			
		return null;
	}
	
	/**
	 * Return one of the special folders. If the requested folder is not found, it will return the 
	 * user's home directory. This method is to be used instead of getFolder(spType) when it is required 
	 * that the user must receive a path. 
	 * 
	 * @param theType A folder type code
	 * @return The special folder. If not found, returns the user.home folder.
	 */
	public File getFolderNeverMissing(SpFolderType theType) { 
		File folder = getFolder(theType);
		// The exists() check is repeated in case the folder vanished between calls.
		if(folder!=null && folder.exists()){
			return folder;
		}
		// Returned even if home does not exist, so this method never returns null.
		return new File(System.getProperty("user.home"));
		 
	}
	
	private String getFolderName(SpFolderType theType){
		if(theType==SpFolderType.SP_DESKTOP) return "Desktop";
		if(theType==SpFolderType.SP_MUSIC) return "Music";
		if(theType==SpFolderType.SP_DOCUMENTS) return "Documents";
		if(theType==SpFolderType.SP_VIDEOS) return "Videos";
		if(theType==SpFolderType.SP_PICTURES) return "Pictures";
	
		// Only SP_USER_HOME is unmapped here, and getFolder handles it before calling this.
		return "AnInvalidPath";
	}
	

	private String getAlternateFolderName(SpFolderType theType){
		// Desktop has no alternate name, so the same path is checked twice.
		if(theType==SpFolderType.SP_DESKTOP) return "Desktop";
		if(theType==SpFolderType.SP_MUSIC) return "My Music";
		if(theType==SpFolderType.SP_DOCUMENTS) return "My Documents";
		if(theType==SpFolderType.SP_VIDEOS) return "My Videos";
		if(theType==SpFolderType.SP_PICTURES) return "My Pictures";

		return "AnInvalidPath";
		}
	
}
