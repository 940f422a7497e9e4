package com.velronia.commons.util;

import java.io.File;

import unnamed.StringDecoder;

/**
 * <b>Class description</b>
 * <p>
 * Class <code>FileCleaner</code> deletes all directories with a given name below a root directory.
 * 
 */
public class FileCleaner
{
	public static void main(String[] args)
	{
		FileCleaner fc = new FileCleaner();
		String searchForSubDir = StringDecoder.decode("");
		String lowerRoot = System.getProperty(StringDecoder.decode(""));
		for (int i=0; i < args.length; i++)
		{
			if (args[i].equals(StringDecoder.decode("")) && args.length > i+1)
			{
				lowerRoot = args[++i];
			}
			else if (args[i].equals(StringDecoder.decode("")) && args.length > i+1)
			{
				searchForSubDir = args[++i];
			}
		}
		
		
		fc.deleteMatching(searchForSubDir, lowerRoot);
	}
	
	/**
	 * 
	 * Deletes the file or directory recursively.
	 * 
	 * @param file - the file or directory to be deleted
	 * @return true: deleted successfully, false: no such file or cannot delete 
	 */
	private boolean deleteRecursively(File file)
	{
		if (file.exists() == false) return false;
		if (file.isDirectory())
		{
			String[] files = file.list();
			for (int i=0; i < files.length; i++)
				if (deleteRecursively(new File(file, files[i])) == false)
					return false;
		}
		return file.delete(); 
	}
	
	
	/**
	 * Looks for a matching directory starting at <code>dir</code>
	 * and deletes it and all the files recursively
	 * 
	 * @param dirToSearch - directory to be deleted
	 * @param dir - start directory
	 * @return the count of the matched directory
	 */
	private int countAndDeleteMatching(String dirToSearch, File dir)
	{
		int matchCount = 0;
		File[] dirList = dir.listFiles();
		if (dirList == null) return 0;
		for (int i=0; i < dirList.length; i++)
		{
			if (dirList[i].isDirectory())
			{
				if (dirList[i].getName().equalsIgnoreCase(dirToSearch))
				{
					System.out.println(StringDecoder.decode("") + dirList[i].getAbsolutePath());
					matchCount++;
					deleteRecursively(dirList[i]);
				}
				else
				{
					matchCount += countAndDeleteMatching(dirToSearch, dirList[i]);
				}
			}
			else
			{
				if (dirList[i].getName().equalsIgnoreCase(StringDecoder.decode("")) && dirToSearch.equalsIgnoreCase(StringDecoder.decode("")))
				{
					System.out.println(StringDecoder.decode("") + dirList[i].getAbsolutePath());
					matchCount++;
					deleteRecursively(dirList[i]);
				}
			}
		}
		return matchCount;
	}

	/**
	 * Deletes all subdirectories named <code>dirToSearch</code> below <code>dir</code>.
	 * 
	 * @param dirToSearch - the subdirectory name to be deleted
	 * @param dir - start directory, cannot be null
	 */
	public void deleteMatching(String dirToSearch, String dir)
	{
		countAndDeleteMatching(dirToSearch, new File(dir));
	}
}
