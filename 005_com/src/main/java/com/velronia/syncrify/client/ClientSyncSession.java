/*
 * Builds a list of local folders and then synchronizes each one with the server, folder by folder.
 * The scan step walks the folders and writes one record per folder (absolute path, file count,
 * subfolder count, large-file count) to a temporary state file. For a full scan this runs on a
 * background thread. At the same time, the calling thread reads those records back in
 * processPendingFiles and, for each folder, posts a request and transfers the entries the server
 * lists. The two threads coordinate through entryCount and finished: the reader never reads past
 * the number of records announced and sleeps in waitForBacklog while the scanner is still running.
 * encode and decode map paths between the source and target prefixes set up by the constructor.
 * Transfers run either inline or through a TaskQueue that calls back into handle.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.transfer.PathEncoder;
import com.velronia.commons.transfer.TransferListener;
import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.FileHelper;
import com.velronia.commons.util.FilterFactory;
import com.velronia.commons.util.NameFilter;
import com.velronia.commons.util.PlatformInfo;
import com.velronia.commons.util.QueueTask;
import com.velronia.commons.util.TaskQueue;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.fileio.FileCheckerFactory;
import com.velronia.commons.util.fileio.FileTypeChecker;
import com.velronia.commons.util.fileio.FolderErrorStore;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.protocol.ErrorResponse;
import com.velronia.syncrify.protocol.FileEntry;
import com.velronia.syncrify.protocol.FileListResponse;
import com.velronia.syncrify.protocol.ForwardTransferHandler;
import com.velronia.syncrify.protocol.RemoteDeleteReq;
import com.velronia.syncrify.protocol.RemoteDeleteResponse;
import com.velronia.syncrify.protocol.Response;
import com.velronia.syncrify.util.ReservedNames;
import unnamed.StringDecoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Scans the local folders, records one entry header per folder in a state file
 * and then synchronizes every recorded folder with the server.
 */
public class ClientSyncSession implements PathEncoder, TaskHandler {

	/**
	 * Set by computePathPrefixes. encode swaps sourcePrefix for targetPrefix and decode reverses
	 * it; both are blankValue when the source and target folders have the same absolute path.
	 */
	private String sourcePrefix, targetPrefix;
	/**
	 * Used by sendPathTree to drop restricted or reserved nodes unless the client configuration
	 * says to ignore file type rules.
	 */
	private FileTypeChecker fileTypeChecker;
	/**
	 * localRoot is the source folder that the background scan starts from. stateFile is the
	 * temporary record file that the scan writes and processPendingFiles reads; runSync creates it
	 * and deletes it at the end.
	 */
	private File localRoot, stateFile;
	private JobConfig jobConfig;
	/**
	 * May be null, in which case sendPathTree and sendSingleFile only log and skip nothing.
	 * sendPathTree looks up encoded paths and sendSingleFile looks up absolute paths.
	 */
	private List<String> skipList;
	/**
	 * fileCount totals the files seen by both scan methods and is logged when the background scan
	 * ends. entryCount counts records written to the state file plus folders that transferEntry
	 * pushes for later work; processPendingFiles compares its read count against it. updatedCount
	 * counts transfers with a positive result and is reset per folder in transferEntry.
	 */
	private int fileCount, entryCount, updatedCount = 0;
	/**
	 * stopped ends the processing loop once a stop request is seen. finished is set when the scan
	 * step has written its last record, so readers stop waiting for more.
	 */
	private boolean stopped, finished;
	/**
	 * Non-blank patterns are turned into a mode-2 filter that skips whole folders during scanning.
	 */
	private String excludePattern;
	private StatusReporter statusReporter;
	private TransferListener progressListener;
	/**
	 * Null when the queue cannot be created; queueTransfer then handles every task inline and
	 * transferEntry skips waiting on it.
	 */
	private TaskQueue taskQueue;
	
	private static final String blankValue = "";
	/**
	 * Threshold in megabytes for counting a file as large in sendPathTree. It is read from a
	 * system property through CommonUtils.parseInt, with 50 as the fallback argument. At 50 the
	 * limit is 1048576 × 50 = 52428800 bytes, the same fixed limit sendFileTree uses.
	 */
	private static final int largeFileMb = CommonUtils.parseInt(System.getProperty(blankValue, StringDecoder.xorDecode("")), 50);
	
	/**
	 * Encodes the name and removes the leading relativeName portion from it.
	 */
	private String toRelativePath(String name, String relativeName) {
		// Works on the encoded name, so relativeName must be in target-side form for the prefix
		// lengths to line up.
		name = encode(name);
		// A name no longer than the prefix has no relative part, so blankValue is returned instead
		// of letting substring fail.
		if(name.length() <= relativeName.length()) return blankValue;
		// Unless one of the two suffix tests matches, one extra character after the prefix is
		// dropped too. For example, with prefix "/t" the name "/t/a/b" then becomes "a/b".
		if(!relativeName.endsWith(StringDecoder.xorDecode("")) && !relativeName.endsWith(blankValue)) {
			name = name.substring(relativeName.length() + 1);
		} else {
			name = name.substring(relativeName.length());
		}
		
		
		// The Windows-only CommonUtils.replace adjusts the characters of the relative part before
		// it goes into a request.
		if(PlatformInfo.isWindows()) name = CommonUtils.replace(name, StringDecoder.xorDecode(""), blankValue);
		
		return name;
	}

	/**
	 * Writes the entry headers of the selected paths.
	 * @return Number of files found under the selected paths.
	 * @throws VelroniaException 
	 */
	private long sendSelectedPaths( DataOutputStream os, PathSelection nodes )  throws VelroniaException {
		// Each selected node yields at most one record, because sendFileTree is called without
		// recursion.
		Iterator<String> it = nodes.iterator();
		long fileCount = 0;
		while(it.hasNext()) {
			String node = it.next();
			// Blank entries in the selection are ignored rather than mapped to the target root.
			if(node.trim().length() == 0) continue;
			String relativePart = blankValue;
			
			String lRoot = jobConfig.getTargetFolder().getAbsolutePath();
			// Only text after the first '/' is used, and only when that '/' is not at index 0. For
			// example, "root/docs/a" gives index 4 and relative part "docs/a", resolved under the
			// target folder; a node with no '/' maps to the target folder itself.
			int inx = node.indexOf('/');
			if(inx > 0) {
				if(node.length() <= inx) {
					LoggingFW.log(30000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+node+StringDecoder.xorDecode(""));
					continue;
				}
				relativePart = node.substring(inx+1);
			}
			File f = (inx > 0)?  new File( lRoot, relativePart) : new File( lRoot );
			// Files are counted before the record is attempted, so a folder that then fails with
			// code 100 still adds to the returned total.
			fileCount += FileHelper.countFiles( f, false, null );

			try {
				sendFileTree( os, f, false, 0 );
			} catch( VelroniaException se) {
				// Code 100 is what sendFileTree throws for a folder with a stored error or an
				// unreadable listing. Such folders are logged and skipped so the other selections
				// still go out; any other error ends the whole selection.
				if(se.getErrorCode() == 100) {
					LoggingFW.log(30000, this, StringDecoder.xorDecode("")+f.getAbsolutePath()+StringDecoder.xorDecode("")+se.getMessage());
					continue;
				}
				throw se;
			}
		}

		return fileCount;
	}

