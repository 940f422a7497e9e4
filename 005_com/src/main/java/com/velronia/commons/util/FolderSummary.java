package com.velronia.commons.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import unnamed.StringDecoder;

public class FolderSummary{
	protected int totalFolders ;
	protected int totalFiles ;
	protected long totalBytes ;
	protected Map <File, FolderSummary> folderDetails ;
	
	
	/**
	 * Constructor
	 */
	public FolderSummary( int totalFiles, long bytes){
		setTotalBytes(bytes) ;
		setTotalFiles( totalFiles) ;
	}
	
	/**
	 * Return Map that contains details for all subfolders
	 * 
	 * @return
	 */
	public Map <File, FolderSummary> getFolderDetails(){
		return folderDetails ;
	}
	
	/**
	 * Add another summary to this folder summary. This will be used to summarize a folder
	 * and its subfolder
	 * 
	 * @param other
	 */
	public void addAnother( FolderSummary other){
		this.incrementBytes( other.totalBytes) ;
		this.incrementFiles( other.totalFiles ) ;
		this.incrementFolders( other.totalFolders) ;
	}
	
	/**
	 * This method will be used to "store" detailed information for all subfolders
	 * 
	 * @param subfolder
	 * @param details
	 */
	public void addDeeperFolder( File subfolder, FolderSummary details){
		if(  folderDetails == null)
			folderDetails = new HashMap <File, FolderSummary> () ;
		
		folderDetails.put( subfolder, details) ;
	}
	
	/**
	 * Get summary for any subfolder
	 * 
	 * @param parent
	 * @param childFolder
	 * @return
	 */
	public FolderSummary getDeeperInfo( File parent, String childFolder){
		File fs = new File( parent, childFolder)  ;
		return folderDetails.get( fs) ;
	}
	
	public void incrementFolders(){ totalFolders ++ ; }
	public void incrementFiles() { totalFiles ++ ; } 
	public void incrementBytes( long delta) { if( delta > 0 ) totalBytes += delta ;}
	public void incrementFolders( int delta) { totalFolders += delta ;}
	public void incrementFiles( int delta) { totalFiles += delta; }

	public void setTotalBytes( long bytes) { totalBytes = bytes ; }
	public void setTotalFiles( int files){  totalFiles = files; }
	public void setTotalFolders( int folders){  totalFolders = folders; }
	
	public long getTotalBytes() { return totalBytes ; }
	public int getTotalFiles() { return totalFiles; }
	public int getTotalFolders() { return totalFolders; }
	
	/**
	 * This method is used to produce data when a detailed folder information is to be saved
	 * to a file. The array printed has the following elements: 
	 * 0 - full folder name
	 * 1 - Total Number of files
	 * 2 - Total number of folders
	 * 3 - Total Bytes in formatted form
	 * 4 - Total Bytes
	 * 
	 * @param folder
	 * @return
	 */
	public String [] toStringArray( File folder){
		String rc[] = new String[ 5 ] ;
		rc[0] = folder.getAbsolutePath() ;
		rc[1] = totalFiles + "" ;
		rc[2] = totalFolders + ""; 
		rc[3] = CommonUtil.formatSizeShort( totalBytes); // Formatted size
		rc[4] = totalBytes + "" ; // Bytes
		return rc ;
	}
	
	/**
	 * Return summary in an easy to read text format
	 */
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder() ;
		sb.append( StringDecoder.xorDecode("")) ;
		sb.append( totalFiles ) ;
		sb.append( StringDecoder.xorDecode("")) ;
		sb.append( CommonUtil.formatBytes(  totalBytes)) ;
		return sb.toString() ;
	}
}
