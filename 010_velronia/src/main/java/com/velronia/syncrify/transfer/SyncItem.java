package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.util.FileVersions;
import com.velronia.syncrify.util.PathCheckDemo;
import com.velronia.syncrify.util.ServerFileExceptions;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import unnamed.StringDecoder;

/**
 * An item representing a bit of info for synchronization. This item eventually carries
 * an action code letting one decide to upload, download, skip, etc.
 * 
 */
public class SyncItem implements Comparable<SyncItem> {
	public static int TIME_TOLERANCE = Integer.parseInt(System.getProperty(StringDecoder.decode(""),StringDecoder.decode("")));

	private static final String EMPTY_MESSAGE = "";
	private static final String EMPTY_TAG = "";
	public static final int ACTION_ERROR = 7;
	public static final int ACTION_UPLOAD = 2;
	public static final int ACTION_CONFLICT = 4;
	public static final int ACTION_NOOP = 0;
	public static final int ACTION_NONE = 1;
	public static final int ACTION_DOWNLOAD = 3;
	public static final int ACTION_DELETE = 5;
	public static final int ACTION_SKIP = 6;
	private String path;
	private int status;

	/**
	 * Sort on path
	 */
	@Override
	public int compareTo(SyncItem aOther) {
		return (this.path.compareTo(aOther.path));
	}

	/**
	 * Output like this... "path sync action"
	 */
	@Override
	public String toString() {
		return new StringBuilder().append(path).append(StringDecoder.decode("")).append(describeStatus()).toString();
	}

