package com.velronia.wefmanager.recycler;

import com.velronia.commons.datastream.FileHeaderHandler;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.Base64Codec;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.ZipUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import unnamed.StringDecoder;

/** Class represents an item in the recycle bin.
 */
public class RbArtifact implements Serializable, Comparable<RbArtifact> {
	private static final long serialVersionUID = 6237076506916922209L;
	
	public static final String RB_EXTENSION = "";
	protected boolean  		folder;		// Is the deleted artifact a folder
	protected String   		fullPath; 	// Full path to file OR the folder that was deleted. 
	protected String   		deletedBy; 	// This attribute gets recorded in a header in the compressed file as seen later	
	protected String 		folderName;	// Only applies to folders.
	
	protected long 	  		deletionDate;		// In milliseconds
	protected long 	  		fileSize; 			// Size of the original file
	protected long 	  		recycledFileSize; 	// Size of the compressed file
	protected String   		mountingPoint;		// The mounting point name
	
	protected String   		recycledFilePath; 	// The full path to the recycled file
	
	//////// The following are used to store information inside the compressed file ////////
	
	static final String SYN_HDR_USER_NAME      	= "";
	static final String SYN_HDR_MOUNTING_POINT 	= "";
	static final String SYN_HDR_FOLDER     		= "X-IsFolder";
	static final String SYN_HDR_FOLDER_NAME   	= "X-FolderName";
	
	protected String encodeToBase64(String value) {
		return new String(Base64Codec.encode(value.getBytes(StandardCharsets.UTF_8)));
	}	
	
	/**
	 * @return True if the receiver deleted folder, False otherwise
	 */
	public boolean isFolder() {
		return folder;
	}
	
	/**
	 * Return a unique key for the receiver.
	 */
	public String getKeyValue() {
		File anchor = new File(fullPath);
		int nameHashCode = anchor.getName().hashCode();
		int parentPathHashCode = (anchor.getParentFile()==null) ? 0 : anchor.getParentFile().getAbsolutePath().hashCode();
		int mpHashCode     = (mountingPoint==null) ? 0 : mountingPoint.hashCode();	
		return new StringBuilder().append(deletionDate).append(StringDecoder.decode("")).append(mpHashCode).append(StringDecoder.decode("")).append(parentPathHashCode).append(StringDecoder.decode("")).append(nameHashCode).toString();

	}	
	
	/**
	 * Calculates hash code based on the receiver's key value.
	 */
	@Override
	public int hashCode() {
		return getKeyValue().hashCode();
	}
	
	public boolean isStale() {			
		
		long expiryDay = 24*60L*60L*1000L * (long)(AppConfig.getInstance().getIntValue("recycleBinRetentionDays", 7));
		long furthestDay = System.currentTimeMillis() - expiryDay;

		if (deletionDate < furthestDay) {
			return true;
		} else {
			return false;
		}	
	}
	
	public long getDeletionDate() {
		return deletionDate;
	}

	/**
	 * Permanently deletes the receiver from the recycling bin.
	 */
	public boolean permanentlyDelete() {
		File srcFile = new File(recycledFilePath);
		LoggingFW.log(20000, this, StringDecoder.decode("")+recycledFilePath+StringDecoder.decode(""));
		boolean flag = srcFile.delete();
		return flag;
	}

	/**
	 * The comparison here is only based on the value of the deletion date.
	 */
	@Override
    public int compareTo(RbArtifact o) {	
		int result = Long.compare(deletionDate, o.deletionDate);
		return result;
    }
	
	protected String decodeFromBase64(String value) {
		return new String(Base64Codec.decode(value.toCharArray()), StandardCharsets.UTF_8);
	}

	/**
	 * Restores an existing recycled artifact to its original location. The recycled file will be deleted.
	 * @return {@link OperationResult}
	 */
	public OperationResult restoreFromRecyclingBin() {
		
		if ((recycledFilePath != null) && !recycledFilePath.isEmpty()) {
			
			File recycledFile = new File(recycledFilePath);
			if (!recycledFile.exists()) {
				return new OperationResult(StringDecoder.decode("")+recycledFilePath+StringDecoder.decode(""));
			} else {
				return restoreFromRecyclingBin(recycledFile);
			}
		} else {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return new OperationResult(StringDecoder.decode(""));
		}
	}

	/**
	 * Creates an artifact from a file in the recycling bin.
	 * The constructor does NOT perform any file system manipulation.
	 */
	public RbArtifact(File recycledFile) throws VelroniaException {

		if (!recycledFile.exists()) {
			throw new VelroniaException(StringDecoder.decode("")+recycledFile.getAbsolutePath());
		}

		recycledFilePath = recycledFile.getAbsolutePath();
		recycledFileSize = recycledFile.length();

		// Read the codes that are stored in the file header
		FileHeaderHandler fhh = new FileHeaderHandler();
		Map<String, String> headers = fhh.readMetadata(recycledFile);

		String encodedFullPath = headers.get("X-FullPath");
		this.fullPath = decodeFromBase64(encodedFullPath);
		this.deletedBy = headers.get(SYN_HDR_USER_NAME);
		this.mountingPoint = headers.get(SYN_HDR_MOUNTING_POINT);

		this.folder = (headers.get(SYN_HDR_FOLDER)==null) ? false : headers.get(SYN_HDR_FOLDER).equalsIgnoreCase(StringDecoder.decode(""));
		this.deletionDate = fhh.getTimestamp();
		this.fileSize     = FileUtils.parseLong(headers.get("X-OriginalSize"), -1); 

		if (folder) {
			this.folderName = decodeFromBase64(headers.get(SYN_HDR_FOLDER_NAME));
		}
	}
	
