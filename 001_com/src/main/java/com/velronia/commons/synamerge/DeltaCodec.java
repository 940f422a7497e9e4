package com.velronia.commons.synamerge;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.Digests;
import com.velronia.commons.util.ByteConverter;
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

/**
 * Creates and applies block based binary delta files. Blocks are identified by an Adler checksum
 * and verified by an MD5 checksum.
 */
public class DeltaCodec {
	/**
	 * Operation code used to identify COPY instruction. Using the COPY instruction,
	 * application can instruct the utility to copy some number of bytes from the original
	 * version to the target (latest version)
	 */
	public static final int OP_COPY = 1;
	
	/**
	 * Operation code used to identify the COPY_BLOCK instruction. Using the COPY_BLOCK
	 * instruction, application can instruct the utility to find a matching block from the
	 * original file and copy that block to the target (latest version)
	 */
	public static final int OP_COPY_BLOCK = 2;

	/**
	 * Operation code used to identify the DATA instruction. Using the DATA instruction,
	 * application instructs the utility that it needs to copy the next 'n'
	 * number of bytes to be directly added to the target (latest version) 
	 */
	public static final int OP_DATA = 3;

	/**
	 * Operation code indicating the end of file
	 */
	public static final int OP_EOF = 4;
	
	/**
	 * Used internally to supply a flag to select all checksum blocks 
	 */
	public static final byte SELECT_ALL = 3;

	/**
	 * Used internally to supply a flag to select the checksum blocks that have already been flagged
	 * as matched
	 */
	public static final byte SELECT_FLAGGED = 1;

	/**
	 * Used internally to supply a flag to select the checksum blocks that have not been flagged as matching
	 */
	public static final byte SELECT_UNFLAGGED = 2;
	
	// Set once every block with an Adler checksum of zero has been matched; further
	// zero checksums are then skipped while scanning
	private boolean zeroBlockSkipped = false;
	
	private ProgressListener tracker = null;
	
	private final static String EMPTY = "";
	
	public DeltaCodec() {
	}
	
	/**
	 * Sets the object that receives the scan progress
	 * @param uiTracker
	 */
	public void setTracker(ProgressListener uiTracker) {
		this.tracker = uiTracker;
	}

	/**
	 * Applies the delta patch file to an original file (could be an older version) to generate the target file (usually
	 * the latest version).
	 * @param checksums Integrity checksums of the original file
	 * @param blockSize Block size of the file being considered
	 * @param deltaFile Name of the change set file
	 * @param original Name of the original file to be considered
	 * @param target Name of the target file
	 * @throws IOException In case there are any file related issues
	 */
	public void applyDelta(ChecksumBlock[] checksums, int blockSize, 
				File deltaFile, File original, File target) throws IOException {
		InputStream sis = new FileInputStream(deltaFile);
		InputStream bis = new BufferedInputStream(sis);
		RandomAccessFile source = new RandomAccessFile(original, EMPTY);
		OutputStream fos = new FileOutputStream(target);
		BufferedOutputStream bos = new BufferedOutputStream(fos);
	
		long lastModified=0;
		try {
			lastModified = readLong(bis);
			applyPatch(checksums, blockSize, bis, source, bos, null);
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}		
		bis.close();
		bos.close();
		
		fos.close();
		sis.close();
		
		source.close();
		
		target.setLastModified(lastModified);
	}

	/**
	 * Applies the delta patch to the file. Build the target stream.
	 * @param checksums Checksum blocks
	 * @param blockSize Block size to be used
	 * @param patch InputStream pointing to the patch file
	 * @param source File object representing the source (old version) where the file is contained
	 * @param target The new (modified) file
	 * @param indexListener Used for tracking the progress
	 * @return number of bytes counted while reading the patch
	 * @throws IOException
	 * @throws VelroniaException
	 */
	public long applyPatch(ChecksumBlock[] checksums, int blockSize, 
				InputStream patch, RandomAccessFile source, OutputStream target, IndexListener indexListener) 
			 throws IOException, VelroniaException {
		
		int blockNumber = -1;
		int matchIndex = -1;
		int opCode = -1;
		int totalBlocks = 1;
		long length;
		long totalDelta = 0L;
		
		// Records are read until no further record header is available
		while(true) {
			if( indexListener != null ) {
				indexListener.accept(totalBlocks);
			}
			totalBlocks++;
			if( (blockNumber=readInt(patch)) == -2000 ) {
				break;
			}
			matchIndex = readInt(patch);
			if( blockNumber == -2000 ) {
				break;
			}
			opCode = readInt(patch);
			if( blockNumber == -2000 ) {
				break;
			}
			length = readLong(patch);
			totalDelta += 12L + length;
			LoggingFW.log(10000, EMPTY, StringDecoder.decode("") + blockNumber + StringDecoder.decode("") + matchIndex
					+ StringDecoder.decode("") + opCode + StringDecoder.decode("") + length);
			if( opCode == OP_COPY || opCode == OP_COPY_BLOCK ) {
				copyBytes(patch, target, length);
				if( matchIndex >= 0 ) {
					// source seek
					writeBlockAt(blockSize, source, target, matchIndex);
				}
			}
			else if( opCode == OP_DATA ) {
				copyBytes(patch, target, length);
			}
		}
		target.flush();
		return totalDelta;
	}

