package com.velronia.commons.synamerge;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ByteConverter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.DigestUtil;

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
 * Builds and applies block deltas between files using rolling Adler checksums
 * and block digests.
 */
public class DeltaMerger {

	public static final int TYPE_COPY_FIRST = 1;
	public static final int TYPE_COPY_SECOND = 2;
	public static final int TYPE_WRITE = 3;
	public static final int TYPE_SKIP = 4;
	public static final byte SELECT_UNMATCHED = (byte)1;
	public static final byte SELECT_MATCHED = (byte)2;
	public static final byte SELECT_ALL = (byte)3;
	private static final String EMPTY_TEXT = "";
	private boolean zeroChecksumSeen = false;
	private MergeListener listener = null;


	/**
	 * Rebuilds <code>newFile</code> from <code>oldFile</code> and the patch in
	 * <code>delta</code>.
	 */
	public void applyDelta(ChecksumBlock[] allChecksums, int blockSize, File delta, File oldFile, File newFile) throws IOException {

		InputStream deltaInputStream = null;
		RandomAccessFile oldRAF = null;
		OutputStream bo = null;
		FileOutputStream fos = null;
		deltaInputStream = new FileInputStream(delta);
		InputStream bi = new BufferedInputStream(deltaInputStream);
		oldRAF = new RandomAccessFile(oldFile, "");
		fos = new FileOutputStream(newFile);
		bo = new BufferedOutputStream(fos);
		long modified = 0;

		try {

			// Read last modified date
			modified = readLong64(bi);
			applyPatchStream(allChecksums, blockSize, bi, oldRAF, bo, null);

		} catch (VelroniaException e) {

			// Log the exception but swallow it.
			LoggingFW.log(40000, this, e.getMessage(), e);
		}


		bi.close();
		bo.close();
		fos.close();
		deltaInputStream.close();
		oldRAF.close();
		// The new file gets the modification time stored in the patch
		newFile.setLastModified(modified);
	}


	private void copyBlockAt(int blockSize, RandomAccessFile oldFileRAF, OutputStream bo, int blockIndex) throws IOException {

		long position = (long)blockIndex * blockSize;
		if (position < 0) {
			LoggingFW.log(30000, this, unnamed.F.c("") + blockIndex + unnamed.F.c("") + blockSize);
			return;
		}

		oldFileRAF.seek(position);
		copyBytes(oldFileRAF, bo, blockSize);
	}


	private long copyBytes(RandomAccessFile raf, OutputStream bo, long howMuch) throws IOException {

		long totalRead = 0;
		int read = 0;
		int k = 4096;
		byte b[] = new byte[k];

		// In this case, there is no limit: everything up to the end of the
		// file is copied.
		if (howMuch == -1) {
			while ((read = raf.read(b)) != -1) {

				bo.write(b, 0, read);
				totalRead += read;
			}

			return totalRead;
		}

		// In this case, we stop when we reach the max value
		long startAt = 0;
		while (true) {

			if (startAt + k < howMuch) {
				k = 4096;
				read = k;
			} else {
				k = (int)(howMuch - totalRead);
				read = k;
			}

			if (k == 0) {
				break;
			}
			if (read < 0) {
				LoggingFW.log(30000, this, unnamed.F.c("") + totalRead + unnamed.F.c("") + read);
			}

			if ((read = raf.read(b, 0, k)) != -1) {

				bo.write(b, 0, read);
				totalRead += read;
				startAt += read;
			} else {
				break;
			}
		}

		return totalRead;
	}


	public Comparator<ChecksumBlock> blockComparator() {

		return new Comparator<ChecksumBlock>() {

			public int compare(ChecksumBlock block1, ChecksumBlock block2) {
				if (block1.getAdlerChecsum() == block2.getAdlerChecsum()) {
					return 0;
				} else if (block1.getAdlerChecsum() > block2.getAdlerChecsum()) {
					return 1;
				}
				return -1;
			}

		};
	}


	private String describeType(int type) {
		if (type == TYPE_COPY_FIRST) {
			return unnamed.F.c("");
		} else if (type == TYPE_COPY_SECOND) {
			return unnamed.F.c("");
		} else if (type == TYPE_WRITE) {
			return unnamed.F.c("");
		} else if (type == TYPE_SKIP) {
			return unnamed.F.c("");
		}

		return EMPTY_TEXT;
	}


	private BlockMatch createEntry(ChecksumBlock[] allBlocks, int index) {

		BlockMatch entry = new BlockMatch();
		entry.blockIndex = index;
		entry.digest = allBlocks[index].md5Checksum;
		return entry;
	}


	public void resetAllEntries(Map<Integer, List<BlockMatch>> allEntries) {

		Iterator<List<BlockMatch>> iterator = allEntries.values().iterator();
		int k = 0;

		while (iterator.hasNext()) {
			List<BlockMatch> blockList = iterator.next();
			for (k = 0; k < blockList.size(); k++) {
				blockList.get(k).reset();
			}
		}
	}


