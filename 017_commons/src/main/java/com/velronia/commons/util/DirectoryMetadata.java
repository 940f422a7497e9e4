package com.velronia.commons.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds file, folder and byte totals for a folder tree. Per-subfolder details are kept only when a
 * detailed scan was requested.
 */
public class DirectoryMetadata
{
	/**
	 * Container of files/folders and their metadata contained within this folder
	 */
	protected Map<File, DirectoryMetadata> folderDetails;

	protected long totalBytes;

	protected int totalFiles;

	protected int totalFolders;

	/**
	 * The folder count starts at 0.
	 */
	public DirectoryMetadata(int totalDeletedFiles, long totalBytes)
	{
		setTotalBytes(totalBytes);
		setTotalFiles(totalDeletedFiles);
	}

	public void addAnother(DirectoryMetadata another)
	{
		// Only the totals are merged. The other object's folder details are not copied.
		incrementBytes(another.totalBytes);
		incrementFiles(another.totalFiles);
		incrementFolders(another.totalFolders);
	}

	public void addDeeperFolder(File parent, DirectoryMetadata deeperFolder)
	{
		// The map is created lazily, so it stays null unless addDeeperFolder was called.
		if (folderDetails == null)
		{
			folderDetails = new HashMap<File, DirectoryMetadata>();
		}

		folderDetails.put(parent, deeperFolder);
	}

	/**
	 * Get meta data about files/folder contained the folder 'childFolderName' which occurs in 'baseFolder'. The last directory
	 * in child's path would be 'baseFolder/childFolderName'
	 *
	 * @param baseFolder
	 * @param childFolderName
	 * @return
	 */
	public DirectoryMetadata getDeeperInfo(File baseFolder, String childFolderName)
	{
		if (folderDetails == null)
		{
			return null;
		}

		// The lookup uses File.equals. It finds an entry only if baseFolder is written the same
		// way as the path used when scanning.
		File childFile = new File(baseFolder, childFolderName);
		return folderDetails.get(childFile);
	}

	public Map<File, DirectoryMetadata> getFolderDetails()
	{
		return folderDetails;
	}

	/**
	 * @return the totalBytes
	 */
	public long getTotalBytes()
	{
		return totalBytes;
	}

	/**
	 * @return the totalFiles
	 */
	public int getTotalFiles()
	{
		return totalFiles;
	}

	/**
	 * @return the totalFolders
	 */
	public int getTotalFolders()
	{
		return totalFolders;
	}

	public void incrementBytes(long newBytes)
	{
		// Zero and negative sizes are ignored, so the byte total never decreases.
		if (newBytes > 0)
		{
			totalBytes = totalBytes + newBytes;
		}
	}

	public void incrementFiles()
	{
		totalFiles++;
	}

	public void incrementFiles(int count)
	{
		totalFiles += count;
	}

	public void incrementFolders()
	{
		totalFolders++;
	}

	public void incrementFolders(int count)
	{
		totalFolders += count;
	}

	/**
	 * @param totalBytes
	 *            the totalBytes to set
	 */
	public void setTotalBytes(long totalBytes)
	{
		this.totalBytes = totalBytes;
	}

	/**
	 * @param totalDeletedFiles
	 *            the totalFiles to set
	 */
	public void setTotalFiles(int totalDeletedFiles)
	{
		this.totalFiles = totalDeletedFiles;
	}

	/**
	 * @param totalFolders
	 *            the totalFolders to set
	 */
	public void setTotalFolders(int totalFolders)
	{
		this.totalFolders = totalFolders;
	}

	public String toString()
	{
		return "Total files: " + totalFiles + ", total bytes: " + TGlob.formatNumber(totalBytes);
	}

	public String[] toStringArray(File parentFolder)
	{
		// The array holds the path, the file count, the folder count, the formatted size and the
		// raw byte count, in that order.
		String answer[] = new String[5];
		answer[0] = parentFolder.getAbsolutePath();
		answer[1] = totalFiles + "";
		answer[2] = totalFolders + "";
		answer[3] = TGlob.formatFileSize(totalBytes);
		answer[4] = totalBytes + "";

		return answer;
	}
}
