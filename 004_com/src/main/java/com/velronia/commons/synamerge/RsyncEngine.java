package com.velronia.commons.synamerge;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.Hashes;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.ByteCodec;

import unnamed.StringDecoder;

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
 * Rsync style block matching: builds checksum signatures of a file, scans another file for matching
 * blocks with a rolling checksum, and writes and applies deltas.
 */
public class RsyncEngine {
	
	private ProgressReporter listener = null;
		
	public static final int MODE_LITERAL	= 1;
	public static final int MODE_BLOCK		= 2;
	public static final int MODE_TAIL		= 3;
	public static final int MODE_END		= 4;
	
	public static final byte TYPE_LITERAL		= 1;
	public static final byte TYPE_BLOCK_REF		= 2;
	public static final byte TYPE_TAIL			= 3;
	
	private boolean zeroBlockFailed = false;
	
	private static final String EMPTY_STRING = "";
	
	/**
	 * Checks whether the current window matches a block of the map that has not been matched yet.
	 * On a match the block entry records where it was found and the window is cleared.
	 * 
	 * @param blockSize the number of bytes in the window
	 * @param bufferLength the block size the checksums were built with
	 * @param map a map that associates a block's Adler checksum with the list of blocks sharing it
	 * @param wa the window. The byte array is extracted from this.
	 * @param sum Adler checksum of the window
	 * @param globalOffset the position of the last byte of the window
	 * @param literalsToFlush the number of unmatched bytes before the window
	 * @return true if we find a match, otherwise false
	 */
	private boolean matchBlock(int blockSize, int bufferLength, Map<Integer,List<BlockMatch>> map, RingBuffer wa, 
							AdlerCheckSum sum, long globalOffset, long literalsToFlush) {
		boolean match = false;
		int adler = 0;
		byte[] digest;
		List<BlockMatch> list;
		int index = 0;
		int blockIndex = -1;
		
		adler = sum.getValue();

		// A zero checksum is skipped once it failed to find a free entry
		if (adler == 0 && zeroBlockFailed) {
			return false;
		}
		
		list = map.get(new Integer(adler));
		if (list == null) {
			return false;
		}
		boolean unmatchedAndAtFront = hasUnmatched(list);
		
		if (adler == 0 && !unmatchedAndAtFront) {
			zeroBlockFailed = true;
			LoggingFW.log(20000, EMPTY_STRING, StringDecoder.decode("") + list.size());
		}
		
		if (unmatchedAndAtFront) {
			digest = Hashes.digestWithDefault(wa.toArray());
			for (index = 0; index < list.size(); ++index) {
				if (!list.get(index).valid && list.get(index).position == 0  && arraysEqual(digest, list.get(index).digest) ) {
					list.get(index).position = literalsToFlush;

					if (literalsToFlush > 0)
						list.get(index).valid = false;
					else
						list.get(index).valid = true;
					
					int sourceIndex = list.get(index).index;
					if (bufferLength != blockSize) 
						blockIndex = (int) ((globalOffset + 1) / bufferLength);
					else
						blockIndex = (int) ((globalOffset + 1) / blockSize) - 1;
					list.get(index).lastIndex = blockIndex;
					long offset = globalOffset - blockSize + 1;
					if (offset < 0)
						offset = 0;
					list.get(index).offset = offset;
					list.get(index).blockSize = blockSize;
					if (LoggingFW.isDebugEnabled(EMPTY_STRING))
						LoggingFW.log(10000, EMPTY_STRING, StringDecoder.decode("") + sourceIndex + StringDecoder.decode("") + blockIndex + StringDecoder.decode("") + offset + StringDecoder.decode("") + blockSize);

					wa.clear();	// clear the input buffer
					match = true;
					break;
				}
			}// for
		} // unmatchedAndFront
		return match;
	} // matchBlock
	
	private boolean arraysEqual(byte[] left, byte[] right) {
		if (left.length != right.length)
			return false;
		
		for (int i=0; i<left.length; ++i) {
			if (left[i] != right[i]) {
				return false;
			}
		}
		return true;
	}
	
	public void writeDelta(File source, File destination, Map<Integer,List<BlockMatch>> map, List<BlockMatch> indexList,
						    int blockSize, OutputStream audit) throws IOException {
		FileOutputStream fos = new FileOutputStream(destination, false);
		RandomAccessFile raf = new RandomAccessFile(source, "");
		BufferedOutputStream bos = new BufferedOutputStream(fos);
		
		encodeDelta(source.lastModified(), raf, bos, map, indexList, blockSize, source.length(), audit);

		raf.close();
		bos.close();
		fos.close();
	}
	
	
	/**
	 * Reads four bytes from the stream and creates an int.
	 * @param bis the stream
	 * @return the int, or -2000 if the stream ended first
	 */
	public int readInt(InputStream bis) throws VelroniaException, IOException {
		int data;
		byte[] buf = new byte[4];	// 4 bytes in an int
		for (int i=0; i<4; ++i) {
			data = bis.read();
			if (data == -1) {
				return -2000;	// The stream ended before four bytes could be read
			}
			buf[i] = (byte) data;
		}
		return ByteCodec.bytesToInt(buf);
	}
	