	public void writeDelta(File oldFile, File file, Map<Integer, List<BlockMatch>> allEntries, List<BlockMatch> matchedEntries, int blockSize, OutputStream os) throws IOException {

		OutputStream bo = null;
		FileOutputStream fos = new FileOutputStream(file, false);
		RandomAccessFile oldRAF = new RandomAccessFile(oldFile, "");
		bo = new BufferedOutputStream(fos);
		long lastModified = oldFile.lastModified();
		long totalWritten = writeMatchesAndTail(lastModified, oldRAF, bo, allEntries, matchedEntries, blockSize, oldFile.length(), os);
		oldRAF.close();
		bo.close();
		fos.close();
	}


	/**
	 * Selects entries from <code>allEntries</code> based on the
	 * <code>selection</code>
	 * 
	 * @param allEntries
	 * @param selection
	 *            Can be
	 *            <ul>
	 *            <li><code>SELECT_UNMATCHED</code></li>
	 *            <li><code>SELECT_MATCHED</code></li>
	 *            <li><code>SELECT_ALL</code></li>
	 *            </ul>
	 * @return
	 */
	public List<BlockMatch> selectEntries(Map<Integer, List<BlockMatch>> allEntries, byte selection) {

		Iterator<List<BlockMatch>> iterator = allEntries.values().iterator();
		List<BlockMatch> matchedEntries = new ArrayList<BlockMatch>(100);
		int k = 0;

		while (iterator.hasNext()) {
			List<BlockMatch> list = iterator.next();
			for (k = 0; k < list.size(); k++) {
				if (selection == SELECT_ALL || (selection == SELECT_UNMATCHED && list.get(k).matched)) {
					matchedEntries.add(list.get(k));
				} else if (selection == SELECT_MATCHED) {
					if (list.get(k).matched == false) {
						matchedEntries.add(list.get(k));
					}
				}
			}
		}

		Collections.sort(matchedEntries);
		return matchedEntries;
	}


	public int countEntries(int newFileAdlerCheckSum, Map<Integer, List<BlockMatch>> allBlocks) {

		Integer in = new Integer(newFileAdlerCheckSum);
		List<BlockMatch> list = allBlocks.get(in);
		if (list == null) {
			return 0;
		}

		return list.size();
	}


	private long findLastMatchEnd(List<Integer> matchBlockList, List<BlockMatch> allEntries) {

		int k = matchBlockList.size() - 1;
		int newIndex;
		long h;
		long lastMatchPosition = -1;

		while (k >= 0) {
			if (matchBlockList.get(k).intValue() >= 0) {
				newIndex = matchBlockList.get(k).intValue();
				if (newIndex < allEntries.size()) {
					if ((h = allEntries.get(newIndex).totalSize) >= 0) {
						lastMatchPosition = h + allEntries.get(newIndex).hitCount;
						break;
					}
				} else {
					LoggingFW.log(30000, this, unnamed.F.c(""));
				}
			}

			k--;
		}

		return lastMatchPosition;
	}


	// Writes one record: block index, match index and match type (4 bytes
	// each), data length (8 bytes), followed by the data read from oldFileRAF.

	private long writeRecord(RandomAccessFile oldFileRAF, OutputStream bo, int blockIndex, int matchBlockIndex, int matchType, long totalSize, OutputStream reportWriter, int rowIndex) throws IOException {

		long totalBytesWritten = 0;
		int k = 0;

		// Write old file block index
		bo.write(ByteConverter.intToBytes(blockIndex));
		totalBytesWritten += 4;

		// Write match index
		bo.write(ByteConverter.intToBytes(matchBlockIndex));
		totalBytesWritten += 4;

		// Write match type
		bo.write(ByteConverter.intToBytes(matchType));
		totalBytesWritten += 4;

		// Write data block size
		bo.write(ByteConverter.longToBytes(totalSize));
		totalBytesWritten += 8;

		if (reportWriter != null) {
			String text = unnamed.F.c("") + (rowIndex + 1) + unnamed.F.c("") + (blockIndex + 1) + unnamed.F.c("") + (matchBlockIndex + 1) + unnamed.F.c("") + describeType(matchType) + unnamed.F.c("") + totalSize
			+ "\r\n";
			reportWriter.write(text.getBytes());
		}

		// Copy totalSize bytes from the current position of oldFileRAF
		long totalRead = 0;
		int read;
		int k2 = 4096;
		byte b[] = new byte[k2];
		long startAt = 0;

		while (true) {
			if (startAt + k2 < totalSize) {
				k2 = 4096;
				read = k2;
			} else {
				k2 = (int)(totalSize - totalRead);
				read = k2;
			}

			if (k2 == 0) {
				break;
			}
			if (read < 0) {
				LoggingFW.log(30000, this, unnamed.F.c("") + totalRead + unnamed.F.c("") + read);
			}

			if ((read = oldFileRAF.read(b, 0, k2)) != -1) {

				bo.write(b, 0, read);
				totalRead += read;
				startAt += read;
			} else {
				break;
			}
		}

		if (totalRead != totalSize) {
			LoggingFW.log(30000, this, unnamed.F.c("") + totalSize + unnamed.F.c("") + totalRead);
		}

		totalBytesWritten += totalSize;
		return totalBytesWritten;
	}