	/**
	 * Writes the entry header of a folder and, if requested, of its subfolders.
	 * @throws VelroniaException 
	 */
	private void sendFileTree( DataOutputStream os, File folder, boolean recurse, int depth) throws VelroniaException {

		// dirCount, origFileCount and csDirCount describe this folder alone; only the field
		// fileCount accumulates across calls.
		java.io.File[] fList;
		int dirCount = 0, origFileCount = 0, csDirCount = 0;
		
		/*
		 *	Check against exclude pattern to skip entire folders
		 */
		if(folder.isDirectory() &&		
						( excludePattern != null && excludePattern.trim().length() > 0) && 
							! new FilterFactory().createFilter(excludePattern, 2).accept(folder, blankValue)) {
			LoggingFW.log(10000, blankValue, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+ folder.getAbsolutePath() + StringDecoder.xorDecode("")+excludePattern);
			return;
		}
		
		LoggingFW.log(10000, blankValue, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+folder.getAbsolutePath());
		
		// For sync types 2 and 1 a missing folder is created first, so listFiles below returns an
		// empty array instead of null.
		if(!folder.exists() && (jobConfig.getSyncType() == 2 || jobConfig.getSyncType() == 1)) {
			folder.mkdirs();
		}
		
		// A stored error message for the folder aborts it with code 100 before listing, which
		// sendSelectedPaths treats as skippable.
		String folderError = new FolderErrorStore().readErrorMessage(folder);
		if(folderError != null) {
			String tnow = CommonUtils.timestamp(); 
			String msg = StringDecoder.xorDecode("")+folder.getAbsolutePath()+StringDecoder.xorDecode("")+tnow+StringDecoder.xorDecode("")+folderError+StringDecoder.xorDecode("");
			throw new VelroniaException(msg, 100);
		}

		fList = folder.listFiles();
		// listFiles returns null when the folder cannot be listed; this is also reported as code
		// 100.
		if(fList == null) {
			throw new VelroniaException(StringDecoder.xorDecode("")+folder.getAbsolutePath()+StringDecoder.xorDecode(""), 100);
		}
		
		LoggingFW.log(10000, blankValue, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+fList.length);
		for(int i=0; i<fList.length; i++) {
			File f = fList[i]; 
			if( fList[i].isDirectory()) {

				dirCount++;

				// Subfolders are always counted, but they get their own records only when
				// recursion is on. A failure inside one subfolder is logged and does not stop its
				// siblings.
				if(recurse) {
					try {
						sendFileTree( os, fList[i], recurse, depth+1);
					} catch (VelroniaException e) {
						LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + e.getMessage());
					}
				}
				
			} else {	// File
				fileCount++;
				origFileCount++;
				
				// Files above 50 MB
				if( f.length() > 52428800L ) {
					// 52428800 bytes is 50 × 1048576, a fixed limit here where sendPathTree uses
					// largeFileMb.
					csDirCount++;
				}
			}
			
		}
		
		LoggingFW.log(10000, blankValue, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+fileCount);
		