	private void copyBytes(InputStream in, OutputStream out, long howMuch) throws IOException, VelroniaException {
		long howMuchCopied = 0L;
		while( howMuchCopied < howMuch ) {
			int data = in.read();
			if( data == -1 ) {
				// Is the end of data reached legit?
				if( howMuch == Long.MAX_VALUE ) {
					// yes, end of data is reached. Stop operation
					break;
				}
				throw new VelroniaException(StringDecoder.decode("") + howMuch + StringDecoder.decode("") + howMuchCopied);
			}
			out.write(data);
			howMuchCopied++;
		}
	}
	
	private void writeBlockAt(int blockSize, RandomAccessFile source, OutputStream target, int matchIndex) throws IOException {
		long pos = 0L;
		if( (pos = (long) matchIndex*blockSize) < 0 ) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + matchIndex + StringDecoder.decode("") + blockSize );
			return;
		}
		source.seek(pos);
		copyFrom(source, target, blockSize);
	}

	private long copyFrom(RandomAccessFile source, OutputStream target, long howMuch) 
				throws IOException {
		long totalBytes = 0L;
		
		int bufSize = 4096;
		byte[] buffer = new byte[bufSize];
		if( howMuch == -1 ) {
			int data;
			while( (data=source.read(buffer)) != -1 ) {
				target.write(buffer, 0, data);
				totalBytes += data;
			}
			return totalBytes;
		}
		
		long totalRead = 0;
		int toBeRead = 0;
		while(true) {
			if( totalRead+bufSize < howMuch ) {
				toBeRead = bufSize;
			} else {
				toBeRead = (int) (howMuch - totalRead);				
			}
			if( toBeRead == 0 ) {
				break;
			}

			if( toBeRead < 0 ) {
				LoggingFW.log(30000, this, StringDecoder.decode("") + totalRead + StringDecoder.decode("") + toBeRead);
			}
			
			int size = source.read(buffer, 0, toBeRead);
			if( size == -1 ) {
				break;
			}			
			target.write(buffer, 0, size);
			totalRead += size;
		}
		return totalRead;
	}	
	
	/**
	 * Computes the Adler checksum and MD5 checksum of a file.<br>
	 * Output of this method has the following format: number of blocks (4 bytes), then for every block
	 * Adler Checksum (4 bytes) + MD5 value (16 bytes)
	 * @param out OutputStream where we would like to write the digest information. 
	 * @param in File from where we need to read the data
	 * @param blockSize Maximum size to be read as one block
	 * @return array of ChecksumBlock that contains the checksum of the given file
	 * @throws IOException In case of any file related issues
	 */
	public ChecksumBlock[] writeChecksums(OutputStream out, File in, int blockSize) throws IOException {
		int totalBlocks = ceilDiv(in.length(), blockSize);
		out.write( ByteConverter.intToBytes(totalBlocks) );
		
		ChecksumBlock[] checksums = new ChecksumBlock[totalBlocks];
		for(int i=0; i < totalBlocks; i++ ) {
			checksums[i] = new ChecksumBlock();
		}
		
		long curr = System.currentTimeMillis();
		InputStream is = new BufferedInputStream(new FileInputStream(in));
		int length = 0;
		byte[] buf = new byte[blockSize];
		AdlerCheckSum adler = new AdlerCheckSum();
		MessageDigest m = null;
		try {
			m = MessageDigest.getInstance(StringDecoder.decode(""));
		} catch (NoSuchAlgorithmException e1) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
		}
		int currBlock = 0;
		try {
			while ( (length=is.read(buf)) != -1 ) {
				if( length < blockSize ) {
					byte[] newBuf = new byte[length];
					System.arraycopy(buf, 0, newBuf, 0, length);
					buf = newBuf;
				}
				// write Adler checksum
				adler.reset();
				adler.check(buf, 0, length);
				int value = adler.getValue();
				out.write( ByteConverter.intToBytes(value) );
				
				checksums[currBlock].adlerChecksum = value;
				
				// write MD5 value
				m.reset();
				m.update(buf);
				byte[] digest = m.digest();
				out.write(digest);
				
				System.arraycopy(digest, 0, checksums[currBlock++].md5Checksum, 0, 16);
				
				if( length < blockSize )
					break;
			}
		} catch(IOException e) {
			throw e;
		} finally {
			is.close();
		}
		if( LoggingFW.isDebugEnabled(EMPTY) ) {
			long elapsed = System.currentTimeMillis();
			LoggingFW.log(10000, EMPTY, StringDecoder.decode("") + in + StringDecoder.decode("") + 
					(elapsed-curr));
		}
		
	return checksums;
	}
	
	public int ceilDiv(long dividend, int divisor) {
		if( dividend % divisor == 0 ) {
			return (int) (dividend/divisor);
		}
		return (int) (dividend/divisor) + 1;
	}
	
	/**
	 * Reads the checksum information written by <code>writeChecksums</code> from the stream into memory.
	 * @param in InputStream from where we have to read the checksums
	 * @return array of checksum blocks, or <code>null</code> if the stream could not be read
	 */
	public ChecksumBlock[] readBlocks(InputStream in) {
		int totalBlocks = 0;
		int blockNum = 0;
		try {
			totalBlocks = readInt(in);
			if( totalBlocks < 0 ) {
				throw new VelroniaException("Invalid block count: " + totalBlocks);
			}
			// Blocks are collected as they are read, so the list never grows beyond the data present
			List<ChecksumBlock> blocks = new ArrayList<ChecksumBlock>();
			byte[] buffer = new byte[16];
			for( int i=0; i < totalBlocks; i++ ) {
				ChecksumBlock block = new ChecksumBlock();
				block.adlerChecksum = readInt(in);
				int index = 0;
				int ch = -1;
				while( index < 16 ) {
					ch = in.read();
					if( ch == -1 ) {
						throw new VelroniaException(StringDecoder.decode(""));
					}
					buffer[index++] = (byte) ch;
				}
				block.setMd5Checksum(buffer);
				blocks.add(block);
				blockNum++;
			}
			return blocks.toArray(new ChecksumBlock[blocks.size()]);
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+blockNum+StringDecoder.decode("")+totalBlocks+StringDecoder.decode("")+e.getMessage(), e);
			return null;
		} catch(IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+blockNum+StringDecoder.decode("")+totalBlocks+StringDecoder.decode("")+e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * Computes the Adler checksum of the given input file.
	 * @param in Input file where the data is stored
	 * @param blockSize Block length system parameter.
	 * @return Array of checksum blocks
	 * @throws IOException In case of any file related issues like the file does not exist or is inaccessible.
	 */
	public ChecksumBlock[] checksumsOf(File in, int blockSize) throws IOException {
		
		int checksumLength = 4;
		int md5ChecksumLength = 16;
		int totalBytes = ceilDiv(in.length(),blockSize) * (checksumLength+md5ChecksumLength);
		
		OutputStream o = new ByteArrayOutputStream(totalBytes);
		
		return writeChecksums(o, in, blockSize);
	}
	
	/**
	 * Writes the delta contents between the original and latest file
	 * into the OutputStream.
	 * @param latestModTime Last modification time of the latest file
	 * @param original The original version of the file
	 * @param target Output stream
	 * @param checksumIndex Map holding the checksums that has been generated for this file
	 * @param unprocessedChecksumList List of the blocks to be written
	 * @param blockSize length of data used to to compute checksums. This is a system parameter
	 * 			which is shared between both sides and should be same
	 * @param originalLength Length of the original file
	 * @param dumpOpWriter Stream onto which the operation codes have to be dumped
	 * @return number of bytes written to the delta stream
	 * @throws IOException In case of any file related issues like the file does not exist or is inaccessible.
	 */
	public long writeDelta(long latestModTime, RandomAccessFile original, OutputStream target
		, Map<Integer, List<BlockInfo>> checksumIndex, List<BlockInfo> unprocessedChecksumList
		, int blockSize, long originalLength, OutputStream dumpOpWriter)
			throws IOException {
		
		long numberOfBytesWritten = 0;
		// The delta stream starts with the last modification time of the latest file
		target.write(ByteConverter.longToBytes(latestModTime));
			
		List<Integer> matchedChecksumList = buildSourceList(unprocessedChecksumList);

		for( int i=0, size=matchedChecksumList.size(); i < size; i++ ) {
			int index = matchedChecksumList.get(i);
			if( index >= 0 ) {
				if( unprocessedChecksumList.get(index).isMatchConfirmed() ) {
					long lastOffset = unprocessedChecksumList.get(index).lastOffset;
					numberOfBytesWritten += writeOpRecord(original, target, unprocessedChecksumList.get(index).index
							, unprocessedChecksumList.get(index).index, OP_COPY_BLOCK, lastOffset, dumpOpWriter, i);
				} else {
					if( unprocessedChecksumList.get(index).matched ) {
						if( unprocessedChecksumList.get(index).matchIndex >= 0 ) {
							long lastOffset = unprocessedChecksumList.get(index).lastOffset;
							numberOfBytesWritten += writeOpRecord(original, target, unprocessedChecksumList.get(index).index
									, index, OP_COPY_BLOCK, lastOffset, dumpOpWriter, i);
						} else {
							LoggingFW.log(30000, this, StringDecoder.decode(""));
						}
					} else {
						original.seek(unprocessedChecksumList.get(index).totalLength-unprocessedChecksumList.get(index).lastOffset);
						numberOfBytesWritten += writeOpRecord(original, target, unprocessedChecksumList.get(index).index
								, index, OP_COPY_BLOCK, unprocessedChecksumList.get(index).lastOffset, dumpOpWriter, i);
					}
				}
			}
		}

		long offset = blockOffset(matchedChecksumList, unprocessedChecksumList) ;
		if( offset == -1 ) {
			// no blocks matched. Simply copy the entire file otherwise
			offset = 0L;
		}
		
		// Does the original file have some more content that has to be copied in?
		if( offset < originalLength ) {
			long howMuch = originalLength - offset;
			original.seek(offset);
			// serialize the remaining bytes
			numberOfBytesWritten += writeOpRecord(original, target, unprocessedChecksumList.size(), -1, OP_DATA, howMuch, dumpOpWriter, matchedChecksumList.size());
		}
		
		return numberOfBytesWritten;
	}

	private long blockOffset(List<Integer> matchedChecksumList, List<BlockInfo> unprocessedChecksumList) {
		for( int i=matchedChecksumList.size()-1; i >= 0; i-- ) {
			if( matchedChecksumList.get(i)>=0 ) {
				int index = matchedChecksumList.get(i);
				if( index < unprocessedChecksumList.size() ) {
					if( unprocessedChecksumList.get(index).totalLength >= 0 ) {
						return unprocessedChecksumList.get(index).totalLength + unprocessedChecksumList.get(index).count;
					}
				}
				else {
					LoggingFW.log(30000, this, StringDecoder.decode(""));
				}
			}
		}
			
		return -1;
	}
	
	/**
	 * Writes one line for every block of the checksum map into the given file.
	 * @param checksumIndex Map holding the checksum information
	 * @param out File that receives the listing
	 * @throws IOException In case of any file related issues
	 */
	public void dumpBlocks(Map<Integer, List<BlockInfo>> checksumIndex, File out) throws IOException {
		List<BlockInfo> list = collectBlocks(checksumIndex, SELECT_ALL);
		FileOutputStream fos = new FileOutputStream(out);
		BufferedOutputStream bos = new BufferedOutputStream(fos);
		byte[] newLine = "\r\n".getBytes();
		for( int i=0; i < list.size(); i++ ) {
			String line = StringDecoder.decode("") + list.get(i).index + StringDecoder.decode("") + list.get(i).matchIndex
					+ StringDecoder.decode("") + list.get(i).lastOffset + StringDecoder.decode("") + list.get(i).totalLength
					+ (list.get(i).matched ? "" : StringDecoder.decode(""));
			bos.write(line.getBytes());
			bos.write(newLine);
		}
		bos.close();
	}
	
	/**
	 * Collects the blocks selected by the given filter into a list sorted by their natural order.
	 * @param checksumIndex
	 * @param from Filter for the returning value. Valid values are - <code>SELECT_ALL</code>, <code>SELECT_FLAGGED</code> 
	 * 			or <code>SELECT_UNFLAGGED</code>
	 * @return Sorted list of the selected BlockInfo objects
	 */
	public List<BlockInfo> collectBlocks(Map<Integer, List<BlockInfo>> checksumIndex, byte from) {
		Iterator<List<BlockInfo>> it = checksumIndex.values().iterator();
		List<BlockInfo> list = new ArrayList<BlockInfo>(100);
		
		while(it.hasNext()) {
			List<BlockInfo> currList = it.next();
			for( int i=0; i < currList.size(); i++ ) {
				if( from == SELECT_ALL || 
						(from == SELECT_FLAGGED && currList.get(i).matched) ) {
					list.add(currList.get(i));
				}
				else if( (from == SELECT_UNFLAGGED && !currList.get(i).matched )){
					list.add(currList.get(i));
				}
			}
		}
		
		Collections.sort(list);
		
		return list;
	}
	
	private List<Integer> buildSourceList(List<BlockInfo> matchedChecksumList) {
		List<Integer> afterCorrection = new ArrayList<Integer>(matchedChecksumList.size());
		for(int i=0; i < matchedChecksumList.size(); i++) {
			afterCorrection.add( new Integer(-1) );
		}
		for( int i = 0; i < matchedChecksumList.size(); i++ ) {
			int matchIndex = matchedChecksumList.get(i).matchIndex;
			int allIndex = matchedChecksumList.get(i).index;
			if( matchedChecksumList.get(i).matchIndex >= afterCorrection.size() ) {
				int difference = matchedChecksumList.get(i).matchIndex-afterCorrection.size()+1;
				for( int j=0; j < difference; j++ ) {
					if( afterCorrection.size() == matchedChecksumList.get(i).matchIndex ) {
						afterCorrection.add(new Integer(matchedChecksumList.get(i).index));
					} else {
						afterCorrection.add( new Integer(-1) );
					}
				}
				LoggingFW.log(10000, EMPTY, StringDecoder.decode("")+matchedChecksumList.get(i).matchIndex+StringDecoder.decode("")+matchedChecksumList.size());
			} else {
				if( matchedChecksumList.get(i).matchIndex >= 0 ) {
					afterCorrection.set(matchedChecksumList.get(i).matchIndex, new Integer(matchedChecksumList.get(i).index));
				}
				if( matchIndex >= 0 ) {
					if( afterCorrection.get(matchIndex) != allIndex ) {
						LoggingFW.log(30000, this, StringDecoder.decode(""));
					}
				}
			}
		}
		return afterCorrection;
	}
	/**
	 * Called internally to write the opCode into the stream.
	 * @param original Original file stream
	 * @param target OuputStream to which the data has to b written
	 * @param thisBlockIndex Block Index of the current block
	 * @param matchingBlockIndex Matching block index of the earlier block
	 * 			and next.
	 * @param opCode Operation code. Valid values are <code>OP_COPY</code>, <code>OP_COPY_BLOCK</code>, <code>OP_DATA</code> 
	 * 			and <code>OP_EOF</code>
	 * @param length Length corresponding to the <code>OP_COPY</code> and <code>OP_DATA</code> operation
	 * @param dumpOpWriter Stream onto which the operation code is dumped, may be <code>null</code>
	 * @param controlSequence Sequence number of the record
	 * @return number of bytes written to the stream
	 * @throws IOException
	 */
	private long writeOpRecord(RandomAccessFile original, OutputStream target, int thisBlockIndex
			, int matchingBlockIndex, int opCode, long length, OutputStream dumpOpWriter, int controlSequence) throws IOException {
		long numberOfBytesWritten = 0;
		target.write(ByteConverter.intToBytes(thisBlockIndex));
		numberOfBytesWritten += 4;
		
		target.write(ByteConverter.intToBytes(matchingBlockIndex));
		numberOfBytesWritten += 4;
		
		target.write(ByteConverter.intToBytes(opCode));
		numberOfBytesWritten += 4;
		
		target.write(ByteConverter.longToBytes(length));
		numberOfBytesWritten += 8;
		
		if( dumpOpWriter != null ) {
			String line = StringDecoder.decode("") + (controlSequence+1) + StringDecoder.decode("") + (thisBlockIndex+1) 
					+ StringDecoder.decode("") + (matchingBlockIndex+1) 
					+ StringDecoder.decode("") + describeOp(opCode) + StringDecoder.decode("") + length + "\r\n";
			dumpOpWriter.write(line.getBytes());
		}
		int bufSize = 4096;
		byte[] buffer = new byte[bufSize];

		long totalRead = 0;
		int toBeRead = 0;
		while(true) {
			if( totalRead+bufSize < length ) {
				toBeRead = bufSize;
			} else {
				toBeRead = (int) (length - totalRead);				
			}
			if( toBeRead == 0 ) {
				break;
			}

			if( toBeRead < 0 ) {
				LoggingFW.log(30000, this, StringDecoder.decode("") + totalRead + StringDecoder.decode("") + toBeRead);
			}
			
			int size = original.read(buffer, 0, toBeRead);
			if( size == -1 ) {
				break;
			}			
			target.write(buffer, 0, size);
			totalRead += size;
		}
		if( totalRead != length ) {
			LoggingFW.log(30000, this, StringDecoder.decode("")+length+StringDecoder.decode("")+totalRead);
		}
		numberOfBytesWritten += length;
		
		return numberOfBytesWritten;
	}
		
	private String describeOp(int opCode) {
		if( opCode == OP_COPY ) {
			return StringDecoder.decode("");
		}
		if( opCode == OP_COPY_BLOCK ) {
			return StringDecoder.decode("");
		}
		if( opCode == OP_DATA ) {
			return StringDecoder.decode("");
		}
		if( opCode == OP_EOF ) {
			return StringDecoder.decode("");
		}
		return EMPTY;
	}
	
	/**
	 * Scans the file with a rolling window and marks the blocks of the checksum map whose content
	 * is found in the file.
	 * @param in File holding the raw data
	 * @param checksumMap Map holding checksum information
	 * @param blockSize Block length system parameter
	 * @param hasMore Receives the scan progress, may be <code>null</code>
	 * @param totalBlocksExpected Number of blocks expected in the file
	 * @param verifyOnce Stops the scan once the expected number of blocks has been matched
	 * @param simulate Checks every megabyte whether the scan should go on
	 * @return Total number of matched blocks
	 * @throws IOException
	 */
	public int scanFile(File in, Map<Integer, List<BlockInfo>> checksumMap
		, int blockSize, MatchListener hasMore, int totalBlocksExpected, boolean verifyOnce, boolean simulate) throws IOException {
		InputStream is = new FileInputStream(in);
		InputStream bis = new BufferedInputStream(is);
		
		long lastSentOutAt = 0;
		
		if( tracker != null ) {
			tracker.reportBytes(System.currentTimeMillis());
			tracker.onFile(in);
			tracker.reportCount(blockSize);
			tracker.reportIndex(totalBlocksExpected);
		}
		
		byte[] data = new byte[blockSize];
		int count = 0;
		int actual = -1;
		while( count < blockSize ) {
			actual = bis.read();
			if( actual == -1 ) {
				is.close();
				bis.close();
				return 0;
			}
			data[count++] = (byte) actual;
		}
		
		int currLength = blockSize;
		long totalBytesRead = currLength;

		long reportPer = in.length() / (long)blockSize;

		CircularBuffer rollingBuffer = null;
		try {
			rollingBuffer = new CircularBuffer(blockSize, data);
		} catch (InvalidInputException e1) {
			LoggingFW.log(1, this, e1.getMessage(), e1);
			bis.close();
			return 0;
		}
		int newData = -1;
		int matchCount = 0;
		
		AdlerCheckSum adler = new AdlerCheckSum();
		adler.check(data, 0, currLength);
		long lastMatchedAt = currLength-1;
		
		long lastMatchOffset = 0L;
		int fileScanned = 0;
		
		zeroBlockSkipped = false;
		scan: 
		while( true ) {
			
			if( rollingBuffer.size() == blockSize ) {
				if( hasMore != null ) {
					int currStatus = (int)(totalBytesRead / blockSize);
					int percent = (currStatus*100)/(int)reportPer;
					if( percent != fileScanned ) {
						fileScanned = percent;
						hasMore.onMatch((int)reportPer, currStatus, matchCount);
					}
				}
				if( verifyOnce && matchCount >= totalBlocksExpected-1 ) {
					LoggingFW.log(10000, EMPTY, StringDecoder.decode("") + matchCount + StringDecoder.decode("") + totalBlocksExpected);
					break scan;
				}
				if( tryMatch(currLength, blockSize, checksumMap, rollingBuffer, adler, lastMatchedAt, lastMatchOffset) ) {
					matchCount++;
					if( tracker != null ) {
						tracker.reportOffset(0L);
						tracker.reportStep(matchCount);
					}
					lastMatchOffset = 0;
					continue scan;
				}
				if( rollingBuffer.size() >= blockSize ) {
					lastMatchOffset++;
				}
			}
			
			if( (newData=bis.read()) == -1 ) {
				if( rollingBuffer.size() == 0 ) {
					// no more data has been added since last
					break scan;
				}

				adler.check(rollingBuffer.toArray(), 0, rollingBuffer.toArray().length);
				if( tryMatch(rollingBuffer.size(), blockSize, checksumMap, rollingBuffer, adler, lastMatchedAt, lastMatchOffset) ) {
					// Match found
					matchCount++;
					break scan;
				} 
				break scan;
			}
			byte currValue = (byte) newData;
			
			lastMatchedAt++;
			
			totalBytesRead++;
			rollingBuffer.add(currValue);
			
			adler.roll(currValue);
				
			if( tracker != null && 
					lastSentOutAt < System.currentTimeMillis() - 5000 ) {
				lastSentOutAt = System.currentTimeMillis();
				tracker.reportOffset(lastMatchOffset);
				tracker.reportProgress(totalBytesRead);
			}
			
			if( simulate && totalBytesRead % (1024 * 1024 ) == 0 ) {
				if( !(shouldContinueScan(totalBlocksExpected, matchCount, blockSize, lastMatchOffset, in)) ) {
					break scan;
				}
			}
		}
		
		bis.close();
		
		if( tracker != null ) {
			tracker.onStart();
		}
		
		return matchCount;
	}
	
	private boolean shouldContinueScan(int totalBlocksExpected, int matchCount, int blockSize, long lastMatch, File in) {
		if( totalBlocksExpected == 0 ) {
			return false;
		}
		if( in.length() < 1024*1024*100 ) {
			return true;
		}
		String value = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		if( value.equals("") ) {
			return true;
		}
		int lastStatus = (matchCount*100)/totalBlocksExpected;
		long lastMatchPercent = (lastMatch*100)/in.length(); 
		if( LoggingFW.isDebugEnabled(this) ) {
			LoggingFW.log(10000, EMPTY, StringDecoder.decode("") + totalBlocksExpected + StringDecoder.decode("") + matchCount 
					+ StringDecoder.decode("") + blockSize + StringDecoder.decode("") + lastMatch 
					+ StringDecoder.decode("") + lastStatus + StringDecoder.decode("") + lastMatchPercent);
		}
		int maxMb = Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		int maxPercent = Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		
		if( lastMatchPercent <= maxPercent && lastMatch <= 1024L*1024*maxMb ) {
			if( lastStatus > 95 && lastMatch > 1024L*1024*maxMb ) {
				LoggingFW.log(20000, this, StringDecoder.decode("")+in.getName());
				return false; 
			}
			return true;
		}
		LoggingFW.log(20000, this, StringDecoder.decode("")+maxPercent+StringDecoder.decode("")+maxMb+StringDecoder.decode("")
				+StringDecoder.decode("")+in.getName()+StringDecoder.decode("")+lastMatchPercent+StringDecoder.decode("")+lastMatch);
		return false;
	}

	private boolean hasUnmatchedBlock(List<BlockInfo> listFromMap) {
		for( int i=0; i < listFromMap.size(); i++ ) { 
			if( listFromMap.get(i).count == 0 ) {
				return true;
			}
		}
		return false;
	}
	
	private boolean arraysEqual(byte[] one, byte[] two) {
		if( one.length != two.length ) {
			return false;
		}
		for( int i=0; i < one.length; i++ ) {
			if( one[i] != two[i] ) {
				return false;
			}
		}
		return true;
	}
	
	private boolean tryMatch(int lastPartialBlockSize, int blockSize, Map<Integer, List<BlockInfo>> checksumMap
			, CircularBuffer rollingBuffer, AdlerCheckSum adler, long lastMatchedAt, long lastMatchOffset) {
		int currValue = adler.getValue();
		if( currValue == 0 && zeroBlockSkipped ) {
			return false;
		}
		List<BlockInfo> listFromMap = checksumMap.get(new Integer(currValue));
		if( listFromMap != null ) {
			boolean hasUnVerifiedBlock = hasUnmatchedBlock(listFromMap);
			if( currValue == 0 && !hasUnVerifiedBlock ) {
				 // skip this payload's 0-value checksums from further computing
				zeroBlockSkipped = true;
				LoggingFW.log(20000, EMPTY, StringDecoder.decode("")+listFromMap.size());
			}

			if( hasUnVerifiedBlock ) {
				byte[] bufHash = Digests.digestBytes(rollingBuffer.toArray());
				for (int i = 0; i < listFromMap.size(); i++) {
					if( !listFromMap.get(i).matched 
							&& listFromMap.get(i).lastOffset == 0L
								&& arraysEqual(bufHash, listFromMap.get(i).hash) ) {
						listFromMap.get(i).lastOffset = lastMatchOffset;
						if (lastMatchOffset > 0) {
							listFromMap.get(i).matched = false;
						} else {
							listFromMap.get(i).matched = true;
						}						
						BlockInfo currBlock = listFromMap.get(i);
						
						int copyIndex = currBlock.index;
						int matchIndex = 0;
						if( blockSize != lastPartialBlockSize ) {
							matchIndex = (int) ((lastMatchedAt+1) / blockSize);
						} else {
							matchIndex = (int) ((lastMatchedAt+1) / lastPartialBlockSize) - 1;
						}
						currBlock.matchIndex = matchIndex;
						long startOffset = lastMatchedAt - lastPartialBlockSize + 1;
						if( startOffset < 0 ) {
							startOffset = 0L;
						}
						currBlock.totalLength = startOffset;
						currBlock.count = lastPartialBlockSize;
						if( LoggingFW.isDebugEnabled(EMPTY) ) {
							LoggingFW.log(10000, EMPTY, StringDecoder.decode("") + copyIndex + StringDecoder.decode("") + matchIndex 
									+ StringDecoder.decode("") + startOffset + StringDecoder.decode("") + lastPartialBlockSize);
						}
						rollingBuffer.clear();
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * All operation between two different data sets has internal data
	 * that is reused for every other operation with these 2 files. Please
	 * call this method every time you start a fresh operation
	 * @param checkSumMap Map holding checksum information
	 */
	public void resetMatches(Map<Integer, List<BlockInfo>> checkSumMap) {
		Iterator<List<BlockInfo>> it = checkSumMap.values().iterator();
		while( it.hasNext() ) {
			List<BlockInfo> blockList = it.next();
			for( int i=0; i < blockList.size(); i++ ) {
				blockList.get(i).reset();
			}
		}
	}
	
	/**
	 * Writes the delta contents between the original and latest file into 
	 * a file.
	 * @param latest  The latest version of the file
	 * @param output Output file
	 * @param checksumIndex Map holding the checksums that has been generated for this file
	 * @param md5Checksums List of the blocks to be written
	 * @param blockSize length of data used to to compute checksums. This is a system parameter
	 * 			which is shared between both sides and should be same
	 * @param dumpOpWriter Stream onto which the operation codes have to be dumped
	 * @throws IOException In case of any file related issues like the file does not exist or is inaccessible.
	 */
	public void writeDeltaFile(File latest, File output, Map<Integer, List<BlockInfo>> checksumIndex
			, List<BlockInfo> md5Checksums, int blockSize, OutputStream dumpOpWriter) throws IOException {
		OutputStream os = new FileOutputStream(output, false);
		
		RandomAccessFile ops = new RandomAccessFile(latest, EMPTY);
		OutputStream bos = new BufferedOutputStream(os);
		
		writeDelta(latest.lastModified() , ops, bos, checksumIndex, md5Checksums, blockSize, latest.length(), dumpOpWriter);
		
		ops.close();
		bos.close();
		os.close();
	}

	/**
	 * Returns the buffer size: the larger of both lengths divided by a denominator
	 * taken from a system property, but at least 1000.
	 * @param length1 First length
	 * @param length2 Second length
	 * @return integer value indicating the buffer size that has to be used 
	 */
	public int computeBufferSize(long length1, long length2) {
		long size = length1 > length2 ? length1 : length2;
		int demoninator = Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		if( size < demoninator*1000 ) {
			return 1000;
		}
		return (int) (size / demoninator);
	}

	/**
	 * Returns a suitably sorted list for the given array of ChecksumBlock.
	 * Sorting is done by the adler value
	 * @param checksumBlock Array of checksums for a particular file
	 * @return List of ChecksumBlock that is sorted by the adler checksum
	 */
	public List<ChecksumBlock> sortedBlockList(ChecksumBlock[] checksumBlock) {
		List<ChecksumBlock> listOfChecksums = asList(checksumBlock);
		Collections.sort(listOfChecksums, adlerComparator());
		
		return listOfChecksums;
	}
	
	/**
	 * Returns a Comparator object that can be used to compare and sort
	 * based on the ChecksumBlock contents
	 * @return Comparator object for the sorting purpose
	 */
	public Comparator<ChecksumBlock> adlerComparator() {
		return new Comparator<ChecksumBlock>() {
			@Override
			public int compare(ChecksumBlock c1, ChecksumBlock c2) {
				if( c1.getAdlerChecsum() == c2.getAdlerChecsum() ) {
					return 0;
				}
				if( c1.getAdlerChecsum() > c2.getAdlerChecsum() ) {
					return 1;
				}
				return -1;
			}
		};
	}
	
	/**
	 * Converts an array into a list.
	 * @param checksumBlock Array that has to be converted
	 * @return List of Checksum object. The list is very similar to the contents
	 * 			of checksumBlock
	 */
	private List<ChecksumBlock> asList(ChecksumBlock[] checksumBlock) {
		int length = checksumBlock.length;
		List<ChecksumBlock> list = new ArrayList<ChecksumBlock>(length);
		
		int i = 0;
		while( i < length ) {
			list.add( checksumBlock[i++] );
		}
		
		return list;
	}
	
	/**
	 * This method takes an InputStream and tries to read the next 4 bytes
	 * from the stream. It constructs the integer value from these bytes.
	 * @param in InputStream encapsulating the data.
	 * @return Integer value embedded in the next 4 bytes, or -2000 if the end of the stream is reached.
	 * @throws VelroniaException 
	 * @throws IOException 
	 */
	public int readInt(InputStream in) throws VelroniaException, IOException {
		byte[] data = new byte[4];
		int index = 0;
		while( index < 4 ) {
			int value = in.read();
			if( value == -1 ) {
				return -2000;
			}
			data[index++] = (byte)value;
		}
		return ByteConverter.bytesToInt(data);
	}

	/**
	 * This method takes an InputStream and tries to read the next 8 bytes
	 * from the stream. It constructs the long value from these bytes.
	 * @param in InputStream encapsulating the data.
	 * @return Long value embedded in the next 8 bytes.
	 * @throws VelroniaException 
	 * @throws IOException 
	 */
	public long readLong(InputStream in) throws VelroniaException, IOException {
		byte[] data = new byte[8];
		int index = 0;
		while( index < 8 ) {
			int value = in.read();
			if( value == -1 ) {
				throw new VelroniaException(StringDecoder.decode(""));
			}
			data[index++] = (byte)value;
		}
		return ByteConverter.bytesToLong(data);
	}
	
	/**
	 * Returns the number of blocks stored under the given Adler checksum.
	 * @param adlerChecksum Adler checksum to look up
	 * @param checksumMap Map holding checksum information
	 * @return number of blocks, 0 if there are none
	 */
	public int countBlocks(int adlerChecksum, Map<Integer, List<BlockInfo>> checksumMap) {
		List<BlockInfo> list = checksumMap.get(new Integer(adlerChecksum));
		if( list == null ) {
			return 0;
		}
		return list.size();
	}
	
	private BlockInfo makeBlock(ChecksumBlock[] checksums, int startAt) {
		
		BlockInfo block = new BlockInfo();
		block.index = startAt;
		block.hash = checksums[startAt].md5Checksum;
		
		return block;
	}
	/**
	 * Generates a map of all the checksums, keyed by the Adler checksum.
	 * @param checksums Array of checksums
	 * @return Map which contains all the checksums
	 */
	public Map<Integer, List<BlockInfo>> indexByChecksum(ChecksumBlock[] checksums) {
		int length = checksums.length;
		int initialCapacity = length < 100 ? length : length*90/100;
		Map<Integer, List<BlockInfo>> index = new HashMap<Integer, List<BlockInfo>>(initialCapacity);
		for( int i=0; i < length; i++ ) {
			List<BlockInfo> list = index.get(new Integer(checksums[i].adlerChecksum));
			BlockInfo block = makeBlock(checksums, i);
			if( list == null ) {
				list = new ArrayList<BlockInfo>(10);
				index.put(new Integer(checksums[i].adlerChecksum) , list);
			}
			list.add(block);
		}
		
		return index;
	}

	/**
	 * Checks whether <code>originalLength * bytesWritten</code> equals <code>fileSize</code>.
	 * @param fileSize Length of the current file
	 * @param originalLength First factor
	 * @param bytesWritten Second factor
	 * @param lastModified File systems last modified time. Not used.
	 * @return <code>true</code> only if both values agree, <code>false</code> otherwise
	 */
	public boolean isComplete(long fileSize, int originalLength, int bytesWritten, long lastModified) {
		if( (long) originalLength*bytesWritten - fileSize == 0 )
			return true;
		return false;
	}

	/**
	 * Displays all the operation codes contained in the delta file. This method is not used during normal
	 * process.
	 * @param deltaFile File holding the change set information
	 * @param collect <code>true</code> to collect the output in the returned string, <code>false</code> to print
	 * 			it to the console
	 * @return String holding the collected result. 
	 */
	public String dumpOps(File deltaFile, boolean collect) {
		StringBuffer sb = new StringBuffer();
		String NEW_LINE = "\r\n";
		
		try {
			InputStream sis = new FileInputStream(deltaFile);
			InputStream bis = new BufferedInputStream(sis);
			
			long lastModified=0;
			
			lastModified = readLong(bis);
			
			int blockNumber = -1;
			int correspondingBlockNumber = -1;
			int opCode = -1;
			long length;
			
			if( collect ) {
				sb.append(StringDecoder.decode("") + lastModified).append(NEW_LINE);
			} else {
				System.out.println(StringDecoder.decode("") + lastModified);
			}
			while(true) {
				if( (blockNumber=readInt(bis)) == -2000 ) {
					break;
				}
				correspondingBlockNumber = readInt(bis);
				if( blockNumber == -2000 ) {
					break;
				}
				opCode = readInt(bis);
				if( blockNumber == -2000 ) {
					break;
				}
				length = readLong(bis);
				
				long copiedBytes = 0L;
				if( opCode == OP_COPY || opCode == OP_COPY_BLOCK || opCode == OP_DATA ) {
					long howMuchCopied = 0L;
					while( howMuchCopied < length ) {
						int data = bis.read();
						if( data == -1 ) {
							// Is the end of data reached legit?
							if( length == Long.MAX_VALUE ) {
								// yes, end of data is reached. Stop operation
								break;
							}
							throw new VelroniaException(StringDecoder.decode(""));
						}
						copiedBytes++;
						howMuchCopied++;
					}
				}
				String out = StringDecoder.decode("") + blockNumber + StringDecoder.decode("") + correspondingBlockNumber 
						+ StringDecoder.decode("") + opCode + StringDecoder.decode("") + length + EMPTY + copiedBytes;
				if( collect ) {
					sb.append(out).append(NEW_LINE);
				}
				else {
					System.out.println(out);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return sb.toString();
	}
}