	public int countBlocks(long fileLength, int blockSize) {

		if (fileLength % blockSize == 0) {
			return (int)(fileLength / blockSize);
		}

		return (int)(fileLength / blockSize) + 1;
	}


	public boolean isSizeMatch(long fileLength, int general_chunkSize, int totalChunks, long oldFileSize) {

		long difference = (long)general_chunkSize * totalChunks - fileLength;
		if (difference == 0) {
			return true;
		}

		return false;
	}


	/**
	 * Creates an index (in memory) of the checksums of each block in
	 * <code>blocks</code>. This is used for querying an incoming file to
	 * check if it contains any blocks from the old file.
	 * 
	 * @param blocks
	 * @return
	 */
	public Map<Integer, List<BlockMatch>> indexByChecksum(ChecksumBlock[] blocks) {

		int total = blocks.length;
		int initialCapacity = total;
		if (total >= 100) {
			initialCapacity = total * 90 / 100;
		}

		Map<Integer, List<BlockMatch>> database = new HashMap<Integer, List<BlockMatch>>(initialCapacity);
		int k = 0;

		for (k = 0; k < total; k++) {
			Integer key = new Integer(blocks[k].adlerChecksum);
			List<BlockMatch> list = database.get(key);
			BlockMatch newEntry = createEntry(blocks, k);

			if (list == null) {
				list = new ArrayList<BlockMatch>(10);
				database.put(new Integer(blocks[k].adlerChecksum), list);
			}

			list.add(newEntry);
		}

		return database;
	}


	private void copyExactly(InputStream is, OutputStream os, long howMuch) throws IOException, VelroniaException {

		long totalRead = 0;
		int read = 0;
		while ((totalRead < howMuch) && (read = is.read()) != -1) {
			os.write(read);
			totalRead++;
		}

		if ((Long.MAX_VALUE != howMuch) && totalRead < howMuch) {
			throw new VelroniaException(unnamed.F.c("") + howMuch + unnamed.F.c("") + totalRead, 1000004);
		}
	}


	/**
	 * Writes all the checksums in <code>allEntries</code> in a text format
	 * 
	 * @param allEntries
	 * @param outputFile
	 * @throws IOException
	 */
	public void writeEntries(Map<Integer, List<BlockMatch>> allEntries, File outputFile) throws IOException {

		List<BlockMatch> matchedEntries = selectEntries(allEntries, SELECT_ALL);
		FileOutputStream fos = new FileOutputStream(outputFile);
		BufferedOutputStream bo = new BufferedOutputStream(fos);
		byte endLine[] = "\r\n".getBytes();

		for (int k = 0; k < matchedEntries.size(); k++) {
			String text = unnamed.F.c("") + matchedEntries.get(k).blockIndex + unnamed.F.c("") + matchedEntries.get(k).matchIndex + unnamed.F.c("") + matchedEntries.get(k).checkpoint + unnamed.F.c("") + matchedEntries.get(k).totalSize + (matchedEntries.get(k).matched
					? "" : unnamed.F.c(""));
			bo.write(text.getBytes());
			bo.write(endLine);
		}

		bo.close();
	}


	private boolean isWithinLimits(int general_matches, int currentMatches, int total, long totalLength, File oldFile) {

		if (general_matches == 0) {
			return false;
		}

		// The threshold is 100MB
		int threshold = 100 * 1024 * 1024;
		if (oldFile.length() < threshold) {
			return true;
		}

		if (System.getProperty(unnamed.F.c(""), unnamed.F.c("")).equals(EMPTY_TEXT)) {
			return true;
		}

		int pValue = currentMatches * 100 / general_matches;
		long key = totalLength * 100 / oldFile.length();

		if (LoggingFW.isDebugEnabled(this)) {
			LoggingFW.log(10000, EMPTY_TEXT, unnamed.F.c("") + general_matches + unnamed.F.c("") + currentMatches + unnamed.F.c("") + total + unnamed.F.c("") + totalLength
					+ unnamed.F.c("") + pValue + unnamed.F.c("") + key);
		}

		int maxMatchSizeMb = Integer.parseInt(System.getProperty(unnamed.F.c(""), unnamed.F.c("")));
		int maxMatchPercentage = Integer.parseInt(System.getProperty(unnamed.F.c(""), unnamed.F.c("")));

		if (key > maxMatchPercentage || totalLength > 1048576L * maxMatchSizeMb) {

			// The searched length is too large, relative to the file or in
			// absolute terms, so the search is not pursued.
			LoggingFW.log(20000, this, unnamed.F.c("") + maxMatchPercentage + unnamed.F.c("") + maxMatchSizeMb + unnamed.F.c("")
					+ unnamed.F.c("") + oldFile.getName() + unnamed.F.c("") + key + unnamed.F.c("") + totalLength);
			return false;
		}

		// Stop if more than 95% of the matches were found AND the searched
		// length exceeds the size limit
		if (pValue > 95 && totalLength > 1048576L * maxMatchSizeMb) {
			LoggingFW.log(20000, this, unnamed.F.c("") + oldFile.getName());
			return false;
		}

		return true;
	}


