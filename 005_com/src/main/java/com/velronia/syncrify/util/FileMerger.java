package com.velronia.syncrify.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.synamerge.DeltaMerger;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.PatternFileFilter;
import com.velronia.commons.util.fileio.FileSystemProbe;
import com.velronia.commons.util.zip.ZipSettings;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** 
 * Create one backup file given a list of segments. A segment can hold the whole file
 * or the changes of a file, and segments are applied one after the other to build
 * up the requested version.
 */
public class FileMerger {

	/**
	 * Merge the segments of a backup file until a certain version is attained and write the
	 * result to the output file. If a full copy of the requested version exists, it is used directly.
	 * 
	 * @param file the primary file
	 * @param output the file that receives the merged content
	 * @param version Merge up to this version
	 * @return null on success, otherwise an error message
	 */
	public String mergeFiles (File file, File output, int version) {
		
		// Find all segments of the given file and add them to a list. If there are no segments, there's nothing to merge	
		List<FileVersion> segments 	= listSegments (file, false); 
		if (segments == null) {
			return unnamed.F.c("") + file;
		}
		
		// If a full copy of this version exists, just use it
		File singleVersion = FileVersion.buildFileName(file, version, 1);
				
		if (singleVersion.exists()) {
			if (output.exists()) {
				output.delete();
			}
			if (FileSystemProbe.createOperations().copyFile(singleVersion, output) == false) {
				String msg = unnamed.F.c("") + singleVersion.getAbsolutePath() + unnamed.F.c("") + output.getAbsolutePath();
				LoggingFW.log(40000, this, msg);
				return msg;
			} 
			return null;
		}
		
		List<String> intermediates = new ArrayList<String>();
		
		// The original file is never modified; the results are written to intermediate files 		
		File curFile 		= file;
		File newFile 		= new File(file.getAbsolutePath() + unnamed.F.c(""));
		intermediates.add(newFile.getAbsolutePath());
		
		// Apply all of the segments at or above the version that we are looking for  
		for (int i = 0; i < segments.size(); i ++) {
			
			if (segments.get(i).getVersion() >= version) {
				DeltaMerger deltaMerger 	= new DeltaMerger();
				
				try {
					if (segments.get(i).getKind() > 0) {
						deltaMerger.applyDelta(deltaMerger.computeChecksums(curFile, segments.get(i).getKind()), segments.get(i).getKind(), segments.get(i).versionedFile(file), curFile, newFile);
						curFile = newFile;
					} else if (segments.get(i).getKind() == 0) {
						CommonUtil.copyFile(curFile, newFile, segments.get(i).getTimestamp());
						curFile = newFile;
					} else {
						deleteFiles(intermediates);
						String msg = unnamed.F.c("") + file.getAbsolutePath();
						LoggingFW.log(40000, this, msg);
						return unnamed.F.c("");
					}
				} catch (IOException ioe) {
					deleteFiles(intermediates);
					LoggingFW.log(40000, this, ioe.getMessage());
					return unnamed.F.c("") + ioe.getMessage();
				}		
				
				// We've calculated the content of a version. The next version will be applied 
				// on top of it, so the result goes into a new file
				if (segments.get(i).getVersion() != version) {
					newFile = new File(file.getAbsolutePath() + unnamed.F.c("") + i);
					intermediates.add(newFile.getAbsolutePath());
				}
			}
			LoggingFW.log(10000, unnamed.F.c(""), unnamed.F.c("") + segments.get(i).getVersion() + unnamed.F.c("") + segments.get(i).getTimestamp());
		}
		
		if (newFile.exists()) {
			if (output.exists()) {
				output.delete();
			}
			
			if (FileSystemProbe.createOperations().copyFile(newFile, output) == false) {
				LoggingFW.log(40000, this, unnamed.F.c("") + newFile.getAbsolutePath() + unnamed.F.c("") + output.getAbsolutePath());
			}
		}
		deleteFiles(intermediates);
		return null;
	}	
	
	/**
	 * Deletes all parts of the given file
	 */
	public static void deleteParts (File nonSegmentFile) {
		List<File> list = listParts (nonSegmentFile);
		for (File file : list) {
			file.delete();
		}
	}
	
