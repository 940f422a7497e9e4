package com.velronia.commons.util;

import com.velronia.commons.util.fileio.FileInfoTool;

import unnamed.StringDecoder;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Generic routines
 */
public class FileUtils {

	/**
	 * Lists the relative paths of all the sub directories under the input root directory
	 * @param root Root directory under which the tree of all sub directories will 
	 * be created
	 * @param fileSeparator The standard file separator
	 * @return A List of Strings containing the the relative paths
	 */
	public static List<String> listRelativePaths (File root, String fileSeparator) {
		return listRelativePathsMatching (root, fileSeparator, null);
	} 
	
	
	/**
	 * Lists the relative paths of all the sub directories under the input root directory
	 * that match the input pattern
	 * @param root Root directory under which the tree of all sub directories will
	 *  be created
	 * @param fileSeparator The standard file separator
	 * @param pattern Pattern to match names of folders
	 * @return A List of Strings containing the the relative paths
	 */	
	public static List<String> listRelativePathsMatching (File root, String fileSeparator, String pattern) {
	

		List<String> rv = new ArrayList<String> (20);
		
		// Return an empty list if input path doesn't exist
		if (root == null || !root.exists()) 
			return rv;

		// List all the directories and resursively invoke this method on them 
		File [] subdirs = root.listFiles();
		File subdir;
		String name;
		List<String> r;
		String path;
		
		for (int i=0; i<subdirs.length; i++) {
			subdir = subdirs[i];
			
			if (subdir.isDirectory()) {
				name = subdir.getName();
				if (pattern == null) {
					rv.add(name);
				} else if (name.matches(pattern)) {
					rv.add(name);
				}
				
				// Now go deeper 
				r = listRelativePathsMatching (subdir, fileSeparator, pattern);
				for (int j=0; j<r.size(); j++) {
					path = r.get(j);
					
					if (path != null && path.length() > 0) {
						rv.add (name + fileSeparator + path);
					}
				}	
			}
		}// For loop ends
		
		return rv;
	}
	
	
	/**
	 * Returns the sum of total bytes and number of files under the input root directory 
	 * 
	 * @param root The root directory for which we will get summary
	 * @param filter Only files that get accepted by this filter shall get added 
	 * to summary
	 * @return Summary
	 */
	public static FolderStats getFolderSummary (File root, FilenameFilter filter) {
		return getFolderSummaryDetailed (root, filter, false);
	}

	
	/**
	 * Returns the total size of files contained in a directory
	 * @param root The directory that contains the files
	 * @param filter Filter to exclude certain files, can be null
	 * @return Total size of all files contained in the directory
	 */
	public static long getTotalSize (File root, FilenameFilter filter) {
		long ts = 0;
		
		if (root.isDirectory()) {
	
			File [] files;
			if (filter == null) {
				files = root.listFiles();
			} else {
				files = root.listFiles(filter);
			}

			if (files == null) {
				return 0;
			}

			// Loop through all the files
			for (int z=0; z<files.length; z++) {

				if (files[z].isDirectory())	{
					ts += getTotalSize(files[z], filter);
				} else {
					ts += files[z].length();
				}

			}// For loop ends
		} else {
			ts += root.length();
		}

		return ts;
	}// Method ends

	public static File findExistingAncestor (File dir) {		
		if (dir == null) {
			return null;
		}

		// At most 10,000 ancestors are examined; the threshold breaks out
		// in case an improbable but theoretical endless loop arises
		
		int iterations = 0;		
		File parent;		
		for (;;) {
			if (iterations++ >= 10000) {
				return null;
			}
			
			if (dir.exists()) {
				return dir;
			}
			
			parent = dir.getParentFile();	
			if (parent == null) {
				// We traversed all the ancestors, did not find anything
				return null;
			}
			dir = parent;
		}
	}
	
	
	/**
	 * Recursively deletes the specified directory and all its sub-directories
	 * @param dir The directory to be deleted
	 * @return true if the directory itself was deleted successfully, false otherwise. A 
	 * false is returned if the input file does not exist, is not a directory or
	 * the directory could not be deleted (for example because some of its
	 * contents could not be deleted).  
	 */
	public static boolean deleteRecursively (File dir) {
		
		boolean rv = false;
		
		if (!dir.exists()) {
			return rv;
		}
		
		if (dir.isDirectory()) {
        File[] files = dir.listFiles();
        for (int i=0; i<files.length; i++) {
        	if (files[i].isDirectory()) {
        		deleteRecursively(files[i]);
        	}
        	files[i].delete();
        }
        return dir.delete();
		}
		
		return rv;
	}
	