	/** 
	 * Instantiate a recycled bin artifact. The constructor does NOT perform any file operations.
	 * @param virtualFile the deleted file or folder
	 * @param user the user who deleted the artifact
	 * @param mountPointName the mount point name where the artifact is part of
	 * @param isFolder Whether the deleted artifact is a folder
	 * @param folderName if the artifact is a folder, this parameter is used to capture the name of the folder
	 */
	public RbArtifact (File virtualFile, String user, String mountPointName, boolean isFolder, String folderName) {
		this.fullPath     = virtualFile.getAbsolutePath();
		this.deletedBy    = user;
		this.folder		  = isFolder;
		this.mountingPoint = mountPointName;
		this.fileSize	  = virtualFile.length();
		if (isFolder) {
			this.folderName = folderName;
		}

		this.deletionDate	= System.currentTimeMillis();
	}

	/**
	 * Restore an artifact from the recycled bin. The artifact is specified by its full path in the recycled bin. The recycled
	 * file will be deleted during the restore process.
	 * 
	 * @param recycledFile Full path to the artifact in the recycled bin. 
	 * @return an {@link OperationResult Operation Result}.
	 */
	public OperationResult restoreFromRecyclingBin(File recycledFile) {

		// 1. Read the codes that are stored in the file header
		FileHeaderHandler fhh = new FileHeaderHandler();

		try {

			Map<String, String> headers = fhh.readHeaders(recycledFile);

			if (headers==null) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
			} else {

				String recycledFolderName = headers.get(SYN_HDR_FOLDER);
				if (recycledFolderName != null) {

					if (recycledFolderName.equals(StringDecoder.decode(""))) {

						String recyledBinFolderName = new String(Base64Codec.decode(headers.get(SYN_HDR_FOLDER_NAME).toCharArray()), StandardCharsets.UTF_8);
						String srcPath       = new String(Base64Codec.decode(headers.get("X-FullPath").toCharArray()), StandardCharsets.UTF_8);

						File originalFolder = new File(srcPath);
						if (!originalFolder.exists()) {
							return new OperationResult(StringDecoder.decode("")+originalFolder.getAbsolutePath()+StringDecoder.decode(""));
						}

						File restoredFolder = new File(originalFolder.getParentFile(), recyledBinFolderName);
						restoredFolder.mkdirs();
						if (!restoredFolder.exists()) {
							return new OperationResult(StringDecoder.decode("")+restoredFolder.getAbsolutePath()+StringDecoder.decode(""));
						}

						ZipUtils.unzipArchive(srcPath, restoredFolder.getAbsolutePath());
						(new File(srcPath)).delete();	
					} 				
				}

				recycledFile.delete();
			}
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage());
			return new OperationResult(e.getMessage());
		}

		return new OperationResult();
	}

	/**
	 * Moves the receiver to the recycling bin.
	 * @param delOriginal whether the original file is deleted
	 * @return OperationResult
	 */
	OperationResult moveToRecyclingBin(boolean delOriginal) {

		FileHeaderHandler fhh = new FileHeaderHandler();
		fhh.setTimestamp(deletionDate);


		File recycledFolder = RecycleBin.getRecyclingFolder();
		File originalFile = new File(fullPath);		
		File recycledFile = new File(recycledFolder, fhh.getCompressedPath(originalFile));

		recycledFilePath = recycledFile.getAbsolutePath();

		Map<String, String> customHeaders = new HashMap<String, String>();
		customHeaders.put(SYN_HDR_USER_NAME, deletedBy);
		customHeaders.put(SYN_HDR_MOUNTING_POINT, mountingPoint);
		customHeaders.put(SYN_HDR_FOLDER, folder+"");

		if (folder) {
			customHeaders.put(SYN_HDR_FOLDER_NAME, new String(Base64Codec.encode(folderName.getBytes(StandardCharsets.UTF_8))));
		}

		try {
			fhh.compressFile(originalFile, customHeaders, recycledFile, AppConfig.getInstance().getBooleanValue("recycleBinCompression"));

			// Delete after the file move.
			if (delOriginal) {
				if (!originalFile.delete()) {
					recycledFile.delete();
					return new OperationResult(StringDecoder.decode("")+originalFile.getAbsolutePath()+StringDecoder.decode(""));
				}
			}
			
			recycledFileSize = recycledFile.length();
			
		} catch (VelroniaException e) {
			return new OperationResult(StringDecoder.decode("")+e.getMessage());
		}

		return new OperationResult();

	}

	public String getFullPath() {
		return fullPath;
	}

	public String getDeletedBy() {
		return deletedBy;
	}

	public long getFileSize() {
		return fileSize;
	}

	public String getMountingPoint() {
		return mountingPoint;
	}

	public String getFolderName() {
		return folderName;
	}

	public String getRecycledFilePath() {
		return recycledFilePath;
	}

	/** Equality here is based on the value of Key Value.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof RbArtifact) {
			RbArtifact o = (RbArtifact) obj;
			return (getKeyValue().equals(o.getKeyValue()));
		} else {
			return false;
		}
	}
}