	public static FilenameFilter partFilter (String fileName) {
		String quotedName = escapeRegex(fileName);
		PatternFileFilter filter = new PatternFileFilter ();
		filter.setUseRegex(true);
		filter.setMode(3);
		filter.addInclude(quotedName + FileVersion.getSuffix());	
		return filter;
	}
	
	public static FilenameFilter defaultPartFilter () {
		PatternFileFilter filter = new PatternFileFilter ();
		filter.setUseRegex(true);
		filter.setMode(3);
		filter.addInclude(FileVersion.getSuffix());	
		return filter;
	}	

	/**
	 * @return list of all parts stored next to the given file, or null if it has no parent folder
	 */
	public static List<File> listParts (File nonSegment) {
		File dir = nonSegment.getParentFile();
		if (dir == null) {
			return null;
		}
		String pattern = nonSegment.getName() + unnamed.F.c("") + FileVersion.getSuffix();
		if (ZipSettings.isSupportedVendor()) {
			return FileSystemProbe.createOperations().listFiles(dir, pattern);
		} else {
			File[] files = dir.listFiles(partFilter(nonSegment.getName()));
			return Arrays.asList(files);
		}
	}

	private void deleteFiles(List<String> fileNames) {
		for (int i = 0; i < fileNames.size(); i ++) {
			new File (fileNames.get(i)).delete();
		}
	}
	
	
	/**
	 * @return List of all segments associated with a primary backed up file
	 */
	public List<FileVersion> listSegments (File file, boolean sortByBaseTimeStamp) {
		
		if (!file.exists()) {
			return null;
		}
		
		List<FileVersion> list = new ArrayList<FileVersion>();
		
		FilenameFilter filter = partFilter (file.getName());		
		File[] files = file.getParentFile().listFiles(filter);
		if (files == null) {
			return null;
		}
		for (int i = 0; i < files.length; i ++) {
			try {
				FileVersion fv = new FileVersion (files[i].getName());
				fv.setBaseTime(files[i].lastModified());
				if (files[i].getName().startsWith(file.getName())) {
					list.add(fv);
				}
			} catch (InvalidInputException iie) {
				LoggingFW.log (40000, this, iie.getMessage());
			}
		}
		
		if (sortByBaseTimeStamp) {
			Collections.sort(list, new Comparator<FileVersion>() {
				@Override
				public int compare(FileVersion o1, FileVersion o2) {
					if (o2.baseTime < o1.baseTime) {
						return -1;
					} else if (o2.baseTime > o1.baseTime) {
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

	private static String escapeRegex(String text) {
		if (text == null) {
            return null;
        }
        if (text.length() == 0) {
            return "";
        }
        StringBuffer sb = new StringBuffer(text.length() + 20);
        char[] chars = text.toCharArray();
        
        for (int i = 0; i < chars.length; i ++ ) {
            boolean isRegex = false;
        	
            switch (chars[i]) {
            case '+':
            case '[':
            case ']':
            case '(':
            case ')':
            case '{':
            case '}':
            case '$':
            case '?':
            case '.':
            case '|':
            	isRegex = true;
            	break;
            }
            
            if (isRegex) {
            	sb.append('\\').append(chars[i]);
            } else {
            	sb.append(chars[i]);
            }
        }
        return sb.toString();
    }
	
	
	/**
	 * Creates a filter that matches the wildcard and skips part files and markers.
	 * Without a wildcard everything else is accepted.
	 */
	public static FilenameFilter namedPartFilter (String wildcard) {
		PatternFileFilter filter = new PatternFileFilter ();
		filter.setUseRegex(true);
		filter.setMode(3);
		
		if (wildcard == null || wildcard.length() <= 0) {
			filter.addExclude(FileVersion.getSuffix());	
			filter.addExclude(SyncDeleteCleaner.getDeleteMarker());	
			filter.addExclude(SyncDeleteCleaner.getSecondaryMarker());	
			filter.setDefaultAccept(true);
		} else {
			filter.addInclude(filter.wildcardToRegex(wildcard));
			filter.setAcceptDirectories(true);
			filter.addExclude(FileVersion.getSuffix());	
			filter.addExclude(SyncDeleteCleaner.getDeleteMarker());	
			filter.addExclude(SyncDeleteCleaner.getSecondaryMarker());	
		}
		return filter;
	}
}
