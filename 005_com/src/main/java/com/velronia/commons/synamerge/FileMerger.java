/*
 * Brings a target file into line with a source file from the command line. main passes the
 * arguments to parseArguments, which collects the positional names and an optional backup
 * directory, then calls mergeFromArgs and mergeFiles. mergeFiles copies the source outright when
 * the target is missing. Otherwise it runs DeltaMerger's checksum, matching and delta steps into a
 * temporary file, checks that file against the source's hash, and swaps it into place.
 */
package com.velronia.commons.synamerge;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.DigestUtil;
import com.velronia.commons.util.CommonUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import unnamed.StringDecoder;

/**
 * Command line tool that updates a target file so that it matches a source file, using block checksums to find the
 * parts that already match and applying only the differences.
 */
public class FileMerger  {
	
	/**
	 * Set only by parseArguments; when non-null, mergeFiles writes the index entries into this
	 * directory after the delta is applied.
	 */
	private String backupDir = null;

	/**
	 * Parses the arguments
	 * 
	 * @param args
	 */
	private void parseArguments(String[] args) {

		int mandatoryParameterIndex = 0;
		String localFile = null;
		String remoteFile = null;
		String destinationFile = null;

		for (int i = 0; i < args.length; i++) {
			String param = args[i];

			if (param.startsWith("")) {
				if (param.equals(StringDecoder.xorDecode(""))) {
					if (i + 1 < args.length) {
						backupDir = args[i + 1];
					}
				}
				// Skips the argument after any option, whether or not it was taken as the backup
				// directory.
				i++;
			} else {
				if (mandatoryParameterIndex == 0) {
					localFile = param;
				} else if (mandatoryParameterIndex == 1) {
					remoteFile = param;
				} else if (mandatoryParameterIndex == 2) {
					destinationFile = param;
				}
				mandatoryParameterIndex++;
			}
		}

		// With fewer than two positional names, usage is printed and nothing is merged; the third
		// name is optional.
		if ((localFile == null) || (remoteFile == null)) {
			printUsage();
		} else {
			mergeFromArgs(localFile, remoteFile, destinationFile);
		}
	}

	/**
	 * Returns true when the target ends up identical to the source. On false, the reason is
	 * appended to errorMessage, except when hashing fails, which is only logged.
	 */
	private boolean mergeFiles(String sourceFileName, String targetFileName, StringBuffer errorMessage) throws IOException {

		DeltaMerger ca = new DeltaMerger();

		File sourceFile = new File(sourceFileName);
		File targetFile = new File(targetFileName);

		// ---------------------------------------------------------
		// Check to see if we can do a simple copy
		// ---------------------------------------------------------
		if (!targetFile.exists()) {
			CommonUtil.copyFile(sourceFile, targetFile);
			System.out.println(StringDecoder.xorDecode(""));
			return true;
		}

		// Created beside the target so the later rename stays within one directory.
		File tmpFile = new File(targetFile.getParent(), System.currentTimeMillis() + StringDecoder.xorDecode(""));
		File deltaFile = File.createTempFile(StringDecoder.xorDecode(""), null);
		deltaFile.deleteOnExit();

		long start = System.currentTimeMillis();

		// ---------------------------------------------------------
		// Choose chunk size
		// ---------------------------------------------------------
		long fileSize1 = sourceFile.length();
		long fileSize2 = targetFile.length();
		int chunkSize = ca.chooseChunkSize(fileSize1, fileSize2);
		int blockCount = ca.countBlocks(fileSize1, chunkSize);
		System.out.println(new StringBuilder(StringDecoder.xorDecode("")).append(chunkSize).append(StringDecoder.xorDecode("")).append(blockCount).toString());
		// Each step uses the previous one's output: target checksums feed the index, findMatches
		// scans the source against it, writeDelta writes the delta file, and applyDelta rebuilds
		// into tmpFile.
		ChecksumBlock[] checksums = ca.computeChecksums(targetFile, chunkSize);
		Map index = ca.indexByChecksum(checksums);
		List roster = ca.selectEntries(index, (byte) 0x03);
		ca.findMatches(sourceFile, index, chunkSize, null, checksums.length, false, true);
		ca.writeDelta(sourceFile, deltaFile, index, roster, chunkSize, null);
		ca.applyDelta(checksums, chunkSize, deltaFile, targetFile, tmpFile);

		if (backupDir != null) {
			ca.writeEntries(index, new File(backupDir));
		}

		try {
			String deltaHash = DigestUtil.hashFile(sourceFile);
			// The rebuilt file replaces the target only if its hash equals the source's; otherwise
			// the target is left unchanged.
			if (deltaHash.equals(DigestUtil.hashFile(tmpFile))) {
				// The target is deleted before the rename because renameTo can fail when the
				// destination exists.
				boolean b = targetFile.delete();
				if (!b) {
					errorMessage.append(new StringBuilder(StringDecoder.xorDecode("")).append(targetFile.getAbsolutePath()).toString());
					return false;
				}

				b = tmpFile.renameTo(targetFile);
				if (b) {
					System.out.println(new StringBuilder(StringDecoder.xorDecode("")).append(CommonUtil.formatDuration(System.currentTimeMillis() - start)).toString());
					return true;
				} else {
					errorMessage.append(new StringBuilder(StringDecoder.xorDecode("")).append(tmpFile.getAbsolutePath()).append(StringDecoder.xorDecode("")).append(targetFile.getAbsolutePath()).append(StringDecoder.xorDecode("")).toString());
					// If the rename fails, the content is copied over the deleted target instead,
					// yet the method still reports failure.
					CommonUtil.copyFile(tmpFile, targetFile);
					tmpFile.deleteOnExit();
				}
			} else {
				errorMessage.append(StringDecoder.xorDecode(""));
			}
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
		return false;
	}

	private void mergeFromArgs(String sourceFile, String targetFile, String operation) {
		try {

			// A merge runs only when no third positional argument was given.
			if (operation == null) {
				StringBuffer errorMessage = new StringBuffer();
				if (!mergeFiles(sourceFile, targetFile, errorMessage)) {
					System.out.println(errorMessage.toString());
				}
			}			

		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
	}

	private void printUsage() {
		System.out.println(StringDecoder.xorDecode(""));
	}


	public static void main(String argv[]) {
		FileMerger merger = new FileMerger();
		if (argv.length < 2) {
			merger.printUsage();
			return;
		}

		merger.parseArguments(argv);
	}

}
