package com.velronia.commons.util;

import com.velronia.commons.util.fileio.FileIOFactory;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class DirectoryIO {

	/**
	 * Copy sourceDir to targetDir (non-recursive, that is, targetDir will contain all children from source dir but not source dir itself)<br/>
	 * <b>Example.</b> If there are three files in source directory: one.txt, two.txt and three.txt, then targetDir will contain only these
	 * three files; target directory will not have sourceDir within it.
	 * 
	 * @param sourceDir
	 * @param targetDir
	 * @param errors
	 * @return
	 */
	public static int copyDirectory(File sourceDir, File targetDir, List<String> errors) {
		// Find the total number of files/folders copied
		if (!sourceDir.exists()) {
			// A missing source is recorded in 'errors' when a list is given, and nothing is
			// copied. A null 'errors' makes every failure in this method and in copyChildDir
			// silent.
			if (errors != null) {
				errors.add(sourceDir.getAbsolutePath());
			}
			return 0;
		}

		if (!targetDir.exists()) {
			// An existing target is reused as is. Files already in it are overwritten or left in
			// place, depending on what copyFile does.
			if (!targetDir.mkdirs()) {
				// targetDir does not exist. You tried to create it, but it did not exit
				if (errors != null) {
					errors.add(targetDir.getAbsolutePath());
				}
				
				return 0;
			}
		}

		// Only regular files are counted. Directories themselves add nothing, so copying a tree of
		// 3 folders holding 5 files returns 5.
		int totalFiles = 0;

		String[] sFiles = sourceDir.list();
		// list() returns null when the source is not a directory or cannot be read, so a regular
		// file passed as sourceDir ends up here.
		if (sFiles == null) {
			if (errors != null) {
				errors.add(sourceDir.getAbsolutePath());
			}

			return 0;
		}

		for (String oneFile: sFiles) {
			File one = new File(sourceDir, oneFile);
			totalFiles += copyChildDir(one, new File(targetDir, oneFile), errors);
		}

		return totalFiles;
	}

	/**
	 * Returns the number of files copied under 'source'. An entry that is neither a file nor a
	 * directory returns 0 and adds nothing to 'errors'.
	 */
	private static int copyChildDir(File source, File target, List<String> errors) {
		if (source.isDirectory()) {
			// Create all required folders and copy sub-folder contents
			return copyDirectory(source, target, errors);
		} else if (source.isFile()) {
			if (!FileIOFactory.createFileIO().copyFile(source, target)) {
				if (errors != null) {
					errors.add(source.getAbsolutePath());
				}
			} else {
				return 1;
			}
		}

		return 0;
	}
	
	/**
	 * Deletes given directory. Returns false if 'directory' does not exit.
	 *
	 * @param directory - Delete this directory
	 * @return true if 'directory' was deleted successfully. If 'directory' is an empty directory, the method will return true.
	 */
	public static boolean delete(File directory) {
		// Stays false when 'directory' is a regular file, which is then left untouched.
		boolean result = false;
		
		if ( !directory.exists() ){
			return false;
		}
		
		if ( directory.isDirectory() ){
			File files[] = directory.listFiles();
			// Children are removed before the parent because File.delete() fails on a non-empty
			// directory. After the recursive call, files[i].delete() removes the now-empty
			// subfolder itself.
			for ( int i = 0 ; i < files.length ; i++ ){
				if ( files[i].isDirectory() ){
					delete( files[i] );
				}
				
				files[i].delete();
			}
			result = directory.delete();
		}
		
		return result;
	}
	
	/**
	 * Deletes given directory. Returns null if 'directory' does not exit.
	 *
	 * @param directory - Delete this directory, and everything within it, recursively
	 * @param filter - Delete files and folders matching specified filter
	 * @return a holder object containing the total number of files and total amount of bytes that were deleted from folder
	 */
	public static DirDeleteHolder delete(File directory, FileFilter filter ){
		// Returns null, not an empty holder, for a missing path. The recursive call below relies
		// on listFiles() returning only existing entries.
		if ( !directory.exists() ){
			return null;
		}

		int deleteCount = 0;
		long byteCount = 0;

		// A null filter means every file is deleted.
		if ( filter == null ){
			filter = new FileFilter(){
				public boolean accept(File pathname) {
					return true;
				}
			};
		}

		if ( directory.isDirectory() ){
			File files[] = directory.listFiles();

			for ( int i = 0 ; i < files.length ; i++ ){
				// Subfolders are always descended into. The filter is tested only on regular
				// files.
				if ( files[i].isDirectory() ){
					DirDeleteHolder deeperHolder = delete( files[i], filter );

					deleteCount += deeperHolder.getTotalFiles();
					byteCount   += deeperHolder.getTotalBytes();
				} else if ( files[i].isFile() ){
					// Found a file, check whether it matches filter criteria
					if ( filter.accept( files[i] ) ){
						long thisFileSize = files[i].length();
						if ( files[i].delete() ){ // There is a non-zero chance that delete() could fail
							byteCount += thisFileSize;
							deleteCount++;
						}
					}
				}
			}

			// This succeeds only if the folder is now empty. When the filter kept any file, this
			// folder and each of its ancestors stay, and the return value does not report that.
			directory.delete();
		}

		DirDeleteHolder result = new DirDeleteHolder( deleteCount, byteCount );

		return result;
	}
	
	/**
	 * Deletes given directory. Returns null if 'directory' does not exit.
	 *
	 * @param directory - Delete this directory, and everything within it, recursively
	 * @param filter - Delete files and folders matching specified filter
	 * @return a holder object containing the total number of files and total amount of bytes that were deleted from folder
	 */
	public static DirDeleteHolder delete(File directory, FilenameFilter filter ){

		if ( !directory.exists() ){
			return null;
		}

		int deleteCount = 0;
		long byteCount = 0;

		if ( filter == null ){
			filter = new FilenameFilter(){
				public boolean accept(File dir, String name) {
					return true;
				}
			};
		}

		// Unlike the FileFilter version, every non-directory entry is offered to the filter here,
		// and the filter receives the parent folder plus the bare name.
		if ( directory.isDirectory() ){
			File files[] = directory.listFiles();

			for ( int i = 0 ; i < files.length ; i++ ){
				if ( files[i].isDirectory() ){
					DirDeleteHolder deeperHolder = delete( files[i], filter );

					deleteCount += deeperHolder.getTotalFiles();
					byteCount   += deeperHolder.getTotalBytes();
				} else {
					// Found a file, check whether it matches filter criteria
					if ( filter.accept( directory, files[i].getName() ) ){
						long thisFileSize = files[i].length();
						if ( files[i].delete() ){ // There is a non-zero chance that delete() could fail
							byteCount += thisFileSize;
							deleteCount++;
						}
					}
				}
			}

			directory.delete();
		}

		DirDeleteHolder result = new DirDeleteHolder( deleteCount, byteCount );

		return result;
	}
	
	/**
	 * Get a FileFilter object describing which files are older than a given date
	 *
	 * @param date The base date against which comparison must be done
	 * @param relativity -1 = file is older
	 *                    0 = file and base date are the same
	 *                    1 = file is newer
	 * @return
	 */
	public static FileFilter getFileFilterByDate(final long date, final int relativity) {
		// Any relativity other than -1, 0 or 1 accepts nothing. The comparison is exact to the
		// millisecond, so 0 matches only an identical timestamp.
		FileFilter filter = new FileFilter(){
			public boolean accept(File pathname) {
				if ( relativity == -1 && pathname.lastModified() < date ){
					return true;
				} else if ( relativity == 0 && pathname.lastModified() == date ){
					return true;
				} else if ( relativity == 1 && pathname.lastModified() > date ){
					return true;
				}

				return false;
			}};

		return filter;
	}

	/**
	 * Counts the files contained in the given folder. If 'folder' is a regular file, it counts as one.
	 *
	 * @param folder - Get file count from this folder
	 * @param recursive - Also count files in deeper folders
	 * @param filter - Count only entries matching this filter
	 * @return the total number of files found
	 */
	public static long getFileCount(File folder, boolean recursive, FilenameFilter filter ){

		// The filter passed to listFiles also applies to subfolders, so a folder whose name the
		// filter rejects is neither counted nor descended into. Folders are never counted
		// themselves.
		long result = 0;

		if ( folder.isDirectory() ){
			File files[] = null;
			if ( filter == null ){
				// Filenamefilter is not provided
				files = folder.listFiles();
			} else {
				// An unreadable folder yields null and counts as 0.
				files = folder.listFiles( filter );
			}
			if ( files == null ){
				// Weird
				return 0;
			}

			for ( int i = 0 ; i < files.length ; i++ ){
				if ( files[i].isDirectory() && recursive){
					result += getFileCount(files[i], recursive, filter);
				} else if ( files[i].isFile() ){
					result++;
				}
			}
		} else if ( folder.isFile() ){
			result++;
		}

		return result;
	}
	
	/**
	 * Given a path, this method finds the first valid segment. Consider the example of c:\apache\application\html.<br>
	 * If the given input parameter is 'c:\apache\application\classes', then this method returns 'c:\apache\application'.<br>
	 * If the given input parameter is 'c:\apache\host1\conf', then this method returns 'c:\apache'.<br>
	 * If the given input parameter is 'z:\conf\etc', then this method returns null.
	 *
	 * @param deeperPath
	 * @return
	 */
	public static File getFirstValidFileInPath(File deeperPath) {
		// Usual cases
		if ( deeperPath == null ){
			// Walks up one parent at a time until an existing path is found. For example, a/b/c
			// where only a exists returns a. The 10000 cap bounds the loop. getParentFile()
			// returning null at the top ends it early, and the method then returns null.
			return null;
		}

		// Full length check
		for ( int i = 0 ; i < 10000 ; i++ ){
			if ( deeperPath.exists() ) {
				return deeperPath;
			}

			deeperPath = deeperPath.getParentFile();
			if ( deeperPath == null ) {
				break;
			}
		}

		return null;
	}

	/**
	 * Given a folder path, get the total number of files contained within it and total file size.
	 *
	 * @param directory - Get file count from this folder
	 * @param filter - Deal only with files matching filter condition
	 * @return Total number of files in this folder, and also it's deeper folders
	 */
	public static DirectoryMetadata getFolderMetadata(File directory, FilenameFilter filter) {
		// The short forms below default to no per-folder details and no viewer.
		return getFolderMetadata( directory, filter, false );
	}

	public static DirectoryMetadata getFolderMetadata(File directory, FilenameFilter filter, boolean detailed ){
		return getFolderMetadata( directory, filter, detailed, null );
	}

	public static DirectoryMetadata getFolderMetadata(File directory, FilenameFilter filter, boolean detailed, DirectoryIOViewer viewer ){

		// A missing path yields zero counts rather than null.
		DirectoryMetadata result = new DirectoryMetadata(0,0);

		if ( !directory.exists() ){
			return result;
		}

		if ( directory.isDirectory() ){
			File files[] = null;
			if ( filter == null ){
				// Filenamefilter is not provided
				files = directory.listFiles();
			} else {
				// Folders rejected by the filter are skipped entirely, along with their contents.
				files = directory.listFiles( filter );
			}
			if ( files == null ){
				// Weird
				return result;
			}

			for ( int i = 0 ; i < files.length ; i++ ){
				if ( files[i].isDirectory() ){
					DirectoryMetadata temp = getFolderMetadata( files[i], filter, detailed, viewer );
					// The subfolder is counted before merging. For example, root/a/b gives root a
					// folder total of 2 and 'a' a total of 1.
					temp.incrementFolders();
					if ( detailed ){
						result.addDeeperFolder( files[i], temp );
					}
					result.addAnother( temp );
				} else {
					// A file the viewer reports as matching is left out of both the file and byte
					// totals.
					if ( viewer == null || !viewer.matchingFileFound(files[i]) ){
						result.incrementFiles();
						result.incrementBytes(files[i].length());
					}
				}
			}
		} else {
			// A path that is a regular file counts as one file of its own length.
			result.incrementFiles();
			result.incrementBytes( directory.length() );
		}

		return result;
	}
	
	/**
	 * Returns the size of the contents within the given folder.
	 *
	 * @param folder
	 * @param filter
	 * @return
	 */
	public static long getFolderSize(File folder, FilenameFilter filter) {

		// Returns only the total of file lengths. A non-directory path returns its own length,
		// which is 0 for a missing path.
		long result = 0;

		if ( folder.isDirectory() ){
			File files[] = null;
			if ( filter == null ){
				// Filenamefilter is not provided
				files = folder.listFiles();
			} else {
				files = folder.listFiles( filter );
			}
			if ( files == null ){
				// Weird
				return 0;
			}

			for ( int i = 0 ; i < files.length ; i++ ){
				if ( files[i].isDirectory() ){
					result += getFolderSize( files[i], filter );
				} else {
					result += files[i].length();
				}
			}
		} else {
			result += folder.length();
		}

		return result;
	}

	/**
	 * Determines whether a given folder is empty or not
	 *
	 * @param folder
	 * @return true if folder is empty, false otherwise
	 */
	public static boolean isFolderEmpty( File folder ) {
		// Null, a regular file, a missing path, and a folder that cannot be listed all return
		// false.
		if (  folder == null || !folder.isDirectory() ){
			// Not a dir, not empty
			return false;
		}

		File kids[] = null;

		kids = folder.listFiles();
		if ( kids == null ){
			return false;
		} else {
			if ( kids.length == 0 ){
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Determines whether a given folder is the root of the file system
	 * @param folderRoot
	 * @return true if 'folderRoot' is a root
	 */
	public static boolean isRoot(File folderRoot) {
		File roots[] = File.listRoots();
		if ( roots == null || roots.length == 0 ){
			// Weird, no point in continuing
			return false;
		}

		for ( int i = 0 ; i < roots.length ; i++ ){
			// File.equals compares path names, not the disk. A root given through a relative or
			// non-canonical path does not match.
			if ( roots[i].equals( folderRoot ) ){
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Obtain a list of sub-directories within a given 'startingPoint'.
	 * For example, if you have the following directory tree:<br><br>
	 * <pre>
	 *   /usr/local
	 *    /bin
	 *     /hello
	 *    /classes
	 *     /com
	 *      /abc
	 *      /xyz
	 *        /two
	 *      /qwe
	 *        /three
	 *         /four
	 *         /five
	 *    /n11
	 *    /n22
	 *    /tuo
	 *      /six
	 *    /zero
	 * </pre>
	 *
	 * listSubDirectories(new File("/usr/local"), "/") will return:<br>
	 * <ul>
	 *     <li>bin
	 *     <li>bin/hello
	 *     <li>classes
	 *     <li>classes/com
	 *     <li>classes/com/abc
	 *     <li>classes/com/xyz
	 *     <li>classes/com/xyz/two
	 *     <li>classes/com/qwe
	 *     <li>classes/com/qwe/three
	 *     <li>classes/com/qwe/three/four
	 *     <li>classes/com/qwe/three/five
	 *     <li>n11
	 *     <li>n22
	 *     <li>tuo
	 *     <li>tuo/six</li>
	 *     <li>zero</li>
	 * </ul>
	 *
	 * @param startingPoint - start listing subdirectories in this folder
	 * @param fieldSeparator - Delimiter used to separate file and path. For example, use "/" on Linux platforms and "\\" on Windows machines
	 *
	 * @return
	 */
	public static List<String> listSubDirectories(File startingPoint, String fieldSeparator){
		return listSubDirectories(startingPoint, fieldSeparator, null);
	}

	/**
	 * Obtain a list of sub-directories within a given 'startingPoint'. <br>
	 * To understand the output of this method, look at listSubDirectories(File, String)
	 *
	 * @param startingPoint
	 * @param fieldSeparator
	 * @param filterRegex
	 * @return
	 */
	public static List<String> listSubDirectories(File startingPoint, String fieldSeparator, String filterRegex ){

		// Parents are listed before their descendants, and each level follows the order
		// listFiles() returns.
		List<String> answer = new ArrayList<String>(20);

		if ( startingPoint == null || !startingPoint.exists() ){
			return answer;
		}

		File children[] = startingPoint.listFiles();

		for ( int i = 0 ; i < children.length ; i++ ){
			if ( children[i].isDirectory() ){

				String dirName = children[i].getName();
				if ( filterRegex == null){
					answer.add( dirName );
				} else {
					// The regex is tested against each folder's own name only. Descendants are
					// collected regardless, so if only b matches in a/b, the result still holds
					// "a/b".
					if ( dirName.matches(filterRegex) ){
						answer.add( dirName  );
					}
				}

				// Descendant paths are relative to 'startingPoint' and joined with the given
				// separator.
				List<String> grandChildren = listSubDirectories( children[i], fieldSeparator, filterRegex );
				for ( int g = 0 ; g < grandChildren.size() ; g++ ){
					String oneGC = grandChildren.get( g );
					if ( oneGC != null && oneGC.length() > 0 ){
						answer.add( dirName + fieldSeparator + oneGC );
					}
				}
			}
		}

		return answer;
	}

	public static void main(String arg[]) {
		List<String> answer = listSubDirectories( new File("/tutorial/bcb/"), "/", "asdfasdfasdfasdf");
		if (answer.size() == 0) {
			System.out.println("Did not return any folders matching your criteria");
		}
		for (int i = 0; i < answer.size(); i++) {
			System.out.println(answer.get(i).toString());
		}
	}
	
	/**
	 * Write what the DOS "dir" command prints on the console to 'out'.
	 * Useful for printing messages like "16 Dir(s) 1,207,685,324,800 bytes free"
	 *
	 * @param path
	 * @param out
	 * @throws IOException
	 */
	public static void printDir(File path, OutputStream out) throws IOException {
		if( path == null || !path.exists() ) {
			out.write("Invalid path".getBytes());
			out.flush();

			return;
		}

		File children[] = path.listFiles();
		if ( children == null ) {
			out.write("Unable to access path".getBytes());
			out.flush();

			return;
		}

		// These 21 spaces indent the footer lines under the listing.
		final String TAB = "                     ";
		final String CRLF = "\r\n";

		String header = "Directory of " + path.getAbsolutePath() + CRLF + CRLF;
		out.write(header.getBytes());

		int fileCount = 0;
		int folderCount = 0;
		int otherCount = 0;
		long totalFileSize = 0;
		for ( int i = 0 ; i < children.length ; i++ ) {
			// The date is padded to 23 characters and the size to 16. The 7-character DIR marker
			// and its blank alternative keep the name column aligned.
			String oneLine = TGlob.padStringR( TGlob.formatDate(children[i].lastModified()), 23, ' ') +
							 (children[i].isDirectory() ? " <DIR> " : "       ") +
							 TGlob.padStringR( TGlob.formatNumber(children[i].length()), 16, ' ') + " " +
							 children[i].getName() + CRLF;

			out.write( oneLine.getBytes() );

			// Folder lengths appear in their line but are not added to the byte total. Entries
			// that are neither files nor folders go to "Other object(s)".
			if ( children[i].isFile() ){
				totalFileSize += children[i].length();
				fileCount++;
			} else if ( children[i].isDirectory() ){
				folderCount++;
			} else {
				otherCount++;
			}
		}

		// Lines end in CRLF on every platform, and all text is encoded with the platform default
		// charset.
		String footer = TAB + fileCount + " File(s) " + TGlob.padStringR(TGlob.formatNumber(totalFileSize)+"", 16, ' ') + " bytes        " + CRLF +
						TAB + folderCount + " Dir(s) " + TGlob.padStringR(TGlob.formatNumber(path.getFreeSpace())+"", 16, ' ') + " bytes free   " + CRLF +
						TAB + otherCount  + " Other object(s) " + CRLF;

		out.write(footer.getBytes());
		out.flush();
	}

	/**
	 * Sort a list of files such that all folders are on the top, and all files are on the bottom.<br>
	 * <b>Example input</b>
	 * <ul>
	 *    <li>/etc/ssh</li>
	 *    <li>/etc/host.conf</li>
	 *    <li>/etc/init.d</li>
	 *    <li>/etc/fstab</li>
	 * </ul>
	 * 
	 * <b>Example output</b>
	 * <ul>
	 *    <li>/etc/init.d</li>
	 *    <li>/etc/ssh</li>
	 *    <li>/etc/fstab</li>
	 *    <li>/etc/host.conf</li>
	 * </ul>
	 *
	 * @param listFiles
	 * @return
	 */
	public static File[] sort(File[] listFiles) {
		// Sorts the given array in place and returns the same array.
		if ( listFiles == null ){
			return null;
		}

		// Directories come first, then files. Each group is ordered by File.compareTo, which
		// compares path names.
		Arrays.sort( listFiles, new Comparator<File>(){
			public int compare(File o1, File o2) {
				if ( o1.isDirectory() ){
					if ( o2.isDirectory() ){
						return o1.compareTo(o2);
					} else {
						return -1;
					}
				} else {
					if ( o2.isDirectory() ){
						return 1;
					} else {
						return o1.compareTo( o2 );
					}
				}
			}} );

		return listFiles;
	}
}
