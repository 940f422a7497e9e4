package com.velronia.commons.fileaccess;

import java.io.File;

/**
 * A class that contains information that needs to be logged into the log file to uniquely identify the event that has
 * occurred. The `source` attribute identifies the agent that originated the file event. The `userId` and 'ipAddress' 
 * attributes are self-evident.
 * <p>
 * The description attribute is intended to store a meaningful description of the file event.

 * TLF stands for 'top level folder'. It is equivalent to 'sharename'
 *  
 */
public class EventConsumer {
	
	public static final int FT_FILE = 0;
	public static final int FT_FOLDER = 1;
	public static final int FT_UNKNOWN = 2;
	
	public File srcFile;
	public File destFile;
	public FileAccessEvent event;
	public String userId;
	public String ipAddress;
	public String source;
	public String description;
	/** TLF stands for 'top level folder'. It is equivalent to 'sharename' */
	public String tlf;
	public String version;
	public int fileType; 
	
	public EventConsumer( File srcFile, File destFile, FileAccessEvent event, String userId, String ipAddress, 
		String source, String description, String theSharename ){

		// New events default to format version "1" and an unknown file type until the caller sets
		// fileType.
		this.version = "1";
		this.fileType = FT_UNKNOWN;
		this.srcFile = srcFile;
		this.destFile = destFile;
		this.event = event;
		this.userId = userId;
		this.ipAddress = ipAddress;
		this.source = source;
		this.description = description;
		this.tlf = theSharename;
	}
	
	/**
	 * Maps the special share name SYNAMAN_USER_HOME to "Home" and null to "-".
	 */
	public String getTransformedTlf(){
		if ( tlf == null ){
			return "-";
		}
		else if ( tlf.equals( "SYNAMAN_USER_HOME" ) ){
			return "Home";
		}
		else {
			return tlf;
		}
	}
	
	/**  
	 * Get the destination file name 
	 * 
	 * @return 'dash' if the `destFile` attribute is `null`.  
	 */
	public String getDestFileName(){
	
		return getFileName( destFile );
	}
	
	/** 
	 * Get the destination file path
	 */ 
	public String getDestFilePath(){
	
		return getFilePath( destFile );
	}
	
	/**
	 * Get the filename
	 */ 
	private String getFileName( File theFile ){
				
		if ( theFile == null ){
			return "-";
		}
		
		// A directory has no separate name part, so "-" is logged and its full path goes in the
		// path field instead.
		if ( theFile.isDirectory() ){
			return "-";
		}
		
		return theFile.getName();
	}
	
	/**
	 * Get path but without the filename
	 */ 
	private String getFilePath( File theFile ){
		
		if ( theFile == null ){
			return "-";
		}
		
		if ( theFile.isDirectory() ){
			return theFile.getAbsolutePath();
		}
	
		// For a file only the parent folder is logged here; the name is logged separately.
		return theFile.getParentFile().getAbsolutePath();
	}
	
	/**
	 * Determine the file type
	 */ 
	public String getFileType(){

		// An explicit FT_FILE or FT_FOLDER wins; otherwise destFile is probed, and anything that
		// is not an existing regular file, including a missing one, is reported as "1".
		if ( fileType != FT_UNKNOWN ){
			return "" + fileType;
		}
		else if ( destFile != null ){
			return  destFile.isFile() ? "0" : "1" ;
		}
		else {
			return "-";
		}
	}
	
	/**  
	 * Get the source file name 
	 * 
	 * @return 'dash' if the `srcFile` attribute is `null`.  
	 */
	public String getSrcFileName(){
	
		return getFileName( srcFile );
	}
	
	/** 
	 * Get the source file path
	 */ 
	public String getSrcFilePath(){
	
		return getFilePath( srcFile );
	}
}
