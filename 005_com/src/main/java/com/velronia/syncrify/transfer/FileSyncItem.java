package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.util.FileMerger;
import com.velronia.syncrify.util.NameValidator;
import com.velronia.syncrify.util.ServerFileExceptions;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import unnamed.StringDecoder;

public class FileSyncItem implements Comparable<FileSyncItem> {
	private static final String	EMPTY_TEXT_A							= "";
	private static final String	EMPTY_TEXT_B							= "";
	public static final int		STATE_UPLOAD							= 4;
	public static final int		STATE_UP_TO_DATE						= 1;
	public static final int		STATE_FAILED							= 0;
	public static final int		STATE_CONFLICT							= 5;
	public static final int		STATE_DOWNLOAD							= 2;
	public static final int		STATE_DELETED							= 3;
	public static final int		STATE_SKIPPED							= 7;
	public static final int		STATE_RENAMED							= 6;

	public static int TIME_TOLERANCE_MS = Integer.parseInt(System.getProperty(StringDecoder.xorDecode(EMPTY_TEXT_A), StringDecoder.xorDecode(EMPTY_TEXT_B)));
	
	private int					status;
	private String 				path;

	/**
	 * Compares SyncItem(s) based on path, only
	 */
	@Override
	public int compareTo(FileSyncItem item) {
		return path.compareTo(item.path);
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof FileSyncItem) {
			return path.equals(((FileSyncItem) o).path);
		}
		return false;
	}

	public String describeStatus() {
		if (status == STATE_UP_TO_DATE) {
			return StringDecoder.xorDecode("");
		} else if (status == STATE_DOWNLOAD) {
			return StringDecoder.xorDecode("");
		} else if (status == STATE_DELETED) {
			return StringDecoder.xorDecode("");
		} else if (status == STATE_UPLOAD) {
			return StringDecoder.xorDecode("");
		} else if (status == STATE_CONFLICT) {
			return StringDecoder.xorDecode("");
		} else {
			return StringDecoder.xorDecode("");
		}
	}

	private void cleanupFile(File serverFile, FileEntry clientFile, boolean conflict, int mode, boolean ignoreTime) {
		try {
			
			// Only the backup mode removes the server copy.
			if (mode != 3) {
				LoggingFW.log(10000, EMPTY_TEXT_B, StringDecoder.xorDecode(EMPTY_TEXT_A));
				return;
			}
			
			// No cleanup when the time is ignored or there is a conflict.
			if (ignoreTime) {
				LoggingFW.log(10000, EMPTY_TEXT_B, StringDecoder.xorDecode(EMPTY_TEXT_A));
				return;
			} 
				
			if (conflict) {
				LoggingFW.log(10000, EMPTY_TEXT_B, StringDecoder.xorDecode(EMPTY_TEXT_A));
				return;
			}

			// A server file smaller than what the client reports is kept.
			if (serverFile.length() < clientFile.getSize()) {
				LoggingFW.log(10000, EMPTY_TEXT_B, StringDecoder.xorDecode(EMPTY_TEXT_A));
				return;
			}
			
			// Files below the configured minimum size, or where the client size exceeds the configured
			// percentage of the server file size, are kept.
			double ratio = 100.0 * clientFile.getSize() / serverFile.length();
			String strMinFileSize = AppConfig.getInstance().getStringValue(StringDecoder.xorDecode(EMPTY_TEXT_A), StringDecoder.xorDecode(EMPTY_TEXT_B));
			long minFileSize = Long.parseLong(strMinFileSize);
			int maxSize = AppConfig.getInstance().getIntValue(StringDecoder.xorDecode(EMPTY_TEXT_A), 40);
			if (serverFile.length() < minFileSize) {
				LoggingFW.log(10000, EMPTY_TEXT_B, StringDecoder.xorDecode(EMPTY_TEXT_A)+ minFileSize);
				return;
			} else if (ratio > maxSize) {
				LoggingFW.log(10000, EMPTY_TEXT_B, StringDecoder.xorDecode(EMPTY_TEXT_A) + ratio + StringDecoder.xorDecode(EMPTY_TEXT_B) + maxSize);
				return;
			}
			

			LoggingFW.log(20000, this, StringDecoder.xorDecode(EMPTY_TEXT_A) + serverFile.getAbsolutePath());
			if (System.getProperty(StringDecoder.xorDecode(EMPTY_TEXT_A), StringDecoder.xorDecode(EMPTY_TEXT_B)).equals(StringDecoder.xorDecode(EMPTY_TEXT_A))) {
				serverFile.delete();
			}

			status = STATE_DELETED; // This will be reported to the client
		} catch (Exception e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode(EMPTY_TEXT_A) + e.getMessage());
		}
	}

	public void decideAction(int command, File localFile, FileEntry serverFile, String ofs, String resourceId, String trashLogLocation, long grace, boolean conflict, int encryptionMethod, boolean classLoaderTest, int mode, boolean ignoreTime, boolean rename, boolean upgrade) {
		long localFileOriginalLength = 0;
		long serverFileTime = 0; 

		if (NameValidator.isValidName(localFile.getAbsolutePath()) == false) {
			LoggingFW.log(40000, this, localFile.getAbsolutePath() + StringDecoder.xorDecode(EMPTY_TEXT_A));
			status = STATE_FAILED;
			return;
		}
		
		serverFileTime = serverFile.getModified() - grace;
		
		// Files that are not allowed on the server are treated as up to date.
		if (ServerFileExceptions.getInstance().isAllowed(localFile, serverFile.getSize()) == false) {
			LoggingFW.log(20000, this, StringDecoder.xorDecode(EMPTY_TEXT_A) + serverFile.getName() + StringDecoder.xorDecode(EMPTY_TEXT_B) + serverFile.getSize() + StringDecoder.xorDecode(EMPTY_TEXT_B));
			status = STATE_UP_TO_DATE;
			return;
		} 
		
		// If encryption is involved, the original length is read from the file's metadata. A file whose
		// original length cannot be read is removed together with its parts.
		if ((encryptionMethod != 0 || classLoaderTest) && localFile.exists() && ignoreTime == false) {
			if ((localFileOriginalLength = new AesFileCipher().readOriginalLength(localFile, encryptionMethod)) < 0) {
				LoggingFW.log(30000, this, StringDecoder.xorDecode(EMPTY_TEXT_B) + localFile.getAbsolutePath());
				FileMerger.deleteParts(localFile);
				localFile.delete();
				localFile = null;
			}
		}

		if (localFile != null && localFile.exists()) {

			boolean isTimeOk = (Math.abs(localFile.lastModified() - serverFileTime) < TIME_TOLERANCE_MS);
			boolean isSizeOk = (localFile.length() == serverFile.getSize());

			if (encryptionMethod != 0) {
				isSizeOk = (serverFile.getSize() == localFileOriginalLength);
			} 
			
			// If time is within the allowed limit and the size is the same, the file is up to date.
			if (isSizeOk && isTimeOk) {
				status = STATE_UP_TO_DATE;
			} else if ((command == 0) && (upgrade) && (localFile.lastModified() > serverFileTime)) {
				// The local file is newer, skip it.
				status = STATE_UP_TO_DATE;
			} else if ((command == 2) && (upgrade) && (localFile.lastModified() < serverFileTime)) {
				// The local file is older, skip it.
				status = STATE_UP_TO_DATE;
			} else {
				
				if (ignoreTime) {
					// This will make the greater than comparison valid (see below)
					serverFileTime = 0;
				}
				
				// Log how this decision has been arrived at.
				if (LoggingFW.isDebugEnabled(EMPTY_TEXT_B)) {
					LoggingFW.log(10000, EMPTY_TEXT_B, new StringBuilder()
					.append(path)
					.append(StringDecoder.xorDecode(EMPTY_TEXT_A)).append(localFile.length())
					.append(EMPTY_TEXT_B)
					.append(serverFile.getSize())
					.append(StringDecoder.xorDecode(EMPTY_TEXT_B))
					.append(localFile.lastModified())
					.append(EMPTY_TEXT_B)
					.append(serverFileTime)
					.append(isTimeOk ? StringDecoder.xorDecode(EMPTY_TEXT_A) : StringDecoder.xorDecode(EMPTY_TEXT_B))
					.toString());
				}

				// The file differs between the local copy and the server copy. If conflict resolution is enabled
				// and the local file is newer than the server file timestamp, report a conflict.
				if (conflict) {
					if (localFile.lastModified() > serverFileTime) {
						status = STATE_CONFLICT;
						return;
					}
				}
				
				// By this point a file is different on the client and the server.
				status = (mode == 2 ? STATE_DELETED : STATE_DOWNLOAD);
				cleanupFile(localFile, serverFile, conflict, mode, ignoreTime); 
			}
		} else {
			// The local file does not exist.
			if (LoggingFW.isDebugEnabled(EMPTY_TEXT_B)) {
				LoggingFW.log(10000, EMPTY_TEXT_B, new StringBuilder()
				.append(path)
				.append(StringDecoder.xorDecode(EMPTY_TEXT_A))
				.append((localFile == null) ? StringDecoder.xorDecode(EMPTY_TEXT_B) : EMPTY_TEXT_B)
				.toString()
				);
			}
			
			if (rename && localFile != null) {
				File part0 = new File(localFile.getAbsolutePath() + EMPTY_TEXT_B);
				File part1 = new File(localFile.getAbsolutePath() + EMPTY_TEXT_B);

				// If neither of the part files exists, the file is reported as deleted.
				if (!part0.exists() && !part1.exists()) {
					status = STATE_DELETED;
				} else {
					// Otherwise the timestamp of the part files, with a tolerance, decides whether the
					// file had been backed up before.
					boolean lastBackup = false;
					if (part0.exists()) {
						lastBackup = (part0.lastModified() + TIME_TOLERANCE_MS) < serverFileTime;
						if (lastBackup) {
							LoggingFW.log(10000, EMPTY_TEXT_B, StringDecoder.xorDecode(EMPTY_TEXT_A) + part0.getAbsolutePath()
									+ StringDecoder.xorDecode(EMPTY_TEXT_B) + part0.lastModified() + StringDecoder.xorDecode(EMPTY_TEXT_A) + TIME_TOLERANCE_MS 
									+ StringDecoder.xorDecode(EMPTY_TEXT_B) + serverFileTime);
						}
					} else {
						long maxPartTime = CommonUtil.getSize(part1, FileMerger.defaultPartFilter());
						lastBackup = (maxPartTime + TIME_TOLERANCE_MS) < serverFileTime;
					}

					if (lastBackup) {
						status = STATE_DELETED;
						LoggingFW.log(10000, EMPTY_TEXT_B, StringDecoder.xorDecode(EMPTY_TEXT_A) + part0.getAbsolutePath());
						part0.delete();
					} else {
						status = STATE_RENAMED;
					}
				}
			} else {
				status = STATE_DELETED;
			}
		}
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * 
	 * @param serverQueryLine
	 *            String holding the status followed by the path
	 */
	public void parseLine(String serverQueryLine) {
		TokenHolder df = new TokenHolder(serverQueryLine, EMPTY_TEXT_B);
		status = Integer.parseInt(df.getTokenAt(0));
		path = df.getRemainingDataAfter(0);
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isActionRequired() {
		boolean actionRequired = false; 
		if (getStatus() != STATE_FAILED && getStatus() != STATE_UP_TO_DATE) {
			actionRequired = true;
		}
		return actionRequired;
	}
	

	@Override
	public String toString() {
		return path + StringDecoder.xorDecode(EMPTY_TEXT_B) + describeStatus();
	}

	public void readFrom(InputStream is) {
		try {
			status = SyncResponse.readInt(is);
			path = SyncResponse.readString(is, 1048576);
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			status = STATE_FAILED;
		} catch (IOException e) {
			status = STATE_FAILED;
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}

	public boolean writeTo(OutputStream os, boolean isAtlanta) {
		try {
			SyncResponse.writeInt(os, status);
			if (isAtlanta) {
				SyncResponse.writeString(os, SyncResponse.normalizePath(path, 2));
			} else {
				SyncResponse.writeString(os, path);
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return false;
		}
		return true;
	}

	/**
	 * Writes the status and the path as a single UTF string.
	 * @param dos
	 */
	public void writeStatusTo(DataOutputStream dos) {
		try {
			dos.writeUTF(status + EMPTY_TEXT_B + path);
		} catch (IOException ie) {
			LoggingFW.log(40000, this, ie.getMessage());
		}
	}
	
	public int getStatus() {
		return status;
	}
	
}
