package com.velronia.commons.synamerge;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ByteMath;
import com.velronia.commons.util.DigestUtils;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class uses two types of checksums. Adler is computed first and
 * if a match is found "against a block stored on the server side in a hash", then MD5 is computed on the local file's data block
 * to validate the MD5 signature against the one sent from the server. If all is good, then a match is declared.
 *  
 * 
 * <br><br>HashedBlocks are accessed using the adler value as the key. Each entry in the hash has a list of 
 * MD5AndIndexHolder objects. Each such object contains information extracted from ChecksumBlock[] sent from
 * the server. Each MD5AndIndexHolder object represents one block on the server. Since multiple blocks on the 
 * server can have the same adler, there can be more than one entry in the List. 
 * 
 * @see MD5AndIndexHolder
 */
public class ChecksumUtils {

	/**
	 * Constant used for searching blocks. This indicates a search for
	 * matched blocks
	 */
	public static final byte MATCHED_BLOCKS = 1;

	/**
	 * Constant used for searching blocks. This indicates a search for
	 * unmatched blocks
	 */
	public static final byte UNMATCHED_BLOCKS = 2;

	/**
	 * Constant used for searching blocks. This indicates a search for all the
	 * blocks
	 */
	public static final byte ALL_BLOCKS = 3;

	/**
	 * Constant for instruction, to insert given block preceding the location
	 * this instruction is issued for.
	 */
	public static final int IP_BEFORE = 1;

	/**
	 * Constant for instruction, to insert given block itself, preceding the
	 * location this instruction is issued for.
	 */
	public static final int IP_ITSELF = 2;

	/**
	 * Constant for instruction, to insert given block after the location this
	 * instruction is issued for.
	 */
	public static final int IP_AFTER = 3;

	/**
	 * Constant for instruction, to delete the given block, starting at the
	 * location this instruction is issued for.
	 */
	public static final int IP_DELETE = 4;

	private static final String LOG_STR = "ChecksumUtils";

	/**
	 * This compares with relational operators rather than subtraction, because the difference of
	 * two arbitrary int checksums can overflow and flip sign.
	 */
	class AdlerComparator implements Comparator<ChecksumBlock> {
		public int compare(ChecksumBlock o1, ChecksumBlock o2) {
			if (o1.getAdlerChecsum() == o2.getAdlerChecsum()) {
				return 0;
			} else if (o1.getAdlerChecsum() > o2.getAdlerChecsum()) {
				return 1;
			} else {
				return -1;
			}
		}
	};

	// Used for notifying observers
	private MatchingMonitor monitor = null;

	/** To keep track of whether the adler 0 has been exhausted or not */
	private boolean adlerZeroExhausted = false;

	/**
	 * This method compares two arrays of bytes
	 * 
	 * @param source
	 * @param target
	 */
	private boolean compareBytes(byte[] source, byte[] target) {
		if (source.length != target.length)
			return false;

		for (int i = 0; i < source.length; i++) {
			if (source[i] != target[i])
				return false;
		}

		return true;
	}

	/**
	 * This method returns checksums for each chunk of data on the file. This
	 * involves computing multiple checksums for the given file. This method
	 * first finds the number of blocks required to store complete data. It
	 * then reads blockSizeInBytes bytes at a time and computes adler and MD5
	 * checksums on it. The serialized checksums are written to an in-memory buffer.
	 * 
	 * @param inputFile
	 * @return
	 * @throws IOException
	 */
	public ChecksumBlock[] createChecksumBlocksOnServer(File inputFile, int blockSizeInBytes) throws IOException {
		long fileLength = inputFile.length();
		int totalBlocks = getTotalBlocks(fileLength, blockSizeInBytes);
		// The initial capacity is 20 bytes per block, the adler plus the MD5. For example, 10
		// blocks start at 200 bytes, and the buffer grows for the 4-byte count.
		ByteArrayOutputStream memoryBuffer = new ByteArrayOutputStream(totalBlocks * 20);

		// Whatever is serialized into memoryBuffer is discarded; only the block array is returned.
		return createChecksumBlocksOnServer(memoryBuffer, inputFile, blockSizeInBytes);
	}

	/**
	 * This method returns checksums for each chunk of data on the file. This
	 * involves computing multiple checksums for the given file. This method
	 * first finds the number of blocks required to store complete data. It
	 * then reads blockSizeInBytes bytes at a time and computes adler and MD5
	 * checksums on it.
	 * 
	 * The logic is as follows:<br><br>
	 * 
	 * It determines the size of the ChecksumBlock array by dividing the inputFile.length
	 * by blocksizeInBytes and writes that number to the output stream. It loops as long
	 * as there are bytes available to be read from the input file.
	 * 
	 * In the loop first blockSizeInBytes are read from the input stream. If no bytes are 
	 * read, then it breaks from the loop. Otherwise, it computes the adler checksum as well a 
	 * MD5 checksum on those bytes, writes both to the output stream and stores them in the
	 * ChecksumBlock[] array. If the number of bytes read is less than blockSizeInBytes,
	 * the end of the file has been reached and the loop ends.
	 * 
	 * @param output
	 * @param inputFile
	 * @return
	 * @throws IOException
	 */
	public ChecksumBlock[] createChecksumBlocksOnServer(OutputStream output, File inputFile, int blockSizeInBytes) throws IOException {

		long fileLength = inputFile.length();
		int totalBlocks = getTotalBlocks(fileLength, blockSizeInBytes);

		// Write the total number of expected blocks to the output stream
		output.write(ByteMath.toByta(totalBlocks));

		// Create an array to hold the checksum blocks
		ChecksumBlock[] blocks = new ChecksumBlock[totalBlocks];
		for (int i = 0; i < totalBlocks; i++)
			blocks[i] = new ChecksumBlock();

		long startTime = System.currentTimeMillis();
		InputStream input = new BufferedInputStream(new FileInputStream(inputFile));

		// Create a buffer to read the data
		byte[] oneBlock = new byte[blockSizeInBytes];
		AdlerCheckSum adler = new AdlerCheckSum();
		int oneAdler;

		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			LoggingFW.log(30000, this, "MD5 algorithm was NOT found, which is weird.");
			md5 = null;
		}

		int bytesRead;
		int currentIndex = 0;

		try {
			while (true) {
				// A read shorter than the block size is taken to be the last block. A file that is
				// an exact multiple of the block size ends instead when the next read returns -1.
				bytesRead = input.read(oneBlock);
				if (bytesRead == -1)
					break;

				// MessageDigest.update(oneBlock) hashes the whole array. A short final read is
				// therefore copied into an exact-length array so the MD5 covers only the bytes
				// actually read; adler gets the length explicitly.
				if (bytesRead < blockSizeInBytes) {
					byte[] lastBlock = new byte[bytesRead];
					System.arraycopy(oneBlock, 0, lastBlock, 0, bytesRead);
					oneBlock = lastBlock;
				}

				adler.reset();
				adler.check(oneBlock, 0, bytesRead); // It uses int and not long
				oneAdler = adler.getValue();
				output.write(ByteMath.toByta(oneAdler));
				blocks[currentIndex].adlerChecksum = oneAdler;

				md5.reset();
				md5.update(oneBlock);
				byte[] oneMd5 = md5.digest();
				output.write(oneMd5);
				// This copies into the block's existing md5Checksum array, which must already hold
				// at least 16 bytes.
				System.arraycopy(oneMd5, 0, blocks[currentIndex].md5Checksum, 0, 16);
				currentIndex++;

				// If the bytes read is smaller than the block length then we have reached the end of the
				// file and therefore no reason to try and read anymore data.
				if (bytesRead < blockSizeInBytes)
					break;
			}
		} catch (IOException e) {
			throw e;
		} finally {
			input.close();
		}