	public long writeMatchesAndTail(long oldFileLastModified, RandomAccessFile oldFileRAF, OutputStream bo, Map<Integer, List<BlockMatch>> allEntries, List<BlockMatch> matchedEntries, int blockSize,
			long oldFileSize, OutputStream reportWriter) throws IOException {

		int m, i = 0;
		long totalSize = 0;
		bo.write(ByteConverter.longToBytes(oldFileLastModified));
		List<Integer> totalMatchBlockList = buildIndexMap(matchedEntries);
		long lastMatchPosition = 0;
		long tailLength = 0;
		int k = 0;

		for (k = 0; k < totalMatchBlockList.size(); k++) {

			if ((m = totalMatchBlockList.get(k).intValue()) < 0) {
				continue;
			}

			if (matchedEntries.get(m).isConfirmed()) {
				// Confirmed entries use their own block index as the match index
				long size = matchedEntries.get(m).checkpoint;
				totalSize += writeRecord(oldFileRAF, bo, matchedEntries.get(m).blockIndex, matchedEntries.get(m).blockIndex, TYPE_COPY_SECOND, size, reportWriter, k);

			} else if (matchedEntries.get(m).matched) {

				if (matchedEntries.get(m).matchIndex >= 0) {
					long size = matchedEntries.get(m).checkpoint;
					totalSize += writeRecord(oldFileRAF, bo, matchedEntries.get(m).blockIndex, m, TYPE_COPY_SECOND, size, reportWriter, k);

				} else {
					LoggingFW.log(30000, this, unnamed.F.c(""));
				}

			} else {
				// Write the bytes that precede this match
				long size = matchedEntries.get(m).checkpoint;
				long oldFileOffset = matchedEntries.get(m).totalSize - matchedEntries.get(m).checkpoint;
				oldFileRAF.seek(oldFileOffset);
				totalSize += writeRecord(oldFileRAF, bo, matchedEntries.get(m).blockIndex, m, TYPE_COPY_SECOND, size, reportWriter, k);
			}
		}


		lastMatchPosition = findLastMatchEnd(totalMatchBlockList, matchedEntries);
		if (lastMatchPosition == -1) {
			lastMatchPosition = 0;
		}

		if (lastMatchPosition < oldFileSize) {
			tailLength = oldFileSize - lastMatchPosition;
			oldFileRAF.seek(lastMatchPosition);
			totalSize += writeRecord(oldFileRAF, bo, matchedEntries.size(), -1, TYPE_WRITE, tailLength, reportWriter, totalMatchBlockList.size());
		}

		return totalSize;
	}


	/**
	 * Read the first 4-bytes from the input stream and return its integer
	 * value, or -2000 if the stream ends first.
	 * 
	 * @param is
	 * @return
	 * @throws VelroniaException
	 * @throws IOException
	 */
	public int readInt(InputStream is) throws VelroniaException, IOException {

		int read;
		byte b[] = new byte[4];
		int k = 0, i = 0;

		while (k < 4) {
			if ((read = is.read()) != -1) {
				b[k++] = (byte)read;
			} else {
				return -2000;
			}
		}

		return ByteConverter.bytesToInt(b);
	}


	/**
	 * Sorts the input <code>blocks</code> by checksum and returns the result
	 * in a <code>List</code>.
	 * 
	 * @param blocks
	 * @return
	 */
	public List<ChecksumBlock> sortBlocksByChecksum(ChecksumBlock[] blocks) {
		List<ChecksumBlock> list = asList(blocks);
		Collections.sort(list, blockComparator());
		return list;
	}


	private boolean bytesEqual(byte[] first, byte[] second) {

		if (first.length != second.length) {
			return false;
		}

		for (int k = 0; k < first.length; k++) {
			if (first[k] != second[k]) {
				return false;
			}
		}

		return true;
	}


	public ChecksumBlock[] computeChecksums(File newFile, int chunkSize) throws IOException {

		int blocks = countBlocks(newFile.length(), chunkSize);
		ByteArrayOutputStream baos = new ByteArrayOutputStream(blocks * 20);
		return writeChecksums(baos, newFile, chunkSize);
	}