	/**
	 * This function decides whether the item should be uploaded, downloaded, deleted, skipped or left alone.
	 * 
	 * @param aSendingFlow= 0 or 2; with checkBackupAge, a local file that is newer (0) or older (2) than the remote one is left alone
	 * @param aDestinationDir= the local file where this remote path is kept
	 * @param aRemoteInfo= the FileInfo object representing the item on the remote
	 * @param aRemoteEncryptedLength= subtracted from the remote timestamp before the times are compared
	 * @param force_local_on_conflict= if true, a local file newer than the remote one is marked for deletion
	 * @param regenerationThreshold= if not 0, the original length of the local file is compared with the remote length
	 * @param checkCipherTag= if true, the original length of the local file is checked even when regenerationThreshold is 0
	 * @param aTransferMode= 2: download, otherwise upload
	 * @param overwriteBackups= if true, the local file is not checked and the remote time is taken as 0
	 * @param checkBackupExistence= if true, previous versions of a missing local file are looked up
	 * @param checkBackupAge= if true, nothing is transferred when the timestamps show the other side is older
	 */
	public void decideAction(int aSendingFlow, File aDestinationDir, FileInfo aRemoteInfo, String aUsername, String aRemoteSeparator, String aCipherKey, long aRemoteEncryptedLength, boolean force_local_on_conflict, int regenerationThreshold, boolean checkCipherTag, int aTransferMode, boolean overwriteBackups, boolean checkBackupExistence, boolean checkBackupAge) {

		// Skip paths that are not accepted by the file system
		if (!PathCheckDemo.isValidPath(aDestinationDir.getAbsolutePath())) {
			LoggingFW.log(40000, this, new StringBuilder().append(aDestinationDir.getAbsolutePath()).append(StringDecoder.decode("")).toString());
			setStatus(ACTION_NOOP);
			return;
		}

		// Calculate time first
		long srcDate = aRemoteInfo.getTimestamp() - aRemoteEncryptedLength;
		
		// Check if this file is controlled by server    
		if (!ServerFileExceptions.getInstance().accepts(aDestinationDir, aRemoteInfo.getLength())){
			LoggingFW.log(20000, this, StringDecoder.decode("") + aRemoteInfo.getPath() + StringDecoder.decode("") + aRemoteInfo.getLength() + StringDecoder.decode(""));
			setStatus(ACTION_NONE);
			return;
		}

		long decryptedLength = 0;
		if( regenerationThreshold !=0 || checkCipherTag){
			if(aDestinationDir.exists() && !overwriteBackups){
				AesFileCipher crypter = new AesFileCipher();
				decryptedLength = crypter.getOriginalLength(aDestinationDir, regenerationThreshold);
				if (decryptedLength < 0){
					LoggingFW.log(30000, this, new StringBuilder().append(StringDecoder.decode("")).append(aDestinationDir.getAbsolutePath()).toString());
					FileVersions.deleteVersions(aDestinationDir);
					aDestinationDir.delete();
					aDestinationDir = null; // Set to null to trigger download of the fresh version
					// Fall through
				}
			}
		}

		if(aDestinationDir != null && aDestinationDir.exists()){	// File exists
			
			// Compare timestamps with a tolerance
			boolean sameTime = (Math.abs(aDestinationDir.lastModified() - srcDate) < TIME_TOLERANCE);
			
			// Do the actual comparison
			boolean equal = (aDestinationDir.length() == aRemoteInfo.getLength());		// If file size is same
			if (regenerationThreshold != 0){
				equal = (aRemoteInfo.getLength() == decryptedLength);
			}
	
			if (equal && sameTime){
				setStatus(ACTION_NONE);	// Do nothing
	
			}else if (aSendingFlow == ACTION_NOOP && checkBackupAge && aDestinationDir.lastModified() > srcDate){
				setStatus(ACTION_NONE);	// Do NOT download remote file because the local file is more recent
	
			}else if (aSendingFlow == ACTION_UPLOAD && checkBackupAge && aDestinationDir.lastModified() < srcDate){
				setStatus(ACTION_NONE);	// Do NOT upload local file because remote file is newer
	
			}else{
				if(overwriteBackups){
					srcDate = 0;	// Force local file to be considered newer
					
				}
				if (LoggingFW.isDebugEnabled("")) {
					LoggingFW.log(10000, "", new StringBuilder().append(path).append(StringDecoder.decode("")).append(aDestinationDir.length()).append(("")).append(aRemoteInfo.getLength()).append(StringDecoder.decode("")).append(aDestinationDir.lastModified()).append(("")).append(srcDate).append(sameTime ? StringDecoder.decode("") : StringDecoder.decode("")).toString());
				}
				if(force_local_on_conflict){
					if(aDestinationDir.lastModified() > srcDate){	// Local is newer, delete remotely
						setStatus(ACTION_DELETE);
						return;
					}
				}
				
				// Download or Upload
				setStatus(aTransferMode == 2?ACTION_DOWNLOAD:ACTION_UPLOAD);
				checkTransferSize(aDestinationDir, aRemoteInfo, force_local_on_conflict, aTransferMode, overwriteBackups);
			}
			
		}else{	// File doesn't exist
			if (LoggingFW.isDebugEnabled("")) {
				LoggingFW.log(10000, "", new StringBuilder().append(path).append(StringDecoder.decode("")).append(aDestinationDir == null ? StringDecoder.decode("") : "").toString());
			}
			if (checkBackupExistence && aDestinationDir != null){
				File check1 = new File(aDestinationDir.getAbsolutePath() + "");
				File check2 = new File(aDestinationDir.getAbsolutePath() + "");
				if (check1.exists() || check2.exists() ){
					boolean download = false;
					if (check1.exists()){
						download = (check1.lastModified() + TIME_TOLERANCE) < srcDate;
						if (download)
							LoggingFW.log(10000, "", new StringBuilder().append(StringDecoder.decode("")).append(check1.getAbsolutePath()).append(StringDecoder.decode("")).append(check1.lastModified()).append(StringDecoder.decode("")).append(TIME_TOLERANCE).append(StringDecoder.decode("")).append(srcDate).toString());
					}else{ // otherwise use the time of the most recent version
						download = ((FileUtil.getLatestModified(check2, FileVersions.getVersionFilter()) + TIME_TOLERANCE) < srcDate);
					}
					
					if (download){
						setStatus(ACTION_DOWNLOAD);
						LoggingFW.log(10000, "", new StringBuilder().append(StringDecoder.decode("")).append(check1.getAbsolutePath()).toString());
						check1.delete();
					}else{
						setStatus(ACTION_SKIP);
					}
				}else{
					setStatus(ACTION_DOWNLOAD);
				}
			}else{
				setStatus(ACTION_DOWNLOAD);
			}
		}
	}