	/**
	 * Copies bytes from the current position of the file to the stream.
	 * @param raf the file to read from
	 * @param os the stream to write to
	 * @param amountToCopy the number of bytes to copy, or -1 to copy up to the end of the file
	 * @return the number of bytes copied
	 * @throws IOException 
	 */
	private long copyBytes(RandomAccessFile raf, OutputStream os, long amountToCopy) throws IOException {
		long total = 0;
		int one = 4096;
		byte[] buffer = new byte[4096];
		int trial, current;
		
		/* Copy the entire file */
		if (amountToCopy == -1)	{
			while( (trial = raf.read(buffer)) != -1) {
				os.write(buffer, 0, trial);
				total += trial;
			}
			return total;
		}

		while (true) {
			if (total + one < amountToCopy)
				current = one;
			else
				current = (int) (amountToCopy - total);
			if (current == 0) {
				break;
			}
			if (current < 0) {
				LoggingFW.log(30000, this, StringDecoder.decode("") + total + StringDecoder.decode("") + current);
			}
			trial = raf.read(buffer, 0, current);
			if (trial == -1) {
				break;
			}
			os.write(buffer, 0, trial);
			total += trial;
		}
		return total;
	}
	
	
	public List<ChecksumBlock> sortedBlocks(ChecksumBlock[] blocks ) {
		List<ChecksumBlock> checksumBlockList = toList(blocks);
		Collections.sort(checksumBlockList, adlerComparator());
		return checksumBlockList;
	}
	
	
	public int computeBlockSize(long destinationSize, long sourceSize) {
		int blockSize;
		long source;
		if (destinationSize > sourceSize)
			source = destinationSize;
		else
			source = sourceSize;
		int mininumNumberOfBlocks = Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		if (source < mininumNumberOfBlocks * 1000)
			blockSize = 1000;
		else
			blockSize = (int) (source / mininumNumberOfBlocks);
		return blockSize;
	}
	
	
	/**
	 * Resets all the block entries for each synchronization
	 * @param map checksum where the key is the Adler value
	 */
	public void resetEntries(Map<Integer,List<BlockMatch>> map) {
		Iterator<List<BlockMatch>> iterator = map.values().iterator();
		while (iterator.hasNext()) {
			List<BlockMatch> list = iterator.next();
			int i=0;
			while (i<list.size()) {
				list.get(i++).reset();
			}
		}
	}
	
