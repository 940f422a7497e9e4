package com.velronia.syncrify.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.synamerge.ChecksumBlock;
import com.velronia.commons.synamerge.DeltaMerger;
import com.velronia.commons.util.fileio.FileSystemProbe;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import unnamed.StringDecoder;

/*
 * Methods to version, apply a delta to get deltas, and do pruning for file
 * versioning
 */
public class FileVersioner {
	private static final String EMPTY_STRING = "";

	protected int parseVersion(String fileName) {
		FileVersion fv;
		try {
			fv = new FileVersion(fileName);
			return fv.getVersion();
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, EMPTY_STRING, e
					.getMessage());
		}
		return 0;
	}

	/*
	 * Returns the file for the next version of baseFile, one above the highest
	 * existing version.
	 */
	public File nextVersionFile(File baseFile, int chunkSize) {
		// List the existing version files
		FilenameFilter filter = FileMerger.partFilter(baseFile.getName());
		File parentDir = baseFile.getParentFile();
		File parts[] = parentDir.listFiles(filter);
		int currMaxVersion = 0;
		if (parts != null) {
			for (int i = 0; i < parts.length; i++) {
				int version = parseVersion(parts[i].getName());
				if (version > currMaxVersion) {
					currMaxVersion = version;
				}
			}
		}
		int nextVersion = currMaxVersion + 1;
		File nextVersionFile = FileVersion.buildFileName(baseFile, nextVersion,
				chunkSize);
		return nextVersionFile;
	}

	/**
	 * Builds a delta from base that reproduces target, stores it as the next
	 * version file of target and then puts base in the place of target.
	 * 
	 * Note that we are deleting target. See the last section of the logic
	 * 
	 * @param target
	 *            the file to be kept as a version
	 * @param base
	 *            this is the latest file
	 * @return the new version file, or null on failure
	 */
	public File applyDelta(File target, File base) {

		DeltaMerger dm = new DeltaMerger();

		// Determine the chunk size
		int defaultChunkSize = dm.chooseChunkSize(base.length(), target
				.length());

		try {

			// Index the base file by checksum
			ChecksumBlock checksumBlocks[] = dm.computeChecksums(base,
					defaultChunkSize);
			Map baseChecksums = dm
					.indexByChecksum(checksumBlocks);

			dm.resetAllEntries(baseChecksums);

			List availableMoves = dm.selectEntries(
					baseChecksums, (byte) 3);

			int totalChunks = checksumBlocks.length;

			dm.findMatches(target, baseChecksums, defaultChunkSize, null,
					totalChunks, false, true);

			// Prepare a file to write the delta
			File tempBaseFile = nextVersionFile(target, defaultChunkSize);

			// Write the delta into the version file
			dm.writeDelta(target, tempBaseFile, baseChecksums,
					availableMoves, defaultChunkSize, null);

			// Keep the timestamp of the versioned file
			tempBaseFile.setLastModified(target.lastModified());

			// Delete the target, then move the base file in its place
			if (target.delete()) {
				if (!FileSystemProbe.createOperations().moveFile(base, target)) {
					LoggingFW
							.log(
									40000,
									this,
									StringDecoder.xorDecode("")
											+ base.getAbsolutePath()
											+ StringDecoder.xorDecode("")
											+ target.getAbsolutePath()
											+ StringDecoder.xorDecode(""));
					return null;
				}
				return tempBaseFile;
			}
			LoggingFW
					.log(
							40000,
							this,
							StringDecoder.xorDecode("")
									+ target
									+ StringDecoder.xorDecode(""));
			return null;


		} catch (IOException io) {
			LoggingFW.log(40000, this, io
					.getMessage());
		}
		return null;

	}

	/*
	 * Deletes the versions of baseFile from index keepVersion onwards
	 */
	public void pruneVersions(File baseFile, int keepVersion) {
		FileMerger fm = new FileMerger();
		List<FileVersion> fileVersions = fm.listSegments(baseFile, false);
		if (fileVersions == null) {
			return;
		}
		if (fileVersions.size() < keepVersion) {
			// Versions on disk is to low, no need to prune
			return;
		}

		for (int i = keepVersion; i < fileVersions.size(); i++) {
			FileVersion fv = fileVersions.get(i);
			File versionedFile = fv.versionedFile(baseFile);
			versionedFile.delete();
		}
	}

}
