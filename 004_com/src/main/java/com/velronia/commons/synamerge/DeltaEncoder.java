package com.velronia.commons.synamerge;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ByteConverter;
import com.velronia.commons.util.DigestUtil;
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

import unnamed.StringDecoder;

public class DeltaEncoder {
	
    public static final byte FILTER_ALL = 3;
	public static final byte FILTER_MATCHED = 1;
	public static final byte FILTER_UNMATCHED = 2;
	public static final int TYPE_COPY = 2;
	public static final int TYPE_LITERAL = 1;

	public static final int TYPE_INSERT = 3;

	public static final int TYPE_SKIP = 4;
	
	private static final String EMPTY_STRING = "";

	private boolean zeroChecksumMissing = false;
	
	private ProgressListener progressListener = null;

	/**
	 * Decides whether processing of a large file should go on, based on the
	 * configured limits for the matched bytes.
	 */
	private boolean shouldProcessFile(final int blocks,
			final int matchedBlocks, final int fileBlocks,
                                      final long matchedBytes, final File file) {
		if (blocks == 0)
			return false;
		// Files below 100 MB are always processed.
		if (file.length() < 1024 * 1024 * 100) {
			return true;
		} else if (System.getProperty(StringDecoder.decode(""),
				StringDecoder.decode("")).equals(EMPTY_STRING)) {
			return true;
		}

		final int percentageMatchedBlocks = (matchedBlocks * 100 / blocks);
		final long percentageMatchedBytes = matchedBytes * 100 / file.length();

		if (LoggingFW.isDebugEnabled(this)) {
            final StringBuilder sb=new StringBuilder(StringDecoder.decode("")).append(blocks).append(StringDecoder.decode(""))
							.append(matchedBlocks).append(StringDecoder.decode(""))
							.append(fileBlocks).append(StringDecoder.decode(""))
							.append(matchedBytes).append(StringDecoder.decode(""))
							.append(percentageMatchedBlocks).append(StringDecoder.decode(""))
							.append(percentageMatchedBytes);
			LoggingFW.log(10000, "", sb.toString());
		}
		final int maxMB = Integer.parseInt(System.getProperty(
				StringDecoder.decode(""),
				StringDecoder.decode("")));
		final int maxPercentage = Integer.parseInt(System.getProperty(
				StringDecoder.decode(""),
				StringDecoder.decode("")));

		if (percentageMatchedBytes <= maxPercentage
				&& matchedBytes <= 1048576L * maxMB) {
			if (percentageMatchedBlocks > 95
					&& matchedBytes > 1048576L * maxMB) {
				LoggingFW.log(
						20000,
						this,
						new StringBuilder(StringDecoder.decode("")).append(
								file.getName()).toString());
				return false;
			}
			return true;
		}
		LoggingFW.log(
				20000,
				this,
				new StringBuilder(StringDecoder.decode(""))
						.append(maxPercentage)
						.append(StringDecoder.decode(""))
						.append(maxMB)
						.append(StringDecoder.decode(""))
						.append(StringDecoder.decode(""))
						.append(file.getName())
						.append(StringDecoder.decode(""))
						.append(percentageMatchedBytes).append(StringDecoder.decode(""))
						.append(matchedBytes).toString());
		return false;
	}

    public List<ChecksumBlock> sortedBlocks(final ChecksumBlock[] csArray) {
		final List<ChecksumBlock> cs = toList(csArray);
		Collections.sort(cs, blockComparator());
		return cs;
	}

	/**
	 * Determines how many blocks of the given size will be needed to process a
	 * file.
	 */
	public int blockCount(final long fileSize, final int blockSize) {
		if (fileSize % blockSize == 0)
			return (int) (fileSize / blockSize);
		else
			return (int) (fileSize / blockSize) + 1;
	}

	/**
	 * Groups the blocks by their Adler checksum.
	 */
    public Map<Integer, List<BlockMatch>> indexBlocksByChecksum(final ChecksumBlock[] csList) {
		final int csLength = csList.length;
		final int mapSize = csLength < 100 ? csLength : csLength * 90 / 100;
		final Map<Integer, List<BlockMatch>> checksumToMatchedBlock = new HashMap<Integer, List<BlockMatch>>(mapSize);
		for (int i = 0; i < csList.length; i++) {
            @SuppressWarnings("unchecked")
			final
            List<BlockMatch> previousObject = checksumToMatchedBlock
					.get(new Integer(csList[i].adlerChecksum));

            final BlockMatch b = makeEntry(csList, i);
			if (previousObject == null) {
				// First block with this checksum.
				final List<BlockMatch> listOfEntries = new ArrayList<BlockMatch>(10);
				checksumToMatchedBlock.put(new Integer(csList[i]
						.adlerChecksum), listOfEntries);
				listOfEntries.add(b);
			} else {
				previousObject.add(b);
			}
		}
		return checksumToMatchedBlock;
	}

	/**
	 * @return True if the given byte arrays are the same.
	 */
	private boolean equalBytes(final byte[] a, final byte[] b) {
		if (a.length != b.length)
			return false;
		for (int i = 0; i < a.length; i++) {
			if (a[i] != b[i])
				return false;
		}
		return true;
	}

