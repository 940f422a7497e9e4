package com.velronia.commons.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * CircularBuffer array to hold a fixed number of items while discarding items 
 * beyond a certain point. For example, it can hold the last 200 items processed 
 * and discard the rest. This array can also contain repeated items though it is 
 * not likely to contain repeated values. 
 *
 */
public class CircularBuffer {
	
	// API
	/**
	 * Create a new cicrcular buffer with the given size
	 * @param pSize
	 * @throws InvalidInputException if the size is not greater than zero
	 */
	public CircularBuffer (int pSize) throws com.velronia.commons.exception.InvalidInputException {				
		// Zero or negative sizes are rejected before any array is allocated.
		if (pSize <= 0) {
			throw new com.velronia.commons.exception.InvalidInputException ("Size of a circular array must be greater than 0");
		}
		capacity = pSize;
		items = new Object [capacity];
		head = 0;
	}
	
	/**
	 * Gets the i-th item in the buffer.
	 * @param i
	 * @return Object
	 * @throws ArrayIndexOutOfBoundsException if the index requested is greater than the size 
	 * of the buffer.  
	 */
	public final Object get (int i) {
		
		// Before the buffer fills, indexes from head up to capacity return null. A negative index
		// fails on the array access.
		if (i >= capacity) {
			throw new ArrayIndexOutOfBoundsException ("Index is greater than the array size");
		}
		// Do we need to search elements after the head?
		if (!full) {
			return items [i];
		}
		else {
			// Once full, head points at the oldest item, so get(0) is the oldest. With capacity 3
			// after adding a, b, c, d the array is [d, b, c] with head 1, so get(0) is b and
			// get(2) is d.
			if ((head + i) < capacity) {
				return items [head + i];
			}
			else {
				return items [(head + i) - capacity];
			}
		}
	}
	
	/**
	 * Returns the size 
	 * @return number of items held
	 */
	public final int size () {
		// Before the first wrap, head equals the number of items added.
		if (full) {
			return capacity;
		}
		else {
			return head;
		}
	}
 	
	/**
	 * Adds a new item. If the buffer is full, overwrites the oldest item
	 * @param pItem
	 */
	public final synchronized void add (Object pItem) {		
				
		// Only add is synchronized; get and size read without the lock.
		items [head] = pItem;
		head++;
		// After the first wrap the buffer stays full and each add overwrites the oldest item.
		if (head >= capacity) {
			head = 0;
			full = true;				
		}
	}

	// Non API
	private boolean full;
	private int capacity;
	
	private int head;
	private Object[] items;
	
	/**
	 * Get message digest instance
	 *  
	 * @param algorithm md5 or shaX
	 */
	static MessageDigest getDigest(String algorithm) {
		
		try {
			return MessageDigest.getInstance(algorithm);
		}
		catch (java.security.NoSuchAlgorithmException e) {
			// Only the message is kept; the original exception is not attached as the cause.
			throw new RuntimeException (e.getMessage ());
		}
	}
	/**
	 * Returns the MD5 of the hash of the given string 
	 * @param s, string 
	 * @return byte[] 
	 */
	public static byte[] md5(String s) {
		
		// Uses the platform default charset, so non-ASCII input can hash differently on different
		// systems.
		byte[] bytes = s.getBytes();
		return getDigest("MD5").digest(bytes);
	}	
	
	/**
	 * Creates all directories that do not exist in the given path.
	 * @param pEntry
	 * @param pDir
	 */
	protected static void createDirectories (String pEntry, String pDir) {
				
		if (pEntry == null) {
			return;
		}
		
		pEntry = TGlob.replaceStr (pEntry, "\\", "/", true); //$NON-NLS-1$
		StringTokenizer st = new StringTokenizer (pEntry, "/"); //$NON-NLS-1$
		int numSubDirs = st.countTokens ();
		// For "a/b/c.txt" only "a/b/" is created. A trailing slash means every token is a
		// directory.
		if (!pEntry.endsWith ("/")) { //$NON-NLS-1$
			// If it does not end with a forward slash, then the last one is a file
			numSubDirs--;
		}

		// Remove the file name from the entry.
		StringBuffer sb = new StringBuffer ();
		for (int i = 0; i < numSubDirs; i++) {
			sb.append (st.nextToken ()).append ("/"); //$NON-NLS-1$
		}
		// pDir is joined without a separator, so it must end with one to act as a directory. The
		// mkdirs result is not checked.
		File file = new File (pDir + sb.toString ());
		file.mkdirs();
	}	

