package com.velronia.syncrify.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.synamerge.ChecksumBlock;
import com.velronia.commons.synamerge.DeltaSyncEngine;
import com.velronia.commons.util.FileFilterRules;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.fileio.FileInfoTool;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.zip.JvmZipSupport;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 
 * This class makes it easy to figure out what versions of a file are available
 * and to retrieve versions of a given file
 * 
 */
public class FileVersions {

	/**
	 * The FileFilter returned allows us to determine if a file is a version of
	 * another file.
	 * 
	 * @return A FileFilter for Syncrify file versions
	 */
	public static FilenameFilter getVersionFilter() {
		FileFilterRules ff = new FileFilterRules();
		ff.setRegexMode(true);
		ff.setFileType(3);
		ff.addInclude(FileVersion.getVersionPattern());
		return ff;
	}

	/**
	 * Delete a set of files as specified in the list
	 * 
	 * @param list List of files to delete
	 */
	private void deleteFiles(List<String> list) {
		for (int i = 0; i < list.size(); i++) {
			File f = new File(list.get(i));
			f.delete();
		}
	}

	/**
	 * This method returns a FileFilter that matches a wildcard string and
	 * rejects version files. If <code>fileNameWithoutVersionExtensions</code>
	 * is a null or an empty string, a filter accepting any file that is not a
	 * version file is returned.
	 * 
	 * @param fileNameWithoutVersionExtensions wildcard string
	 * @return a filter object
	 */
	public static FilenameFilter getMatchingFilter(String fileNameWithoutVersionExtensions) {

		FileFilterRules ff = new FileFilterRules();
		ff.setRegexMode(true);
		ff.setFileType(3);

		if (fileNameWithoutVersionExtensions == null || fileNameWithoutVersionExtensions.length() <= 0) {
			// Accept anything that is not excluded
			ff.addExclude(FileVersion.getVersionPattern());
			ff.addExclude(DeletedFileCleaner.getDescription());
			ff.addExclude(DeletedFileCleaner.getTag());
			ff.setDefaultAccept(true);
			return ff;
		}

		// Accept only the requested file name pattern
		String reqPattern = ff.wildcardToPattern(fileNameWithoutVersionExtensions);
		ff.addInclude(reqPattern);
		ff.setAcceptDirectories(true);

		// Reject all versions and the deleted file cleaner files
		ff.addExclude(FileVersion.getVersionPattern());
		ff.addExclude(DeletedFileCleaner.getDescription());
		ff.addExclude(DeletedFileCleaner.getTag());
		return ff;
	}

	/**
	 * If the file passed in exists, returns a list of files that are
	 * versions of this file. This checks the <i>current</i> directory only
	 * 
	 * @param baseTargetFile
	 * @param sortedBySize
	 * @return A list of versions of the specified file. If
	 *         <code>sortedBySize</code> is <code>true</code>, they are ordered
	 *         by size in descending order, otherwise in their natural order.
	 */
	public List<FileVersion> listVersions(File baseTargetFile, boolean sortedBySize) {
		if (!baseTargetFile.exists()) {
			return null;
		}
		File[] files;
		List<FileVersion> list = new ArrayList<FileVersion>();

		// get the target file's parent directory
		File parentFile = baseTargetFile.getParentFile();

		// list the version-files in this directory
		files = parentFile.listFiles(getVersionNameFilter(baseTargetFile.getName()));

		if (files == null) {
			return null; // not a directory
		}

		// add these files to my list
		for (int i = 0; i < files.length; i++) {
			try {
				FileVersion fv = new FileVersion(files[i].getName());
				fv.setSize(files[i].lastModified());
				if (files[i].getName().startsWith(baseTargetFile.getName())) {
					list.add(fv);
				}
			} catch (InvalidInputException iie) {
				LoggingFW.log(40000, this, iie.getMessage()); 
			}
		}

		if (sortedBySize) {
			Collections.sort(list, new Comparator<FileVersion>() {
				@Override
				public int compare(FileVersion f1, FileVersion f2) {
					if (f2.size < f1.size) {
						return -1;
					} else if (f2.size > f1.size) {
						return 1;
					}
					return 0;
				}
			});
		} else {
			Collections.sort(list);
		}
		return list;
	}

	/**
	 * Deletes all version files of the specified file. This checks the
	 * <i>current</i> directory only
	 * 
	 * @param targetFile
	 */
	public static void deleteVersions(File targetFile) {
		List<File> list = listVersionFiles(targetFile);
		for (File f: list) {
			f.delete();
		}
	}