	public static void main (String in[]) {


		List<String> list = listRelativePathsMatching (new File (StringDecoder.decode("")), "", StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$

		if (list.size() == 0) {
			System.out.println (StringDecoder.decode("")); //$NON-NLS-1$
		}
		
		for (int i=0; i<list.size(); i++) {
			System.out.println(list.get(i).toString());
		}

	}


	/**
	 * Deletes the files accepted by the filter, recursing into sub directories.
	 * Every directory visited is deleted as well if it has become empty
	 * @param dir The file or directory to process
	 * @param filter Decides which files get deleted, can be null to delete all files
	 * @return Number of files and bytes deleted, or null if the input does not exist
	 */
	public static FlaggedConfig deleteMatchingFiles (File dir, FilenameFilter filter) {

		if (!dir.exists()) {
			return null;
		}

		File [] files;
		int totalFiles = 0;
		long totalBytes = 0;
		
		if (filter == null) {
			filter = new FilenameFilter() {
				public boolean accept (File dir, String name) {
					return true;
				}
			};
		}

		if (dir.isDirectory()) {

			files = dir.listFiles();

			for (int z=0; z<files.length; z++) {					
				if (files[z].isDirectory()) {
					
					FlaggedConfig x = deleteMatchingFiles (files[z], filter);
					
					totalFiles += x.getTotalFiles();
					totalBytes += x.getTotalBytes();
					
				} else if (filter.accept (dir, files[z].getName())) {
					
					long size = files[z].length();
					if (files[z].delete()) {
						totalFiles++;
						totalBytes += size;
					}
				}
			}

			// Delete directory itself
			dir.delete();
		}
		
		return new  FlaggedConfig (totalFiles, totalBytes);
	}

	
	
	/**
	 * Helper method used to copy one entry
	 * 
	 * @param fromFile The entry to be copied
	 * @param toFile destination where the entry will be copied to, an intermediate path is
	 * built if necessary
	 * @param failures [in/out] A list of the paths of those files/folders that could not be copied
	 * @return 1 if a file was copied successfully, the number of files copied for a
	 * directory, 0 otherwise
	 */
	private static int copyEntry (File fromFile, File toFile, List<String> failures) {
		// Note that we do not care for success through the recursive calls. Any error will result in 
		// adding to failures and that will be detected anyway
		if (fromFile.isDirectory()) {
			return copyDirectory (fromFile, toFile, failures);			
		} else if (fromFile.isFile()) {			
			if (FileInfoTool.createFileOperations().copyFile (fromFile, toFile)) {
				return 1;				
			} else if (failures != null) {
				failures.add (fromFile.getAbsolutePath ());
			}
		}
		
		return 0;
	}
	
	/**
	 * Indicates if the input file is a directory and that directory is empty 
	 * @param dir The directory to check
	 * @return true of the input is a directory and it is empty. False is returned
	 * if the input is not a directory or listing it results in a null list (for
	 * example, permission denied)
	 */
	public static boolean isEmptyDirectory (File dir) {
		if (dir == null || !dir.isDirectory()) {
			return false;
		}
		
		File [] list;
		if ((list = dir.listFiles()) == null) {
			// Most likely we dont have the permissions to get a list of all the
			// files
			return false;
		}
		
		if (list.length == 0) {
			return true;
		}

		return false;				
	}
	
	
	/**
	 * Generates a listing of all the files
	 * @param file The directory to list
	 * @param out Stream where output will be written
	 */
	@SuppressWarnings("resource")
	public static void writeDirectoryListing (File file, OutputStream out) throws IOException {
		if (file == null || !file.exists()) {
			out.write (StringDecoder.decode("").getBytes()); //$NON-NLS-1$
			out.flush();
			return;
		}
		
		File [] list;
		if ((list = file.listFiles()) == null) {
			// Most likely we don't have the permission to read the directory
			// contents
			out.write (StringDecoder.decode("").getBytes()); //$NON-NLS-1$
			out.flush();
			return;
		}
		
		out.write ((StringDecoder.decode("") + file.getAbsolutePath() + StringDecoder.decode("")).getBytes()); //$NON-NLS-1$ //$NON-NLS-2$
		
		int totalF = 0, totalD = 0, totalO = 0;
		long totalSize = 0;

		for (int i=0; i<list.length; i++) {
			
			out.write ( (ByteCodec.pad (ByteCodec.formatTime (list[i].lastModified()), 23, ' ') +  
					(list[i].isDirectory()?StringDecoder.decode("") : StringDecoder.decode("")) +
					ByteCodec.pad (ByteCodec.formatBytes (list[i].length()), 16, ' ') + " " +  
							list[i].getName() + "\r\n" ).getBytes() );       
		
			if (list[i].isFile()) {
				totalF++;
				totalSize += list[i].length();
			} else if (list[i].isDirectory()) {
				totalD++;
			} else {
				totalO++;
			}
		}
		
		out.write ((
				StringDecoder.decode("") + 
				totalF + 
				StringDecoder.decode("") + 
				ByteCodec.pad (ByteCodec.formatBytes (totalSize), 16, ' ') + 
				StringDecoder.decode("") + 
				StringDecoder.decode("") +
				totalD + 
				StringDecoder.decode("") + 
				ByteCodec.pad (ByteCodec.formatBytes (file.getFreeSpace()), 16, ' ') + 
				StringDecoder.decode("") + 
				StringDecoder.decode("") + 
				totalO +  
				StringDecoder.decode("")).getBytes()); //$NON-NLS-1$
		out.flush();
	}	
	
	/**
	 * Copies all the files from source directory into destination directory,
	 * recursing into sub directories
	 * @param srcDir Source directory where we find the source files
	 * @param destDir Destination directory where files will be created
	 * @param errors [in/out] List of strings where error occurred.
	 * @return Number of files copied 
	 */
	public static int copyDirectory (File srcDir, File destDir, List<String> errors) {		
		if (!srcDir.exists ()) {
			if (errors != null) {
				errors.add (srcDir.getAbsolutePath ());
			}
			return 0;
		}
		
		if (!destDir.exists ()) {
			if (!destDir.mkdirs ()) {
				if (errors != null) {
					errors.add (destDir.getAbsolutePath ());
				}	
				return 0;
			}
		}	
		
		String [] listing;
		File dest, src;
		int totalCopied = 0;
		
		if ((listing = srcDir.list()) == null) {
			if (errors != null) {
				errors.add (srcDir.getAbsolutePath ());
			}	
			return 0;
		}
		
		for (String path : listing) {
			
			src = new File (srcDir, path);
			dest = new File (destDir, path);
						
			totalCopied += copyEntry (src, dest, errors);
		}
		
		return totalCopied;
	}	
	
	/**
	 * Reports if the input directory is a root directory i.e. it has the capacity to
	 * hold other directories (like C:\ for windows and / for unix/linux) 
	 * @param input The File to check
	 * @return True if the File is a root directory, false otherwise
	 */
	public static boolean isRootDirectory (File input) {
		
		File []roots;
		
		if ((roots = File.listRoots()) == null || roots.length == 0) {
			return false;
		}
		
		


	    for (int x = 0; x<roots.length; ++x) {
				if (roots[x].equals (input)) {
					return true;
				}				
	    } 
	    return false;
	}
	
	
	/**
	 * Returns the number of files under the input root directory 
	 * @param root The root directory
	 * @param tree If true then the entire tree is considered in the count, otherwise
	 * only the files directly under the root are counted
	 * @param filter Only files that get accepted by this filter shall get added to count
	 * @return Number of files found
	 */
	public static long getFileCount (File root, boolean tree, FilenameFilter filter) {
		long fileCount = 0;
		
		if (root.isDirectory()) {
			
			File [] files;
			if (filter == null) {
				files = root.listFiles();
			} else {
				files = root.listFiles(filter);
			}
			
			if (files == null) {
				return 0;
			}
			
			// Loop through all the files
			for (int z=0; z<files.length; z++) {
				
				if (files[z].isDirectory() && tree) {
					fileCount += getFileCount (files[z], tree, filter);
				} else if (files[z].isFile()) {					
					fileCount++;
				}
			
			}// For loop ends
		} else if (root.isFile()) {
			fileCount++;
		}
		
		return fileCount;
	}

	/**
	 * Sorts an array of files, directories first
	 * @param files An array of File objects that should be sorted
	 * @return Input array sorted
	 */
	public static File [] sortFiles (File [] files) {
		if (files == null) {
			return null;
		}
		
		Arrays.sort(files, new Comparator<File> () {
			public int compare (File o1, File o2) {
				return o1.isDirectory()?(o2.isDirectory()?o1.compareTo (o2):-1):(o2.isDirectory()?1:o1.compareTo (o2));
			}
		});
		
		return files;
	}
	
	
	/**
	 * Returns the sum of total bytes and number of files under a directory
	 * @param root The directory whose summary we need
	 * @param filter Only entries accepted by this filter are considered, can be null
	 * @param savePath If true then the summary of every sub directory is kept as well
	 * @return Summary
	 */
	public static FolderStats getFolderSummaryDetailed (File root, FilenameFilter filter, boolean savePath) {
		
		FolderStats card = new FolderStats (0,0);
		
		if (!root.exists()) {
			return card;
		}
		
		if (root.isDirectory()) {

			File [] files;
			if (filter == null) {
				files = root.listFiles();
			} else {
				files = root.listFiles(filter);
			}

			if (files == null) {
				return card;
			}
			
			FolderStats result;
			// Loop through all the files
			for (int z=0; z<files.length; z++) {

				if (files[z].isDirectory())	{
					
					result = getFolderSummaryDetailed (files[z], filter, savePath);
					
					// Since we got a directory
					result.incrementFolders();
					
					if (savePath) {
						card.addDeeperFolder(files[z], result);
					}
					
					card.addAnother(result);	
					
				} else {
					// Since we got a file
					card.incrementFiles();
					card.incrementBytes(files[z].length());
				}
			}
		} else  {
			// Since we got a file
			card.incrementFiles();
			card.incrementBytes(root.length());
		}
		
		return card;
	}	
	
	
	/**
	 * Get an appropriate file filter that can be used to filter files based on 
	 * their modified time
	 * @param time The reference time
	 * @param modifier Specify -1 to filter files modified before that time, specify 
	 * 0 to filter files modified at the time, and specify 1 to filter files
	 * that were modified after time 
	 * @return An appropriate Filter
	 */
	public static FileFilter modifiedTimeFilter (final long time, final int modifier) {

		return new FileFilter () {
			public boolean accept (File pathname) {				
				if (modifier == -1 && pathname.lastModified () < time) {
					return true;
				} else if (modifier == 0 && pathname.lastModified () == time) {
					return true;
				} else if (modifier == 1 && pathname.lastModified () > time) {
					return true;
				} else {
					return false;
				}	
			}
		};

	}
	
	public static FlaggedConfig deleteFiltered (File dir, FileFilter filter) {

		if (!dir.exists()) {
			return null;
		}

		File [] files;
		int totalFiles = 0;
		long totalBytes = 0;
		
		if (filter == null) {
			filter = new FileFilter() {
				public boolean accept (File pathname) {	
					return true;
				}
			};
		}

		if (dir.isDirectory()) {

			files = dir.listFiles();

			for (int z=0; z<files.length; z++) {					
				if (files[z].isDirectory()) {
					
					FlaggedConfig x = deleteFiltered (files[z], filter);
					
					totalFiles += x.getTotalFiles();
					totalBytes += x.getTotalBytes();
					
				} else if (files[z].isFile() && filter.accept (files[z])) {
					
					long size = files[z].length();
					if (files[z].delete()) {
						totalFiles++;
						totalBytes += size;
					}
				}
			}

			// Delete directory itself
			dir.delete();
		}
		
		return new FlaggedConfig (totalFiles, totalBytes);
	}	
}