	/**
	 * Returns the chunk size for the task, based on the larger of the two file
	 * lengths.
	 */
	public int chunkSize(final long oldFileLen, final long newFileLen) {
		final long checksumFileSize = oldFileLen > newFileLen ? oldFileLen
				: newFileLen;
		final int K = Integer.parseInt(System.getProperty(
				StringDecoder.decode(""),
				StringDecoder.decode("")));
		if (checksumFileSize < (K * 1000)) {
			return 1000;
		} else {
			return (int) (checksumFileSize / K);
		}
	}

	/**
	 * Copies one block of the given size, starting at block number offset.
	 */
	private void copyFromOffset(final int bufferSize,
			final RandomAccessFile raf, final OutputStream os, final int offset)
			throws IOException {

		final long blockBeginning = offset * (long) bufferSize;
		if (blockBeginning < 0) {
			LoggingFW
					.log(30000,
							this,
							new StringBuilder(
									StringDecoder.decode(""))
									.append(offset)
									.append(StringDecoder.decode(""))
									.append(bufferSize).toString());
			return;
		}
		raf.seek(blockBeginning);
		copyBytes(raf, os, bufferSize);
	}

	/**
	 * @return True if at least one block in the list has not been matched yet.
	 */
    private boolean containsFreshBlock(final List<BlockMatch> listOfBlocks) {
		for (int i = 0; i < listOfBlocks.size(); i++) {
			if (listOfBlocks.get(i).length == 0)
				return true;
		}
		return false;
	}

	/**
	 * @return Comparator ordering blocks by their Adler checksum.
	 */
	public Comparator<ChecksumBlock> blockComparator() {
		return new Comparator<ChecksumBlock>() {

			@Override
			public int compare(final ChecksumBlock o1, final ChecksumBlock o2) {
				if (o1.getAdlerChecsum() == o2.getAdlerChecsum())
					return 0;
				else if (o1.getAdlerChecsum() > o2.getAdlerChecsum())
					return 1;
				else
					return -1;
			}
		};
	}

	public boolean isExactSize(final long sizeOfOperation, final int blockSize,
			final int blockCount, final long bufferSize) {
		final long calculatedFileSize = (long) blockSize * blockCount;
		final long diff = calculatedFileSize - sizeOfOperation;
		if (diff == 0)
			return true;
		else
			return false;
	}

	/**
	 * Resets each BlockMatch object in the map.
	 */
    public void resetEntries(final Map<Integer, List<BlockMatch>> matchEntries) {
		final Iterator<List<BlockMatch>> it = matchEntries.values().iterator();
		while (it.hasNext()) {
			final List<BlockMatch> sub = it.next();
			for (int j = 0; j < sub.size(); j++) {
				sub.get(j).reset();
			}
		}
	}

    public void writeIndex(final Map<Integer, List<BlockMatch>> matchEntries,
                           final File indexFile) throws IOException {
		final List<BlockMatch> entries = filterEntries(matchEntries, FILTER_ALL);
		final FileOutputStream fos = new FileOutputStream(indexFile);
		final BufferedOutputStream bos = new BufferedOutputStream(fos);
		final byte[] line_delimiter = "\r\n".getBytes();
		for (int i = 0; i < entries.size(); i++) {
			final StringBuilder sb = new StringBuilder(StringDecoder.decode(""));
			sb.append(entries.get(i).order).append(StringDecoder.decode(""));
			sb.append(entries.get(i).blockIndex).append(StringDecoder.decode(""));
			sb.append(entries.get(i).literalBytes).append(StringDecoder.decode(""));
			sb.append(entries.get(i).offset);
			sb.append(entries.get(i).matched ? EMPTY_STRING : StringDecoder.decode(""));
			bos.write(sb.toString().getBytes());
			bos.write(line_delimiter);
		}
		bos.close();
	}