		// The record is written after any recursion returns, so subfolder records come before
		// their parent in the state file.
		writeEntryHeader(os, folder, origFileCount, dirCount,	csDirCount);
}


	private boolean sendSingleFile( DataOutputStream os ) throws VelroniaException {
		// Proceeds only when a single-file path is configured and it is not a regular file; that
		// path is then scanned as a folder below.
		if( jobConfig.getSingleFile() == null || jobConfig.getSingleFile().isFile()) return false;

		File f; f = jobConfig.getSingleFile(); 
		
		if( f != null ) {
			
			if ( os == null ) return false;
			
			String absFilePath = null;
			absFilePath = f.getAbsolutePath() ; 
			
			if( absFilePath == null ) return false;
	
			// Publishes the current activity so status displays show which path is being scanned.
			ClientConfig2.getInstance().setActivity(StringDecoder.xorDecode("")+absFilePath);
			
			if( statusReporter.isAborted()) return false;
	
			if( skipList == null ) {
				LoggingFW.log(30000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode(""));
			} else if( skipList.contains( absFilePath ) ) {
				// A single path on the skip list ends the run with an exception instead of writing
				// an empty state file.
				throw new VelroniaException(StringDecoder.xorDecode(""));
			}
			
			// The path is decoded back to the source side before scanning, and
			// jobConfig.isRecursive decides whether subfolders get records too.
			sendFileTree( os, new File( decode( absFilePath ) ),	jobConfig.isRecursive(), 0);
	
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Picks one of four ways to fill the state file: a single path, nothing selected, a partial
	 * selection, or a full tree scan. The first three complete on the calling thread and set
	 * finished before returning. The full scan returns at once while a thread writes records, so
	 * the caller can begin processing records while they are still being written.
	 */
	public void startTransfer( final DataOutputStream os, PathSelection nodes) throws VelroniaException {
		
		if( sendSingleFile( os )) {
			try {
				// Closing the stream ends the state file, so the reader's next readUTF fails and
				// its loop stops.
				os.close();
			} catch( IOException ioe ) {
				LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + ioe.getMessage(), ioe); }
			finished = true;
			return;
		}

		if( (nodes != null) && nodes.isEmpty() == false ) {
			// With nothing selected, the state file is left empty and progress is reported as
			// zero.
			if( nodes.isNothingSelected()) {
				// No files selected
				finished = true;
				
				try {
					os.close();
				} catch( IOException ioe ) {
					LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + ioe.getMessage(), ioe); }

				statusReporter.setProgress(jobConfig, 0);
				return;
			}

			if( nodes.isPartial() ) {
				// Send only selected
				long fc = sendSelectedPaths( os, nodes );
				try {
					os.close();
				} catch( IOException ioe ) {
					LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + ioe.getMessage(), ioe); }
				// The file total from the selected paths is passed on as the progress total,
				// narrowed from long to int.
				statusReporter.setProgress(jobConfig, (int) fc );
				
				finished = true;
				return;
			}
		}
		
		/*
		 * Scans the directory tree in a separate thread.
		 */
		Runnable runnable = new Runnable() {
			public void run() {
				// i records how many steps succeeded, so the error log in the catch block shows
				// where the thread stopped.
				int i = 0; 
				try {
					Thread.currentThread().setName(StringDecoder.xorDecode(""));
					// Scans from localRoot with rootRecursive true; the returned count is the
					// number of files in all records and becomes the progress total.
					int fc = sendPathTree(os, localRoot, true);
					i++;
					LoggingFW.log(10000, blankValue, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+fc);
	
					statusReporter.setProgress(jobConfig, fc);
					i++;
					try {
						os.close();
					} catch( IOException ioe ) {
						LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + ioe.getMessage(), ioe); }
	
					i++;
					statusReporter.endSync();
					i++;
					// finished is set only after the stream is closed, so a reader that sees it
					// true will find every record in the file. If any step throws, finished stays
					// false, and processPendingFiles waits only until an abort or waitForBacklog's
					// timeout.
					ClientConfig2.getInstance().setScanComplete(true);	// All done
					finished = true;
					
					LoggingFW.log(10000, blankValue, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+localRoot+StringDecoder.xorDecode("")+fileCount+StringDecoder.xorDecode("")+entryCount);					
					
				} catch( Throwable e2) {
					LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+i+StringDecoder.xorDecode("")+e2.getMessage());
				}
			}
		};

		// startSync is called on the calling thread before the scan thread starts; the thread
		// calls endSync after closing the state file.
		statusReporter.startSync();
		Thread t = new Thread(runnable);
		t.start();
	}

    /**
     * Writes the entry headers of the folder and its subfolders.
     *
     * @return Number of files found
     */
    private int sendPathTree(DataOutputStream os, File f, boolean rootRecursive) {

		// count is the number of files in this whole subtree, returned to the parent. fileCount,
		// dirCount and csDirCount describe this folder alone and go into its record.
		int count = 0, fileCount = 0, dirCount = 0, csDirCount = 0;
		
		if( f == null || os == null ) return 0;
		
		String node = f.getAbsolutePath();
		if( node == null ) return 0;

		// The skip list, type rules, exclude filter and reserved-name checks all look at the
		// encoded, target-side path, not the local source path.
		String relativeNodePath = encode(node);

		if(rootRecursive) {
			LoggingFW.log(10000, blankValue, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+relativeNodePath);
		}
		
		if( skipList == null ) {
			LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode(""));
		} else {
			if( skipList.contains( relativeNodePath ) ) {
				return 0;
			}
		}

		// A File built from the encoded path; it is only used for name checks and never listed in
		// these checks.
		File file; file = new File( relativeNodePath );
		
		/*
		 * Make sure the node is allowed by the server. Otherwise, bypass it
		 */
		if(!ClientConfig.getInstance().isIgnoreFileTypeRules()) {
			if(fileTypeChecker.isRestricted(file) || fileTypeChecker.isReserved(file) ) {
				// The same skip is logged at a lower level when a system property matches a fixed
				// string, and at a higher level otherwise.
				if( System.getProperty(blankValue, blankValue).equalsIgnoreCase(StringDecoder.xorDecode(""))) {
					LoggingFW.log(10000, blankValue, AppInfo.getInstance().formatCount() + f.getAbsolutePath()+StringDecoder.xorDecode(""));
				} else {
					LoggingFW.log(20000, this, AppInfo.getInstance().formatCount() + f.getAbsolutePath()+StringDecoder.xorDecode(""));
				}
				return 0;
			}
		}
		

		/*
		 * Filter against exclude value
		 */
		{
			file = new File(relativeNodePath);

			if( excludePattern != null && excludePattern.trim().length() > 0) {
				FilterFactory filter = new FilterFactory();
				NameFilter fe = filter.createFilter(excludePattern, 2);
				if(fe.accept( file, blankValue ) == false) {
					LoggingFW.log(10000, blankValue, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+file.getAbsolutePath()+StringDecoder.xorDecode("")+excludePattern);
					return 0;
				}
			}
			
			// Reserved names are checked on the last path element only.
			if(ReservedNames.isReserved(file.getName()) ) {
				LoggingFW.log(10000, blankValue, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+file.getName()+StringDecoder.xorDecode(""));
		    	return 0;
		    }
			
		}
		
		ClientConfig2.getInstance().setActivity(StringDecoder.xorDecode(""));
		
		// An abort stops the scan at every level, because each recursive call returns 0 here.
		if(statusReporter.isAborted()) return 0;
		
		// A plain file at this level is not recorded unless the root is mapped; count is still 0
		// at this point.
		if( f.isDirectory() == false && !jobConfig.isRootMapped()) {
    		LoggingFW.log(30000, this, AppInfo.getInstance().formatCount() + f.getAbsolutePath() + StringDecoder.xorDecode(""));
    		return count;
		}
		 

		File[] fList; 
		// fList is null when the folder cannot be listed
		if(jobConfig.isRootMapped() && rootRecursive) {
			File nf = new File(relativeNodePath);
			fList = nf.listFiles();
		} else {
			fList = f.listFiles();
		}
		
		// An unreadable folder becomes a FileRecord of type 6 in the error log, with the stored
		// folder error text if there is one, and contributes no files.
		if(fList == null ) {
			String folderError = new FolderErrorStore().readErrorMessage(f);
			if(folderError == null ) {
				LoggingFW.log(30000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+encode(f.getAbsolutePath())+StringDecoder.xorDecode(""));
				new FileRecord(encode(f.getAbsolutePath()), 6, 0L, 0L).report(jobConfig.getErrorLog(), statusReporter.getErrorCollector());
				return 0;
			} else {
				String tnow = CommonUtils.timestamp(); 
				String msg = StringDecoder.xorDecode("")+encode(f.getAbsolutePath())+StringDecoder.xorDecode("")+tnow+StringDecoder.xorDecode("")+folderError+StringDecoder.xorDecode("");
				LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + msg);
				String errorText = Messages.getInstance().format(StringDecoder.xorDecode(""), encode(f.getAbsolutePath()), tnow);
				FileRecord fr = new FileRecord(errorText, 6, 0L, 0L);
				fr.report(jobConfig.getErrorLog(), statusReporter.getErrorCollector());
				return 0;
			}
		}

		for (int i = 0; i < fList.length; i++) {
			// On non-Windows platforms, child names with leading or trailing spaces may be renamed
			// first, so the rest of the loop works with the renamed file.
			File ifile = normalizeFileName(fList[i]);
			if (ifile.isDirectory()) {
				File ff = ifile;
				// Children listed through a mapped root carry target-side paths; decoding them
				// turns them back into source paths before recursion.
				if( jobConfig.isRootMapped() && rootRecursive ) {
					String root = decode(ifile.getAbsolutePath());
					ff = new File(root);
				}
				dirCount++;
				// Child subtrees are scanned first and their file counts add to count, so a
				// parent's return value covers all its descendants. For example, a root with 2
				// files and one subfolder with 3 files writes (3,0) for the subfolder, then (2,1)
				// for the root, and returns 5.
				count += sendPathTree(os, ff, false );
				ClientConfig2.getInstance().incrementScannedFolders();
			} else {	// File
				
				// A file larger than largeFileMb megabytes raises the folder's large-file count.
				// processPendingFiles uses that count to decide whether to transfer the folder
				// serially.
				if( ifile.length() > (1048576L * largeFileMb)) {
					// 1048576 = 1024 * 1024
					csDirCount++;
				}
				
				this.fileCount++;
				fileCount++;
				count++;
				
				ClientConfig2.getInstance().incrementScannedFiles();
			}
		}
		
		if(LoggingFW.isDebugEnabled(blankValue)) {
			LoggingFW.log(10000, blankValue, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+f.getAbsolutePath()+StringDecoder.xorDecode("")+fileCount + StringDecoder.xorDecode("")+dirCount);
		}
		
		// Written after the loop, so the state file holds folders in post-order and the top-level
		// folder comes last.
		writeEntryHeader(os, f, fileCount, dirCount,	csDirCount);
		
	    return count;
	}

	/**
	 * Writes one entry header (path and counts) to the state file.
	 */
	private void writeEntryHeader( DataOutputStream os, File f, int fileCount, int dirCount, int csDirCount ) {
		// The record layout is writeUTF(path), then three writeInt values. processPendingFiles
		// must read them back in the same order.
		try {
			if(LoggingFW.isDebugEnabled(blankValue)) {
				LoggingFW.log(10000, blankValue, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+f.getAbsolutePath()+StringDecoder.xorDecode("")+fileCount + StringDecoder.xorDecode("") +dirCount);
			}
			// writeUTF throws UTFDataFormatException, which is an IOException, for paths over
			// 65535 encoded bytes. The catch below then logs it and no record is counted.
			os.writeUTF( f.getAbsolutePath() );
			os.writeInt( fileCount );
			os.writeInt( dirCount );
			os.writeInt( csDirCount);			// Large files
			// The counter goes up only after all four fields are written, so readers never wait
			// for a record that was only partly written.
			incrementEntryCount();
			os.flush();
		} catch( IOException ioe ) {
			LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + ioe.getMessage(), ioe);
		}
	}

	/**
	 * Replaces the source prefix of a local path with the target prefix.
	 * Returns the name unchanged if no prefixes are set, or null on failure.
	 */
	@Override
	public String encode( String name ) {
		// With no prefixes every path is the same on both sides.
		if( sourcePrefix.length() == 0 ) return name;

		try {
			// In a mapped root, the root itself maps to the target prefix plus a fixed suffix,
			// compared without regard to case.
			if( jobConfig.isRootMapped() && name.equalsIgnoreCase( sourcePrefix )) {
				return this.targetPrefix + StringDecoder.xorDecode("");
			} else {
				// The first sourcePrefix.length() characters are removed without checking that
				// they match. For example, sourcePrefix "/home/a/" and targetPrefix "/mnt/b/" turn
				// "/home/a/x/y" into "/mnt/b/x/y".
				return this.targetPrefix + name.substring( sourcePrefix.length() );
			}
		} catch( Exception e ) {
			LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+targetPrefix+StringDecoder.xorDecode("")+name+StringDecoder.xorDecode("")+sourcePrefix+StringDecoder.xorDecode("")+e.getMessage(), e);
			// Callers get null when the name is shorter than the prefix or is null.
			return null;
		}
	}


	/**
	 * Waits until more entries have been written than processedBlobs, or until the timeout expires.
	 */
	private void waitForBacklog( int processedBlobs ) {
		// The timeout comes from a system property parsed with Integer.parseInt, so a non-numeric
		// value throws NumberFormatException. Each loop step sleeps about one second, so the value
		// roughly counts seconds.
		int timeout = Integer.parseInt( System.getProperty(StringDecoder.xorDecode(""),StringDecoder.xorDecode("")));

		for(int i=0; i<timeout; i++) {
			
			if(finished) return;
			
			ClientConfig2.getInstance().setActivity(StringDecoder.xorDecode(""));
			
			if(statusReporter.isAborted()) return;
			
			// Returns once entryCount exceeds processedBlobs. For example, processPendingFiles
			// passes pathCount + 1, so after reading 3 records it waits until entryCount is at
			// least 5, or until the scan is finished.
			if( entryCount > processedBlobs ) {
				return;
			} else {
				
				try {
					// An interrupt is only logged; the loop keeps polling until one of its exit
					// conditions is met.
					Thread.sleep( 1000 );	
				} catch(InterruptedException ie ) {
					LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + ie.getMessage(), ie);
				}
			}
		}

		LoggingFW.log(30000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+timeout+ StringDecoder.xorDecode(""));
		
	}

	public ClientSyncSession(final JobConfig jobConfig, TransferListener progressListener, StatusReporter statusReporter) {
		super();
		
		stopped = false;
		finished = false;
		fileTypeChecker = FileCheckerFactory.createOperations(); 
		fileCount = 0;
		// Starts at zero so processPendingFiles's first waitForBacklog(0) waits for the first
		// record.
		entryCount = 0;								// Incremented in writeEntryHeader()
		localRoot = jobConfig.getSourceFolder();
		skipList = jobConfig.getSkipList(); 				// May be null
		this.jobConfig = jobConfig;
		this.progressListener = progressListener;
		this.statusReporter = statusReporter;
		
		excludePattern = jobConfig.getExcludePattern();
		
		try {
			// The queue calls back into handle for each task; its thread count is the same value
			// queueTransfer checks before using it.
			taskQueue = new TaskQueue(this, ClientConfig.getInstance().getThreadCount());
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+e.getMessage());
			taskQueue = null;
		}
		
		// Must follow the jobConfig assignment, because computePathPrefixes reads
		// jobConfig.isRootMapped; encode and decode depend on the prefixes it sets.
		computePathPrefixes( jobConfig.getSourceFolder(), jobConfig.getTargetFolder() ); 
		LoggingFW.log(10000, blankValue, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+localRoot.getAbsolutePath());
	}

	
	/**
	 * Synchronized because both the scan thread (writeEntryHeader) and the processing thread
	 * (transferEntry) raise the count.
	 */
	private synchronized void incrementEntryCount() {
		this.entryCount++;
	}

	/**
	 * Replaces the target prefix of a name with the source prefix.
	 * Returns the name unchanged if no prefixes are set or on failure.
	 */
	@Override
	public String decode( String rpmName ) {

		// The inverse of encode: removes targetPrefix.length() characters and puts sourcePrefix in
		// front. For example, "/mnt/b/x/y" becomes "/home/a/x/y" with the prefixes used for
		// encode.
		if( sourcePrefix.length() == 0 ) return rpmName;

		try {

			return sourcePrefix + rpmName.substring( targetPrefix.length() );
		} catch( Exception e ) {
			LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+targetPrefix+StringDecoder.xorDecode("")+rpmName+StringDecoder.xorDecode("")+sourcePrefix+StringDecoder.xorDecode("")+e.getMessage(), e);
			// Unlike encode, a failure returns the input unchanged instead of null.
			return rpmName;
		}
	}

	/**
	 * Queue entry holding the job configuration and the file entry to transfer.
	 */
	private class TransFileLocal extends QueueTask {

		public void setJobConfig(JobConfig jobConfig) {
			this.jobConfig = jobConfig;
		}

		public JobConfig getJobConfig() {
			return jobConfig;
		}

		public void setTask(FileEntry task) {
			this.task = task;
		}

		public FileEntry getTask() {
			return task;
		}

		/**
		 * Set by queueTransfer before the task is queued or handled, and read in handle.
		 */
		private FileEntry task;
		private JobConfig jobConfig;
	}

	private void queueTransfer( FileEntry t, boolean verify ) {

		// Each task carries jobConfig and the entry, so handle can run on any queue thread.
		TransFileLocal tf = new TransFileLocal();
		tf.setJobConfig(jobConfig);
		tf.setTask(t); 
		
		// Only logs; the verify case is still handled inline below.
		if( verify && ClientConfig.getInstance().getThreadCount() > 1 ) {
			LoggingFW.log(10000, blankValue, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+t.getName());
		}
		
		// Uses the queue only for non-verify entries, a queue that was created, and a thread count
		// of at least 2. Every other case runs on the current thread, so such entries finish
		// before the next one starts.
		if(!verify && taskQueue != null && 
						ClientConfig.getInstance().getThreadCount() >= 2) {
			LoggingFW.log(10000, blankValue, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode(""));
			taskQueue.add(tf);
		} else {
			handle(tf);
		}
	}

	/**
	 * Normalizes file name. If the file in question has leading or trailing
	 * spaces, it is renamed so that those spaces are removed.
	 * 
	 * @param file
	 * @return The new file object or original file if renaming is not done or fails.
	 */
	private File normalizeFileName(File file) {
		// Windows paths are returned unchanged.
		if(PlatformInfo.isWindows()) return file;
		
		String fname = file.getAbsolutePath();
		if(fname.startsWith(" ") || fname.endsWith(" ")) {
			// Renaming is opt-in; otherwise the name is only logged and the file is used as found.
			if(ClientConfig.getInstance().isRenameSpacedFiles()) {
				File orig = new File(fname);
				// A name made only of spaces gets a timestamp and 5 random letters
				File rev = (fname.trim().isEmpty())? new File(System.currentTimeMillis() + "" + CommonUtils.randomLetters(5)) : new File(fname.trim());
				// A failed rename keeps the original file so scanning can continue.
				if(orig.renameTo(rev) == false) {
					LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+fname+StringDecoder.xorDecode(""));	
				} else {
					LoggingFW.log(20000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+fname + StringDecoder.xorDecode(""));
					fname.trim();
					return rev;
				}
				
			} else {
				if( System.getProperty(blankValue, blankValue).equalsIgnoreCase(StringDecoder.xorDecode(""))) {
					LoggingFW.log(10000, blankValue, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+fname+StringDecoder.xorDecode("")+StringDecoder.xorDecode("")+StringDecoder.xorDecode(""));
				} else {
					LoggingFW.log(30000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+fname+StringDecoder.xorDecode("")+StringDecoder.xorDecode("")+StringDecoder.xorDecode(""));
				}	
			}
			
		}
		
		return file;
	}
	
	@Override
	public void handle(QueueTask tf) {
		
		// A task running on a thread other than the one named in the task is bracketed by
		// startSync and endSync. Inline calls skip this, since their sync is already open.
		if( ! tf.getThreadName().equals(Thread.currentThread().getName())) {
			LoggingFW.log(10000, blankValue, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode(""));
			statusReporter.startSync();
		}
		
		TransFileLocal task = (TransFileLocal) tf;
		int result;
		
		try {
			// Any exception from the transfer is turned into result 3 so one failed entry does not
			// stop the folder.
			result = statusReporter.transferFile(task.getJobConfig(), task.getTask());
		} catch(Exception ex ) {
			LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+ex.getMessage(), ex);
			result = 3;
		}

		// A positive result means the file was written locally. Ownership is copied to the
		// target-side file, and updatedCount is read by transferEntry after the queue drains.
		if(result > 0) {
			if(task.getJobConfig().isCopyOwnership()) {	
				LoggingFW.log(10000, blankValue, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode(""));
				File lf = new File(task.getJobConfig().getTargetFolder(), task.getTask().getName());
				TransFile.copyOwner(lf, task.getJobConfig().getAccount(), task.getJobConfig().getRemoteFolder());
			}
			updatedCount++;
		}
		
		if( ! tf.getThreadName().equals(Thread.currentThread().getName())) {
			LoggingFW.log(10000, blankValue, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode(""));
			statusReporter.endSync();
		}
	}

	/**
	 * Reads the state file, one entry at a time, and transfers each entry.
	 * @throws VelroniaException 
	 */
	private void processPendingFiles( boolean verify ) throws IOException, VelroniaException {

 		// Runs on the calling thread while the scan thread may still be appending records to the
 		// same file.
 		ClientConfig2.getInstance().setActivity(StringDecoder.xorDecode(""));
		if(statusReporter.isAborted()) {
			return;
		}
		
		// Waits until at least one record exists or the scan is finished before opening the state
		// file.
		waitForBacklog(0);
		
		DataInputStream bis = new DataInputStream(new BufferedInputStream( new FileInputStream( stateFile)));
		int pathCount = 0;
		LinkedList<String> pathList = new LinkedList<String>();
		// Shared by every folder in this run: folders removed through remote deletions are added
		// here and passed to later mirror transfers.
		Set<String> excludeSet = new HashSet<String>();
		
		while( !stopped && !statusReporter.isAborted() ) {

			if(statusReporter.isStopRequested()) {
				stopped = true;
				break;
			}
				
			int largeFileCount = 0;
			String dpath;
			int fileCnt, dirCnt;
			boolean fromStateFile;
			
			// Folders pushed by transferEntry are handled before the next state-file record. They
			// carry zero counts and are used without encoding.
			if( pathList.size() > 0 ) {
				dpath = pathList.pop();
				fileCnt = 0;
				dirCnt = 0;
				fromStateFile = false;
			} else {
				try {
					// An IOException here, including end of file once the closed state file is
					// exhausted, ends the loop.
					dpath = bis.readUTF();
					fileCnt = bis.readInt();
					dirCnt = bis.readInt();
					largeFileCount = bis.readInt();
					fromStateFile = true;
				} catch(IOException ioe) {
					LoggingFW.log(10000, blankValue, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+stateFile.getAbsolutePath()+StringDecoder.xorDecode("")+pathCount+StringDecoder.xorDecode("")+entryCount+StringDecoder.xorDecode("")+ioe.getMessage());
					break;
				}
			}
			
			if(LoggingFW.isDebugEnabled(blankValue)) {
				LoggingFW.log(10000, blankValue, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+dpath+StringDecoder.xorDecode("")+fileCnt+StringDecoder.xorDecode("")+dirCnt);
			}
			
			pathCount++;
			try {
				// && binds tighter than ||, so a folder is transferred serially when large-file
				// queueing is on and it has more than 2 large files, or when the job is serial.
				// Transfer options below force serial transfer in all cases.
				boolean serialTransfer = ClientConfig.getInstance().isLargeFileQueueing() && largeFileCount > 2 || jobConfig.isSerialTransfer();
				if( jobConfig.getTransferOptions() != null ) {
					serialTransfer = true;
				}
				
				if( LoggingFW.isDebugEnabled(blankValue)) {
					if(serialTransfer) {
						LoggingFW.log(10000, blankValue, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode(""));
					} else {
						LoggingFW.log(10000, blankValue, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+ClientConfig.getInstance().getThreadCount()+StringDecoder.xorDecode("")+Runtime.getRuntime().availableProcessors());
					}
				}
				
				// fromStateFile becomes encodePath: state-file paths are source paths that still
				// need encoding, while pushed folders do not.
				transferEntry( dpath, fromStateFile, pathList, statusReporter.isFullScan(), excludeSet, serialTransfer, verify);
				
			} catch(IOException ioe) {
				// An I/O failure also resets shared connections before the next folder is tried;
				// any other Throwable is only reported, and the loop goes on.
				Connections.reset();
				statusReporter.reportFailure(dpath, jobConfig);
				LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+dpath+StringDecoder.xorDecode("")+ioe.getMessage(), ioe);
			} catch( Throwable e ) {
				statusReporter.reportFailure(dpath, jobConfig);
				LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+dpath+StringDecoder.xorDecode("")+e.getMessage(), e);
			}
			
			if( stopped ) {
				break;
			}
			
			// More records or pushed folders exist than have been handled, so the loop reads again
			// without waiting.
			if( pathCount < entryCount ) {
				continue;
			}
			
			// Everything announced so far is done but the scan is still running, so the loop waits
			// for more records; once finished is set, the loop ends.
			if( !finished ) {
				waitForBacklog( pathCount + 1 );
				continue;
			}
			
			break;
		}

		bis.close(); 
	}

	/**
	 * Compares the server manifest of the folder with the local files.
	 * 
	 * @return true if a local file differs from the manifest, the local folder has more files
	 *         or the manifest could not be read
	 */
	private boolean isUpToDate(TransFile sourceFile, String lfile, boolean verify) {
		ManifestClient be = new ManifestClient();
		
		// Without a manifest, nothing is compared and false is returned.
		if( !sourceFile.hasManifest() ) return false;
		
		try {
			String rootName = jobConfig.getAccount();
			// The manifest path is the remote folder joined with the folder's relative path.
			String response = be.fetchManifest(jobConfig.getServerAddress(), rootName, jobConfig.getUserName(), jobConfig.getPassword(), jobConfig.getAccessKey(), jobConfig.getRemoteFolder()+blankValue+lfile, false, true, verify, false, 0);
	
			// A blank but non-null response counts as a difference.
			if( response != null && response.trim().length() == 0 ) {
				LoggingFW.log(10000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+jobConfig.getRemoteFolder()+blankValue+lfile);
				return true;
			}
			
			File localRoot = new File(jobConfig.getTargetFolder(), lfile);
			
			LineNumberReader reader = new LineNumberReader( new StringReader( response ));
			int totalFileCount = 0;
			String mEntry;
			while ( (mEntry = reader.readLine()) != null ) {
				if( mEntry.trim().length() == 0 ) continue;

				try {
					// Lines that fail to parse are logged and not counted, which can make the
					// local folder look larger than the manifest.
					ManifestEntry entry = new ManifestEntry( mEntry );
					File lf = new File( localRoot, entry.getName()); 	

					// Only existing regular files are compared, under the job's compare mode;
					// manifest entries with no local file are still counted.
					if( lf.exists() && lf.isFile() && !entry.matches( lf, jobConfig.getSettings().getCompareMode() ) ) {
						LoggingFW.log(10000, this, AppInfo.getInstance().formatCount() + lf.getAbsolutePath() + StringDecoder.xorDecode(""));
						return true;
					} 
					totalFileCount++;
					
				} catch( VelroniaException e ) {	
					LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+mEntry + StringDecoder.xorDecode("")+e.getMessage());
				} 
			}
			
			NameFilter filter = new FilterFactory().createFilter(jobConfig.getExcludePattern(), 3);
			File[] localFiles = localRoot.listFiles(filter);

			// For example, 4 matching manifest entries against 5 local files that pass the mode-3
			// filter returns true.
			if(totalFileCount < localFiles.length) {
				LoggingFW.log(10000, blankValue, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+totalFileCount+StringDecoder.xorDecode("")+localFiles.length+StringDecoder.xorDecode(""));
				return true;
			}
			return false;
			
		} catch(IOException e) {
			String msg = StringDecoder.xorDecode("")+jobConfig.getServerAddress()+StringDecoder.xorDecode("")+jobConfig.getAccount()+StringDecoder.xorDecode("")+jobConfig.getRemoteFolder()+blankValue+lfile;
			LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("") + msg + StringDecoder.xorDecode("") + e.getMessage());
			// A failed fetch is treated as a difference, which leads the caller to invalidate the
			// transfer record.
			return true;
		}
	}

	private boolean isAborted() {
		return false;
	}

	/**
	 * Tells whether the name, resolved against the target folder, stays inside it.
	 */
	private boolean isInsideTargetFolder(String name) {
		try {
			File base = jobConfig.getTargetFolder().getAbsoluteFile();
			// normalize removes "." and ".." segments, so a name such as "a/../../x" resolves
			// above the base and is rejected. Path.startsWith compares whole name elements, so
			// "/t/foobar" is not inside "/t/foo".
			Path basePath = base.toPath().normalize();
			Path target = new File(base, name).toPath().normalize();
			return target.startsWith(basePath);
		} catch( InvalidPathException e ) {
			// Names the platform cannot turn into a Path are treated as outside and skipped.
			return false;
		}
	}

	/**
	 * Loads the list of selected paths.
	 * @return The list, or null if it could not be loaded
	 */
	private PathSelection createPathList() {
		PathSelection pl = new PathSelection();
		pl.load( jobConfig.getServerAddress(), jobConfig.getUserName(), jobConfig.getPassword(), jobConfig.getAccount(), jobConfig.getRemoteFolder(), jobConfig.getSettings().isPathCacheEnabled() );
		// Status 2 yields null, which runSync treats as having no selection.
		if( pl.getStatus() == 2 ) pl = null;

		return pl;
	}

	/**
	 * Sends one folder entry to the server and transfers the files the server reports back.
	 * @throws VelroniaException 
	 */
	private void transferEntry( String fdir, boolean encodePath, LinkedList<String> pathList, boolean fullScan, Set<String> excludeSet,
									boolean serialTransfer, boolean verify) throws IOException, VelroniaException {
		
		// fullScan only matters for sync type 0, where it allows a full scan of the TransFile.
		int fcount = fullScan ? 1 : 0;
		if( stopped ) return;	
		
		int pathEncoded = 0;
		String lf;
		// Paths from the state file are source paths and get encoded. pathEncoded records whether
		// encoding changed them; it is used later to attach this object as the path encoder.
		if( encodePath ) {
			lf = encode( fdir );
			pathEncoded = fdir.equals( lf ) ? 0 : 1;
		} else {
			lf = fdir;
		}
		
		// This Windows-only check throws IOException, which processPendingFiles reports as a
		// failure for this folder and follows with a connection reset.
		if( CommonUtils.isWindows() && fdir.endsWith(StringDecoder.xorDecode("")) ) {
			throw new IOException(StringDecoder.xorDecode(""));
		}
		
		ClientConfig2.getInstance().setCurrentFolder(lf);
		statusReporter.reportError(1, Messages.getInstance().format(StringDecoder.xorDecode(""), lf));
		
		TransFile t = new TransFile( jobConfig.getAccount(), jobConfig.getRemoteFolder(), fdir, lf, jobConfig.getExcludePattern());
		// Sync types 2 and 1 never use a full scan here.
		if( jobConfig.getSyncType() == 2 || jobConfig.getSyncType() == 1 ) {
			t.setFullScan(false);
		}
		
		if( jobConfig.getSyncType() == 0 ) {
			t.setFullScan(fcount != 0 && jobConfig.getSingleFile() == null);
			// In sync type 0, an unchanged folder is counted as skipped, unchanged and processed,
			// and the method returns without contacting the server.
			if( !t.isChanged() ) {
				statusReporter.addSkippedFiles(t.getFileCount(), true);
				int count = t.getFileCount();
				ClientConfig2.getInstance().addUnchangedFiles(count);
				ClientConfig2.getInstance().addProcessedFiles(count);
				ClientConfig2.getInstance().incrementProcessedFolders();
				LoggingFW.log(10000, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode(""), StringDecoder.xorDecode("")+lf+StringDecoder.xorDecode(""));
				return;
			}
			LoggingFW.log(10000, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode(""), StringDecoder.xorDecode("")+lf+StringDecoder.xorDecode(""));
		} else if( statusReporter.getServerVersion() > 661 && 
				jobConfig.getSyncType() == 1 && 
				jobConfig.isFetchNewFiles() ) {
			
			// Remote deletions are applied before the mirror transfer. A folder that had deletions
			// is added to excludeSet and not transferred in this pass.
			if( pushRemoteDelete(fdir) ) {
				// Path was deleted at the remote end, don't process it further 
				excludeSet.add(fdir);
				return;
			}
			
			// The plain TransFile is replaced by a mirror variant with full scan and the shared
			// excludeSet.
			t = new MirrorTransFile( jobConfig.getAccount(), jobConfig.getRemoteFolder(), fdir, lf, jobConfig.getExcludePattern());
			t.setFullScan(true);
			t.setExcludedPaths(excludeSet);
			LoggingFW.log(10000, blankValue, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+((MirrorTransFile) t).getNewFiles().size());
		}
		
		LoggingFW.log(10000, blankValue, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+lf);
		
		// Request flags: 1 when new files are fetched, 2 when sync is forced.
		ForwardTransferHandler ftransfer = new ForwardTransferHandler( jobConfig.getSessionId(), 0L );
		ftransfer.setServerBuild( jobConfig.getServerBuild() );
		
		if( jobConfig.isFetchNewFiles()) {
			ftransfer.addFlag(1);
		}
		
		if( jobConfig.isForceSync()) {
			ftransfer.addFlag(2);
		}
		
		// The path encoder is attached only when encoding changed the path and CommonUtils says
		// the path needs it.
		if( pathEncoded != 0 && CommonUtils.needsPathEncoding(new File(lf)) ) {
			ftransfer.setPathEncoder(this);
		}
		
		// relativePath is relative to the target folder and is reused for the request, the
		// checksum filter and the manifest check.
		String relativePath = toRelativePath(fdir, jobConfig.getTargetFolder().getAbsolutePath());
		if( t != null ) {
			jobConfig.setCurrentItem(t.getId());
		}
		ftransfer.setTransFile(t);
		ftransfer.setListener(this.progressListener);
		ftransfer.setUserName(jobConfig.getUserName());
		ftransfer.setPassword(jobConfig.getPassword());
		ftransfer.setAccount(jobConfig.getAccount());
		ftransfer.setExcludePattern(jobConfig.getExcludePattern() == null ? blankValue : jobConfig.getExcludePattern());
		ftransfer.setRelativePath(relativePath);
		ftransfer.setSkipList(jobConfig.getSkipList());
		ftransfer.setSessionId(jobConfig.getSessionId());
		ftransfer.setRemoteFolder(jobConfig.getRemoteFolder());
		ftransfer.setSourceFolder(jobConfig.getSourceFolder().getAbsolutePath());
		ftransfer.setTransferMode(jobConfig.getTransferMode());
		
		int timeoutMinutes = ClientConfig.getInstance().getTimeoutMinutes();
		// The read timeout is the configured minutes times 60000; for example, 5 minutes gives
		// 300000.
		HttpURLConnection conn = new ResolvingConnector().openConnectionWithTimeout(jobConfig.getServerUrl(), 1, 60000 * timeoutMinutes);
		LoggingFW.log(10000, blankValue, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+lf);
		
		// The request body is written and flushed before getInputStream, which is where
		// HttpURLConnection sends it and waits for the reply.
		OutputStream dos = new BufferedOutputStream(conn.getOutputStream());
		ftransfer.writeTo(dos);
		LoggingFW.log(10000, blankValue, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+lf);
		dos.flush();
		
		InputStream dis;
		try {
			dis = new BufferedInputStream(conn.getInputStream());
			LoggingFW.log(10000, blankValue, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+lf);
		} catch(SocketTimeoutException ste) {
			LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+timeoutMinutes+StringDecoder.xorDecode("")+StringDecoder.xorDecode(""));
			// A timeout is rethrown, so processPendingFiles treats it as an I/O failure for this
			// folder.
			throw ste;
		}
		
		Response response = Response.read(dis);
		dos.close();
		dis.close();
		// expectedCount is read after writeTo, so it reflects the request that was sent.
		int expectedCount = ftransfer.getEntryCount();
		
		if( response == null ) {
			LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode(""), new Throwable() );
			return;
		}
		
		// Type 1 is an error reply. It is reported and the TransFile is invalidated; severity 3
		// also records a fatal error.
		if( response.getType() == 1 ) {
			ErrorResponse bf = (ErrorResponse) response;
			statusReporter.reportError(3, bf.getMessage());
			if( bf.getSeverity() == 3 ) {
				statusReporter.setFatalError(bf.getMessage());
				stopped = false;
			}
			if( t != null ) {
				t.invalidate();
			}
			LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+bf.getMessage());
			return;
		}
		
		// Type 23 carries the list of entries to act on.
		if( response.getType() == 23 ) {
			boolean foldersChanged = false;
			FileListResponse listResponse = (FileListResponse) response;
			List list = listResponse.getEntries();
			int missingCount = 0;
			// Entries the server did not return count as skipped and processed. For example, 10
			// expected and 7 listed adds 3.
			if( list.size() < expectedCount ) {
				missingCount = expectedCount - list.size();
				LoggingFW.log(10000, blankValue, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+missingCount);
				statusReporter.addSkippedFiles(missingCount, true);
				ClientConfig2.getInstance().addProcessedFiles(missingCount);
			}
			
			NameFilter filter = null;
			String pattern;
			// A filter is built only for a non-empty pattern; a pattern of blanks still creates
			// one.
			if( (pattern = jobConfig.getExcludePattern()) != null && !pattern.isEmpty() ) {
				filter = new FilterFactory().createDefaultFilter(pattern);
			}
			
			// Reset per folder; handle raises it for each positive transfer result.
			updatedCount = 0;
			Iterator<?> records = ftransfer.getErrorRecords().iterator();
			while( records.hasNext() ) {
				FileRecord record = (FileRecord) records.next();
				record.report(jobConfig.getErrorLog(), statusReporter.getErrorCollector());
			}
			
			// With a compare level above 0, action-3 entries whose small local copies match by
			// checksum are removed before the loop.
			if( jobConfig.getCompareLevel() > 0 ) {
				list = filterChangedItems(jobConfig, fdir, lf, relativePath, list, filter);
			}
			
			// size starts at the list length and loses one for each action-3 entry; the folder
			// delete check below uses it.
			int size = list.size();
			for( int i = 0; i < list.size(); i++ ) {
				FileEntry item = (FileEntry) list.get(i);
				ClientConfig2.getInstance().setActivity(StringDecoder.xorDecode("")+item.getName());
				if( statusReporter.isAborted() ) break;
				if( statusReporter.isStopRequested() ) break;
				
				if( filter != null && !filter.accept(new File(lf), item.getName()) ) {
					LoggingFW.log(10000, blankValue, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+item.getName()+StringDecoder.xorDecode("")+pattern);
					continue;
				}
				
				// The entry name gets the server's path prefix when there is one. The combined
				// path is checked for containment before it replaces the entry name, so entries
				// that point outside the target folder are never queued.
				if( ftransfer.getPathPrefix() != null && ftransfer.getPathPrefix().length() > 0 ) {
					fdir = ftransfer.getPathPrefix() + CommonUtils.SEPARATOR + item.getName();
				} else {
					fdir = item.getName();
				}
				if( !isInsideTargetFolder(fdir) ) {
					LoggingFW.log(30000, this, AppInfo.getInstance().formatCount() + "Entry outside of the target folder skipped: " + fdir);
					continue;
				}
				item.setName(fdir);
				
				// When neither suffix test matches, the entry is queued. Action 6 or 5 marks the
				// folders as changed, and action 3 lowers size.
				if( !fdir.endsWith(blankValue) && !fdir.endsWith(StringDecoder.xorDecode("")) ) {
					boolean queueVerify = serialTransfer && item.getAction() == 2;
					if( item.getAction() == 6 || item.getAction() == 5 ) {
						foldersChanged = true;
					}
					if( item.getAction() == 3 ) {
						size--;
					}
					queueTransfer(item, queueVerify);
				} else {
					LoggingFW.log(10000, blankValue, AppInfo.getInstance().formatCount() + item.toString());
					// Action 5 creates the local folder and pushes its absolute path for
					// processPendingFiles. entryCount is raised so the loop keeps running until
					// that folder is handled.
					if( item.getAction() == 5 ) {
						File folder = new File(jobConfig.getTargetFolder(), fdir);
						if( !folder.exists() ) {
							folder.mkdirs();
						}
						pathList.push(folder.getAbsolutePath());
						incrementEntryCount();
						foldersChanged = true;
					} else if( item.getAction() == 4 ) {
						queueTransfer(item, false);
					}
				}
			}
			
			// With nothing left to transfer, list status 2, sync type 2 and fetching on, the local
			// folder lf is deleted.
			if( size == 0 && listResponse.getStatus() == 2 && jobConfig.getSyncType() == 2 && jobConfig.isFetchNewFiles() ) {
				FileHelper.deleteFolder(new File(lf));
				LoggingFW.log(10000, blankValue, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+lf+StringDecoder.xorDecode(""));
			}
			
			// Covers entries dropped by filterChangedItems. For example, 10 expected and 10
			// listed, with 7 left after checksum filtering, adds 3 to the processed count.
			if( list.size() + missingCount < expectedCount ) {
				int remaining = expectedCount - (list.size() + missingCount);
				ClientConfig2.getInstance().addProcessedFiles(remaining);
				LoggingFW.log(10000, blankValue, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+remaining);
			}
			
			// Waits for all queued transfers before commit and manifest checks, so those see
			// finished files and a final updatedCount.
			if( taskQueue != null ) {
				taskQueue.waitUntilDone(1728000000L);
			}
			
			// Mode 2 is committed only when folders changed or the mirror found new files.
			if( t.getMode() == 2 && (foldersChanged || ((MirrorTransFile) t).getNewFiles().size() > 0) ) {
				LoggingFW.log(20000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode(""));
				t.commit();
			}
			
			if( updatedCount > 0 && t != null && t.getMode() == 1 ) {
				LoggingFW.log(10000, blankValue, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+updatedCount);
			}
			
			// In mode 1, a mismatch against the server manifest invalidates the TransFile.
			if( t != null && t.getMode() == 1 && isUpToDate(t, relativePath, verify) ) {
				LoggingFW.log(10000, blankValue, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+relativePath+StringDecoder.xorDecode(""));
				t.invalidate();
			}
			
			if( jobConfig.getSettings().isFolderCompletionEnabled() ) {
				statusReporter.completeFolder(lf, jobConfig);
			}
			return;
		}
	}	

	/**
	 * Top level of the sync process: scans the local folders into a state file
	 * and then transfers the recorded entries.
	 * 
	 * @throws IOException 
	 * @throws VelroniaException 
	 */
	public void runSync( boolean verify ) throws IOException, VelroniaException {
		// Cleared here so a new run does not inherit a stop from an earlier run.
		stopped = false;
		
		// The state file is deleted at the end of this method, with delete-on-exit as a fallback.
		stateFile = TempFileManager.getInstance().createTempFileDeleteOnExit(StringDecoder.xorDecode(""));
		LoggingFW.log(10000, blankValue, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+stateFile.getAbsolutePath());
		
		PathSelection paths = null;
		
		// Get the list of selected folders first 
		if( jobConfig.getServerBuild() >= 754 && 
                jobConfig.getSyncType() == 2 
                    && jobConfig.getSingleFile() == null ) {
			paths = createPathList();
			LoggingFW.log(10000, blankValue, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode(""));
		}

		// May return before the state file is complete; processPendingFiles then reads records
		// while they are still being written.
		startTransfer(new DataOutputStream( new FileOutputStream( stateFile )), paths);
		
		if( isAborted()) {
			stateFile.delete();
			return;
		}
		
		int errorsBefore = statusReporter == null ? 0 : statusReporter.getErrorCount();
		// With nothing selected there are no records, so processing is skipped.
		if( paths != null && paths.isNothingSelected() ) {
			LoggingFW.log(10000, blankValue, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode(""));
		} else {
			processPendingFiles( verify );
		}
		
		int errorsAfter = statusReporter == null ? 0 : statusReporter.getErrorCount();
		// The selection is saved only when the error count did not change during the run.
		if( paths != null && errorsAfter == errorsBefore ) {
			paths.save(jobConfig.getSettings().isPathCacheEnabled());
		}
		
		stateFile.delete();
		LoggingFW.log(10000, blankValue, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode(""));
	}

	/**
	 * Compares checksums of small local files with the server and drops the entries that match.
	 * @return The entries that still need to be transferred
	 */
	private List<FileEntry> filterChangedItems( JobConfig jobConfig, String localDirName, String remoteRoot, String context, List<FileEntry> fileList, NameFilter filter ) {

		// 1 × 1024 × 1024 = 1048576 bytes; only files from 1 byte up to one byte less than that
		// are checked by checksum.
		final int MAX_FILE_SIZE = 1 * 1024 * 1024;
		
		List<FileEntry> nonMatchFileList;

		nonMatchFileList = new ArrayList<FileEntry>();
		List<File> md5List = new ArrayList<File>();
		List<FileEntry> sourceFile4md5List = new ArrayList<FileEntry>(); 
		
		statusReporter.reportError(1, StringDecoder.xorDecode(""));
		
		for(FileEntry item: fileList) {
			// Entries the filter rejects are dropped and appear in neither output list.
			if(filter != null && filter.accept(new File(remoteRoot), item.getName()) == false) {
				String msg = AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+item.getName()+StringDecoder.xorDecode("")+excludePattern;
				LoggingFW.log(10000, blankValue, msg);
				continue;	
			}
			
			boolean md5 = false;
			File lfile;
			// Candidates are action-3 entries whose name is not the configured ignored name and
			// whose local file exists and is within the size range. When no ignored name is
			// configured, no entry is a candidate.
			if( item.getAction() == 3 && 
					jobConfig.getIgnoredFileName() != null && 
					!jobConfig.getIgnoredFileName().equals(item.getName()) &&
					(lfile = new File(localDirName, item.getName())).exists() &&
					lfile.length() > 0 &&	 
					lfile.length() < MAX_FILE_SIZE ) {
				md5 = true;
				md5List.add(lfile);
				sourceFile4md5List.add(item);
			} 
			
			if( md5 == false) {
				// Non-candidates go first, and kept candidates are appended after them, so the
				// order of the returned list can differ from fileList.
				nonMatchFileList.add(item);
			}
		}
		
		if(md5List.size() > 0) {
			byte[] md5;
			// One result byte is expected per candidate, in the same order as md5List.
			md5 = statusReporter.compareChecksums( jobConfig, context, md5List);

			// If the number of results does not match, every candidate is kept.
			if(md5.length != md5List.size()) {
				nonMatchFileList.addAll(sourceFile4md5List);
				String msg = StringDecoder.xorDecode("")+md5.length+StringDecoder.xorDecode("")+md5List.size();
				LoggingFW.log(30000, this, msg);
				return nonMatchFileList;
			} else {
				String msg;
				int tax = 0, cs = 0, failed = 0;
				for(int i=0; i<md5.length; i++) {
					byte b = md5[i];
					if(b == 0) {
						tax++;
					} else if (b == 1) {
						cs++;
					} else if (b == 2) {
						failed++;
					} else {
						msg = StringDecoder.xorDecode("")+b;
						LoggingFW.log(40000, this, msg);
					}
					// Only a result of 1 drops the entry. For example, results {1,0,2} drop the
					// first candidate and keep the other two.
					if(b != 1) {
						nonMatchFileList.add(sourceFile4md5List.get(i));
					}
				}

				msg = StringDecoder.xorDecode("")+tax+StringDecoder.xorDecode("")+cs+StringDecoder.xorDecode("")+failed;
				LoggingFW.log(10000, blankValue, msg);
				return nonMatchFileList; 
			}
		}

        return nonMatchFileList;
	}

    /**
     * Asks the server whether the folder has remote deletions and removes the matching local files.
     * 
     * @return true if the server reported deletions and the local files were removed
     * @throws IOException
     * @throws VelroniaException
     */
	private boolean pushRemoteDelete(final String alias) throws IOException, VelroniaException {
		
		// alias is the local folder; it supplies the timestamp for the request and the root for
		// any deletions.
		File source = new File(alias);
		
		RemoteDeleteReq rdReq = new RemoteDeleteReq( jobConfig.getSessionId(), 0L);
		rdReq.setClientBuild( VersionManager.getInstance().getBuildNumber());
		rdReq.setServerBuild( jobConfig.getServerBuild());
		rdReq.setListener(progressListener);
		rdReq.setUserName( jobConfig.getUserName());
		rdReq.setPassword( jobConfig.getPassword());
		rdReq.setAccount( jobConfig.getAccount());
		rdReq.setExcludePattern( jobConfig.getExcludePattern()==null? blankValue : jobConfig.getExcludePattern());
		// The relative path is computed the same way as in transferEntry, so both requests name
		// the folder alike.
		rdReq.setRelativePath(toRelativePath(alias, jobConfig.getTargetFolder().getAbsolutePath()));
		rdReq.setSessionId( jobConfig.getSessionId());
		rdReq.setRemoteFolder( jobConfig.getRemoteFolder());
		rdReq.setSourceFolder( jobConfig.getSourceFolder().getAbsolutePath());
		rdReq.setTransferMode( jobConfig.getTransferMode());
		
		if(source.exists()) {
			// A system property decides between CommonUtils.lastModified over the folder and the
			// folder's own timestamp; a missing folder sends -1.
			if(System.getProperty(blankValue, StringDecoder.xorDecode("")).equals(StringDecoder.xorDecode(""))) {
				rdReq.setLastModified(CommonUtils.lastModified( source, (FilenameFilter) null, 2));
			} else { 
				rdReq.setLastModified(source.lastModified());
			}
			
		} else {
			rdReq.setLastModified(-1L);
		}
			        
		// Fixed at 60000, one unit of the 60000 × timeoutMinutes used in transferEntry.
		HttpURLConnection c = new ResolvingConnector().openConnectionWithTimeout(jobConfig.getServerUrl(), 1, 60000);
		OutputStream os = c.getOutputStream();
		rdReq.writeTo(os);
		InputStream is = c.getInputStream();
		
		Response rdResponse = Response.read(is);
		os.close();
		is.close();

		if(rdResponse == null) {
			LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode(""), new Throwable() );
			return false;
		} 
		
		// An error reply is reported, and false is returned so the folder is still transferred.
		if( rdResponse.getType() == 1 ) {
			ErrorResponse bf = (ErrorResponse) rdResponse;
			statusReporter.reportError(3, bf.getMessage());
			if( bf.getSeverity() == 3 ) {
				statusReporter.setFatalError(bf.getMessage());
				stopped = false;
			}
			LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+bf.getMessage());
		} else {
			RemoteDeleteResponse deleteResponse;
			// Only a type-28 reply with deletions removes local files, namely those under alias
			// that match a date filter built from the cutoff. Returning true makes transferEntry
			// skip the folder.
			if( rdResponse.getType() == 28 && (deleteResponse = (RemoteDeleteResponse) rdResponse).hasDeletions() ) {
				FileFilter filter = FileHelper.createDateFilter(deleteResponse.getCutoff(), -1);
				FileHelper.deleteMatching(new File(alias), filter);
				LoggingFW.log(10000, blankValue, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+CommonUtils.format(deleteResponse.getCutoff())+StringDecoder.xorDecode("")+alias);
				return true;
			}
		}

		return false;
	}	
	
	/**
	 * Sets the prefixes used by encode() and decode() from the first character,
	 * counted from the end of the destination path, where both paths differ.
	 * Both prefixes are blank if the paths are equal.
	 */
	private void computePathPrefixes(File source, File destination) {
		String src = source.getAbsolutePath();
		String dst = destination.getAbsolutePath();

		// Equal paths need no mapping; the early return leaves both prefixes blank.
		if( src.equals( dst )) {
			sourcePrefix = blankValue;
			targetPrefix = blankValue;
			return;
		}

		// Scans downward from the last index of dst and compares the characters at the same index
		// in both strings. At the first differing index i, each prefix is that path's first length
		// − i + 1 characters; for a mapped root, the whole source path is used instead.
		for( int i = dst.length()-1; i>=0; i-- ) {
			if( dst.charAt(i) == src.charAt(i)) {
				continue;
			}
			
			if(jobConfig.isRootMapped()) {
				this.sourcePrefix = src;
			} else {
				this.sourcePrefix = src.substring( 0, src.length() - i + 1 );
			}

			this.targetPrefix = dst.substring( 0, dst.length() - i + 1 );
			break;
		}
		
		LoggingFW.log(10000, blankValue, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+sourcePrefix );
		LoggingFW.log(10000, blankValue, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("")+this.targetPrefix );
	}
	
}
