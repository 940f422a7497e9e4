package com.velronia.wefmanager.recyclebin;

import com.velronia.commons.datastream.FileHeaderHandler;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.crypto.ErrorCodeException;
import com.velronia.util.Base64Files;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.util.ZipArchive;
import com.velronia.sradef.settings.SettingsRegistry;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import unnamed.StringDecoder;

// ============================================================================
/**
 * Metadata about a single item currently held in the recycle bin.
 */
public class RecycleEntry implements Serializable, Comparable<RecycleEntry>{


	protected String folderName;		// Original folder name; set only for folders
	protected long recycledSize;	// Size of the artifact in the recycle bin
	
	protected String recycledPath;				// Path to the recycled item
	protected long originalSize;					// Size of the deleted items
	protected long deletedTime;						// Time the file was deleted
	protected boolean folder;		// Original was a directory
	protected String deletedBy;		// User's name who deleted
	protected String origin;

	protected String originalPath;
	public String getFolderName(){ return folderName;}
	public String getRecycledPath(){ return recycledPath;}
	public long getOriginalSize(){ return originalSize;}
	public String getOrigin(){ return origin;}
	public String getOriginalPath(){ return originalPath;}
	public boolean isFolder(){ return folder;}
	public String getDeletedBy(){ return deletedBy;}
	public long getDeletedTime(){ return deletedTime;}
	
	
	public RecycleEntry( File _file) throws ErrorCodeException{
		if( !_file.exists()){
			throw new ErrorCodeException( StringDecoder.decode( "") + _file.getAbsolutePath());
		}
		recycledPath = _file.getAbsolutePath();
		recycledSize = _file.length();

		// Parse the header
		FileHeaderHandler archive = new FileHeaderHandler();
		Map<String, String> info;
		try{
			info = archive.readHeaders( _file);
		}catch( VelroniaException ve){
			throw new ErrorCodeException( ve.getMessage(), ve);
		}
		originalPath = decodeText( info.get( "X-FullPath"));
		deletedBy = info.get( "");
		origin = info.get( "");
		folder = (info.get( IS_FOLDER_KEY) == null) ? false : info.get( IS_FOLDER_KEY).equalsIgnoreCase( StringDecoder.decode( ""));
		deletedTime = archive.getTimestamp();
		originalSize = FileUtils.parseLong( info.get( "X-OriginalSize"), -1);
		
		if( folder){
			folderName = decodeText( info.get( FOLDER_NAME_KEY));
		}
	}
	
	
	public RecycleEntry( File _file, String _deletedBy, String _origin, boolean _isFolder, String _folderName){
		originalPath = _file.getAbsolutePath();
		deletedBy = _deletedBy;
		folder = _isFolder;
		origin = _origin;
		originalSize = _file.length();

		if( _isFolder){
			folderName = _folderName;
		}
		deletedTime = System.currentTimeMillis();
	}

	
	
	
	static final String IS_FOLDER_KEY = "X-IsFolder";
	static final String FOLDER_NAME_KEY = "X-FolderName";
	static private final long serialVersionUID = 6237076506916922209L;

	static final String EMPTY_TEXT = "";
	public static final String EMPTY_NAME = "";
	static final String EMPTY_KEY = "";
	
	
	/**
	 * Restore the item held in the recycled artifact.
	 * 
	 * @return	the result of the restore
	 */
	public RecycleResult restore(){
		if( null == recycledPath || recycledPath.isEmpty()){
			LoggingFW.log( 40000, this, StringDecoder.decode( ""));
			return new RecycleResult( StringDecoder.decode( ""));
		}
		File artifact = new File( recycledPath);
		if( !artifact.exists()){
			return new RecycleResult( StringDecoder.decode( "") + recycledPath + StringDecoder.decode( ""));
		}
		return restoreFromFile( artifact);
	}
	
	
	protected String encodeText( String _encodableText){
		return new String( Base64Files.encodeBase64( _encodableText.getBytes( StandardCharsets.UTF_8)));
	}
	
	
	/**
	 * @return the hash of the identity key
	 */
	@Override
	public int hashCode(){
		return identityKey().hashCode();
	}
	
	
	/**
	 * Key built from the deletion time, the origin hash, the parent path hash
	 * and the file name hash; used by hashCode and equals.
	 */
	public String identityKey(){
		File file = new File( originalPath);
		int nameHash = file.getName().hashCode();
		int parentHash = file.getParentFile() == null ? 0 : file.getParentFile().getAbsolutePath().hashCode();
		int originHash = origin == null ? 0 : origin.hashCode();
		return new StringBuilder( String.valueOf( deletedTime)).append( StringDecoder.decode( "")).append( originHash).append( StringDecoder.decode( ""))
				.append( parentHash).append( StringDecoder.decode( "")).append( nameHash).toString();
	}
	
	
	/**
	 * Compress the original item into an artifact in the Recycle Bin, optionally
	 * deleting the original afterwards.
	 * 
	 * @param _removeIfSuccessful
	 * @return the result of the operation
	 */
	RecycleResult moveToRecycleBin( boolean _removeIfSuccessful){
		
		FileHeaderHandler archive = new FileHeaderHandler();
		archive.setTimestamp( deletedTime);
		File artifactDir = RecycleBin.getDirectory();
		File file = new File( originalPath);
		File artifact = new File( artifactDir, archive.getCompressedPath( file));
		recycledPath = artifact.getAbsolutePath();

		Map<String, String> mapDeletionInfo = new HashMap<String, String>();
		mapDeletionInfo.put( "", deletedBy);
		mapDeletionInfo.put( "", origin);
		mapDeletionInfo.put( IS_FOLDER_KEY, new StringBuilder().append( folder).toString());
		
		if( this.folder){
			mapDeletionInfo.put( FOLDER_NAME_KEY, new String( Base64Files.encodeBase64( folderName.getBytes( StandardCharsets.UTF_8))));
		}
		try{
			archive.compressFile( file, mapDeletionInfo, artifact, SettingsRegistry.getInstance().getBoolean( "recycleBinCompression"));
			
			if( _removeIfSuccessful){
				boolean deleted = file.delete();
				if( !deleted){
					// The original could not be removed; drop the artifact again
					artifact.delete();
					return new RecycleResult( StringDecoder.decode( "") + file.getAbsolutePath() + StringDecoder.decode( ""));
				}
			}
			recycledSize = artifact.length();
			return new RecycleResult();
		}
		catch( VelroniaException ece){
			return new RecycleResult( StringDecoder.decode( "") + ece.getMessage());
		}
	}
	
	
	@Override
	public int compareTo( RecycleEntry _entry){
		return Long.compare( deletedTime, _entry.deletedTime);
	}
	