	/**
	 * Rebuilds a file from the records in <code>delta</code>. Types 1 and 2
	 * copy the record's data from the delta and then, if the block index is
	 * not negative, the block at that index from the old file. Type 3 copies
	 * the record's data only, type 4 is skipped.
	 * 
	 * @param allBlocks
	 * @param blockSize
	 * @param delta
	 * @param oldFileRAF
	 * @param bo
	 * @throws IOException
	 * @throws VelroniaException
	 */
	public long applyPatchStream(ChecksumBlock[] allBlocks, int blockSize, InputStream delta, RandomAccessFile oldFileRAF, OutputStream bo, ProgressListener listener) throws IOException,
	VelroniaException
	{
		long totalSize = 0;
		int matchIndex, cksumIndex, type, i = 0, k = 1;
		long addLength;

		while (true)
		{
			if (listener != null)
			{
				listener.onProgress(k);
			}
			k++;

			if ((type = readInt(delta)) == -2000)
			{
				break;
			}

			cksumIndex = readInt(delta);
			if (type == -2000)
			{
				break;
			}

			matchIndex = readInt(delta);
			if (type == -2000)
			{
				break;
			}

			addLength = readLong64(delta);

			totalSize += 12 + addLength;
			LoggingFW.log(10000, EMPTY_TEXT, unnamed.F.c("") + type + unnamed.F.c("") + cksumIndex + unnamed.F.c("") + matchIndex + unnamed.F.c("") + addLength);

			if (matchIndex == TYPE_SKIP)
			{
				i++;
				// Do nothing
			}
			else if (matchIndex == TYPE_COPY_FIRST || matchIndex == TYPE_COPY_SECOND)
			{
				copyExactly(delta, bo, addLength);
				if (cksumIndex >= 0)
				{
					copyBlockAt(blockSize, oldFileRAF, bo, cksumIndex);
				}
				i++;
			}
			else if (matchIndex == TYPE_WRITE)
			{
				copyExactly(delta, bo, addLength);
			}
			// Records of any other type are ignored
		}

		bo.flush();
		return totalSize;
	}


	public long readLong64(InputStream is) throws VelroniaException, IOException {

		int read;
		byte b[] = new byte[8];
		int k = 0, i = 0;

		while (k < 8) {
			if ((read = is.read()) != -1) {
				b[k++] = (byte)read;
			} else {
				throw new VelroniaException(unnamed.F.c(""));
			}
		}

		return ByteConverter.bytesToLong(b);
	}


	/**
	 * Returns true if <code>entries</code> have any matchblock whose length is zero
	 * 
	 * @param entries
	 * @return
	 */
	private boolean hasZeroLength(List<BlockMatch> entries) {

		for (int k = 0; k < entries.size(); k++) {
			if (entries.get(k).hitCount == 0) {
				return true;
			}
		}

		return false;
	}