	/**
	 * Describes the instructions of a delta file in a human readable form.
	 *
	 * @param delta   the delta file
	 * @param verbose true to return the description, false to print it
	 */
	public String describeDelta(final File delta, final boolean verbose) {
		final StringBuffer retValue = new StringBuffer();
		final String eol = "\r\n";

		FileInputStream fis;
		BufferedInputStream bis;

		try {

			fis = new FileInputStream(delta);
			bis = new BufferedInputStream(fis);

			final long signature = readLong(bis);
			if (verbose) {
				retValue.append(new StringBuilder(StringDecoder.decode("")).append(signature).toString());
				retValue.append(eol);
			} else {
				System.out.println(new StringBuilder(StringDecoder.decode(""))
						.append(signature).toString());
			}
			while (true) {

				final int order = readInt(bis);
				if (order == -2000)
					break;
				final int offsetInChecksumFile = readInt(bis);
				if (order == -2000)
					break;
				final int type = readInt(bis);
				if (order == -2000)
					break;

				final long numBytes = readLong(bis);
				long countReadBytes = 0;
				if (type == TYPE_SKIP) {
					// Skip records carry no data bytes.
				} else if (type == TYPE_LITERAL || type == TYPE_COPY
						|| type == TYPE_INSERT) {
					while (countReadBytes < numBytes) {
						if (bis.read() == -1) {
							if (numBytes == Long.MAX_VALUE)
								break;
							throw new VelroniaException(
									StringDecoder.decode(""));
						}
						countReadBytes++;
					}
				}
				final String chunk = new StringBuilder(
						StringDecoder.decode("")).append(order).append(StringDecoder.decode(""))
						.append(offsetInChecksumFile).append(StringDecoder.decode(""))
						.append(type).append(StringDecoder.decode(""))
						.append(numBytes)
						.append(EMPTY_STRING)
						.append(countReadBytes).toString();

				if (verbose) {
					retValue.append(chunk);
					retValue.append(eol);
				} else {
					System.out.println(chunk);
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return retValue.toString();
	}

	private String typeName(final int type) {
		if (type == TYPE_LITERAL)
			return EMPTY_STRING;
		else if (type == TYPE_COPY)
			return StringDecoder.decode("");
		else if (type == TYPE_INSERT)
			return StringDecoder.decode("");
		else if (type == TYPE_SKIP)
			return StringDecoder.decode("");
		else
			return EMPTY_STRING;
	}

	/**
	 * Creates a BlockMatch for the checksum block at the given index.
	 *
	 * @param csArray Checksum blocks that were read from the checksum file.
	 * @param index   Position of this checksum block in the file.
	 */
	private BlockMatch makeEntry(final ChecksumBlock[] csArray, final int index) {
		final BlockMatch b = new BlockMatch();
		b.order = index;
		b.md5 = csArray[index].md5Checksum;
		return b;
	}

	public ChecksumBlock[] readChecksumBlocks(final InputStream dis) {
		int counter = 0;
		int len = 0;
		try {
			// The first int is the number of checksum blocks that follow.
			len = readInt(dis);
			if (len < 0)
				throw new VelroniaException(StringDecoder.decode(""));
			// Blocks are collected as they are read, so the list only grows
			// as far as the stream actually holds data.
            final
            List<ChecksumBlock> blocks = new ArrayList<ChecksumBlock>(Math.min(len, 1024));

            final
            byte[] storeDigest = new byte[16];
			int int_read;
			for (int i = 0; i < len; i++) {
				final ChecksumBlock block = new ChecksumBlock();
				block.adlerChecksum = readInt(dis);

				for (int j = 0; j < 16; j++) {
					if ((int_read = dis.read()) != -1)
						storeDigest[j] = (byte) int_read;
					else
						throw new VelroniaException(
								StringDecoder.decode(""));
				}
				++counter;
				block.setMd5Checksum(storeDigest);
				blocks.add(block);
			}
            return blocks.toArray(new ChecksumBlock[blocks.size()]);
        } catch (final VelroniaException e) {
			LoggingFW
					.log(40000,
							this,
							new StringBuilder(StringDecoder.decode(""))
									.append(counter).append(StringDecoder.decode(""))
									.append(len)
									.append(StringDecoder.decode(""))
									.append(e.getMessage()).toString(), e);
			return null;
		} catch (final IOException e) {
			LoggingFW
					.log(40000,
							this,
							new StringBuilder(StringDecoder.decode(""))
									.append(counter).append(StringDecoder.decode(""))
									.append(len)
									.append(StringDecoder.decode(""))
									.append(e.getMessage()).toString(), e);
			return null;
		}
	}

	/**
	 * Writes the copy commands for all matched blocks, followed by an insert
	 * command for the bytes after the last match.
	 *
	 * @return The total number of bytes that has been written out.
	 * @throws IOException
	 */
	public long writeMatches(final long modifiedTimeNew,
			final RandomAccessFile raf, final OutputStream dos,
			final Map<Integer, List<BlockMatch>> blockEntries,
			final List<BlockMatch> sortedFinalList,
			final int converterBlocksize, final long lengthOfNewFile,
			final OutputStream dosDebugLog) throws IOException {
		long totalBytesWritten = 0;
		long startingByteOffset = 0;

		dos.write(ByteConverter.longToBytes(modifiedTimeNew));

		final List<Integer> indexList = buildIndexTable(sortedFinalList);
		
		for (int i = 0; i < indexList.size(); i++) {
			final int checksumRefIndex = ((Integer) indexList.get(i)).intValue();
			if (checksumRefIndex < 0)
				continue;

			if (sortedFinalList.get(checksumRefIndex).isAligned()) {
				final long numBytes = sortedFinalList.get(checksumRefIndex).literalBytes;
				totalBytesWritten += writeCopyCommand(raf, dos,
						sortedFinalList.get(checksumRefIndex).order,
						sortedFinalList.get(checksumRefIndex).order, TYPE_COPY,
						numBytes, dosDebugLog,
						i);

			} else if (sortedFinalList.get(checksumRefIndex).matched) {
				if (sortedFinalList.get(checksumRefIndex).blockIndex >= 0) {
					final long numBytes = sortedFinalList.get(checksumRefIndex).literalBytes;
					totalBytesWritten += writeCopyCommand(raf, dos,
							sortedFinalList.get(checksumRefIndex).order,
							checksumRefIndex, TYPE_COPY, numBytes, dosDebugLog,
							i);
				} else
					LoggingFW.log(30000, this, StringDecoder.decode(""));
			}
			else {
				// Seek to the unmatched bytes that precede the matched block.
			    raf.seek(sortedFinalList.get(checksumRefIndex).offset
						- sortedFinalList.get(checksumRefIndex).literalBytes);

				final long numBytes = sortedFinalList.get(checksumRefIndex).literalBytes;
				totalBytesWritten += writeCopyCommand(raf, dos,
						sortedFinalList.get(checksumRefIndex).order,
						checksumRefIndex, TYPE_COPY, numBytes, dosDebugLog,
						i);
			}
		}

		// Bytes after the last match are written as an insert command.
		long endOfMatchedBytes; // The last matched offset + block length.
		if ((endOfMatchedBytes = lastMatchedOffset(indexList, sortedFinalList)) == -1)
			endOfMatchedBytes = 0;
		if (endOfMatchedBytes < lengthOfNewFile) {
			startingByteOffset = endOfMatchedBytes;
			final long unmatchedBytes = lengthOfNewFile - startingByteOffset;

			raf.seek(startingByteOffset);

			totalBytesWritten += writeCopyCommand(raf, dos,
					sortedFinalList.size(), -1, TYPE_INSERT, unmatchedBytes,
					dosDebugLog, indexList.size());
		}

		return totalBytesWritten;
	}

	/**
	 * @return List of all BlockMatch objects that are selected by the filter
	 * (all, matched or unmatched), sorted.
	 */
    public List<BlockMatch> filterEntries(final Map<Integer, List<BlockMatch>> matchEntries, final byte what) {
		final Iterator<List<BlockMatch>> iterator = matchEntries.values().iterator();
        final List<BlockMatch> selectedEntries = new ArrayList<BlockMatch>(100);
		while (iterator.hasNext()) {
			final List<BlockMatch> listOfEntries = iterator.next();
			for (int j = 0; j < listOfEntries.size(); j++) {
				if ((what == DeltaEncoder.FILTER_ALL)
						|| ((what == DeltaEncoder.FILTER_MATCHED) && (listOfEntries
								.get(j).matched))
						|| ((what == DeltaEncoder.FILTER_UNMATCHED) && (!listOfEntries
								.get(j).matched)))
					selectedEntries.add(listOfEntries.get(j));
			}
		}
		Collections.sort(selectedEntries);
		return selectedEntries;
	}

	/**
	 * Reads the next eight bytes and returns them as a long value.
	 *
	 * @throws VelroniaException if the end of the stream is reached
	 * @throws IOException
	 */
	public long readLong(final InputStream dis) throws VelroniaException, IOException {
		final byte[] longMem = new byte[8];
		int int_read;
		for (int i = 0; i < 8; i++) {
			if ((int_read = dis.read()) != -1)
				longMem[i] = (byte) int_read;
			else
				throw new VelroniaException(StringDecoder.decode(""));
		}
		// From byte array to long.
		return ByteConverter.bytesToLong(longMem);
	}

	/**
	 * Reads the next four bytes as an int.
	 *
	 * @return The int value that was read, or -2000 if the end of the stream
	 * was reached.
	 */
    public int readInt(final InputStream dis) throws VelroniaException, IOException {
		final byte[] intMem = new byte[4];
		int int_read;
		for (int i = 0; i < 4; i++) {
			if ((int_read = dis.read()) != -1)
				intMem[i] = (byte) int_read;
			else {
				return -2000;
			}
		}
		// From byte array to int.
		return ByteConverter.bytesToInt(intMem);
	}

    public int countEntries(final int currChecksum, final Map<Integer, List<BlockMatch>> checksumTable) {
		@SuppressWarnings("unchecked")
		final
        List<BlockMatch> v = checksumTable.get(new Integer(currChecksum));
		if (v == null)
			return 0;
		else
			return v.size();
	}

	/**
	 * Applies the instructions of a delta stream and writes the output.
	 *
	 * @return The number of bytes consumed from the delta stream.
	 * @throws IOException
	 * @throws VelroniaException
	 */
	public long applyDelta(final ChecksumBlock[] csArray,
                           final int bufferSize, final InputStream dis,
                           final RandomAccessFile src, final OutputStream targetOS,
                           final StepListener iListener) throws IOException,
			VelroniaException {
		int order;
		long countBytesConsumed = 0L;
		int offsetInChecksumFile;
		long numBytes;
		int type;
		int i = 0;
		int step = 1;
		while (true) {

			if (iListener != null) {
				iListener.setStep(step);
			}
			step++;
			order = readInt(dis);
			if (order == -2000)
				break;
			offsetInChecksumFile = readInt(dis);
			if (order == -2000)
				break;
			type = readInt(dis);
			if (order == -2000)
				break;

			numBytes = readLong(dis);

			countBytesConsumed += 4 + 4 + 4;
			countBytesConsumed += numBytes;

			LoggingFW.log(10000, "",
					new StringBuilder(StringDecoder.decode("")).append(order)
							.append(StringDecoder.decode("")).append(offsetInChecksumFile)
							.append(StringDecoder.decode("")).append(type)
							.append(StringDecoder.decode(""))
							.append(numBytes).toString());

			if (type == TYPE_SKIP) {
				++i;
				continue;
			} else if (type == TYPE_LITERAL || type == TYPE_COPY) {
				copyExact(dis, targetOS, numBytes);
				if (offsetInChecksumFile >= 0) {
					copyFromOffset(bufferSize, src, targetOS,
							offsetInChecksumFile);
				}
				++i;
				continue;
			} else if (type == TYPE_INSERT) {
				copyExact(dis, targetOS, numBytes);
				continue;
			}
			// Records of any other type are ignored.
		}
		targetOS.flush();
		return countBytesConsumed;
	}

    private List<ChecksumBlock> toList(final ChecksumBlock[] csArray) {
		final int len = csArray.length;
		final
        List<ChecksumBlock> list = new ArrayList<ChecksumBlock>(len);
		for (int i = 0; i < len; i++) {
			list.add(csArray[i]);
		}
		return list;
	}

	/**
	 * Applies a delta file to a file and writes the result to the target file.
	 *
	 * @param csArray     Block of MD5 checksums
	 * @param bufferSize  Size of each block
	 * @param oldFileName Delta file holding the instructions
	 * @param patchFile   File the blocks are copied from
	 * @param targetFile  Output file
	 * @throws IOException
	 */
	public void applyPatch(final ChecksumBlock[] csArray, final int bufferSize,
			final File oldFileName, final File patchFile,
                           final File targetFile) throws IOException {

		final FileInputStream fis = new FileInputStream(oldFileName);
		final BufferedInputStream dis = new BufferedInputStream(fis);

		final RandomAccessFile raf = new RandomAccessFile(patchFile,
				EMPTY_STRING);

		final FileOutputStream fos = new FileOutputStream(targetFile);
		final BufferedOutputStream dos = new BufferedOutputStream(fos);

		long modifiedTime = 0L;
		try {
			modifiedTime = readLong(dis);
			applyDelta(csArray, bufferSize, dis, raf, dos, null);
		} catch (final VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		dis.close();
		dos.close();
		fos.close();
		fis.close();
		raf.close();
		targetFile.setLastModified(modifiedTime); // The delta starts with the modified time.
	}

	/**
	 * Writes one command (order, reference index, type, byte count) followed
	 * by the bytes read from raf.
	 *
	 * @return The header length plus the number of bytes requested.
	 */
	private long writeCopyCommand(final RandomAccessFile raf, final OutputStream dos,
			final int order, final int refIndex, final int type,
			final long numBytesToExtract, final OutputStream dosDebugLog, final int chkSum)
			throws IOException {

		long j = 0;

		dos.write(ByteConverter.intToBytes(order));
		j += 4;

		dos.write(ByteConverter.intToBytes(refIndex));
		j += 4;

		dos.write(ByteConverter.intToBytes(type));
		j += 4;

		dos.write(ByteConverter.longToBytes(numBytesToExtract));
		j += 8;

		if (dosDebugLog != null) {
			dosDebugLog.write(new StringBuilder(StringDecoder.decode("")).append(chkSum + 1)
					.append(StringDecoder.decode(""))
					.append(order + 1).append(StringDecoder.decode(""))
					.append(refIndex + 1).append(StringDecoder.decode(""))
					.append(typeName(type)).append(StringDecoder.decode(""))
					.append(numBytesToExtract)
					.append("\r\n").toString().getBytes());
		}
		int numBytesRead;
		long totalBytesRead = 0;

		final int bufferSize = 4096;
		final byte[] default_buffer = new byte[bufferSize];

        int correctBufferSize = 0;
		while (true) {
			if ((long) totalBytesRead + default_buffer.length < numBytesToExtract) {
				correctBufferSize = default_buffer.length;
			} else {
				correctBufferSize = (int) (numBytesToExtract - totalBytesRead);
			}
			if (correctBufferSize == 0)
				break;

			if (correctBufferSize < 0)
				LoggingFW.log(
						30000,
						this,
						new StringBuilder(
								StringDecoder.decode(""))
								.append(totalBytesRead).append(StringDecoder.decode(""))
								.append(correctBufferSize).toString());

			if ((numBytesRead = raf.read(default_buffer, 0,
					correctBufferSize)) != -1) {
				dos.write(default_buffer, 0, numBytesRead);
				totalBytesRead += numBytesRead;
			} else {
				break;
			}
		}

		if (totalBytesRead != numBytesToExtract)
			LoggingFW.log(30000, this,
					new StringBuilder(StringDecoder.decode(""))
							.append(numBytesToExtract)
							.append(StringDecoder.decode(""))
							.append(totalBytesRead).toString());
		j = j + numBytesToExtract;

		return j;
	}

	/**
	 * Computes MD5 and Adler checksums for the given file and writes them to
	 * the output stream.
	 *
	 * @return Array of ChecksumBlock objects that correspond to the MD5 and Adler
	 * checksums of individual blocks.
	 * @throws IOException
	 */
	public ChecksumBlock[] computeChecksums(final OutputStream dos, final File oldFile,
                                            final int bufferSize) throws IOException {
		final int length = blockCount(oldFile.length(), bufferSize);
		// Write the number of blocks
		dos.write(ByteConverter.intToBytes(length));

		final int l = length;
		final ChecksumBlock[] checksumsArray = new ChecksumBlock[l];
		for (int i = 0; i < l; i++) {
			checksumsArray[i] = new ChecksumBlock();
		}

		final long startMillis = System.currentTimeMillis();
		final InputStream in = new BufferedInputStream(new FileInputStream(
				oldFile));
		byte[] buffer = new byte[bufferSize];
		int numBytesRead;
		int i = 0;
		final AdlerCheckSum adler = new AdlerCheckSum();
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance(StringDecoder
					.decode(""));
		} catch (final NoSuchAlgorithmException nse) {
			LoggingFW.log(30000, this,
					StringDecoder.decode(""));
		}
		try {
			while ((numBytesRead = in.read(buffer)) != -1) {
				if (numBytesRead < bufferSize) {
					final byte[] buffer_temp = new byte[numBytesRead];
					System.arraycopy(buffer, 0, buffer_temp, 0, numBytesRead);
					buffer = buffer_temp;
				}
				adler.reset();
				adler.check(buffer, 0, numBytesRead);
				final int value = adler.getValue();
				dos.write(ByteConverter.intToBytes(value));
				checksumsArray[i].adlerChecksum = value;

				md5.reset();
				md5.update(buffer);
				final byte[] digest = md5.digest();
				dos.write(digest);

				System.arraycopy(digest, 0, checksumsArray[i].md5Checksum, 0,
						16);

				++i;
				// A short read is the last block.
				if (numBytesRead < bufferSize)
					break;

			}
		} catch (final IOException e) {
			throw e;
		} finally {
			in.close();
		}

		if (LoggingFW.isDebugEnabled(EMPTY_STRING)) {
			final long millis = System.currentTimeMillis() - startMillis;
			LoggingFW.log(
					10000,
					EMPTY_STRING,
					new StringBuilder(StringDecoder.decode(""))
							.append(oldFile)
							.append(StringDecoder.decode(""))
							.append(millis).toString());
		}
		return checksumsArray;
	}

	/**
	 * Computes the checksums of the given file in memory.
	 *
	 * @throws IOException
	 */
	public ChecksumBlock[] computeChecksumsFor(final File oldFile,
                                               final int bufferSize) throws IOException {
		final int blockCount = blockCount(oldFile.length(), bufferSize);
		// 4 bytes Adler checksum + 16 bytes MD5 per block.
		final long initCapacity = blockCount * 20;
		final OutputStream memoryWriter = new ByteArrayOutputStream(
				(int) initCapacity);
		return computeChecksums(memoryWriter, oldFile, bufferSize);
	}

	/**
	 * @param debugOS Output stream for the debug information
	 * @throws IOException
	 */
	public void writeDeltaFile(final File oldFile, final File deltaFile,
			final Map<Integer, List<BlockMatch>> checksumTable,
			final List<BlockMatch> finalMatchList, final int blockSize,
			final OutputStream debugOS) throws IOException {
		final FileOutputStream fos = new FileOutputStream(deltaFile, false);
		final RandomAccessFile raf = new RandomAccessFile(oldFile, EMPTY_STRING);
		final BufferedOutputStream dos = new BufferedOutputStream(fos);
		final long fileSize = oldFile.length();
		writeMatches(oldFile.lastModified(), raf, dos, checksumTable,
				finalMatchList, blockSize, fileSize, debugOS);
		raf.close();
		dos.close();
		fos.close();
	}

	/**
	 * @return The end offset (offset + length) of the last matched entry in the
	 * index list, or -1 if there is none.
	 */
	private long lastMatchedOffset(final List<Integer> indexList,
			final List<BlockMatch> blockMatchList) {
		// Go backwards to find the last match.
		for (int i = indexList.size() - 1; i >= 0; i--) {
			if (indexList.get(i).intValue() >= 0) {
				final int exactIndex = indexList.get(i).intValue();
				if (exactIndex < blockMatchList.size()) {
					final long o = blockMatchList.get(exactIndex).offset;
					if (o >= 0) {
						return o
								+ blockMatchList.get(exactIndex).length;
					}
				} else {
					LoggingFW
							.log(30000, this,
									StringDecoder.decode(""));
				}
			}
		}
		final long returnValue = -1;
		return returnValue;
	}

	public void setListener(final ProgressListener listener) {
		progressListener = listener;
	}

    /**
     * Builds a list that maps each block index to the order of the entry
     * matched there, or -1.
     */
    private List<Integer> buildIndexTable(final List<BlockMatch> entries) {
        final List<Integer> indexList = new ArrayList<Integer>(entries.size());
		for (int j = 0; j < entries.size(); j++) {
			indexList.add(new Integer(-1));
		}

		for (int j = 0; j < entries.size(); j++) {
			final int originalIndex = entries.get(j).blockIndex;
			final int valueToInsert = entries.get(j).order;
			if (entries.get(j).blockIndex >= indexList.size()) {
				final int extra = entries.get(j).blockIndex - indexList.size() + 1;
				for (int k = 0; k < extra; k++) {
					if (indexList.size() == entries.get(j).blockIndex)
						indexList.add(new Integer(entries.get(j).order));
					else
						indexList.add(new Integer(-1)); // -1 is the default value.
				}
				LoggingFW.log(10000, EMPTY_STRING, new StringBuilder(
						StringDecoder.decode("")).append(
						entries.get(j).blockIndex).append(StringDecoder.decode("")).append(entries.size()).toString());
			} else {
				if (entries.get(j).blockIndex >= 0) {
					indexList.set(entries.get(j).blockIndex, new Integer(
							entries.get(j).order));
				}
				// Check consistency of the value just stored.
				if (originalIndex >= 0) {
					if (indexList.get(originalIndex).intValue() != valueToInsert) {
						LoggingFW.log(30000, this, StringDecoder.decode(""));
					}
				}
			}
		}
        return indexList;
    }

	/**
	 * Copies fileSize bytes from raf to dos, or everything up to the end if
	 * fileSize is -1.
	 *
	 * @return The number of bytes copied.
	 * @throws IOException
	 */
	private long copyBytes(final RandomAccessFile raf,
			final OutputStream dos, final long fileSize) throws IOException {

		long totalBytesRead = 0;

		final int bufferSize = 4096;
		byte[] default_buffer = new byte[bufferSize];
		int readCount;

		if (fileSize == -1) {
			while ((readCount = raf.read(default_buffer)) != -1) {
				dos.write(default_buffer, 0, readCount);
				totalBytesRead += readCount;
			}
			return totalBytesRead;
		} else {
			int correctBufferSize = 0;
			while (true) {
				if ((long) totalBytesRead + bufferSize < fileSize) {
					correctBufferSize = bufferSize;
				} else {
					correctBufferSize = (int) (fileSize - totalBytesRead);
				}
				if (correctBufferSize == 0)
					return totalBytesRead;

				if (correctBufferSize < 0)
					LoggingFW
							.log(30000,
									this,
									new StringBuilder(
											StringDecoder.decode(""))
											.append(totalBytesRead).append(
													StringDecoder.decode("")).append(
													correctBufferSize)
											.toString());

				if ((readCount = raf.read(default_buffer, 0, correctBufferSize)) != -1) {
					dos.write(default_buffer, 0, readCount);
					totalBytesRead += readCount;
					continue;
				} else {
					break;
				}
			}
			return totalBytesRead;
		}
	}

	/**
	 * Looks up the current window in the checksum map and marks the first
	 * unused entry with the same MD5 as matched.
	 *
	 * @param newFileBlocks  Number of bytes in the current window
	 * @param blockSize      Size of each block
	 * @param checksumMap    BlockMatch objects for each checksum
	 * @param endOfWholeFile Offset of the last byte read
	 * @param matchedCounter Number of unmatched bytes since the last match
	 * @return True if a match was found.
	 */
	private boolean tryMatch(final int newFileBlocks, final int blockSize,
                             final Map<Integer, List<BlockMatch>> checksumMap, final RollingChecksum csEngine,
                             final AdlerCheckSum adlerCS, final long endOfWholeFile, final long matchedCounter) {

		boolean matched = false;
		final int checksum = adlerCS.getValue();

		if (checksum == 0 && zeroChecksumMissing) {
			return false;
		}

		final List<BlockMatch> currList = checksumMap.get(new Integer(
				checksum));

		if (currList != null) {
			final boolean atleastOneFreshBlock = containsFreshBlock(currList);
			if (checksum == 0 && !atleastOneFreshBlock) {
				zeroChecksumMissing = true;
				LoggingFW.log(20000, EMPTY_STRING, new StringBuilder(
						StringDecoder.decode("")).append(
						currList.size()).toString());
			}
			if (atleastOneFreshBlock) {
				final byte[] md5Checksum = DigestUtil.md5(csEngine.getBytes());

				for (int j = 0; j < currList.size(); j++) {
					// Entries matched earlier cannot match again.
					if (currList.get(j).matched) {
						continue;
					} else if (currList.get(j).literalBytes != 0) {
						continue;
					}

					if (equalBytes(md5Checksum, currList.get(j).md5)) {
						currList.get(j).literalBytes = matchedCounter;
						if (currList.get(j).literalBytes > 0) {
							currList.get(j).matched = false;
						} else {
							currList.get(j).matched = true;
						}
						final int order = currList.get(j).order;
						int index = 0;
						if (blockSize != newFileBlocks) {
							index = (int) ((endOfWholeFile + 1) / blockSize);
						} else {
							index = (int) ((endOfWholeFile + 1) / newFileBlocks) - 1;
						}

						currList.get(j).blockIndex = index;
						long offset;
						if ((offset = (endOfWholeFile - newFileBlocks + 1)) < 0) {
							offset = 0;
						}
						currList.get(j).offset = offset;
						currList.get(j).length = newFileBlocks;
						if (LoggingFW.isDebugEnabled(EMPTY_STRING)) {
							LoggingFW.log(10000, EMPTY_STRING,
									new StringBuilder(StringDecoder.decode("")).append(order)
											.append(StringDecoder.decode("")).append(index)
											.append(StringDecoder.decode(""))
											.append(offset)
											.append(StringDecoder.decode("")).append(
													newFileBlocks).toString());
						}
						csEngine.nextWindow(); // Go to next block/window.
						matched = true;
						break; // When the first match is found, move on.
					}
				}
			}
		}

		return matched;
	}

	/**
	 * Copies exactly numBytes bytes from dis to dos.
	 *
	 * @throws IOException
	 * @throws VelroniaException if the stream ends early
	 */
	private void copyExact(final InputStream dis, final OutputStream dos,
                           final long numBytes) throws IOException, VelroniaException {
		long countBytesRead = 0;
        int read;
		while (countBytesRead < numBytes) {
			if ((read = dis.read()) != -1) {
				dos.write(read);
				++countBytesRead;
			} else {
				if (numBytes == Long.MAX_VALUE)
					break;
				throw new VelroniaException(new StringBuilder(StringDecoder.decode(""))
                        .append(numBytes).append(StringDecoder.decode(""))
                        .append(countBytesRead).toString());
			}
		}
	}

	/**
	 * Finds parts of the new file that match blocks in the checksum table.
	 *
	 * @return The number of matched blocks.
	 * @throws IOException
	 */
	public int findMatches(final File newFile,
                           final Map<Integer, List<BlockMatch>> checksumTable, final int blockSize,
                           final ProgressReporter reporter, final int oldFileBlocks, final boolean limitBlocks,
                           final boolean preventHugeFileProcessing) throws IOException {
		final FileInputStream fis = new FileInputStream(newFile);
		final BufferedInputStream bis = new BufferedInputStream(fis);

        long lastMatchedFilePosition = 0; // Number of unmatched bytes since the last match.
        long lastTime = 0L; // Time of the last progress update.

		if (progressListener != null) {
			progressListener.setStartTime(System.currentTimeMillis());
			progressListener.setFile(newFile);
			progressListener.setBlockSize(blockSize);
			progressListener.setTotalBlocks(oldFileBlocks);
		}

		int match_counter = 0;

		final byte[] buffer = new byte[blockSize];
		int int_read;
		for (int i = 0; i < blockSize; i++) {
			if ((int_read = bis.read()) == -1) {
				fis.close();
				bis.close();
				return 0;
			}
			buffer[i] = (byte) int_read;
		}

		final int numBytesRead = blockSize;
		long actualNumBytesRead = blockSize;
		final int bytesToProcess = (int) (newFile.length() / blockSize);
		int percentageDevice = 0;

		RollingChecksum w;
		try {
			w = new RollingChecksum(blockSize, buffer);
		} catch (final InvalidInputException e1) {
			LoggingFW.log(1, this,
					e1.getMessage(), e1);
			bis.close();
			return 0;
		}

		final AdlerCheckSum adlerEngine = new AdlerCheckSum();
		adlerEngine.check(buffer, 0, blockSize);
		int startLocation;
		long endOfWholeFile = numBytesRead - 1; // Offset of the last byte read.

		int c;

		zeroChecksumMissing = false;
		loop: while (true) {

			startLocation = w.size();

			if (startLocation == blockSize) {
				if (reporter != null) {
					final int temp = (int) (actualNumBytesRead / blockSize);
					if ((temp * 100 / bytesToProcess) != percentageDevice) {
						percentageDevice = (temp * 100 / bytesToProcess);
						reporter.update(bytesToProcess, temp,
								match_counter);
					}
				}

				if (limitBlocks && match_counter >= (oldFileBlocks - 1)) {
					LoggingFW.log(
							10000,
							EMPTY_STRING,
							new StringBuilder(
									StringDecoder.decode(""))
									.append(match_counter).append(StringDecoder.decode("")).append(
											oldFileBlocks).toString());
					break loop;
				}
				if (tryMatch(blockSize, blockSize, checksumTable, w,
						adlerEngine, endOfWholeFile, lastMatchedFilePosition)) {
					++match_counter;
					if (progressListener != null) {
						progressListener.setUnmatchedBytes(0L);
						progressListener.setMatchedBlocks(match_counter);
					}
					lastMatchedFilePosition = 0;
				} else {
					if (startLocation >= blockSize) {
						++lastMatchedFilePosition;
					}
				}
			}

			// Read next character and check if we are at eof.
			if ((c = bis.read()) == -1) {
				if (w.size() == 0) {
					break loop;
				} else {
					// Match whatever is left in the window.
					adlerEngine.check(w.getBytes(), 0, w.getBytes().length);
					if (tryMatch(w.size(), blockSize, checksumTable, w,
							adlerEngine, endOfWholeFile,
							lastMatchedFilePosition)) {
						++match_counter;
					}
					break loop;
				}
			}

			final byte readByte = (byte) c;

			++endOfWholeFile;
			++actualNumBytesRead;

			w.add(readByte);
			adlerEngine.roll(readByte);

			// Updated once every 5 seconds.
			if (progressListener != null && lastTime < System.currentTimeMillis() - 5000) {
				lastTime = System.currentTimeMillis();
				progressListener.setUnmatchedBytes(lastMatchedFilePosition);
				progressListener.setBytesRead(actualNumBytesRead);
			}

			// Check the limits for huge files after every MB.
			if (preventHugeFileProcessing) {
				if (actualNumBytesRead % (1024 * 1024) == 0) {
					if (!shouldProcessFile(oldFileBlocks, match_counter,
							blockSize,
							lastMatchedFilePosition, newFile))
						break loop;
				}
			}

		}
		bis.close();
		if (progressListener != null) {
			progressListener.finished();
		}
		return match_counter;
	}
}