	/**
	 * Returns true if successfully deleted.
	 */
	public boolean deletePermanently(){
		File f = new File( recycledPath);
		LoggingFW.log( 20000, this, new StringBuilder( StringDecoder.decode( "")).append( recycledPath).append( StringDecoder.decode( "")).toString());
		return f.delete();
	}
	
	
	@Override
	public boolean equals( Object _obj){
		if( _obj instanceof RecycleEntry){
			return identityKey().equals( ((RecycleEntry)_obj).identityKey());
		}
		return false;
	}
	
	
	/** 
	 * Returns true if the item was deleted before the retention period
	 * (setting recycleBinRetentionDays, default: 7 days).
	 */  
	public boolean isExpired(){
		int retainfor = SettingsRegistry.getInstance().getIntWithDefault( "recycleBinRetentionDays", 7);
		long firstPossibleRemovalTime = System.currentTimeMillis() - 86400000L * retainfor;
		if( deletedTime < firstPossibleRemovalTime){
			return true;
		}
		return false;
	}
	
	
	/**
	 * Decode base64 text that was encoded with encodeText.
	 */
	protected String decodeText( String _encodedText){
		return new String( Base64Files.decodeBase64( _encodedText.toCharArray()), StandardCharsets.UTF_8);
	}
	
	
	/**
	 * Restore from the specified recycle bin artifact.
	 * @param _file
	 * @return the result of the restore
	 */
	public RecycleResult restoreFromFile( File _file){
		FileHeaderHandler archive = new FileHeaderHandler();
		try{
			Map<String, String> map = archive.readMetadata( _file);
			if( null == map){
				LoggingFW.log( 40000, this, StringDecoder.decode( ""));
				return new RecycleResult();
			}

			if( map.get( IS_FOLDER_KEY) == null || !map.get( IS_FOLDER_KEY).equals( StringDecoder.decode( ""))){
				// Not a folder artifact; only the artifact itself is removed
				_file.delete();
				return new RecycleResult();
			}
			
			String simplifiedDirectoryName = new String( Base64Files.decodeBase64( map.get( FOLDER_NAME_KEY).toCharArray()), StandardCharsets.UTF_8);
			String archiveFile = new String( Base64Files.decodeBase64( map.get( "X-FullPath").toCharArray()), StandardCharsets.UTF_8);

			File outerFile = new File( archiveFile);
			if( !outerFile.exists()){
				return new RecycleResult( StringDecoder.decode( "") + outerFile.getAbsolutePath() + StringDecoder.decode( ""));
			}
			File outerFolder = new File( outerFile.getParentFile(), simplifiedDirectoryName);
			if( !isInsideFolder( outerFile.getAbsoluteFile().getParentFile(), outerFolder)){
				return new RecycleResult( StringDecoder.decode( "") + outerFolder.getAbsolutePath() + StringDecoder.decode( ""));
			}
			outerFolder.mkdirs();
			if( !outerFolder.exists()){
				return new RecycleResult( StringDecoder.decode( "") + outerFolder.getAbsolutePath() + StringDecoder.decode( ""));
			}
			ZipArchive.extractAll( archiveFile, outerFolder.getAbsolutePath());
			
			// Delete the outer file that was extracted, then the artifact
			(new File( archiveFile)).delete();
			_file.delete();
		}
		catch( ErrorCodeException | VelroniaException ece){
			LoggingFW.log( 40000, this, new StringBuilder( StringDecoder.decode( "")).append( ece.getMessage()).toString());
			return new RecycleResult( ece.getMessage());
		}
		return new RecycleResult();
	}
	
	
	/**
	 * Returns true if _child lies below the folder _base.
	 */
	private static boolean isInsideFolder( File _base, File _child){
		if( null == _base){
			return false;
		}
		try{
			String base = _base.getCanonicalPath();
			if( !base.endsWith( File.separator)){
				base = base + File.separator;
			}
			return _child.getCanonicalPath().startsWith( base);
		}catch( IOException ex){
			return false;
		}
	}
}