		if (LoggingFW.isDebugEnabled(LOG_STR)) {
			long endTime = System.currentTimeMillis();
			LoggingFW.log(10000, LOG_STR, "Matching for " + inputFile + " finished in " + (endTime - startTime));
		}

		return blocks;
	}

	private List<Integer> createClientServerBlockMappings(List<MD5AndIndexHolder> holders) {
		// First create a list of size of files on the client (one list element per client block)
		List<Integer> clientServerBlocks = new ArrayList<Integer>(holders.size());
		for (int i = 0; i < holders.size(); i++) {
			clientServerBlocks.add(new Integer(-1));
		}

		// Now using the holders, populate the client server blocks with the index of the blocks on the
		// server, at the position of the matching client block.
		for (int i = 0; i < holders.size(); i++) {

			int clientBlockIndex = holders.get(i).clientBlockIndex;
			int serverBlockIndex = holders.get(i).serverBlockIndex;

			if ( holders.get(i).clientBlockIndex >= clientServerBlocks.size()) {

				// A client index past the end grows the list, padding with -1 and placing the
				// server index at the exact position. For example, with size 3 and
				// clientBlockIndex 5, three entries are added: -1, -1 and then the server index at
				// 5.
				int blocksNeededToAdd = holders.get(i).clientBlockIndex - clientServerBlocks.size() + 1;

				for (int j = 0; j < blocksNeededToAdd; j++) {

					if (clientServerBlocks.size() == holders.get(i).clientBlockIndex) {
						clientServerBlocks.add(new Integer(holders.get(i).serverBlockIndex));
					} else {
						clientServerBlocks.add(new Integer(-1));
					}
				}

				LoggingFW.log(10000, LOG_STR, "The new file on the client is much larger than the server. clientBlockIndex = "
						+ holders.get(i).clientBlockIndex + " and size = " + holders.size());
			} else {
				// Negative client indices are left out of the mapping.
				if (holders.get(i).clientBlockIndex >= 0) {
					clientServerBlocks.set(holders.get(i).clientBlockIndex, new Integer(holders.get(i).serverBlockIndex));
				}

				if (clientBlockIndex >= 0 && clientServerBlocks.get(clientBlockIndex).intValue() != serverBlockIndex) {
					LoggingFW.log(30000, this, "ALARM, ALARM, ALARM... Inside createClientServerBlockMappings method.");
				}
			}
		}

		return clientServerBlocks;
	}

	private MD5AndIndexHolder createMD5AndIndexHolder(ChecksumBlock[] blocks, int i) {
		MD5AndIndexHolder oneHolder = new MD5AndIndexHolder();

		oneHolder.serverBlockIndex = i;
		// The holder refers to the same digest array as the block; it is not copied.
		oneHolder.md5 = blocks[i].md5Checksum;

		return oneHolder;
	}

	/**
	 * This method retrieves blocks that are passed in the hashedBlocks
	 * parameter. Which blocks are retrieved depends upon blockType:
	 * MATCHED_BLOCKS, UNMATCHED_BLOCKS or ALL_BLOCKS. The retrieved
	 * blocks are returned sorted.
	 * 
	 * @param hashedBlocks
	 * @param blockType
	 * @return
	 */
	public List<MD5AndIndexHolder> fetchMatchingBlocks(Map<Integer, List<MD5AndIndexHolder>> hashedBlocks, byte blockType) {
		Iterator<List<MD5AndIndexHolder>> values = hashedBlocks.values().iterator();
		List<MD5AndIndexHolder> result;

		result = new ArrayList<MD5AndIndexHolder>(100);

		while (values.hasNext()) {
			List<MD5AndIndexHolder> holders = values.next();
			for (int i = 0; i < holders.size(); i++) {
				// Pick the holder according to the requested block type and whether it matched.
				if (blockType == ChecksumUtils.ALL_BLOCKS || blockType == ChecksumUtils.MATCHED_BLOCKS && holders.get(i).partialMatched) {
					result.add(holders.get(i));
				} else if (blockType == ChecksumUtils.UNMATCHED_BLOCKS && !holders.get(i).partialMatched) {
					result.add(holders.get(i));
				}
			}
		}

		// The order comes from MD5AndIndexHolder's natural ordering.
		Collections.sort(result);
		return result;
	}

	/**
	 * This method returns the number of server blocks stored in the given
	 * hash for the given adler checksum. If no entry exists for the adler
	 * checksum, then a 0 is returned.
	 * 
	 * @param adlerCheckSumToSearchFor
	 * @param blocks
	 * @return
	 */
	public int findBlockMatchingAdler(int adlerCheckSumToSearchFor, Map<Integer, List<MD5AndIndexHolder>> blocks) {

		List<MD5AndIndexHolder> oneMatchingAdlerRecord = blocks.get(new Integer(adlerCheckSumToSearchFor));

		if (oneMatchingAdlerRecord == null) {
			return 0;
		} else {
			return oneMatchingAdlerRecord.size();
		}
	}

	/**
	 * This method takes an array of ChecksumBlocks, stored in a parameter and
	 * creates a hash out of them. It uses the adler block as the primary key
	 * and a list containing MD5AndIndexHolder objects as the value.
	 * 
	 * @param blocks
	 * @return
	 */
	public Map<Integer, List<MD5AndIndexHolder>> getAdlerHash(ChecksumBlock[] blocks) {

		int totalBlocks = blocks.length;
		// This is only a capacity hint; the map still grows as needed. Below 100 blocks the
		// capacity is the block count, and above that it is 90%. For example, 1000 blocks gives
		// 900.
		int ninetyPercentLength = totalBlocks < 100 ? totalBlocks : (totalBlocks * 90 / 100);
		Map<Integer, List<MD5AndIndexHolder>> theMap = new HashMap<Integer, List<MD5AndIndexHolder>>(ninetyPercentLength);

		// Blocks sharing an adler go into one list in array order, so each list holds server
		// indices in ascending order.
		for (int i = 0; i < totalBlocks; i++) {
			List<MD5AndIndexHolder> md5;
			Integer adler = new Integer(blocks[i].adlerChecksum);
			md5 = theMap.get(adler);
			MD5AndIndexHolder oneHolder = createMD5AndIndexHolder(blocks, i);

			// If no content exist, create one
			if (md5 == null) {
				md5 = new ArrayList<MD5AndIndexHolder>(10);
				theMap.put(new Integer(blocks[i].adlerChecksum), md5);
			}

			// Add the server block holder to the list
			md5.add(oneHolder);
		}

		return theMap;
	}

	/**
	 * This method takes an array of ChecksumBlocks, stored in a parameter
	 * and returns a sorted list out of them. It uses the adler block as
	 * the primary key and returns the list.
	 * 
	 * @param blocks
	 * @return
	 */
	public List<ChecksumBlock> getAdlerList(ChecksumBlock[] blocks) {
		List<ChecksumBlock> answer = getList(blocks);

		// Collections.sort is stable, so blocks with equal adler keep their array order.
		Collections.sort(answer, getComparator());

		return answer;
	}

	/*
	 * This method returns the block size in bytes, based on the size of the
	 * source and target file lengths. A block size must NOT be too small or too large.
	 */
	public int getBlockSize(long sourceFileLength, long targetFileLength) {

		// Use the larger of the two sizes to determine the block size
		long maxSize = sourceFileLength > targetFileLength ? sourceFileLength : targetFileLength;

		// By default we will have at most 65000 blocks
		int maxBlockArraySize = Integer.parseInt(System.getProperty("max.rsync.block.array.size", "65000"));

		// If the 'max' size fits in that many blocks of 1000 bytes, then lets return 1000 byte blocks.
		if (maxSize < 1000 * maxBlockArraySize)
			return 1000;

		// In this case divide the max size by number of array size, and
		// return it as the block size
		long candidate = maxSize / maxBlockArraySize;

		return (int) candidate;
	}

	/**
	 * Returns a comparator that sorts the blocks by their adler checksum.
	 */
	public Comparator<ChecksumBlock> getComparator() {
		return new AdlerComparator();
	}

	private String getIPName(int value) {
		if (value == IP_BEFORE) {
			return "BEFORE";
		} else if (value == IP_ITSELF) {
			return "ITSELF";
		} else if (value == IP_AFTER) {
			return "AFTER";
		} else if (value == IP_DELETE) {
			return "DELETE";
		} else {
			return "ERROR";
		}
	}

	/**
	 * This method answers the following question: Assume you are sitting on the
	 * client side and know what blocks matched. Now what is the position
	 * in the client's file right after the data that matches the last matched
	 * block on the server. It uses the clientServerBlockMapping and holders
	 * list to determine where the last matched block on the server side maps to
	 * the client side.
	 * 
	 * @param clientServerBlockMapping
	 * @param holders
	 * @return
	 */
	private long getLastInsertPosition(List<Integer> clientServerBlockMapping, List<MD5AndIndexHolder> holders) {

		// The idea is to start from the end of the clientServerBlockMapping
		// and move on to the previous entry until we find a value that is
		// zero or greater. Once that is found, do a lookup in the 'holders'
		// to return the last-inserted position.

		for (int i = clientServerBlockMapping.size() - 1; i >= 0; i--) {
			if (clientServerBlockMapping.get(i).intValue() >= 0) {
				int serverIndex = clientServerBlockMapping.get(i).intValue();

				if (serverIndex < holders.size()) {

					// The result is the end of the last matched block, its start plus its length.
					// For example, a start of 4000 with a length of 1000 gives 5000. A negative
					// start means no usable position, so the search keeps going backwards.
					long answer = holders.get(serverIndex).startingByteLocationOnClient;

					if (answer >= 0) {
						answer += holders.get(serverIndex).blockLength;
						return answer;
					}
					// Do nothing ... don't return anything, as we need to continue
					// looking back up the chain for a valid value.
				} else {
					LoggingFW.log(30000, this, "Server block index is greater than size of the holder array containing MD5AndIndexHolder objects.");
				}
			}
		}

		// -1 means no client block maps to a usable server block.
		return -1;
	}

	private List<ChecksumBlock> getList(ChecksumBlock[] blocks) {
		int totalBlocks = blocks.length;
		List<ChecksumBlock> answer = new ArrayList<ChecksumBlock>(totalBlocks);

		for (int i = 0; i < totalBlocks; i++) {
			answer.add(blocks[i]);
		}

		return answer;
	}

	/**
	 * This method returns the total number of blocks, that are appropriate for
	 * the given file
	 * 
	 * @param fileLength
	 * @param blockSizeInBytes
	 * @return
	 */
	public int getTotalBlocks(long fileLength, int blockSizeInBytes) {
		int totalBlocks;

		// This is ceiling division. For example, 2500 bytes in blocks of 1000 gives 3, and a
		// length of 0 gives 0.
		if (fileLength % blockSizeInBytes == 0) {
			totalBlocks = (int) (fileLength / blockSizeInBytes);
		} else {
			totalBlocks = (int) (fileLength / blockSizeInBytes) + 1;
		}
		return totalBlocks;
	}

	/**
	 * This method implements an important control mechanism for the processing
	 * being done for a given file. When we are processing large files, it is
	 * possible that it will take a long time. Therefore, we need
	 * to stop the processing if the 'bad side' is starting to get hit hard.
	 * Things that will make us stop the matching include:
	 * 
	 * <ul>
	 * <li> The percentage of consecutive non-matching bytes exceeds the
	 * configured threshold.
	 * <li> The number of consecutive non-matching bytes exceeds the configured
	 * size in megabytes. </ul>
	 * 
	 * @param totalBlocksOnServer
	 * @param matchedCount
	 * @param blockSize
	 * @param numDanglingBytes
	 * @param fileOnClient
	 * @return
	 */
	private boolean isItWorthMatchingFurtherBlocks(int totalBlocksOnServer, int matchedCount, int blockSize, long numDanglingBytes, File fileOnClient) {

		// No blocks on the server at all. No reason and no incentive to continue processing this file.
		if (totalBlocksOnServer == 0)
			return false;

		// If file size is less than 100MB, then move along
		if (fileOnClient.length() < 100 * 1024 * 1024)
			return true;

		// Setting use.smart.rsync to "false" turns off both abort rules below.
		if (System.getProperty("use.smart.rsync", "true").equals("false"))
			return true;

		int percentMatchedSoFar = matchedCount * 100 / totalBlocksOnServer;
		long danglingPercent = numDanglingBytes * 100 / fileOnClient.length();

		if (LoggingFW.isDebugEnabled(this)) {
			LoggingFW.log(10000, LOG_STR, "TBOS: " + totalBlocksOnServer + ", MC: " + matchedCount + ", BS: " + blockSize + ", NDB: " + numDanglingBytes
					+ ", PMSF: " + percentMatchedSoFar + ", DP: " + danglingPercent);
		}

		int maxDiskThresholdForSmartMatching = Integer.parseInt(System.getProperty("max.disk.threshold.smart.matching", "6000"));
		int maxPercentThresholdForSmartMatching = Integer.parseInt(System.getProperty("max.dangling.threshold.smart.matching", "50"));

		// The 1024l factors force long arithmetic; 6000 * 1024 * 1024 in int would overflow. The
		// default limit is 6,291,456,000 bytes. For example, 120 MB dangling in a 200 MB file is
		// 60%, which is over the default 50%, so matching stops.
		if (danglingPercent > maxPercentThresholdForSmartMatching || numDanglingBytes > maxDiskThresholdForSmartMatching * 1024l * 1024l) {
			LoggingFW.log(20000, this, "More than " + maxPercentThresholdForSmartMatching + "% or " + maxDiskThresholdForSmartMatching + "MB of "
					+ "consecutive non-matching blocks found. " + "Aborting block matching for " + fileOnClient.getName() + ". DP = " + danglingPercent
					+ ", NDB = " + numDanglingBytes);
			return false;
		}

		if (percentMatchedSoFar > 95 && numDanglingBytes > maxDiskThresholdForSmartMatching * 1024l * 1024l) {
			LoggingFW.log(20000, this, "More than 95% of the client file matches with the server" + " and more than 1.5GB of consecutive non-matching data found."
					+ "Aborting block matching for " + fileOnClient.getName());
			return false;
		}

		return true;
	}

	/**
	 * This method returns true if the last block stored on the server is a
	 * complete block, i.e. the file size on the server is an exact multiple of
	 * the block size. Otherwise the last block on the server is a partial block
	 * and false is returned.
	 * 
	 * @param fileSizeOnServer
	 * @param blockSize
	 * @param totalBlocks
	 * @param fileSizeOnClient
	 * @return
	 */
	public boolean predictIfTheLastBlockCanMatch(long fileSizeOnServer, int blockSize, int totalBlocks, long fileSizeOnClient) {

		// For example, a block size of 1000 with 3 blocks gives 500 for a 2500-byte server file,
		// so the result is false. For a 3000-byte file it gives 0, so the result is true.
		long remainingBytesInTheLastBlock = (long) blockSize * totalBlocks - fileSizeOnServer;

		if (remainingBytesInTheLastBlock == 0)
			return true;
		else
			return false;
	}

	/**
	 * This method takes the given delta file, parses through its contents and
	 * prints them on the console. If the 'returnData' flag is set to true then data is
	 * returned a single string object. If a false is set then all the data is
	 * printed on the console.
	 * 
	 * @param deltaFile
	 * @param returnData
	 */
	public String printContentsOfDeltaFile(File deltaFile, boolean returnData) {
		StringBuffer results = new StringBuffer();
		String NL = "\r\n";

		try {
			FileInputStream fInput = new FileInputStream(deltaFile);
			BufferedInputStream deltaInput = new BufferedInputStream(fInput);

			// The delta file starts with the 8-byte timestamp. Records follow until
			// readIntegerFromStream returns -2000 at end of stream.
			long lastModified = readLongFromStream(deltaInput);

			if (returnData) {
				results.append("Last modified: " + lastModified).append(NL);
			} else {
				System.out.println("Last modified: " + lastModified);
			}

			while (true) {
				int originalBlockNumber = readIntegerFromStream(deltaInput);
				if (originalBlockNumber == -2000)
					break;

				int newBlockNumber = readIntegerFromStream(deltaInput);
				if (originalBlockNumber == -2000)
					break;

				int insertionPoint = readIntegerFromStream(deltaInput);
				if (originalBlockNumber == -2000)
					break;

				long dataLength = readLongFromStream(deltaInput);

				// If the instruction is to delete, no reads are needed.
				long actualDataLength = 0;

				if (insertionPoint == IP_DELETE) {
					// Do nothing ...
				} else if (insertionPoint == IP_BEFORE || insertionPoint == IP_ITSELF || insertionPoint == IP_AFTER) {
					// Data bytes are only counted, not kept. The count is shown next to the
					// declared length.
					for (long i = 0; i < dataLength; i++) {
						int oneDataByte = deltaInput.read();
						if (oneDataByte == -1) {
							if (dataLength == Long.MAX_VALUE)
								break;
							throw new VelroniaException("The input file ended prematurely on the server's end...");
						}

						actualDataLength++;
					}
				}

				String answerLine = "OrgBlockNumber: " + originalBlockNumber + ", NewBlockNumber: " + newBlockNumber + ", type: " + insertionPoint
						+ ", dataLength: " + dataLength + "/" + actualDataLength;

				if (returnData) {
					results.append(answerLine).append(NL);
				} else {
					System.out.println(answerLine);
				}
			}
		} catch (Exception e) {
			// Any error ends parsing, and whatever was gathered so far is still returned.
			e.printStackTrace();
		}

		return results.toString();
	}

	/**
	 * This method reads data from the specified input stream and creates an
	 * array of ChecksumBlock. The way the data is structured on the stream is
	 * as follows: First four bytes - represent (as integer) the total number of
	 * expected blocks. Next set of four bytes should be used to create one
	 * integer - the adler checksum. Sixteen bytes following the adler checksum
	 * represent the MD5 checksum.
	 * 
	 * @param input
	 * @return
	 */
	public ChecksumBlock[] readChecksumBlocksFromInputStream(InputStream input) {
		int blocksReadSoFar = 0;
		int totalBlocks = 0;

		try {
			totalBlocks = readIntegerFromStream(input);
			// An empty stream yields -2000 from readIntegerFromStream, which is negative, so it is
			// rejected here along with any other negative count.
			if (totalBlocks < 0)
				throw new VelroniaException("Invalid number of checksum blocks: " + totalBlocks);

			// The list grows with the blocks actually read from the stream
			List<ChecksumBlock> checkSumBlocks = new ArrayList<ChecksumBlock>();

			int oneByte;
			byte[] digest = new byte[16];

			for (int i = 0; i < totalBlocks; i++) {
				ChecksumBlock oneBlock = new ChecksumBlock();
				oneBlock.adlerChecksum = readIntegerFromStream(input);

				for (int j = 0; j < 16; j++) {
					oneByte = input.read();
					if (oneByte == -1)
						throw new VelroniaException("Expected to read md5 signature but data ended prematurely.");
					digest[j] = (byte) oneByte;
				}
				oneBlock.setMd5Checksum(digest);
				checkSumBlocks.add(oneBlock);
				blocksReadSoFar++;
			}

			return checkSumBlocks.toArray(new ChecksumBlock[checkSumBlocks.size()]);
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, "Error occurred after reading " + blocksReadSoFar + " blocks. Total blocks " + totalBlocks + ". " + e.getMessage(), e);
			// Any read or format error returns null instead of throwing, so callers must check for
			// null.
			return null;
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Error occurred after reading " + blocksReadSoFar + " blocks. Total blocks " + totalBlocks + ". " + e.getMessage(), e);
			return null;
		}
	}

	/*
	 * This is a wrapper method, which reads the last modified timestamp from the
	 * delta file, applies the remaining delta instructions against fileToPatch
	 * and writes the result to the target file. Finally the last modified
	 * timestamp of the target file is set to the value read from the delta.
	 */
	public void readDeltaFromClient(ChecksumBlock[] blocks, int blockSize, File deltaFile, File fileToPatch, File targetFile) throws IOException {

		FileInputStream fInput = new FileInputStream(deltaFile);
		BufferedInputStream deltaInput = new BufferedInputStream(fInput);
		RandomAccessFile originalFileToPatch = new RandomAccessFile(fileToPatch, "r"); // read-only access.
		FileOutputStream fOutput = new FileOutputStream(targetFile);
		BufferedOutputStream output = new BufferedOutputStream(fOutput);

		long lastModified = 0;

		// Read the last modified timestamp
		try {
			// If the timestamp cannot be read, lastModified stays 0. The target is still closed
			// and its time set.
			lastModified = readLongFromStream(deltaInput);
			readDeltaFromClientAndApplyPatch(blocks, blockSize, deltaInput, originalFileToPatch, output, null);
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}

		// output is closed before fOutput so the buffered bytes are flushed first.
		deltaInput.close();
		output.close();
		fOutput.close();
		fInput.close();
		originalFileToPatch.close();
		targetFile.setLastModified(lastModified);
	}

	/**
	 * This method reads delta instructions from the input and applies them
	 * against the original file, writing the result to the target. It returns
	 * the number of bytes accounted for by the instructions read.
	 * 
	 * @param blocks
	 * @param blockSize
	 * @param input
	 * @param original
	 * @param target
	 * @param pViewer
	 * @throws IOException
	 * @throws VelroniaException
	 */
	public long readDeltaFromClientAndApplyPatch(ChecksumBlock[] blocks, int blockSize, InputStream input, RandomAccessFile original, OutputStream target,
			PatchingStatusViewer pViewer) throws IOException, VelroniaException {

		int originalBlockNumber;
		int newBlockNumber;
		int insertionPoint;
		int currentIteration = 1;
		long dataLength;
		long totalBytesRead = 0;
		int blocksCompletedSoFar = 0;

		while (true) {

			if (pViewer != null) {
				// The viewer is called before each read, so it gets one call more than the number
				// of records, the last one at end of stream.
				pViewer.updatePatchStatus(currentIteration);
			}

			currentIteration++;

			originalBlockNumber = readIntegerFromStream(input);
			if (originalBlockNumber == -2000) {
				break;
			}

			newBlockNumber = readIntegerFromStream(input);
			if (originalBlockNumber == -2000) {
				break;
			}

			insertionPoint = readIntegerFromStream(input);
			if (originalBlockNumber == -2000) {
				break;
			}

			dataLength = readLongFromStream(input);
			// Each record adds 12 bytes for the three ints plus its data length; the 8-byte length
			// field is not counted. For example, a record carrying 500 data bytes adds 512.
			totalBytesRead += 3L * 4 + dataLength;

			LoggingFW.log(10000, LOG_STR, "Original block number = " + originalBlockNumber + ", new block number = " + newBlockNumber + ", insertion point = "
					+ insertionPoint + ", dataLength = " + dataLength);
			// A delete record carries no data bytes and copies nothing, so the original block is
			// simply left out of the target.
			if (insertionPoint == IP_DELETE) {
				blocksCompletedSoFar++;
				continue;
			} else if (insertionPoint == IP_BEFORE) {
				// IP_BEFORE and IP_ITSELF write the literal bytes first and then the original
				// block. The output therefore holds the new data followed by the reused block, in
				// the order the client saw them.
				readFromInputWriteToTarget(input, target, dataLength);

				// Append the referenced block from the original file.
				if (newBlockNumber >= 0) {
					writeOneBlockFromOriginalFile(blockSize, original, target, newBlockNumber);
				}
				blocksCompletedSoFar++;
			} else if (insertionPoint == IP_ITSELF) {
				readFromInputWriteToTarget(input, target, dataLength);
				// Append the referenced block from the original file.
				if (newBlockNumber >= 0) {
					writeOneBlockFromOriginalFile(blockSize, original, target, newBlockNumber);
				}
				blocksCompletedSoFar++;
			} else if (insertionPoint == IP_AFTER) {
				readFromInputWriteToTarget(input, target, dataLength);
			}
		}

		target.flush();

		return totalBytesRead;
	}

	private void readFromInputWriteToTarget(InputStream input, OutputStream target, long dataLength) throws IOException, VelroniaException {

		int oneDataByte;
		for (long i = 0; i < dataLength; i++) {
			oneDataByte = input.read();
			if (oneDataByte == -1) {
				// A length of Long.MAX_VALUE means copy until the input ends. Any other length
				// must be fully present, or exception code 1000004 is thrown.
				if (dataLength == Long.MAX_VALUE) {
					return;
				} else {
					throw new VelroniaException("The input file ended prematurely on the server's end. Expected data length: " + dataLength + ", actual length: "
							+ i, 1000004);
				}
			}
			target.write(oneDataByte);
		}
	}

	private long readFromOriginalAndWriteToTarget(RandomAccessFile original, OutputStream target, long bytesToRead) throws IOException {

		long totalReadFromOriginal = 0;
		int byteLeftToRead = 0;

		int bufferSize = 4096; // 4K. Use a size divisible by 1024.
		int byteCount;
		byte[] buffer = new byte[bufferSize];

		// A length of -1 means copy until the end of the file
		if (bytesToRead == -1) {
			while (true) {
				byteCount = original.read(buffer);
				if (byteCount == -1)
					break;
				target.write(buffer, 0, byteCount);
				totalReadFromOriginal += byteCount;
			}
		} else {
			while (true) {
				// The copy goes in 4096-byte chunks with an exact final chunk. For example, 10000
				// bytes are copied as 4096, 4096 and 1808. It stops early at end of file, and the
				// return value is what was actually copied.
				if (totalReadFromOriginal + bufferSize < bytesToRead) {
					byteLeftToRead = bufferSize;
				} else {
					byteLeftToRead = (int) (bytesToRead - totalReadFromOriginal);
				}

				if (byteLeftToRead == 0) {
					break;
				}

				if (byteLeftToRead < 0) {
					LoggingFW.log(30000, this, "Number of bytes left to read is in negative. Total bytes needed to be read = " + ", read so far = "
							+ totalReadFromOriginal + ", byte left to be read = " + byteLeftToRead);
				}

				byteCount = original.read(buffer, 0, byteLeftToRead);
				if (byteCount == -1)
					break;
				target.write(buffer, 0, byteCount);
				totalReadFromOriginal += byteCount;
			}
		}

		return totalReadFromOriginal;
	}

	public int readIntegerFromStream(InputStream input) throws VelroniaException, IOException {
		byte[] fourBytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			int oneByte = input.read();
			if (oneByte == -1) {
				// End of stream at any of the four bytes returns the sentinel -2000, even after
				// some bytes were consumed. Callers use it as the end-of-records marker, so a real
				// value of -2000 cannot be told apart from end of stream.
				return -2000;
			}
			fourBytes[i] = (byte) oneByte;
		}

		return ByteMath.toInt(fourBytes);
	}

	public long readLongFromStream(InputStream input) throws VelroniaException, IOException {
		byte[] eightBytes = new byte[8];
		for (int i = 0; i < 8; i++) {
			int oneByte = input.read();
			if (oneByte == -1) {
				// Unlike readIntegerFromStream, a long never signals end of stream with a
				// sentinel. Running out of data here always throws.
				throw new VelroniaException("EOF reached.");
			}
			eightBytes[i] = (byte) oneByte;
		}

		return ByteMath.toLong(eightBytes);
	}

	/**
	 * This method resets every MD5AndIndexHolder object stored as a value
	 * in the hashedBlocks data structure.
	 * 
	 * @param hashedBlocks
	 */
	public void resetHashedBlocks(Map<Integer, List<MD5AndIndexHolder>> hashedBlocks) {
		Iterator<List<MD5AndIndexHolder>> values = hashedBlocks.values().iterator();
		while (values.hasNext()) {
			List<MD5AndIndexHolder> holders = values.next();
			for (int i = 0; i < holders.size(); i++) {
				holders.get(i).reset();
			}
		}
	}

	/**
	 * This method reads all MD5AndIndexHolder objects out of the hashedBlocks
	 * in sorted order and writes their contents to the target file. The contents
	 * include server block number, client block number, dangling bytes and
	 * client file position. If the block was not matched that fact is indicated
	 * by the 'NOMATCH' field appended at the end of the string.
	 * 
	 * @param hashedBlocks
	 * @param targetFile
	 * @throws IOException
	 */
	public void saveBlocksToFile(Map<Integer, List<MD5AndIndexHolder>> hashedBlocks, File targetFile) throws IOException {

		List<MD5AndIndexHolder> holders;
		FileOutputStream fOutput;
		BufferedOutputStream output;

		holders = fetchMatchingBlocks(hashedBlocks, ChecksumUtils.ALL_BLOCKS);

		fOutput = new FileOutputStream(targetFile);
		output = new BufferedOutputStream(fOutput);
		byte[] NL = "\r\n".getBytes();

		for (int i = 0; i < holders.size(); i++) {
			String data = "Server block index: " + holders.get(i).serverBlockIndex + " Client block index: " + holders.get(i).clientBlockIndex + " Dangling bytes: "
					+ holders.get(i).danglingByteCount + ", client file position: " + holders.get(i).startingByteLocationOnClient
					+ (holders.get(i).partialMatched ? "" : " NOMATCH");
			output.write(data.getBytes());
			output.write(NL);
		}

		output.close();
	}

	/*
	 * This method performs a search for a match.
	 */
	private boolean searchForAMatch(int blockSize, int completeBlockSize, Map<Integer, List<MD5AndIndexHolder>> hashedBlocks, CircularArrayOfBytes dataBuffer,
			AdlerCheckSum adler, long endingByteLocationOnClient, long danglingBytes) {

		boolean matched = false;
		int currentAdler32 = adler.getValue();

		// If we have already exhausted all the adler zeros, no reason to continue wasting processor cycles
		// by looking into the hashedBlocks
		if (currentAdler32 == 0 && adlerZeroExhausted)
			return false;

		List<MD5AndIndexHolder> holders = hashedBlocks.get(new Integer(currentAdler32));

		// Only continue if blocks with the same adler exist.
		if (holders != null) {

			boolean foundAnEmptySlot = unmatchedBlockExists(holders);

			// The case of adler being zero needs some special attention. In this case,
			// all the blocks with adler of zero get matched and therefore no room for the
			// current block.
			if (currentAdler32 == 0 && !foundAnEmptySlot) {
				adlerZeroExhausted = true;
				LoggingFW.log(20000, LOG_STR, "Adler zero has been exhausted. Holder size: " + holders.size());
			}

			// MD5 is computed only when the adler key has at least one unclaimed holder, so the
			// cheap rolling checksum filters out most windows.
			if (foundAnEmptySlot) {
				// Compute MD5 on the complete block
				byte[] md5Signature = DigestUtils.md5(dataBuffer.getAll());

				// Find the first unused holder with the same MD5 signature
				for (int i = 0; i < holders.size(); i++) {

					// A holder is claimed at most once. After a clean match partialMatched is
					// true, and after a match with dangling bytes danglingByteCount is non-zero,
					// so either way the test here excludes it.
					if (!holders.get(i).partialMatched && holders.get(i).danglingByteCount == 0 && compareBytes(md5Signature, holders.get(i).md5)) {

						holders.get(i).danglingByteCount = danglingBytes;

						// The block only counts as matched outright when no dangling bytes precede it.
						if (danglingBytes > 0) {
							holders.get(i).partialMatched = false;
						} else {
							holders.get(i).partialMatched = true;
						}

						int serverBlockIndex = holders.get(i).serverBlockIndex;

						int clientBlockIndex;

						if (completeBlockSize != blockSize) {
							// For the final short window, dividing by the full block size without
							// subtracting one gives the index of the partial block. For example,
							// with full blocks of 1000 and 300 bytes left ending at byte 5299,
							// 5300 / 1000 = 5.
							clientBlockIndex = (int) ((endingByteLocationOnClient + 1) / (completeBlockSize));
						} else {
							// For a full window, the index is the count of whole blocks up to and
							// including the last byte, minus one. For example, with a block size
							// of 1000 and the window ending at byte 4999, 5000 / 1000 - 1 = 4.
							clientBlockIndex = (int) ((endingByteLocationOnClient + 1) / (blockSize)) - 1;
						}
						holders.get(i).clientBlockIndex = clientBlockIndex;

						// This is the first byte of the matched window. For example, ending at
						// 4999 with blockSize 1000 gives 4000. For the final short window of 300
						// ending at 5299 it gives 5000. It is clamped so it never goes below 0.
						long startByteLocationOnClient = endingByteLocationOnClient - blockSize + 1;
						if (startByteLocationOnClient < 0)
							startByteLocationOnClient = 0;

						holders.get(i).startingByteLocationOnClient = startByteLocationOnClient;
						holders.get(i).blockLength = blockSize;

						if (LoggingFW.isDebugEnabled(LOG_STR)) {
							LoggingFW.log(10000, LOG_STR, "Server Block: " + serverBlockIndex + ", clientBlockIndex = " + clientBlockIndex
									+ ", startingByteLocationOnClient = " + startByteLocationOnClient + ", blockLenght = " + blockSize);
						}

						// Now that the data has been matched we can safely reset the
						// dataBuffer
						dataBuffer.reset();
						matched = true;
						break;
					}
				}
			}
		}
		return matched;
	}

	/**
	 * This method reads data bytes from the local file, one set at a time, and
	 * tries to match it against pre-computed data in hashedBlocks. A match is
	 * represented by the fact that blockLength of MD5AndIndexHolder object will
	 * be non-zero. Every time a set of data is read, the following actions are
	 * taken:
	 * <ol>
	 * <li> The hashCode is obtained from HashedBlocks (containing adler
	 * checksums)
	 * <li> If one or more objects are returned, then an iterator against them
	 * is built
	 * <li> For each MD5AndIndexHolder object obtained in the previous step, the
	 * MD5 signature is computed and compared against that of the entry
	 * <li> If found, the "blockLength" is set to a non-zero value
	 * </ol>
	 * 
	 * When smartMatch is set, after every megabyte of data this method checks
	 * whether further matching is worthwhile and stops if it is not.
	 * 
	 * @param inputFile
	 * @param hashedBlocks
	 * @param blockSize
	 *            - Parameter meant for search data from the client side
	 * @param statusViewer
	 * @param totalBlocksOnServer
	 * @param skipLastBlock
	 * @param smartMatch
	 * @return
	 * @throws IOException
	 */
	public int searchLocalFileForMatchingBlocks(File inputFile, Map<Integer, List<MD5AndIndexHolder>> hashedBlocks, int blockSize, BlockSearchStatus statusViewer,
			int totalBlocksOnServer, boolean skipLastBlock, boolean smartMatch) throws IOException {

		FileInputStream fStream = new FileInputStream(inputFile);
		BufferedInputStream inputStream = new BufferedInputStream(fStream);
		long totalBytesReadFromInputFile = 0;
		long lastDanglingUpdate = 0;

		// Basic setup properties ... for completeness
		if (monitor != null) {
			monitor.setStartTime(System.currentTimeMillis());
			monitor.setInputFile(inputFile);
			monitor.setBlockSize(blockSize);
			monitor.setTotalBlocks(totalBlocksOnServer);
		}

		byte[] readingBuffer = new byte[blockSize];

		// Read data in buffer, one byte at a time
		int bytesRead;
		for (int i = 0; i < blockSize; i++) {
			bytesRead = inputStream.read();
			// A file shorter than one block is never searched and always returns 0 matches.
			if (bytesRead == -1) {
				fStream.close();
				inputStream.close();
				return 0;
			}
			readingBuffer[i] = (byte) bytesRead;
		}

		bytesRead = blockSize;
		totalBytesReadFromInputFile = blockSize;
		int totalBlocksOnClient = (int) (inputFile.length() / blockSize);

		CircularArrayOfBytes dataBuffer;
		try {
			dataBuffer = new CircularArrayOfBytes(blockSize, readingBuffer);
		} catch (InvalidInputException e) {
			LoggingFW.log(1, this, e.getMessage(), e);
			inputStream.close();
			return 0;
		}

		int matchedCount = 0;
		AdlerCheckSum adler = new AdlerCheckSum();
		adler.check(readingBuffer, 0, blockSize);

		// This is the zero-based index of the last byte in the window. For example, after priming
		// 1000 bytes it is 999.
		long endingByteIndexOnClientSide = bytesRead - 1;
		long numDanglingBytes = 0;
		byte oneByteRead;
		int percentBlockMatch = 0;
		int oneByte;

		// The flag is reset so adler-0 exhaustion from an earlier search does not carry over.
		adlerZeroExhausted = false;

		// Read data from the input file, one byte at a time. Use the dataBuffer to push it and roll value
		// in adler. Whenever the buffer holds a complete block, search for matches. Update monitor
		// with the progress, and return when the end of the file is reached or matching is abandoned.
		do {
			int dataBufferSize = dataBuffer.getArraySize();

			if (dataBufferSize == blockSize) {
				if (statusViewer != null) {
					int currentBlock = (int) (totalBytesReadFromInputFile / blockSize);
					// totalBlocksOnClient is at least 1 here because a full block was read. The
					// viewer is told only when the whole-number percentage changes.
					int newPercent = (currentBlock * 100) / totalBlocksOnClient;
					if (newPercent != percentBlockMatch) {
						percentBlockMatch = newPercent;
						statusViewer.blockSearchUpdate(totalBlocksOnClient, currentBlock, matchedCount);
					}
				}

				// Once all but the last block on the server have been matched,
				// skip the search of the last block.
				if (skipLastBlock && matchedCount >= totalBlocksOnServer - 1) {

					LoggingFW.log(10000, LOG_STR, "Have to break after last block. MC = " + matchedCount + ", TB - 1 = " + totalBlocksOnServer);
					break;
				}

				if (searchForAMatch(blockSize, blockSize, hashedBlocks, dataBuffer, adler, endingByteIndexOnClientSide, numDanglingBytes)) {
					matchedCount++;

					if (monitor != null) {
						monitor.setDanglingBytes(0L);
						monitor.setMatchedBlocks(matchedCount);
					}

					numDanglingBytes = 0;
				} else {
					// CAUTION: We must not increment the dangling bytes when the
					// dataBufferSize is less than the complete block size. Doing the prevents
					// us from catching the last partial block.
					if (dataBufferSize >= blockSize)
						numDanglingBytes++;
				}
			}

			// Read one byte, break if EOF is encountered
			oneByte = inputStream.read();
			if (oneByte == -1) {

				// This is important to match, as the scanning is done only when dataBufferSize == blockSize. Hence,
				// we might miss that match if we do not get this data scanned upon reaching EOF mark.
				if (dataBuffer.getArraySize() != 0) {
					adler.check(dataBuffer.getAll(), 0, dataBuffer.getAll().length);
					if (searchForAMatch(dataBuffer.getArraySize(), blockSize, hashedBlocks, dataBuffer, adler, endingByteIndexOnClientSide, numDanglingBytes)) {
						matchedCount++;
					}
				}

				break;
			}

			oneByteRead = (byte) oneByte;
			endingByteIndexOnClientSide++;
			totalBytesReadFromInputFile++;
			dataBuffer.push(oneByteRead);
			adler.roll(oneByteRead);

			// Monitor updates are throttled to one every 5 seconds. lastDanglingUpdate starts at
			// 0, so the first byte triggers one.
			if (monitor != null && lastDanglingUpdate < (System.currentTimeMillis() - 5000)) {
				lastDanglingUpdate = System.currentTimeMillis();
				monitor.setDanglingBytes(numDanglingBytes);
				monitor.setProcessedBytesSoFar(totalBytesReadFromInputFile);
			}

		} while (!smartMatch || totalBytesReadFromInputFile % (1024l * 1024l) != 0 || isItWorthMatchingFurtherBlocks(totalBlocksOnServer, matchedCount, blockSize,
				numDanglingBytes, inputFile));

		inputStream.close();

		if (monitor != null) {
			monitor.setMatchingCompleted();
		}

		return matchedCount;
	}

	public void sendDeltaToLocalFile(File inputFile, File outputFile, Map<Integer, List<MD5AndIndexHolder>> hashedBlocks,
			List<MD5AndIndexHolder> holders, int blockSize, OutputStream debug) throws IOException {

		// false truncates any existing output file.
		FileOutputStream foStream = new FileOutputStream(outputFile, false); // Do NOT append

		// Use the input and the output streams
		RandomAccessFile input = new RandomAccessFile(inputFile, "r");
		BufferedOutputStream output = new BufferedOutputStream(foStream);

		sendDeltaToServer(inputFile.lastModified(), input, output, hashedBlocks, holders, blockSize, inputFile.length(), debug);

		// Close other files
		input.close();
		// Closing the buffered stream flushes it before foStream is closed.
		output.close();
		foStream.close();
	}

	/**
	 * This method writes the delta instructions for the local file to the
	 * output and returns the total number of bytes of instructions and data
	 * written after the file date.
	 * 
	 * @param fileDate
	 * @param input
	 * @param output
	 * @param hashedBlocks
	 * @param holders
	 * @param blockSize
	 * @param clientFileSize
	 * @param debug
	 *            -- A reference to a OutputStream object is kept such that
	 *            lines can be written to it indicating the data that was read
	 *            from local file and what to do. If this parameter is null, no
	 *            debug output will be written.
	 * @throws IOException
	 */
	public long sendDeltaToServer(long fileDate, RandomAccessFile input, OutputStream output, Map<Integer, List<MD5AndIndexHolder>> hashedBlocks,
			List<MD5AndIndexHolder> holders, int blockSize, long clientFileSize, OutputStream debug) throws IOException {

		// First write the file's lastModified date on file to the output
		long totalBytesSentToServer = 0;
		// The stream layout is an 8-byte timestamp followed by records of three ints, one long
		// length and that many data bytes. There is no terminator. The reader stops when the next
		// int hits end of stream.
		output.write(ByteMath.toByta(fileDate));

		/*
		 * Create a map between which of the client side block matches what
		 * block on the server side.
		 */
		List<Integer> clientServerBlockMapping = createClientServerBlockMappings(holders);

		int blockNumber;
		long bytesReadFromLocalFile;
		long localFilePointer;

		/*
		 * Create the delta by walking through each of the client block matches.
		 * For each entry, there are the following possibilities:
		 * 
		 * 1) Full match => Send the dangling bytes and instruct the server to
		 * pick the block itself. 2) Partial match with a valid client block
		 * index => Send the dangling bytes and instruct the server to pick the
		 * block. 3) Otherwise => Move the file pointer to the start of the
		 * dangling bytes and send them along with the instruction.
		 * 
		 * Once we have gone through all the matches, the data after the last
		 * matched block in the local file is sent as one more delta.
		 */
		long currentFilePointerInClientFile = 0;
		for (int cBlock = 0; cBlock < clientServerBlockMapping.size(); cBlock++) {

			blockNumber = clientServerBlockMapping.get(cBlock).intValue();

			// If the block number is less than zero, then we move on to scan
			// the next row.
			if (blockNumber < 0) {
				continue;
			}

			// Now determine which of the three possibilities was above, and
			// take necessary action.

			if (holders.get(blockNumber).isMatch()) {
				// Holders are looked up by server block index used as a list position. Position i
				// of holders must therefore hold server block i, as it does for a sorted list
				// covering every block.
				bytesReadFromLocalFile = holders.get(blockNumber).danglingByteCount;
				totalBytesSentToServer += sendDeltaToServer(input, output, holders.get(blockNumber).serverBlockIndex, holders.get(blockNumber).serverBlockIndex,
						IP_ITSELF, bytesReadFromLocalFile, debug, cBlock);

			} else if (holders.get(blockNumber).partialMatched) {
				if (holders.get(blockNumber).clientBlockIndex >= 0) {
					bytesReadFromLocalFile = holders.get(blockNumber).danglingByteCount;
					totalBytesSentToServer += sendDeltaToServer(input, output, holders.get(blockNumber).serverBlockIndex, blockNumber, IP_ITSELF,
							bytesReadFromLocalFile, debug, cBlock);
				} else {
					LoggingFW.log(30000, this, "I should never come here because this case is handled in the next 'else' below.");
				}

			} else {
				// The literal bytes that precede this matched block start danglingByteCount bytes
				// before it. For example, a start of 5000 with 200 dangling bytes seeks to 4800
				// and sends 200 bytes.
				localFilePointer = (holders.get(blockNumber).startingByteLocationOnClient - holders.get(blockNumber).danglingByteCount);
				input.seek(localFilePointer);
				totalBytesSentToServer += sendDeltaToServer(input, output, holders.get(blockNumber).serverBlockIndex, blockNumber, IP_ITSELF,
						holders.get(blockNumber).danglingByteCount, debug, cBlock);

			}

		}

		/*
		 * Send whatever data remains in the client file after the last
		 * matched block.
		 */
		long lastBlockStartingPoint = getLastInsertPosition(clientServerBlockMapping, holders);

		// This will be the case when there are no matches
		if (lastBlockStartingPoint == -1) {
			// With no matched blocks, the whole client file is sent as literal data in the
			// trailing record.
			lastBlockStartingPoint = 0;
		}

		if (lastBlockStartingPoint < clientFileSize) {
			currentFilePointerInClientFile = lastBlockStartingPoint;
			long remainingBytesToRead = clientFileSize - currentFilePointerInClientFile;

			localFilePointer = currentFilePointerInClientFile;
			input.seek(localFilePointer);
			// A modified index of -1 with IP_AFTER makes the patching side write only the literal
			// bytes and copy no original block. For example, if the last match ends at 5000 and
			// the file is 5300 bytes, 300 bytes are sent.
			totalBytesSentToServer += sendDeltaToServer(input, output, holders.size(), -1, IP_AFTER, remainingBytesToRead, debug, clientServerBlockMapping.size());
		}

		return totalBytesSentToServer;
	}

	/**
	 * This method writes one delta instruction to the output. The instruction
	 * is made of:
	 * <ol>
	 * <li> [Original server block index] - One int
	 * <li> [Modified server block index] - One int
	 * <li> [Insertion position] - One int
	 * <li> [Number of data bytes to be sent] - One long, followed by that many
	 * bytes read from the current position of the input
	 * </ol>
	 * 
	 * It returns the number of instruction bytes plus the number of data bytes.
	 * 
	 * @return
	 * @throws IOException
	 */
	private long sendDeltaToServer(RandomAccessFile input, OutputStream output, int originalServerBlockIndex, int modifiedServerBlockIndex, int insertionPosition,
			long totalBytesOfDelta, OutputStream debug, int indexOnClient) throws IOException {

		long totalBytesSentToTheServer = 0;

		// Write original block index and its action
		output.write(ByteMath.toByta(originalServerBlockIndex));

		totalBytesSentToTheServer += 4;

		output.write(ByteMath.toByta(modifiedServerBlockIndex));
		totalBytesSentToTheServer += 4;

		output.write(ByteMath.toByta(insertionPosition));
		totalBytesSentToTheServer += 4;

		output.write(ByteMath.toByta(totalBytesOfDelta));
		totalBytesSentToTheServer += 8;

		if (debug != null) {
			// The debug line shows indices one-based.
			String buffer = "Index: " + (indexOnClient + 1) + ", Original block: " + (originalServerBlockIndex + 1) + ", modified block: "
					+ (modifiedServerBlockIndex + 1) + ", action:" + getIPName(insertionPosition) + ", totalBytesToRead: " + totalBytesOfDelta
					+ "\r\n";

			debug.write(buffer.getBytes());
		}

		// Read that much data from the input and write that to the output
		int byteLeftToRead = 0;
		long totalReadFromOriginal = 0;

		int bufferSize = 4096; // 4K. Use a size divisible by 1024.
		int byteCount;
		byte[] buffer = new byte[bufferSize];

		while (true) {
			if (totalReadFromOriginal + bufferSize < totalBytesOfDelta) {
				byteLeftToRead = bufferSize;
			} else {
				byteLeftToRead = (int) (totalBytesOfDelta - totalReadFromOriginal);
			}

			if (byteLeftToRead == 0) {
				break;
			}

			if (byteLeftToRead < 0) {
				LoggingFW.log(30000, this, "Number of bytes left to read is in negative. Total bytes needed to be read = " + ", read so far = "
						+ totalReadFromOriginal + ", byte left to be read = " + byteLeftToRead);
			}

			byteCount = input.read(buffer, 0, byteLeftToRead);
			if (byteCount == -1)
				break;
			output.write(buffer, 0, byteCount);
			totalReadFromOriginal += byteCount;
		}

		if (totalReadFromOriginal != totalBytesOfDelta) {
			LoggingFW.log(30000, this, "Unable to read entire block of data. Wanted to read " + totalBytesOfDelta + ", actually read "
					+ totalReadFromOriginal);
		}

		// The return value is the 20 header bytes plus the declared data length, even when fewer
		// data bytes could be read.
		return totalBytesSentToTheServer + totalBytesOfDelta;
	}

	/**
	 * Returns true if there is a spot that has NOT been matched against in this
	 * list of objects
	 * 
	 * @param holders
	 * @return
	 */
	private boolean unmatchedBlockExists(List<MD5AndIndexHolder> holders) {
		for (int i = 0; i < holders.size(); i++) {
			// blockLength is 0 until searchForAMatch claims the holder and sets it to the block
			// size.
			if (holders.get(i).blockLength == 0)
				return true;
		}
		return false;
	}

	public void setMonitor(MatchingMonitor theMonitor) {
		monitor = theMonitor;
	}

	private void writeOneBlockFromOriginalFile(int blockSize, RandomAccessFile original, OutputStream target, int newBlockNumber) throws IOException {
		// The long multiply avoids int overflow. For example, block 3,000,000 times 1000 is
		// 3,000,000,000, past Integer.MAX_VALUE. Only a negative block number gives a negative
		// position.
		long filePos = newBlockNumber * (long) blockSize;

		// something went wrong ...
		if (filePos < 0) {
			LoggingFW.log(30000, this, "File position is invalid. Block number " + newBlockNumber + ", block size = " + blockSize);
			return;
		}

		original.seek(filePos);

		// If the original file ends inside this block, as with a short last block, only the bytes
		// that remain are copied.
		readFromOriginalAndWriteToTarget(original, target, blockSize);
	}
}
