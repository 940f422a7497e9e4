/*
 * Command-line driver that brings a destination file in line with a source using DeltaMerger's
 * block steps. parseArgs takes source, destination and an optional third path from the positional
 * arguments, plus one option naming a file for match entries. sync runs syncFile only when no
 * third path is given. syncFile checksums the destination in blocks, matches the source against
 * them and writes the differing data to a temporary updates file. It rebuilds into a sibling temp
 * file and replaces the destination only when the hashes agree.
 */
package com.velronia.commons.synamerge;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.Hashes;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import unnamed.StringDecoder;

public class FileSync {

	private String outputPath=null;
	private void printUsage() {

		System.out.println(StringDecoder.decode(""));
	}

	public static void main(String[] argv) {
		FileSync sync = new FileSync();

		if (argv.length<2) sync.printUsage();
		else sync.parseArgs(argv);

	}

	private void parseArgs(String[] argv) {

		String source = null, destination=null, myPath=null;

		int i, count = 0;
		for (i=count; i< argv.length;i++){

			final String item = argv[i];

			if (item.startsWith("")) {
				if (item.equals(StringDecoder.decode("")) && (i+1 < argv.length)) {
					outputPath = argv[i+1];
				}
				// An option always consumes the following argument
				i++;
			}
			else {
				// Only the first three positional arguments are kept; later ones are counted and
				// ignored.
				if (count == 0) {
					source = item;
				} else if (count == 1) {
					destination = item;
				} else if (count == 2) {
					myPath= item;
				}

				count++;
			}
		}

		// For example, two arguments that form one option and its value leave count at 0, so usage
		// is printed instead.
		if (source ==null || destination == null) {
			printUsage();
		} else {
			sync(source, destination, myPath);
		}
	}

	private void sync(String source, String destination, String myPath) {

		// With a third positional path nothing is synced or printed.
		if (myPath == null) {
			try {
				StringBuffer log = new StringBuffer();

				if (syncFile(source, destination, log)) return;

				System.out.println(log.toString());
			} catch (IOException e){
				System.out.println(e.getMessage());
			}
		}
	}

	/**
	 * Returns false on error
	 */

	private boolean syncFile(String source, String destination, StringBuffer log) throws IOException {

		DeltaMerger sync = new DeltaMerger();

		File sourceFile = null, destinationFile=null, destinationTempFile=null, updatesFile=null;

		sourceFile = new File(source);
		destinationFile = new File(destination);
		// A missing destination is created by copying the source, and this counts as success.
		if (!destinationFile.exists()) {
			TGlob.fileCopy(sourceFile, destinationFile);
			System.out.println(StringDecoder.decode(""));
			return true;
		}

		// The name comes from the current milliseconds and the file sits in the destination's
		// directory, so the final rename stays within one directory.
		destinationTempFile = new File(destinationFile.getParent(), System.currentTimeMillis()+ "");

		updatesFile = File.createTempFile(StringDecoder.decode(""), null);
		updatesFile.deleteOnExit();

		final long startTime = System.currentTimeMillis();

		// This one block size is passed to every later DeltaMerger step.
		int blockSize = sync.chooseChunkSize(sourceFile.length(), destinationFile.length());

		System.out.println(new StringBuilder(StringDecoder.decode("")).append(blockSize) 
				+StringDecoder.decode("")+sync.countBlocks(sourceFile.length(), blockSize));

		/**
		 *  Start from the receiving side (The destination is on the receiving side) 
		 */
		ChecksumBlock[] destinationChecksumBlocks = sync.computeChecksums(destinationFile, blockSize);

		Map<Integer, List<BlockMatch>> map = sync.indexByChecksum(destinationChecksumBlocks);

		byte collectEntriesByValue = 3;
		List<BlockMatch> list = sync.selectEntries(map,  collectEntriesByValue); //BlockMatch list 
		sync.findMatches(sourceFile, map, blockSize, null, destinationChecksumBlocks.length, false, true);
		sync.writeDelta(sourceFile, updatesFile, map, list, blockSize, null);

		sync.applyDelta(
				destinationChecksumBlocks,
				blockSize,
				updatesFile,
				destinationFile,
				destinationTempFile
		);

		if (outputPath != null) {
			sync.writeEntries(map, new File(outputPath));

		}

		try {
			String sourceChecksum = Hashes.hashFile(sourceFile);
			String destinationUpdatedChecksum = Hashes.hashFile(destinationTempFile);
			if (sourceChecksum.equals(destinationUpdatedChecksum)) {
				// If the old destination cannot be deleted, the rebuilt temp file is left in place
				// and false is returned.
				boolean deleteStatus = destinationFile.delete();
				if (! deleteStatus){
					log.append(new StringBuilder(StringDecoder.decode("")).append(destinationFile.getAbsolutePath()));
					return false;
				}
				if (destinationTempFile.renameTo(destinationFile)) {
					long delta = System.currentTimeMillis() - startTime;
					System.out.println(new StringBuilder(StringDecoder.decode("")).append(TGlob.formatTimeWithUnits(delta)));
					return true;
				}

				log.append(new StringBuilder(StringDecoder.decode("")).append(destinationTempFile.getAbsolutePath()).append(StringDecoder.decode("")).append(destinationFile.getAbsolutePath()).append(StringDecoder.decode("")));
				// When the rename fails, the content is copied instead, yet the method still
				// returns false.
				TGlob.fileCopy(destinationTempFile, destinationFile);
				destinationTempFile.deleteOnExit();
			} else {
				log.append(StringDecoder.decode(""));
			}

		} catch (VelroniaException e) {
			// Hash errors are only logged, and false is returned.
			LoggingFW.log(40000, this, e.getMessage());
		}

		return false;

	}
}
