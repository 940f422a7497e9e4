package com.velronia.syncrify.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.synamerge.ChecksumBlock;
import com.velronia.commons.synamerge.DeltaSyncEngine;
import com.velronia.commons.util.fileio.FileInfoTool;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import unnamed.STR;

public class VersionedFileStore {
	private static final String defaultLabel = "";
	
	/**
	 * Builds the file for the next version of the provided file.
	 *
	 * @param f   The file whose version is to be incremented.
	 * @return The file for the next version.
	 */
	public File createNextVersion(File f, int type) {
		FilenameFilter filenameFilter = FileVersions.getVersionNameFilter(f.getName());
		File[] list = f.getParentFile().listFiles(filenameFilter);
		int newRev = 0;
		if (list != null) {
			for (int i=0; i < list.length; i++) {
				int rev = parseVersion(list[i].getName());
				if (rev > newRev) {
					newRev = rev;
				}
			}
		}
		newRev = newRev + 1;
		
		return FileVersion.buildVersionedFile(f, newRev, type);
	}
	
	/** 
	 * Retains only the "versions" number of versions of the file.
	 * @param f
	 * @param versions
	 */
	public void pruneVersions(File f, int versions) {
		FileVersions fv = new FileVersions();
		List<FileVersion> toks = fv.listVersions(f, false);
		if (toks == null) {
			return;
		}
		if (toks.size() < versions) {
			return;
		}
		for (int i=versions; i < toks.size(); i++) {
			File ff = ((FileVersion) toks.get(i)).tagFile(f);
			ff.delete();
		} 
		
	}
	/**
	 * Applies the delta stored in <code>delta</code> to the file <code>f</code>. The result is
	 * saved in the next version file of <code>f</code>. The provided file is deleted and
	 * <code>delta</code> is renamed to it. The newly created file is returned. If anything
	 * goes wrong, null is returned.
	 * 
	 * @param f
	 * @param delta
	 * @return
	 */
	public File applyDelta(File f, File delta) {
		DeltaSyncEngine dse = new DeltaSyncEngine();
		long fileLength = f.length();
		
		int byteBufferSize  = dse.computeReadChunkSize(delta.length(), fileLength);

		try {
			// Make a list of blocks from delta and index the list by checksum.
			ChecksumBlock[] list1 = dse.computeBlocks(delta, byteBufferSize);
			Map table = dse.indexBlocksByChecksum(list1);
			dse.resetEntries(table);
			
			// Collect the blocks in state 3.
			List newBlocks = dse.collectBlocks(table, (byte) 3);
			// Scan the file against the indexed blocks
			dse.scanFile(f, table, byteBufferSize, null, list1.length, false, true);
			
			// Make the final file
			File tmpFile = createNextVersion(f, byteBufferSize);
			dse.writeNewFile(f, tmpFile, table, newBlocks, byteBufferSize, null);
			
			// Give the new file the date of the file f
			tmpFile.setLastModified(f.lastModified());
			
			// Delete the file f and rename delta to f
			if (!f.delete()) {
				LoggingFW.log(40000, this, STR.decode("") + f + STR.decode(""));
				return null;
			}
		
			if (!FileInfoTool.createDefault().moveFile(delta, f)) {
				LoggingFW.log(40000, this, STR.decode("") 
						+ delta.getAbsolutePath() + STR.decode("") + f.getAbsolutePath() + STR.decode(""));
				return null;
			}
			return tmpFile;
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return null;
		}
	}
	
	/**
	 * Extracts version from a file NAME. 
	 * 
	 * @param fullPath
	 * @return
	 */
	protected int parseVersion(String fullPath) {
		FileVersion fv;
		try {
			fv = new FileVersion(fullPath);
		} catch (InvalidInputException e1) {
			LoggingFW.log(40000, defaultLabel, e1.getMessage());
			return 0;
		}
		return fv.getRevision();
	}
	
}