	/**
	 * Writes this SyncItem in standard format by sending status and path.
	 * @param aOS
	 * @param asEncoded - if true, the separators of the path are converted before it is written.
	 */
	public boolean writeTo(OutputStream aOS, boolean asEncoded){
		try {
			ProtocolResponse.writeInt(aOS,getStatus());
			if(asEncoded){
				ProtocolResponse.writeString(aOS, ProtocolResponse.convertSeparators(getPath(), 2));
			}else{
				ProtocolResponse.writeString(aOS, getPath());
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return false;
		}
		return true;
	}

	/**
	 * Determine if this SyncItem needs transfer (upload, download) of files or not.
	 * An item does NOT (false) need transfer when its action is set to NOOP or NONE.
	 */
	public boolean needsTransfer(){
		if(getStatus() == ACTION_NOOP || getStatus()==ACTION_NONE){
			return false;
		}
		
		return true;
	}

	/**
	 * Two SyncItem's are equal if they represent same path.
	 */
	@Override
	public boolean equals(Object aRhs) {
		if (aRhs instanceof SyncItem){
			return (this.path.equals(((SyncItem)aRhs).path));
		}

		return false;
	}

	/**
	 * This method writes the content of this item to the stream. This format is used during transfer of lists or temporary files. 
	 */
	public void writeRecord(DataOutputStream aOS) {
		try {
			aOS.writeUTF(new StringBuilder().append(status).append("").append(path).toString());
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
	}

	public void setStatus(int aStatus) {
		this.status = aStatus;
	}
	public void setPath(String aPath) {
		this.path = aPath;
	}

	/**
	 * Syntax is "status""path"
	 */
	public void readFrom(InputStream is){
		try{
			this.status = ProtocolResponse.readVersion(is);
			this.path = ProtocolResponse.readString(is, 1048576);
		}catch(VelroniaException e){
			LoggingFW.log(40000, this, e.getMessage(), e);
			this.status = ACTION_NOOP;
		}catch(IOException e){
			this.status = ACTION_NOOP;
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}

	/**
	 * This method will change the action code from "upload" to "download" if the transfer
	 * size is unreasonable.
	 */
	private void checkTransferSize(File localFile, FileInfo remoteFile, boolean forceLocal, int aTansferMode, boolean overwriteBackups){
		try{
			if (aTansferMode != ACTION_DOWNLOAD){
				LoggingFW.log(10000, "", StringDecoder.decode(""));
				return;
			}
			
			if (overwriteBackups){
				LoggingFW.log(10000, "", StringDecoder.decode(""));
				return;
			}
			
			if (forceLocal){
				LoggingFW.log(10000, "", StringDecoder.decode(""));
				return;
			}
			
			if (localFile.length() < remoteFile.getLength()){	// If the remote file is bigger than the local copy of the file ...
				LoggingFW.log(10000, "", StringDecoder.decode(""));
				return;
			}
			
			double ratio = ((remoteFile.getLength() * 100.0)/localFile.length());	
			long maxLength = Long.parseLong(AppConfig.getInstance().getStringValue(StringDecoder.decode(""), StringDecoder.decode("")));
			int maxRatio = AppConfig.getInstance().getIntValue(StringDecoder.decode(""), 40);
			
			if(localFile.length() < maxLength){	// Local file must be at least maxLength long
				LoggingFW.log(10000, "", StringDecoder.decode("") + maxLength);
				return;
			}
			
			if (ratio > maxRatio){	
				LoggingFW.log(10000, "", StringDecoder.decode("") + ratio + StringDecoder.decode("") + maxRatio);
				return;
			}

			LoggingFW.log(20000, this, StringDecoder.decode("") + localFile.getAbsolutePath());
			if(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))){
				localFile.delete();
			}
			status = ACTION_DOWNLOAD;
			return;
		}catch(Exception e){
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
	}
	
	public String describeStatus(){
		if (status == ACTION_NONE) return StringDecoder.decode("");
		if (status == ACTION_UPLOAD) return StringDecoder.decode("");
		if (status == ACTION_DOWNLOAD) return StringDecoder.decode("");
		if (status == ACTION_CONFLICT) return StringDecoder.decode("");
		if (status == ACTION_DELETE) return StringDecoder.decode("");
		return StringDecoder.decode("");
	}
	
	public int getStatus() {
		return status;
	}

	public String getPath() {
		return path;
	}

	/**
	 * Parses a line in the "status""path" format written by writeRecord.
	 */
	public void parseLine(String aSyncLine){
		CommandLine cmd = new CommandLine(aSyncLine, "");
		status = Integer.parseInt(cmd.getToken(0));
		path = cmd.getRemainder(0);
	}
}