	/**
	 * Unzips all the files in the given ZIP file and extracts them to the given destination directory.
	 * @param pZipFile	
	 * @param pDestDir
	 * @return Number of files unzipped.
	 * @throws VelroniaException
	 */
	public static int unzipAll (String pZipFile, String pDestDir) throws VelroniaException {
		
		return unzipEntries (pZipFile, pDestDir, null, null);
	}	
	/**
	 * Unzips the given entry to the given destination. If the entry does not exist in the 
	 * zip file do nothing.
	 * @param pZipFile name of zip file
	 * @param pDestDir destination directory
	 * @param pEntry entry name, or null for all entries 
	 * @param pList List of files that were unzipped
	 * @throws VelroniaException if some problem occurs
	 * @return number of files extracted
	 */
	public static int unzipEntries (String pZipFile, String pDestDir, String pEntry, List pList) throws VelroniaException {

		int fileCnt = 0;
		
		try {
			int BUFFER = 2048;
			
			BufferedOutputStream dest = null; //dest for the file being written
			
			FileInputStream fis = new FileInputStream (pZipFile);
			ZipInputStream zis = new ZipInputStream (fis);						
			ZipEntry entry;
			
			while ((entry = zis.getNextEntry ()) != null) {				
				String fileName = entry.getName ();
				if (fileName == null) {
					return 0;
				}
				// The path check runs before any directory or file is created for the entry.
				if (!isWithinDir (pDestDir, fileName)) {
					throw new IOException ("Entry " + fileName + " lies outside of the destination directory");
				}
				if (pEntry == null) {
					createDirectories (fileName, pDestDir);
				}
				else if (pEntry != null) {
					File f = new File (fileName);
					// Matches on the last path component, ignoring case, so every entry with that
					// name is extracted.
					if (!f.getName ().equalsIgnoreCase (pEntry)) {
						continue;
					}
					else {
						createDirectories (fileName, pDestDir); // Create all directories leading to it
					}
				}
				// Write the file to the disk				
				if (!fileName.endsWith ("/")) { //$NON-NLS-1$
					String destFName = pDestDir + fileName;
					FileOutputStream fos = new FileOutputStream (destFName);
					dest = new BufferedOutputStream (fos, BUFFER);							
					
					int count;
					byte data[] = new byte[BUFFER];
					// Reads only to the end of the current entry.
					while ((count = zis.read (data, 0, BUFFER)) != -1) {
						dest.write (data, 0, count);
					}
					dest.flush ();
					dest.close ();
					if (pList != null) {
						pList.add (destFName);
					}						
					// Counts written files, not directories.
					fileCnt++; 
				}
			}
			zis.close ();				
		}
		catch (IOException ie) {
			throw new VelroniaException (ie.getMessage (), ie);
		}
		return fileCnt;				
	}	

	/**
	 * Returns true if the given entry, appended to the given directory prefix, stays inside that directory.
	 */
	private static boolean isWithinDir (String pDir, String pEntry) throws IOException {
		File base;
		// An empty or null prefix resolves against the current directory.
		if (pDir == null || pDir.length () == 0) {
			base = new File ("."); //$NON-NLS-1$
		}
		else if (pDir.endsWith ("/") || pDir.endsWith ("\\")) { //$NON-NLS-1$ //$NON-NLS-2$
			base = new File (pDir);
		}
		else {
			// Without a trailing separator, pDir is a file-name prefix. For example, "/tmp/out"
			// with entry "x" writes "/tmp/outx", which is checked against "/tmp".
			base = new File (pDir).getAbsoluteFile ().getParentFile ();
		}
		String basePath = base.getCanonicalPath ();
		// Canonical paths resolve ".." and links before the comparison.
		String destPath = new File (pDir + pEntry).getCanonicalPath ();
		// The trailing separator stops a base of "/tmp/out" from matching "/tmp/outside".
		String prefix = basePath.endsWith (File.separator) ? basePath : basePath + File.separator;
		return destPath.equals (basePath) || destPath.startsWith (prefix);
	}
		
}