	public ChecksumBlock[] writeChecksums(OutputStream os, File input, int blockSize) throws IOException {
		int sourceCheckSum = 0;
		byte[] MD5;
		int	bytesReadingInputBlock = 0;	
		AdlerCheckSum	checksum = new AdlerCheckSum();
		MessageDigest digest = null;
		
		bytesReadingInputBlock = ceilDiv(input.length(), blockSize);
		os.write(ByteCodec.intToBytes(bytesReadingInputBlock));
		
		ChecksumBlock[] sourceChecksums = new ChecksumBlock[bytesReadingInputBlock];
		for (int tmp=0; tmp < bytesReadingInputBlock; ++tmp)
			sourceChecksums[tmp] = new ChecksumBlock();

		long startTime = System.currentTimeMillis();
		int numberOfRecords = 0;		
		InputStream bis = new BufferedInputStream( new FileInputStream(input));
		byte[] buffer = new byte[blockSize];
		try {
			digest = MessageDigest.getInstance(StringDecoder.decode(""));
		} catch (NoSuchAlgorithmException e2) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
		}
		try {
			for (;;) {
				bytesReadingInputBlock = bis.read(buffer);

				if (bytesReadingInputBlock == -1) {
					break;
				}
				
				if (bytesReadingInputBlock < blockSize) {	// Resize the last chunk of data read from the file
					byte[] tmp = new byte[bytesReadingInputBlock];
					System.arraycopy(buffer, 0, tmp, 0, bytesReadingInputBlock);
					buffer = tmp;
				}
				
				checksum.reset();
				checksum.check(buffer, 0, bytesReadingInputBlock);

				// Write the Adler checksum
				sourceCheckSum = checksum.getValue();
				os.write(ByteCodec.intToBytes(sourceCheckSum) );
				sourceChecksums[numberOfRecords].adlerChecksum = sourceCheckSum;
				
				/* Write the digest */
				digest.reset();
				digest.update(buffer);
				MD5 = digest.digest();
				os.write(MD5);
				System.arraycopy(MD5, 0, sourceChecksums[numberOfRecords].md5Checksum, 0, 16);
				numberOfRecords++;
				if (bytesReadingInputBlock < blockSize)	// we just finished EOF
					break;
			} // for
		}
		catch (IOException ioe) {
			throw ioe;
		}
		finally {
			bis.close();
		}
		if (LoggingFW.isDebugEnabled(EMPTY_STRING)) {
			long endTime = System.currentTimeMillis();
			LoggingFW.log(10000, EMPTY_STRING, StringDecoder.decode("") + input + StringDecoder.decode("")  + (endTime - startTime));
		}
		return sourceChecksums;
	} // writeChecksums
	
	
	private boolean withinLimites(int partCount, int numberOfParts, int totalReadSource, long bytesRead, File src) {
		boolean continueProcess = true;
		long srcLength;
		
		if (partCount == 0)
			return false;			
		srcLength = src.length();
		if (srcLength < 100 * 1024 * 1024) // we process all files under 100MB in size
			return true;
		if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(EMPTY_STRING))
			return true;
		int percentReadDst = numberOfParts * 100 / partCount;
		long percentReadSou = bytesRead * 100 / srcLength;
		if (LoggingFW.isDebugEnabled(this))
			LoggingFW.log(10000, EMPTY_STRING, StringDecoder.decode("") + partCount + StringDecoder.decode("") + numberOfParts + StringDecoder.decode("") + totalReadSource + StringDecoder.decode("") + bytesRead + StringDecoder.decode("") + percentReadDst + StringDecoder.decode("") + percentReadSou);

		int maxMBytesReadSource = Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		int maxPercentDstBlockRead = Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		if (percentReadSou > maxPercentDstBlockRead || bytesRead > 1048576L * maxMBytesReadSource) {
			LoggingFW.log(20000, this, StringDecoder.decode("") + maxPercentDstBlockRead + StringDecoder.decode("") + maxMBytesReadSource + StringDecoder.decode("") + StringDecoder.decode("") + src.getName() + StringDecoder.decode("") + percentReadSou + StringDecoder.decode("") + bytesRead);
			continueProcess = false;
		}
		else if (percentReadDst > 95 && bytesRead > 1048576L * maxMBytesReadSource) {
			LoggingFW.log(20000, this, StringDecoder.decode("") + src.getName());
			continueProcess = false;
		}
		else
			continueProcess = true;
		return continueProcess;
	}
	
	private String modeName(int mode) {
		if (mode == MODE_LITERAL)
			return EMPTY_STRING;
		else if (mode == MODE_BLOCK)
			return StringDecoder.decode("");
		else if (mode == MODE_TAIL)
			return StringDecoder.decode("");
		else if (mode == MODE_END)
			return StringDecoder.decode("");
		else
			return EMPTY_STRING; 
	}
	
	
	
	/**
	 * Writes out the delta: the source's last modified time stamp followed by one record per referenced block,
	 * in the order the blocks occur in the scanned file, and a final record with the bytes after the last match.
	 * 
	 * @param timeStamp the time stamp of the source file
	 * @param raf the scanned file. It is used to read the contents of the records
	 * @param bos the delta
	 * @param map the block entries keyed by Adler checksum
	 * @param indexList the block entries
	 * @param blockSize the block size
	 * @param remaining the length of the scanned file
	 * @param audit optional stream receiving a readable line per record
	 * @return the number of bytes written for the records
	 * @throws IOException
	 */
	public long encodeDelta(long timeStamp, RandomAccessFile raf, OutputStream bos, Map<Integer,List<BlockMatch>> map, 
							List<BlockMatch> indexList, int blockSize, long remaining, OutputStream audit) throws IOException {
		long length = 0;	// Length of the records written

		bos.write(ByteCodec.longToBytes(timeStamp));
		
		List<Integer> offsetList = buildIndexMap(indexList);
		int i=0;
		
		long offset = 0;
		BlockMatch bm;
		while (i < offsetList.size()) {
			int entryIndex = offsetList.get(i);
			if (entryIndex >= 0) {
				bm = indexList.get(entryIndex);
				if (bm.isMatch()) {
					length += writeMatchRecord(raf, bos, bm.index, bm.index, MODE_BLOCK, bm.position, audit, i);
				}
				else if (bm.valid) {
					if (bm.lastIndex >= 0)
						length += writeMatchRecord(raf, bos, bm.index, entryIndex, MODE_BLOCK, bm.position, audit, i);
					else
						LoggingFW.log(30000, this, StringDecoder.decode(""));
				}
				else {
					// The unmatched bytes before the block start at its offset less the literal count
					raf.seek(bm.offset - bm.position);
					length += writeMatchRecord(raf, bos, bm.index, entryIndex, MODE_BLOCK, bm.position, audit, i);
				}
			}
	 		i++;
		}	// while

		offset = findLastOffset(offsetList, indexList);
		if (offset == -1)
			offset = 0;

		if (offset < remaining) {
			long mode1Size = remaining - offset;
			raf.seek(offset);
			length += writeMatchRecord(raf, bos, indexList.size(), -1, MODE_TAIL, mode1Size, audit, offsetList.size());
		}
		
		return length;
	}// encodeDelta
	
	
	public String dumpDelta(File delta, boolean output) {
		StringBuffer sb = new StringBuffer();
		String LF = "\r\n";
		try {
			FileInputStream fis = new FileInputStream(delta);
			BufferedInputStream bis = new BufferedInputStream(fis);
			long timeStamp;
			
			timeStamp = readLong(bis);
			if (output) {
				sb.append(StringDecoder.decode("") + timeStamp).append(LF);
			} else {
				System.out.println(StringDecoder.decode("") + timeStamp);
			}
			
			while (true) {
				long length = 0;
				int source = readInt(bis);
				if (source == -2000)
					break;
				int destination = readInt(bis);
				if (source == -2000)
					break;
				int mode = readInt(bis);
				if (source == -2000)
					break;
				length = readLong(bis);
				
				long bytesRead = 0;
				if (mode != MODE_END) {
					if (mode == MODE_LITERAL || mode == MODE_BLOCK || mode == MODE_TAIL) {
						for (long l=0; l<length; ++l) {
						  if (bis.read() == -1) {
							  if (length == Long.MAX_VALUE)
								  break;
							  throw new VelroniaException(StringDecoder.decode(""));
						  }
						  bytesRead++;
						}
					}
				}
				String text = StringDecoder.decode("") + source + StringDecoder.decode("") + destination + StringDecoder.decode("") + mode + StringDecoder.decode("") + length + EMPTY_STRING + bytesRead;
				if (output) {
					sb.append(text).append(LF);
				} else {
					System.out.println(text);
				}
			}	// while
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}// dumpDelta
	
	/**
	 * Tells whether the list has an entry that has not been matched yet.
	 * @param list the entries sharing one Adler checksum
	 * @return true if an entry has no block size set
	 */
	private boolean hasUnmatched(List<BlockMatch> list) {
		int i=0;
		while (i<list.size()) {
			if (list.get(i).blockSize == 0) {
				return true;
			}
			i++;
		}
		return false;
	}
	
	
	public void writeEntries(Map<Integer,List<BlockMatch>> map, File svOut) throws IOException {
		List<BlockMatch> entries = collectEntries(map, TYPE_TAIL); 
		
		FileOutputStream fos = new FileOutputStream( svOut );
		BufferedOutputStream bos = new BufferedOutputStream(fos);
		
		String lf = "\r\n";
		byte[] LF = lf.getBytes();
		int i=0;
		while (i<entries.size()) {
			String aString = StringDecoder.decode("") + entries.get(i).index
				   									   + StringDecoder.decode("") + entries.get(i).lastIndex
				   									   + StringDecoder.decode("") + entries.get(i).position
				   									   + StringDecoder.decode("") + entries.get(i).offset
				   									   + (entries.get(i).valid ? EMPTY_STRING : StringDecoder.decode(""));
			i++;
			bos.write(aString.getBytes());
			bos.write(LF);
		}
		bos.close();
	}
	
	
	/**
	 * Copies an exact number of bytes from one stream to the other.
	 * @param bis the stream to read from
	 * @param os the stream to write to
	 * @param size either Long.MAX_VALUE (to copy till the end) or the exact size of the expected record
	 * @throws IOException 
	 * @throws VelroniaException if the stream ends before the expected size
	 */
	private void copyExact(InputStream bis, OutputStream os, long size) throws IOException, VelroniaException {
		int b;
		long count = 0;
		long length = size; 
		while (count < length) {
			b = bis.read();
			if (b == -1) {
				if (length == Long.MAX_VALUE)
					return;
				throw new VelroniaException(StringDecoder.decode("") + length + StringDecoder.decode("") + count, 1000004);
			}
			os.write(b);
			count++;
		}
	}
	
	public long readLong(InputStream bis) throws VelroniaException, IOException {
		int b;
		byte[] buf = new byte[8];
		int i=0;
		while (i<8) {
			b = bis.read();
			if (b == -1) {
				throw new VelroniaException(StringDecoder.decode(""));
			}
			else {
				buf[i++] = (byte)b;
			}
		}
		return ByteCodec.bytesToLong(buf);
	}
	
	
	
	/**
	 * @return the number of entries stored under the key, 0 if none
	 */
	public int countEntries(int key, Map<Integer,List<BlockMatch>> map) {
		List<BlockMatch> list = map.get(new Integer(key));
		if (list == null) { return 0; }
		return list.size();
	}
	
	
	/**
	 * Builds the patched file from the base file and the delta.
	 * 
	 * @param blocks the checksums of the base file
	 * @param blockSize the block size used to compute the checksums
	 * @param deltaBuffer input stream for the delta 
	 * @param baseFile the base file
	 * @param toBePatched output, i.e. the patched file
	 * @param listener notified before each record is read
	 * @return the number of bytes counted from the delta records
	 * @throws IOException when there is a problem reading or writing files
	 * @throws VelroniaException 
	 */
	public long applyDelta( ChecksumBlock[] blocks, int blockSize, 
						   InputStream deltaBuffer, RandomAccessFile baseFile,
						   OutputStream toBePatched, PercentListener listener ) throws IOException, VelroniaException {
		int mode = -1;
		long length = 0;
		int source, destination;
		long totalBytesRead = 0;
		int totalCount = 0; // Total number of deltas applied
		int recordNumber = 1;
		
		while (true) {
			if (listener != null) {
				listener.onPercent(recordNumber);
			}
			recordNumber++;
			source = readInt(deltaBuffer);		// source block index
			if (source == -2000)
				break;
			destination = readInt(deltaBuffer);		// block index within the base file, -1 for none
			if (source == -2000)
				break;
			mode = readInt(deltaBuffer);
			if (source == -2000)
				break;
			length = readLong(deltaBuffer);
			totalBytesRead += 12+length;
			LoggingFW.log(10000, EMPTY_STRING, StringDecoder.decode("") + source + StringDecoder.decode("") + destination + StringDecoder.decode("") + mode + StringDecoder.decode("") + length);
			if (mode == MODE_END) {
				totalCount++;
				continue;
			}
			else if (mode == MODE_LITERAL || mode == MODE_BLOCK) {
				copyExact(deltaBuffer, toBePatched, length);
				if (destination >= 0) {
					copyBlock(blockSize,  baseFile, toBePatched, destination);
				}
				totalCount++;
				continue;
			}
			else if (mode == MODE_TAIL) {
				copyExact(deltaBuffer, toBePatched, length);
				continue;					
			}
		}	// while true
		
		toBePatched.flush();

		return totalBytesRead;
	}// applyDelta
	
	
	/**
	 * Copy the block of the base file given by destinationIndex. Copies the very last block as well
	 * @param blockSize 
	 * @param baseFile
	 * @param os
	 * @param destinationIndex
	 * @throws IOException 
	 */
	private void copyBlock(int blockSize, RandomAccessFile baseFile, OutputStream os, int destinationIndex) throws IOException {
		long seekValue = (long) destinationIndex * blockSize;
		if (seekValue < 0) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + destinationIndex + StringDecoder.decode("") + blockSize);
			return;
		}
		baseFile.seek(seekValue);
		copyBytes(baseFile, os, blockSize);
	}
	
	/**
	 * Computes the checksums of a file without keeping the written signature
	 * @param file the file
	 * @param size the number of bytes in a block. The last block may be a partial block
	 * @return the checksum of each block
	 * @throws IOException 
	 */
	public ChecksumBlock[] computeChecksums(File file, int size )
			throws IOException {
		int numberOfBlocks = ceilDiv(file.length(), size );
		ChecksumBlock[] blocks = writeChecksums(
				new ByteArrayOutputStream(numberOfBlocks * 20), file,
				size);
		return blocks;
	}
	
	/**
	 * Collects the entries of the map, sorted.
	 * @param map the entries keyed by Adler checksum
	 * @param mode TYPE_TAIL for all entries, TYPE_LITERAL for valid ones, TYPE_BLOCK_REF for invalid ones
	 * @return the sorted entries
	 */
	public List<BlockMatch> collectEntries(Map<Integer,List<BlockMatch>> map, byte mode) {
		Iterator<List<BlockMatch>> iterator = map.values().iterator();
		List<BlockMatch> list0;
		List<BlockMatch> result = new ArrayList<BlockMatch>(100);
		int i=0;
		while (iterator.hasNext()) {
			list0 = iterator.next();
			i=0;
			while (i<list0.size()) {
				if (mode == TYPE_TAIL || (mode == TYPE_LITERAL && list0.get(i).valid))
					result.add( list0.get(i) );
				if (mode == TYPE_BLOCK_REF) {
					if (!list0.get(i).valid)
						result.add(list0.get(i));
				}
				i++;
			}
		}
		Collections.sort(result);
		return result;
	}	// collectEntries
	
	private BlockMatch createEntry(ChecksumBlock[] blocks, int index) {
		BlockMatch entry = new BlockMatch();
		entry.index = index;
		entry.digest = blocks[index].md5Checksum;
		return entry;
	}
	
	
	public ChecksumBlock[] readChecksums(InputStream bis) {
		ChecksumBlock[] blocks = null;
		int sourceBlockCount = 0;
		int i = 0;
		byte[] buffer;

		try {
			sourceBlockCount = readInt(bis);
			if (sourceBlockCount < 0) {
				throw new VelroniaException(StringDecoder.decode(""));
			}
			List<ChecksumBlock> blockList = new ArrayList<ChecksumBlock>(Math.min(sourceBlockCount, 1024));
			buffer = new byte[16];	// 16 bytes in a digest
			while (i < sourceBlockCount) {
				ChecksumBlock block = new ChecksumBlock();
				block.adlerChecksum = readInt(bis);
				for (int j = 0; j < 16; ++j) {
					int b =  bis.read();
					if (b==-1) {
						throw new VelroniaException(StringDecoder.decode(""));
					}
					else {
						buffer[j] = (byte)b;
					}
				}// for j
				i++;
				block.setMd5Checksum(buffer);
				blockList.add(block);
			}	// while
			blocks = blockList.toArray(new ChecksumBlock[blockList.size()]);
		}
		catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + i + StringDecoder.decode("") + sourceBlockCount + StringDecoder.decode("") + e.getMessage(), e);
			return null;
		}
		catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + i + StringDecoder.decode("") + sourceBlockCount + StringDecoder.decode("") + e.getMessage(), e);
			return null;
		}
		return blocks;
	} // readChecksums
	
	private List<ChecksumBlock> toList(ChecksumBlock[] arrays) {
		int size = arrays.length;
		List<ChecksumBlock> list = new ArrayList<ChecksumBlock>(size);
		int i=0;
		while (i<size) {
			list.add(arrays[i++]);
		}
		return list;
	}
	
	
	private long findLastOffset(List<Integer> offsetList, List<BlockMatch> indexList) {
		int j=offsetList.size()-1;
		long lastOffset = -1;
		while (j>=0) {
			if (offsetList.get(j) >= 0) {
				if (offsetList.get(j) < indexList.size()) {
					if (indexList.get(offsetList.get(j)).offset >=0) {
						lastOffset = indexList.get(offsetList.get(j)).offset + indexList.get(offsetList.get(j)).blockSize;
						break;
					}
				}
				else
					LoggingFW.log(30000, this, StringDecoder.decode(""));
			}
			j--;
		}
		return lastOffset;
	}
	
	/** 
	 * Set the progress listener.
	 * @param listener is the listener
	 */
	public void setListener( ProgressReporter listener) {
		this.listener = listener;
	}
	
	/**
	 * @return a comparator ordering blocks by Adler checksum, from low to high
	 */
	public Comparator<ChecksumBlock> adlerComparator() {
		return new Comparator<ChecksumBlock>() {

			@Override
			public int compare(ChecksumBlock arg0, ChecksumBlock arg1) {
				if (arg0.getAdlerChecsum() == arg1.getAdlerChecsum())
					return 0;
				else if (arg0.getAdlerChecsum() > arg1.getAdlerChecsum())
					return 1;
				else 
					return -1;
			}
			
		};
	}
	
	private long writeMatchRecord(RandomAccessFile raf, OutputStream bos, int index, int lastIndex, int mode, long fileSend, OutputStream audit, int offset) throws IOException {

		long total = 0;
		bos.write(ByteCodec.intToBytes(index));
		total += 4;
		bos.write(ByteCodec.intToBytes(lastIndex));
		total += 4;
		bos.write(ByteCodec.intToBytes(mode));
		total += 4;
		bos.write(ByteCodec.longToBytes(fileSend));
		total += 8;
		
		if (audit != null) {
			audit.write(
					(StringDecoder.decode("") + (offset + 1) + StringDecoder.decode("") + (index + 1) + StringDecoder.decode("") + (lastIndex + 1) + StringDecoder.decode("") + modeName(mode) + StringDecoder.decode("") + fileSend + "\r\n").getBytes());
		}

		// Copy the record's contents from the current file position
		int chunk = 4096;
		byte[] buffer = new byte[4096];
		long copied = 0;
		int current, bytesRead;
		while (true) {
			if (copied + chunk < fileSend)
				current = chunk;
			else
				current = (int) (fileSend - copied);
			if (current == 0)
				break;
			if (current < 0) {
				LoggingFW.log(30000, this, StringDecoder.decode("") + copied + StringDecoder.decode("") + current);
			}
			bytesRead = raf.read(buffer, 0, current);
			if (bytesRead == -1)
				break;
			bos.write(buffer, 0, bytesRead);
			copied += bytesRead;
		}
		if (copied != fileSend) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + fileSend + StringDecoder.decode("") + copied);
		}
		return total + fileSend;
	}
	
	/**
	 * Creates a list (position matters) of entry indexes, placed at the block position where each entry
	 * was found in the scanned file. Positions without an entry hold -1.
	 * @param indexList the entries
	 * @return the offsets
	 */
	private List<Integer> buildIndexMap(List<BlockMatch> indexList) {
		List<Integer> offsetList = new ArrayList<Integer>(indexList.size());
		int j;
		int i=0;
		while (i< indexList.size()) {
			offsetList.add(new Integer(-1));
			i++;
		}
		i=0;
		while (i<indexList.size()) {
			int testIndex = indexList.get(i).lastIndex;
			int currentIndex = indexList.get(i).index;
			if (indexList.get(i).lastIndex >= offsetList.size()) {// Grow the list up to the position
				int diff = indexList.get(i).lastIndex - offsetList.size()+1;
				j=0;
				while (j<diff) {
					if (offsetList.size() == indexList.get(i).lastIndex) {
						offsetList.add(new Integer(indexList.get(i).index));
					}
					else {
						offsetList.add(new Integer(-1)); // for all other added values we add a negative marker
					}
					j++;
				}
				LoggingFW.log(10000, EMPTY_STRING, StringDecoder.decode("") + indexList.get(i).lastIndex + StringDecoder.decode("") + indexList.size());
			}
			else {
				if (indexList.get(i).lastIndex >= 0) {
					offsetList.set(indexList.get(i).lastIndex, new Integer(indexList.get(i).index));
				}
				// Verify that the position holds this entry
				if (testIndex >= 0) {
					int index2 = ((Integer)offsetList.get(testIndex)).intValue();
					if (index2 != currentIndex) {
						LoggingFW.log(30000, this, StringDecoder.decode(""));
					}
				}
			}
			i++;
		}
		return offsetList;
 	} // buildIndexMap
	
	
	/**
	 * Create a hash map of block entries keyed by the blocks' Adler checksum.
	 * @param blocks the checksums
	 * @return the map
	 */
	public Map<Integer,List<BlockMatch>> indexByChecksum(ChecksumBlock[] blocks) {
		List<BlockMatch> list;
		
		int numberOfBlocks = blocks.length;
		int size = 0;
		if (numberOfBlocks < 100)
			size = numberOfBlocks;
		else
			size = numberOfBlocks * 90 / 100;
		
		Map<Integer, List<BlockMatch>> map = new HashMap<Integer, List<BlockMatch>>(size);
		
		for (int i = 0; i < numberOfBlocks; i++) {
			list = map.get(new Integer(blocks[i].adlerChecksum));
			BlockMatch entry = createEntry(blocks, i);
			if (list == null) {
				list = new ArrayList<BlockMatch>(10);
				map.put(new Integer(blocks[i].adlerChecksum), list);
			}
			list.add(entry); // Adding is done to the list that is in the map
		}
		
		return map;
	} // indexByChecksum
	
	
	public int ceilDiv (long numerator, int denominator) {
		if (numerator % denominator == 0)
			return (int) (numerator/denominator);
		else
			return (int) (numerator/denominator)+1;
	}
	
	
	/**
	 * @return true if count blocks of the given size add up to exactly size bytes
	 */
	public boolean isExactSize(long size, int count, int blocks, long oversize) {
		long diff = (long) count * blocks - size;
		if (diff == 0L)
			return true;
		return false;
	}
	
	
	/**
	 * Applies a delta file to a base file.
	 * 
	 * @param blocks the checksum signature
	 * @param blockSize the associated block size used to create the checksum signature
	 * @param delta the delta file
	 * @param baseFile the base file
	 * @param toBePatched this file is the output, i.e. the patched file
	 * @throws IOException when there is an i/o exception reading or writing to the different files
	 */
	public void patchFile( ChecksumBlock[] blocks, int blockSize, File delta, File baseFile, File toBePatched ) throws IOException {
		FileInputStream fis = new FileInputStream(delta);
		BufferedInputStream bis = new BufferedInputStream(fis);
		RandomAccessFile raf = new RandomAccessFile(baseFile, "");
		FileOutputStream fos = new FileOutputStream(toBePatched);
		BufferedOutputStream bos = new BufferedOutputStream(fos);
		long timeStamp = 0;
		try {
			timeStamp = readLong(bis);
			applyDelta( blocks, blockSize, bis, raf, bos, null );
		}
		catch (VelroniaException se) {
			LoggingFW.log(40000, this, se.getMessage(), se);
		}
		bis.close();
		bos.close();
		fos.close();
		fis.close();
		raf.close();
		toBePatched.setLastModified(timeStamp);

	}
	
	
	/**
	 * Scans the source with a rolling window and marks the blocks of the map that occur in it.
	 * 
	 * <br><br>
	 * The map is keyed by the Adler checksum of each block. When the window's checksum is found,
	 * the digests are compared to confirm the match.
	 *
	 * @param src is the source data file
	 * @param map is the hash map containing the Adler checksums of the other file
	 * @param blockSize the block size
	 * @param listener notified when the progress percentage changes, may be null
	 * @param maxBlock the number of blocks in the map's file
	 * @param interruptList stop once all but one of the blocks have been matched
	 * @param footPrintEnabled check the read limits after every megabyte
	 * @return the number of blocks matched
	 * @throws IOException 
	 */
	public int scanFile(File src, Map<Integer,List<BlockMatch>> map, int blockSize, 
						MatchCallback listener, int maxBlock, 
						boolean interruptList, boolean footPrintEnabled) throws IOException {
		int b;
		FileInputStream fis = new FileInputStream(src);
		BufferedInputStream bis = new BufferedInputStream(fis);
		byte[] temp;
		int index;
		long prevTime = 0;

		if (this.listener != null) {
			this.listener.setStartTime(System.currentTimeMillis());
			this.listener.setSourceFile(src);
			this.listener.setTargetFileSizeBlockRead(blockSize);
			this.listener.addBlocks(maxBlock);
		}
		
		/* Create first window */
		temp = new byte[blockSize];
		index = 0;
		while (index<blockSize){
			b = bis.read();
			if (b==-1) {
				fis.close();
				bis.close();
				return 0;
			}
			temp[index++] = (byte)b;
		}

		long blocksFlushed = blockSize; // bytes read from the source so far
        int blockReadSource = (int) (src.length() / blockSize);
        RingBuffer wa = null;	// window buffer

        try {
        	wa = new RingBuffer(blockSize, temp);
        } catch (InvalidInputException e) {
			LoggingFW.log(1, this, e.getMessage(), e);
			bis.close();
			return 0;
		}

		int blocksMatched = 0;
		AdlerCheckSum sum = new AdlerCheckSum();
		sum.check(temp, 0, blockSize);
		long globalOffset = blockSize-1;
		long literalsToFlush = 0;
		int progressPrevious=0;

		zeroBlockFailed = false;
		
		while (true) {
			int inputSize = wa.size();
			if (inputSize == blockSize) {
				if(listener != null){
					int maxBlocksReadTarget = (int) (blocksFlushed / blockSize);
					int progressCurrent = maxBlocksReadTarget * 100 / blockReadSource;
					if(progressCurrent != progressPrevious){
						progressPrevious = progressCurrent;
						listener.onBlock(blockReadSource, maxBlocksReadTarget, blocksMatched);
					}
				}
				
				if (interruptList && blocksMatched >= maxBlock-1 ) {
					LoggingFW.log(10000, EMPTY_STRING, StringDecoder.decode("") + blocksMatched + StringDecoder.decode("") + maxBlock);
					break;
				}
				
				if ( matchBlock(blockSize, blockSize, map, 
								wa, sum, globalOffset, 
								literalsToFlush) ) {
					blocksMatched++;
					
					if (this.listener != null) {
						this.listener.setTotalBytesProcessed(0L);
						this.listener.setTotalLiteralsProcessed(blocksMatched);
					}
					
					literalsToFlush = 0;
				}
				else {
					if (inputSize >= blockSize){
						++literalsToFlush; // Count number of bytes in literal
					}
				}
			}	// if size

			b = bis.read();
			if (b == -1) {	// END OF FILE
				if (wa.size() == 0) {
					break;
				}
				
				sum.check(wa.toArray(), 0, wa.toArray().length);
				if (matchBlock(wa.size(), blockSize, map, wa, sum, globalOffset, literalsToFlush)) {
					blocksMatched++;
				}
				break;	// EOF reached, done here
			}// if EOF b
			else {
				byte data = (byte) b;
				globalOffset++;
	    		++blocksFlushed;
				wa.put(data);
				sum.roll( data );
				if (this.listener != null && prevTime < System.currentTimeMillis() -  5000) {
					prevTime =  System.currentTimeMillis();
					this.listener.setTotalBytesProcessed(literalsToFlush);
					this.listener.setTotalBytesReadTarget(blocksFlushed);
				}
				
				if ( footPrintEnabled && (blocksFlushed % (1024 * 1024))==0) {
					boolean isOk = withinLimites(maxBlock, 
							blocksMatched, blockSize,
							literalsToFlush, src);
					if (isOk == false)
						break;
				}
			}

		}// while true
		bis.close();
		if (this.listener != null)
			this.listener.reset();
		return blocksMatched;
	} // scanFile

}
