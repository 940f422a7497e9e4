package com.velronia.syncrify.util;

import com.velronia.commons.synamerge.ChecksumBlock;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.TempFileManager;

import java.io.File;

/**
 * Holds the state data of a file while it is being transferred.
 *
 */
public class FileTransferState
{
	private boolean active = false;
	private String sourceName;
	private File file;
	private ChecksumBlock[] checksumBlocks;
	private String checksum;
	private File tempFile;
	
	public static long instanceCount = 0;
	
	private long timestamp;
	private boolean complete = false;
	private long size;
	private long createdTime; // When this object was created, unless set otherwise
	private int status;
	private String description;
	
	private long bytesDone;

	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}
	public void setActive(boolean active)
	{
		this.active = active;
	}
	public void setComplete(boolean complete)
	{
		this.complete = complete;
	}
	
	public void setCreatedTime(long createdTime)
	{
		this.createdTime = createdTime;
	}
	public File getFile()
	{
		return file;
	}
	public void setStatus(int status)
	{
		this.status = status;
	}
	public boolean isActive()
	{
		return active;
	}
	public long getSize()
	{
		return size;
	}
	public void setChecksum(String checksum)
	{
		this.checksum = checksum;
	}
	public void setSourceName(String sourceName)
	{
		this.sourceName = sourceName;
	}
	
	
	/**
	 * @return text describing this object
	 */
	public String describe()
	{
		String numberOfBlocks = unnamed.F.c("");
		String fileName = unnamed.F.c("");
		if (checksumBlocks != null)
			numberOfBlocks = "" + checksumBlocks.length;
		if (file != null)
			fileName = file.getAbsolutePath();
		return unnamed.F.c("")+ checksum +unnamed.F.c("")+ sourceName +unnamed.F.c("")+ description 
			+unnamed.F.c("")+ status +unnamed.F.c("")+numberOfBlocks+unnamed.F.c("")+fileName+unnamed.F.c("")+CommonUtil.formatTime(createdTime);
	}
	public boolean isComplete()
	{
		return complete;
	}
	public FileTransferState(int numBlocks)
	{
		instanceCount++;
		createdTime = System.currentTimeMillis();
		this.size = numBlocks;
	}
	public void finalize()
	{
		instanceCount--;
	}
	public long getBytesDone()
	{
		return bytesDone;
	}
	public void setBytesDone(long bytesDone)
	{
		this.bytesDone = bytesDone;
	}
	/**
	 * @param description the description to set
	 */
	public void setDescription(String description)
	{
		this.description = description;
	}
	/**
	 * @return the description
	 */
	public String getDescription()
	{
		return description;
	}
	/**
	 * @return the file itself when direction is 4, otherwise the file for the given part, either created by
	 * the <code>TempFileManager</code> or placed next to the file, depending on a system property.
	 */
	public File getBlockFile(long partNum, int direction)
	{
		if (direction == 4) // The file directly to be transferred
			return file; 
		
		if (System.getProperty(unnamed.F.c(""),unnamed.F.c("")).equalsIgnoreCase(unnamed.F.c("")))
		{
			
			return TempFileManager.getInstance().fileFor(partNum+unnamed.F.c(""),true);
		}
		return new File(file.getParent(), partNum+unnamed.F.c(""));
	}
	public long getCreatedTime()
	{
		return createdTime;
	}
	public ChecksumBlock[] getChecksumBlocks()
	{
		return checksumBlocks;
	}
	public void setSize(long size)
	{
		this.size = size;
	}
	/**
	 * @return the checksum
	 */
	public String getChecksum()
	{
		return checksum;
	}
	public void setFile(File file)
	{
		this.file = file;
	}
	public void setTempFile(File file)
	{
		this.tempFile = file;
	}
	public File getTempFile()
	{
		return tempFile;
	}
	/**
	 * Creates the file's parent directory if it does not already exist. 
	 *
	 */
	public void ensureParentDirectory()
	{
		File dir = file.getParentFile();
		if (!dir.exists())
			dir.mkdirs();
	}
	public String getSourceName()
	{
		return sourceName;
	}
	public int getStatus()
	{
		return status;
	}
	public long getTimestamp()
	{
		return timestamp;
	}
	/**
	 * Depending on a system property the block file is either created by the <i>TempFileManager</i>
	 * or placed next to the file.
	 * 
	 * @param blockNum
	 * @return the file holding the given block
	 */
	public File getCachedBlockFile(long blockNum)
	{
		if (System.getProperty(unnamed.F.c(""),unnamed.F.c("")).equalsIgnoreCase(unnamed.F.c("")))
		{
			return TempFileManager.getInstance().fileFor(blockNum+unnamed.F.c(""),false);
		}
		return new File(file.getParent(), blockNum+unnamed.F.c(""));
	}
	/**
	 * @param checksumBlocks the checksumBlocks to set
	 */
	public void setChecksumBlocks(ChecksumBlock[] checksumBlocks)
	{
		this.checksumBlocks = checksumBlocks;
	}
}