	/**
	 * Finds all related versions of the <code>baseFile</code> and applies
	 * them to the file in order to recreate a "revision" -- target version of
	 * the file.
	 * 
	 * @param baseFile File whose revisions should be applied
	 * @param targetFile Resulting file
	 * @param revision Revision number to apply.
	 * @return null on success, otherwise an error message.
	 */
	public String applyVersions(File baseFile, File targetFile, int revision) {

		// --get all the versions of this file
		List<FileVersion> list = listVersions(baseFile, false);
		if (list == null) {
			return unnamed.G.L("") + baseFile;
		}

		// -- if a version file for the requested revision exists, move it
		// to the target file
		File versionFile = FileVersion.buildVersionedFile(baseFile, revision, 1);
		if (versionFile.exists()) {
			if (targetFile.exists()) {
				targetFile.delete();
			}

			if (FileInfoTool.createDefault().moveFile(versionFile, targetFile) == false) { // Can't move the file
				String err = unnamed.G.L("") + versionFile.getAbsolutePath() + unnamed.G.L("") + targetFile.getAbsolutePath();
				LoggingFW.log(40000, this, err); 
				return err;
			}
			return null;
		}

		// create work files and apply the versions one after another

		int i = 0;
		List<String> deletedFiles = new ArrayList<String>();
		File fileToOperateOn = baseFile;

		File workDestFile = new File(baseFile.getAbsolutePath() + unnamed.G.L(""));
		deletedFiles.add(workDestFile.getAbsolutePath());

		for (i = 0; i < list.size(); i++) {
			FileVersion fv = list.get(i);

			// versions older than the requested revision are not applied
			if (fv.getRevision() >= revision) {
				try {
					// based on the type of version file, combine it
					// with the current file in order to obtain the next file.
					DeltaSyncEngine se = new DeltaSyncEngine();

					if (fv.getType() > 0) {
						ChecksumBlock[] blkarr = se.computeBlocks(fileToOperateOn, fv.getType());
						se.mergeFiles(blkarr, fv.getType(), fv.tagFile(baseFile), fileToOperateOn, workDestFile);

					} else if (fv.getType() == 0) {
						FileUtil.copyFile(fileToOperateOn, workDestFile, fv.getTimestamp());

					} else { // unsupported version type
						deleteFiles(deletedFiles);
						LoggingFW.log(40000, this, unnamed.G.L("") + baseFile.getAbsolutePath());
						return unnamed.G.L("");
					}

					// the result becomes the input of the next version
					fileToOperateOn = workDestFile;

					// if have not yet reached required revision, use a new
					// work file for the next result
					if (fv.getRevision() != revision) {
						workDestFile = new File(baseFile.getAbsolutePath() + unnamed.G.L("") + i);
						deletedFiles.add(workDestFile.getAbsolutePath());
					}

				} catch (IOException ioe) {
					deleteFiles(deletedFiles);
					LoggingFW.log(40000, this, ioe.getMessage());
					return unnamed.G.L("") + ioe.getMessage(); 
				}
			}
			LoggingFW.log(10000, unnamed.G.L(""), 
					unnamed.G.L("") + fv.getRevision() + unnamed.G.L("") + fv.getTimestamp());
		}

		// -- if the work file exists, it becomes the target file
		if (workDestFile.exists()) {

			// delete the target-file, if it exists
			if (targetFile.exists()) {
				targetFile.delete();
			}

			// move the result to destination location
			if (FileInfoTool.createDefault().moveFile(workDestFile, targetFile) == false) {
				LoggingFW.log(40000, this,
						unnamed.G.L("") + workDestFile.getAbsolutePath() + unnamed.G.L("")
								+ targetFile.getAbsolutePath());
			}
		}

		// delete the work files
		deleteFiles(deletedFiles);

		return null;
	}
	
	
	private static String escapeRegex(String name) {
		
	    // escapes the characters $ . | ? + ( ) [ ] { }
	    if (name == null) {
	        return null;
	    } else if (name.length() == 0) {
	        return "";
	    }
	    StringBuffer buffer = new StringBuffer(name.length() + 20);
	    char[] chars = name.toCharArray();
	    for (int i=0; i < chars.length; i++) {
	    	char ch = chars[i];
	        switch (ch) {
	            case '$':
	            case '.':
	            case '|':
	            case '?':
	            case '+':
	            case '(':
	            case ')':
	            case '[':
	            case ']':
	            case '{':
	            case '}':
	                buffer.append('\\');
	                buffer.append(chars[i]);
	                break;     
	            default:
	                buffer.append(chars[i]);
	                break;
	        }
	    }
	    return buffer.toString();
	}
	
	/**
	 * Returns a {@link FilenameFilter} that only selects backup files for the
	 * specified version of the file.
	 * 
	 * @param fileNameWithoutVersionExtensions Returns a {@link FilenameFilter}
	 *            to detect backup versions of a file with the given name.
	 * @return {@link FilenameFilter}
	 */
	public static FilenameFilter getVersionNameFilter(final String fileNameWithoutVersionExtensions) {
		
		String newpat = escapeRegex (fileNameWithoutVersionExtensions);
		
		FileFilterRules ff = new FileFilterRules();
		ff.setRegexMode(true);
		ff.setFileType(3);
		ff.addInclude(newpat + FileVersion.getVersionPattern());

		return ff;
	}

	/**
	 * Finds the backup files of the file. Returns <code>null</code> if the
	 * file has no parent directory.
	 * 
	 * @param file Returns a list of backup files of this {@link File}
	 * @return A {@link File} list of the backup files.
	 */
	public static List<File> listVersionFiles(File file) {
		File parentFile = file.getParentFile();
		if (parentFile == null) {
			return null;
		}

		String name = file.getName() + unnamed.G.L("") + FileVersion.extension;
		if (JvmZipSupport.isNonStandardJvm()) {
			FileInfoTool fit = FileInfoTool.createDefault();
			return fit.listMatchingFiles(parentFile, name);
		}
		return Arrays.asList(parentFile.listFiles(getVersionNameFilter(file.getName())));
	}
}