	/**
	 * Dumps the contents of the delta patch in a readable form
	 * 
	 * @param patchFile
	 * @param useStringBuffer
	 * @return
	 */
	public String dumpDelta(File patchFile, boolean useStringBuffer) {

		StringBuffer text = new StringBuffer();
		String newLine = "\r\n";
		FileInputStream fis = null;

		try {

			fis = new FileInputStream(patchFile);
			InputStream bi = new BufferedInputStream(fis);
			boolean moreToRead = true;
			int type = 0, cksumIndex = 0, matchIndex = 0;
			long addLength = 0;
			long oldBytesRead = 0;
			long remaining = 0;
			long lastModified = readLong64(bi);

			if (useStringBuffer) {
				text.append(unnamed.F.c("") + lastModified).append(newLine);
			} else {
				System.out.println(unnamed.F.c("") + lastModified);
			}

			while (moreToRead) {
				if ((type = readInt(bi)) == -2000) {
					break;
				}
				cksumIndex = readInt(bi);
				if (type == -2000) {
					break;
				}
				matchIndex = readInt(bi);
				if (type == -2000) {
					break;
				}
				addLength = readLong64(bi);
				oldBytesRead = 0;
				remaining = 0;

				if (matchIndex == TYPE_SKIP) {
					// Nothing to do
				} else if (matchIndex == TYPE_COPY_FIRST || matchIndex == TYPE_COPY_SECOND || matchIndex == TYPE_WRITE) {

					// Skip over the record's data, counting the bytes
					remaining = addLength;
					while (oldBytesRead < remaining) {
						if (bi.read() != -1) {
							oldBytesRead++;
							continue;
						} else if (remaining == Long.MAX_VALUE) {
							break;
						} else {
							throw new VelroniaException(unnamed.F.c(""));
						}
					}
				}

				String str = unnamed.F.c("") + type + unnamed.F.c("") + cksumIndex + unnamed.F.c("") + matchIndex + unnamed.F.c("") + addLength + "" + oldBytesRead;

				if (useStringBuffer) {
					text.append(str).append(newLine);
				} else {
					System.out.println(str);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return text.toString();
	}


	public void setListener(MergeListener listener) {
		this.listener = listener;
	}


	/**
	 * Moves through <code>file</code> one byte at a time with a rolling
	 * checksum and marks the entries of <code>allEntries</code> whose blocks
	 * occur in it.
	 * 
	 * @param file
	 * @param allEntries
	 * @param blockSize
	 * @param callback
	 * @param maxMatches
	 * @param query
	 *            If true, the search stops once <code>maxMatches - 1</code>
	 *            matches have been found.
	 * @param checkLimits
	 *            If true, the limits are checked after every megabyte read.
	 * @return the number of matches found
	 * @throws IOException
	 */
	public int findMatches(File file, Map<Integer, List<BlockMatch>> allEntries, int blockSize, BlockCallback callback, int maxMatches, boolean query, boolean checkLimits) throws IOException {

		byte b[] = new byte[blockSize];
		FileInputStream fis = new FileInputStream(file);
		InputStream bi = new BufferedInputStream(fis);
		byte next;
		int matches = 0;
		long timeElapsed = 0;
		long totalLength = 0;
		int lastPer = 0;

		if (listener != null) {

			listener.setElapsed(System.currentTimeMillis());
			listener.setOutputFile(file);
			listener.setBlockSize(blockSize);
			listener.setMatchCount(maxMatches);
		}

		int k = 0;
		int read;
		while (k < blockSize) {
			if ((read = bi.read()) == -1) {
				fis.close();
				bi.close();
				return 0;
			}
			b[k++] = (byte)read;
		}

		long filePos = blockSize;
		long totalGone = blockSize;
		int expectedBlocks = (int)(file.length() / blockSize);

		ByteRingBuffer range;
		try {
			range = new ByteRingBuffer(blockSize, b);
		} catch (InvalidInputException e1) {
			LoggingFW.log(1, this, e1.getMessage(), e1);
			bi.close();
			return 0;
		}

		AdlerCheckSum checksum = new AdlerCheckSum();
		checksum.check(b, 0, blockSize);

		// Number of positions checked without a match since the last match
		long totalLengthSynced = 0;
		zeroChecksumSeen = false;

		// Keep looking for the next byte in the file. If InputStream
		// runs out, try checking with whatever we currently have.
		while (true) {

			if (range.size() == blockSize) {

				if (callback != null) {
					int percent = (int)(totalGone / blockSize);
					int totalPer = percent * 100 / expectedBlocks;
					if (totalPer != lastPer) {
						lastPer = totalPer;
						callback.onBlockMatch(expectedBlocks, percent, matches);
					}
				}

				if (query && matches >= (maxMatches - 1)) {
					LoggingFW.log(10000, EMPTY_TEXT, unnamed.F.c("") + matches + unnamed.F.c("") + maxMatches);
					break;
				}

				if (tryMatch(blockSize, blockSize, allEntries, range, checksum, filePos - 1, totalLengthSynced)) {
					matches++;
					if (listener != null) {
						listener.setTotalLength(0);
						listener.setProgress(matches);
					}
					totalLengthSynced = 0;
				} else {
					if (range.size() >= blockSize) {
						totalLengthSynced++;
					}
				}
			}

			if ((read = bi.read()) == -1) {
				if (range.size() == 0) {
					break;
				}

				// At the end of the file, we can only try the
				// checksum with the bytes that are left.
				checksum.check(range.toArray(), 0, range.toArray().length);
				if (tryMatch(range.size(), blockSize, allEntries, range, checksum, filePos - 1, totalLengthSynced)) {
					matches++;
				}

				break;
			}

			next = (byte)read;
			filePos++;
			totalGone++;

			range.add(next);
			checksum.roll(next);

			if (listener != null && timeElapsed < System.currentTimeMillis() - 5 * 1000) {
				timeElapsed = System.currentTimeMillis();
				listener.setTotalLength(totalLengthSynced);
				listener.setBytesCopied(totalGone);
			}

			// If the number of bytes parsed is a multiple of a megabyte,
			// check if we can continue or not.
			int oneMB = 1024 * 1024;
			if (checkLimits && totalGone % oneMB == 0) {
				if (!isWithinLimits(maxMatches, matches, blockSize, totalLengthSynced, file)) {
					break;
				}
			}
		}


		bi.close();
		if (listener != null) {
			listener.finish();
		}
		return matches;
	}


	/**
	 * Reads the block count followed by each block's checksum and digest from
	 * <code>is</code>. Returns null if the data cannot be read.
	 */
	public ChecksumBlock[] readChecksums(InputStream is) {

		int blocksRead = 0;
		int blockCount = 0;

		try {
			blockCount = readInt(is);
			if (blockCount < 0) {
				throw new VelroniaException("Invalid block count: " + blockCount);
			}
			List<ChecksumBlock> blockList = new ArrayList<ChecksumBlock>(Math.min(blockCount, 1024));

			byte digest[] = new byte[16];
			int read;
			for (int k = 0; k < blockCount; k++) {
				ChecksumBlock block = new ChecksumBlock();
				block.adlerChecksum = readInt(is);
				for (int n = 0; n < 16; n++) {
					if ((read = is.read()) == -1) {
						throw new VelroniaException(unnamed.F.c(""));
					}
					digest[n] = (byte)read;
				}
				blocksRead++;
				block.setMd5Checksum(digest);
				blockList.add(block);
			}
			return blockList.toArray(new ChecksumBlock[blockList.size()]);
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, unnamed.F.c("") + blocksRead + unnamed.F.c("") + blockCount + unnamed.F.c("") + e.getMessage(), e);
			return null;
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.F.c("") + blocksRead + unnamed.F.c("") + blockCount + unnamed.F.c("") + e.getMessage(), e);
			return null;
		}
	}


	/**
	 * Returns a list where position <code>matchIndex</code> holds the block
	 * index of the entry matched there, or -1 if none.
	 */
	private List<Integer> buildIndexMap(List<BlockMatch> matchedEntries) {

		List<Integer> matchBlockList = new ArrayList<Integer>(matchedEntries.size());
		for (int k = 0; k < matchedEntries.size(); k++) {
			matchBlockList.add(new Integer(-1));
		}

		int k;
		int prevMatchIndex;
		int prevBlockIndex;

		for (k = 0; k < matchedEntries.size(); k++) {
			prevMatchIndex = matchedEntries.get(k).matchIndex;
			prevBlockIndex = matchedEntries.get(k).blockIndex;
			if (matchedEntries.get(k).matchIndex >= matchBlockList.size()) {
				// Grow the list up to matchIndex, filling the gap with -1
				int add = matchedEntries.get(k).matchIndex - matchBlockList.size() + 1;
				for (int i = 0; i < add; i++) {
					if (matchBlockList.size() == matchedEntries.get(k).matchIndex) {
						matchBlockList.add(new Integer(matchedEntries.get(k).blockIndex));
					} else {
						matchBlockList.add(new Integer(-1));
					}
				}
				LoggingFW.log(10000, EMPTY_TEXT, unnamed.F.c("") + matchedEntries.get(k).matchIndex + unnamed.F.c("") + matchedEntries.size());
			} else if (matchedEntries.get(k).matchIndex >= 0) {
				matchBlockList.set(matchedEntries.get(k).matchIndex, new Integer(matchedEntries.get(k).blockIndex));
			}
			if (prevMatchIndex >= 0) {
				// The position must now hold this entry's block index
				if (matchBlockList.get(prevMatchIndex).intValue() != prevBlockIndex) {
					LoggingFW.log(30000, this, unnamed.F.c(""));
				}
			}
		}

		return matchBlockList;
	}


	private List<ChecksumBlock> asList(ChecksumBlock[] checksums) {
		int length = checksums.length;
		List<ChecksumBlock> list = new ArrayList<ChecksumBlock>(length);
		for (int i = 0; i < length;) {
			list.add(checksums[i++]);
		}
		return list;
	}


	/**
	 * Writes checksums in an output stream for all blocks in <code>file</code> using the given <code>blockSize</code>
	 * 
	 * @param out
	 * @param file
	 * @param blockSize
	 *            Blocks are expected to be of equal sizes
	 * @return
	 * @throws IOException
	 */
	public ChecksumBlock[] writeChecksums(OutputStream out, File file, int blockSize) throws IOException {

		BufferedInputStream is = null;
		AdlerCheckSum adlerChecksum;
		byte bArr[];
		int readByteCount, adlerCheckSumValue;
		int blockIndex = 0;
		byte digest[];
		MessageDigest digester = null;

		// Write block count
		int blockCount = countBlocks(file.length(), blockSize);
		out.write(ByteConverter.intToBytes(blockCount));

		ChecksumBlock[] allBlocks = new ChecksumBlock[blockCount];
		for (int k = 0; k < blockCount; k++) {
			allBlocks[k] = new ChecksumBlock();
		}

		long time = System.currentTimeMillis();
		is = new BufferedInputStream(new FileInputStream(file));
		bArr = new byte[blockSize];
		adlerChecksum = new AdlerCheckSum();

		try {
			digester = MessageDigest.getInstance(unnamed.F.c(""));
		} catch (NoSuchAlgorithmException e) {
			LoggingFW.log(30000, this, unnamed.F.c(""));
		}

		try {

			while ((readByteCount = is.read(bArr)) != -1) {

				if (readByteCount < blockSize) {
					byte trimBArr[] = new byte[readByteCount];
					System.arraycopy(bArr, 0, trimBArr, 0, readByteCount);
					bArr = trimBArr;
				}

				adlerChecksum.reset();
				adlerChecksum.check(bArr, 0, readByteCount);
				adlerCheckSumValue = adlerChecksum.getValue();

				// Write out the checksum(32bit value)
				out.write(ByteConverter.intToBytes(adlerCheckSumValue));
				allBlocks[blockIndex].adlerChecksum = adlerCheckSumValue;

				// Write out the digest for this block
				digester.reset();
				digester.update(bArr);
				digest = digester.digest();
				out.write(digest);
				System.arraycopy(digest, 0, allBlocks[blockIndex].md5Checksum, 0, 16);
				blockIndex++;

				if (readByteCount < blockSize) {
					break;
				}
			}
		} catch (IOException e) {
			throw e;
		} finally {
			is.close();
		}

		if (LoggingFW.isDebugEnabled(EMPTY_TEXT)) {
			time = System.currentTimeMillis() - time;
			LoggingFW.log(10000, EMPTY_TEXT, unnamed.F.c("") + file + unnamed.F.c("") + time);
		}

		return allBlocks;
	}


	/**
	 * Chooses a chunk size based on the larger of the two file sizes, divided
	 * by a configurable block count.
	 * 
	 * @param fileSize1
	 * @param fileSize2
	 */
	public int chooseChunkSize(long fileSize1, long fileSize2) {
		long fileSize = fileSize1 > fileSize2 ? fileSize1 : fileSize2;
		int baseCount = Integer.parseInt(System.getProperty(unnamed.F.c(""), unnamed.F.c("")));
		if (fileSize < baseCount * 1000) {
			return 1000;
		}
		return (int)(fileSize / baseCount);
	}


	/**
	 * Checks whether the bytes in <code>range</code> match an unused entry
	 * with the same checksum and digest. On a match the entry is updated, the
	 * range is cleared and true is returned.
	 * 
	 * @param currentBlockSize
	 * @param general_chunkSize
	 * @param allEntries
	 * @param range
	 * @param checksum
	 * @param filePos
	 *            position of the last byte in <code>range</code>
	 * @param mods
	 *            positions checked without a match since the last match
	 * @return
	 */
	private boolean tryMatch(int currentBlockSize, int general_chunkSize, Map<Integer, List<BlockMatch>> allEntries, ByteRingBuffer range, AdlerCheckSum checksum, long filePos, long mods) {

		boolean isMatch = false;
		int adlerCheckSumValue = checksum.getValue();

		// Once a zero checksum has been seen without a zero-length entry,
		// zero checksums are skipped
		if (adlerCheckSumValue == 0 && zeroChecksumSeen) {
			return false;
		}

		Integer in = new Integer(adlerCheckSumValue);
		List<BlockMatch> possibleEntries = allEntries.get(in);

		if (possibleEntries != null) {

			boolean trusted = hasZeroLength(possibleEntries);

			if (adlerCheckSumValue == 0 && !trusted) {
				zeroChecksumSeen = true;
				LoggingFW.log(10000, EMPTY_TEXT, unnamed.F.c("") + possibleEntries.size());
			}

			if (trusted) {

				// The checksum alone is not enough; confirm with the digest
				byte digest[] = DigestUtil.hashBytes(range.toArray());

				for (int k = 0; k < possibleEntries.size(); k++) {

					if (!possibleEntries.get(k).matched && possibleEntries.get(k).checkpoint == 0) {
						if (bytesEqual(digest, possibleEntries.get(k).digest)) {

							isMatch = true;
							int blockIndex = -1, matchIndex = -1;
							long totalSize = 0;

							possibleEntries.get(k).checkpoint = mods;
							if (mods > 0) {
								possibleEntries.get(k).matched = false;
							} else {
								possibleEntries.get(k).matched = true;
							}

							blockIndex = possibleEntries.get(k).blockIndex;

							if (currentBlockSize != general_chunkSize) {
								matchIndex = (int)((filePos + 1) / general_chunkSize);
							} else {
								matchIndex = (int)((filePos + 1) / currentBlockSize) - 1;
							}
							possibleEntries.get(k).matchIndex = matchIndex;

							totalSize = filePos - currentBlockSize + 1;
							if (totalSize < 0) {
								totalSize = 0;
							}
							possibleEntries.get(k).totalSize = totalSize;
							possibleEntries.get(k).hitCount = currentBlockSize;

							if(LoggingFW.isDebugEnabled(EMPTY_TEXT))
							{
								LoggingFW.log(10000, EMPTY_TEXT, unnamed.F.c("") + blockIndex + unnamed.F.c("") + matchIndex + unnamed.F.c("") + totalSize + unnamed.F.c("") + currentBlockSize);
							}

							range.clear();

							return true;
						}
					}
				}
			}
		}


		return isMatch;

	}
}
