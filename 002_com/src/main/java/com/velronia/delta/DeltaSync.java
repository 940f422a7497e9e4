package com.velronia.delta;

import com.velronia.crypto.AppCheckedException;
import com.velronia.crypto.ErrorCodeException;
import com.velronia.util.ByteConverter;
import com.velronia.util.FileDigest;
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
 * Computes block signatures of a file, matches a new version of the file
 * against them with a rolling checksum and a strong digest, and writes and
 * applies delta files, in the manner of the rsync algorithm.
 */
public class DeltaSync {

	/** Constant for data patches {@value} */
	public static final int OP_DATA = 0x01;
	
	/** Constant for copy patches {@value} */
	public static final int OP_COPY_BLOCK = 0x02;
	
	/** Constant for tail records {@value} */
	public static final int OP_TAIL = 0x03;
	
	/** Constant for skip marker {@value} */
	public static final int OP_SKIP = 0x04;
	
	/** Mode for select blocks method to select all blocks {@value} */
	public static final byte MODE_ALL = 0x03;
	
	/** Mode for select blocks method to select only unmatched blocks {@value} */
	public static final byte MODE_UNMATCHED = 0x02;
	
	/** Mode for select blocks method to select only matched blocks {@value} */
	public static final byte MODE_MATCHED = 0x01;
	
	private static final String EMPTY_STRING = "";
	
	/** 
	 * Set when a group for the zero checksum has no empty block. From then
	 * on the matcher skips windows whose checksum is zero.
	 */
	private boolean abandoned = false;

	/** Receives progress callbacks while a file is matched */
	private SplitListener listener = null;
	
	/**
	 * Method to select from a collection of unsorted and possibly out of index
	 * order BlockSignatures those which are already matched, or which are not
	 * matched.
	 * 
	 * @param signatures
	 *            collection
	 * @param mode
	 *            one of MODE_UNMATCHED or MODE_MATCHED or MODE_ALL
	 * @return the selected signatures, sorted
	 */
	public List<BlockSignature> selectBlocks ( final Map<Integer, List<BlockSignature>> signatures, final byte mode) {

		final Iterator<List<BlockSignature>> i = signatures.values().iterator();
		List<BlockSignature> v = null;
		List<BlockSignature> r = new ArrayList<BlockSignature> ( 100 ); 
		while (i.hasNext()) {
			v = i.next();
			for ( int j = 0, k = 0; k < v.size(); k ++ ) {
				if ( mode == MODE_ALL || ( mode == MODE_MATCHED && v.get(j).matched ) ) {
					r.add ( v.get(j) );
				} else if ( mode == MODE_UNMATCHED && ! v.get(j).matched ) {
					r.add( v.get(j) );
				}
				j++;
			}
		}
		Collections.sort ( r );
		
		return r;
	}
	
	/**
	 * Computes and writes the signatures of a particular file: the block
	 * count, then for each block the weak checksum and the strong digest.
	 * 
	 * @param output
	 * @param file
	 * @param blockSize
	 * @return array containing generated signatures
	 * @throws IOException
	 */
	public StrongDigest[] writeSignatures(final OutputStream output,
			final File file, final int blockSize) throws IOException {

		int blocks = blockCount ( file.length(), blockSize ); 

		// Write out the block count
		output.write(ByteConverter.intToBytes( blocks ));
		
		// Create digests that we will compute on each block
		StrongDigest[] signatures = new StrongDigest[blocks];
		for (int j = 0, i = 0; i < blocks; i++) {
			signatures[j++] = new StrongDigest();
		}

		long time = System.currentTimeMillis();
		
		// Read the file block by block
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(
				file));

		byte[] buffer = new byte[blockSize];

		RollingChecksum rolly = new RollingChecksum();
		MessageDigest digest = null; 
		try {
			digest = MessageDigest.getInstance(StringDecoder.decode(""));
		} catch (NoSuchAlgorithmException ex) {
			final String message = StringDecoder.decode("");
			LoggingFW.log ( 30000, this, message);
		}
		
		try {

			int n = 0;
			for (int i = 0; (n = bis.read(buffer)) != -1; i++) {

				if ( n < buffer.length ) {
					final byte[] shorter = new byte[n];
					System.arraycopy ( buffer, 0, shorter, 0, n);
					buffer = shorter;
				}
				rolly.reset();
				rolly.update(buffer, 0, n);

				int value = rolly.getValue();
				
				// Writes the weak sum
				output.write(ByteConverter.intToBytes( value ));
				signatures[i].length = value;
				
				// Writes the strong sum
				digest.reset();
				digest.update(buffer);
				byte[] strong = digest.digest();
				output.write(strong);
				System.arraycopy( strong, 0, signatures[i].digest, 0, 16 );
				
				// Breaks at the end of the file, which is usually a short block
				if ( n < blockSize ) { 
					break;
				}
			}
			
		} catch (IOException ex) {
			
			throw ex;
			
		} finally {
			bis.close();
		}
		
		if ( LoggingFW.isDebugEnabled ( "" ) ) {
			long duration = System.currentTimeMillis() - time ;

			final String message =StringDecoder.decode("") + 
			  file.toString() + 
			  StringDecoder.decode("") + 
			  duration;
			LoggingFW.log ( 10000, "", message);
		}
		return signatures;
	}

	/**
	 * Builds a list indexed by matched position whose values are the block
	 * indices of the signatures matched there, -1 where nothing matched.
	 * 
	 * @param signatures
	 * @return list of block indices as explained above
	 */
	private List<Integer> mapBlockIndices ( List<BlockSignature> signatures ) {

		List<Integer> list = new ArrayList<Integer>( signatures.size() );
		for ( int i = 0; i < signatures.size(); i++ ) {
			list.add( new Integer( -1 ));
		}
		
		for ( int i = 0; i < signatures.size(); i++ ) {
			
			int was = signatures.get(i).matchedIndex;
			int which = signatures.get(i).blockIndex;
			
			// Extends the list up to the matched index
			if ( signatures.get(i).matchedIndex >= list.size() ) {
				
				int add = signatures.get(i).matchedIndex - list.size() + 1;
				for ( int h = 0; h < add; h++ ) {
					if ( list.size() == signatures.get(i).matchedIndex ) {
						list.add(new Integer ( signatures.get(i).blockIndex ) );
					} else {
						list.add(new Integer ( -1 )); 
					}
				}
				
				final String message =
				  StringDecoder.decode("") +
				  signatures.get(i).matchedIndex + 
				  StringDecoder.decode("") +
				  signatures.size();
				 
				LoggingFW.log ( 10000, "", message );

			} else { 
				
				// Replaces the -1 placeholder with a block index
				if ( signatures.get(i).matchedIndex >= 0 ) {
					list.set( signatures.get(i).matchedIndex, new Integer (signatures.get(i).blockIndex ));
				}
				
				// Warns if the slot holds a different block
				if ( was >= 0 ) {
					int already =((Integer) list.get(was)).intValue();
					if ( already != which ) {
						final String message = 
						  StringDecoder.decode("");
						LoggingFW.log ( 30000, this, message);
					}
				}
			}
		}
		
		return list;
	}
	
	/**
	 * Lists the records of a delta file, either into the returned string or
	 * on standard output.
	 */
	public String dumpRecords ( final File file, final boolean s ) {
		
		StringBuffer sb = new StringBuffer();
		String eol = "\r\n";
		
		try {
			
			FileInputStream fis = new FileInputStream ( file );
			BufferedInputStream bis = new BufferedInputStream ( fis );
			
			long time = readLong ( bis );
			if ( s ) {
				final String message = StringDecoder.decode("") + time;
				sb.append(message).append(eol);
			} else {
				final String message = StringDecoder.decode("") + time;
				System.out.println(message);
			}
			for ( ;; ) {
				int type 		= readInt ( bis );
				if ( type == -2000 ) {
					break;
				}
				int which 		= readInt ( bis );
				if ( type == -2000 ) {
					break;
				}
				int block  		= readInt ( bis );
				if ( type == -2000 ) {
					break;
				}
				long length 	= readLong ( bis );
				long target		= 0;
				if ( block != OP_SKIP ) {
					if ( block == OP_DATA || block == OP_COPY_BLOCK || block == OP_TAIL ) {
						long i = 0;
						for ( ; i < length; target++ ) {
							int b = bis.read();
							if ( b == -1 ) {
								if ( length == Long.MAX_VALUE ) {
									break;
								}
								throw new ErrorCodeException( StringDecoder.decode(""));
							}
						    i++;
						}
					}
				}
				final String message =
				  StringDecoder.decode("") + 
				  type + 
				  StringDecoder.decode("") +
				  which + 
				  StringDecoder.decode("") +
				  block +
				  StringDecoder.decode("") +
				  length +
				  "" +
				  target;
				if ( s ) {
					sb.append(message).append(eol);
				} else {
					System.out.println(message);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return sb.toString();
	}
	
	/**
	 * Compares two strong digests by length, ascending.
	 * 
	 * @return the comparator
	 */
	public Comparator<StrongDigest> blockSizeComparator () {
		
		return new Comparator<StrongDigest>() {
			
			public int compare(  final StrongDigest t1, final StrongDigest t2 ) {

				if ( t1.getLength() == t2.getLength() ) {
					return 0;
				} 
				if ( t1.getLength() > t2.getLength() ) {
					return 1;	
				} 
				return -1;
			}
		};
	}

	private String typeName ( int type ) {
		if ( type == OP_DATA ) {
			return StringDecoder.decode("");
		} else if ( type == OP_COPY_BLOCK ) {
			return StringDecoder.decode("");
		} else if ( type == OP_TAIL ) {
			return StringDecoder.decode("");
		} else if ( type == OP_SKIP ) {
			return StringDecoder.decode("");
		}
		return "";
	}

	/**
	 * Given the client and server file sizes, this chooses a chunk size. 
	 * <p>
	 * @param clientFileSize
	 * @param serverFileSize
	 * @return chunk size in bytes
	 */
	public int chooseChunkSize ( long clientFileSize, long serverFileSize ) {
		long fileSize = clientFileSize > serverFileSize ? clientFileSize : serverFileSize; 
			
		int rt = Integer.parseInt( 
			System.getProperty( StringDecoder.decode(""), StringDecoder.decode("")));
		
		if ( fileSize < 1000 * rt ) {
			return 1000;
		}
		int a = (int) (fileSize / rt ); 
	
		return a;
	}
	
	/**
	 * Returns the signatures as a list sorted by length.
	 */
	public List<StrongDigest> sortSignatures ( StrongDigest[] signatures ) { 

		List<StrongDigest> sorted = toSignatureList ( signatures );
		Collections.sort ( sorted, blockSizeComparator() );
		
		return sorted;
	}

	public StrongDigest[] computeSignatures(final File file, final int blockSize) throws IOException {

		int blocks = blockCount (file.length(), blockSize ); 	
		ByteArrayOutputStream baos = new ByteArrayOutputStream ( blocks * 20 );
		StrongDigest[] signatures = writeSignatures ( baos, file, blockSize );
		return signatures;
	}
	
	public int blockCount ( long length, int blockSize ) {
		if ( length % blockSize == 0 ) {
			return (int) (length / blockSize );
		}
		return (int) ( length / blockSize ) + 1;
	}

	/**
	 * Tries to match the current window against the signatures. The weak
	 * checksum selects a group, then the strong digest of the window is
	 * compared with every unmatched signature of the group. The first one
	 * that matches is marked with its position and the window is cleared.
	 *
	 * @param windowSize the window size that holds data from the new file
	 * @param prevWinSize the chunk size used to compute the matched index
	 * @param checksums signature groups keyed by weak checksum
	 * @param b window we match against
	 * @param rolly rolling checksum of the window
	 * @param remoteIndex position of the last byte of the window
	 * @param offset number of unmatched bytes before the window
	 * @return true if a signature matched
	 */
	private boolean tryMatchBlock (
	  int windowSize, 
	  int prevWinSize, 
	  Map<Integer, List<BlockSignature>> checksums, 
	  CircularBuffer b, 
	  RollingChecksum rolly, 
	  long remoteIndex,
	  long offset ) {

		int i = rolly.getValue();
		if ( i == 0 && abandoned ) {
			return false;
		}
		
		List<BlockSignature> chunks = (List<BlockSignature>) checksums.get( new Integer ( i ));
		if ( chunks == null ) {
			return false;
		} 
		
		boolean blocky = hasEmptyBlock(chunks);
		if ( i == 0 && ! blocky ) {
			abandoned = true;
			LoggingFW.log ( 20000, "", 
				StringDecoder.decode("") + 
				chunks.size());
		}
		if ( blocky  ) { 
						
			byte[] signature = FileDigest.digest ( b.toArray() );
			for ( int j = 0; j < chunks.size(); j ++ ) {
				
				BlockSignature bs = (BlockSignature) chunks.get(j);
				
				// If we match the weak checksum then we match the strong digest
				if ( ! bs.matched &&
				     bs.checksum == 0 &&
					   bytesEqual ( signature, bs.strongHash )
					) {
					bs.checksum = offset;
					if ( offset > 0 ) {
						bs.matched = false;
					} else {
						bs.matched = true;
					}
					int was = bs.blockIndex;
					bs.matchedIndex = (int) ((remoteIndex + 1) / (windowSize == prevWinSize ? windowSize :  prevWinSize))
                          - (windowSize == prevWinSize ? 1 : 0);
					long computed = remoteIndex - windowSize + 1;
					if ( computed < 0 ) {
						computed = 0;
					}
					bs.totalBytes = computed;
                    bs.count = windowSize;
					
                    if ( LoggingFW.isDebugEnabled( "" ) ) {
                    	String message =
                    	  StringDecoder.decode("")
                    	  + was
                    	  + StringDecoder.decode("")
                    	  + bs.matchedIndex
                    	  + StringDecoder.decode("")
                    	  + bs.totalBytes
                    	  + StringDecoder.decode("")
                    	  + windowSize;
                    	LoggingFW.log ( 10000, "", message);
                    }
					b.clear();
					
					return true;
				} 
			}
		}
		return false;
	}
	
	/**
	 * Write the body of a delta file, knowing we are at the start of the body.
	 * 
	 * @param raf
	 * @param output
	 * @param checksums
	 * @param signatures
	 * @param prevChunkSize
	 * @return number of bytes written
	 * @throws IOException
	 */
	public long writeDeltaBody (
			final long timestamp,
			final RandomAccessFile raf, 
			final OutputStream output, 
			final Map<Integer, List<BlockSignature>> checksums, 
			final List<BlockSignature> signatures, 
			final int prevChunkSize, 
			final long fileLength,
			final OutputStream watcher ) throws IOException {
		
		long written = 0;
		
		// Write the timestamp 
		output.write(ByteConverter.longToBytes( timestamp ));
		
		List<Integer> blockMap = mapBlockIndices ( signatures );
		
		// Copy the found blocks
		for ( int block = 0, j = 0; j < blockMap.size(); j++ ) {
			
			block = blockMap.get(j);
			if ( block < 0 ) {
				continue;
			}
			
			if (signatures.get(block).isVerified()) {
				long length = signatures.get(block).checksum;
				written += writeCopyRecord(raf, output, 
				  signatures.get(block).blockIndex,
				  signatures.get(block).blockIndex, 
				  OP_COPY_BLOCK, 
				  length,
				  watcher, 
				  j);
			} else if ( signatures.get(block).matched ) {
				if ( signatures.get(block).matchedIndex >= 0 ) {
					long length = signatures.get(block).checksum;
					written += writeCopyRecord( raf, output, 
					  signatures.get(block).blockIndex,
					  block,
					  OP_COPY_BLOCK,
					  length,
					  watcher,
					  j);
				} else {
					final String message =
					  StringDecoder.decode("");
					LoggingFW.log ( 30000, this, message );
				}	
			} else {
				
				raf.seek ( 
					signatures.get(block).totalBytes - 
				 	signatures.get(block).checksum );
				written += writeCopyRecord( raf, output, 
				  signatures.get(block).blockIndex,
				  block, 
				  OP_COPY_BLOCK, 
				  signatures.get(block).checksum,
				  watcher,
				  j);
			}
		}

		long lmi = lastMatchEnd ( blockMap, signatures );
		if ( lmi == -1 ) {
			lmi = 0;
		}
		if ( lmi < fileLength ) {
			long off = lmi; 
			long remaining = fileLength - off;
			raf.seek(off);
			written += writeCopyRecord( raf, output, 
					  signatures.size(),
					  -1, 
					  OP_TAIL, 
					  remaining,
					  watcher,
					  blockMap.size());
		}
		return written;
	}
	
	/**
	 * Write the delta file. This is assuming we already read the whole
	 * source file and have the signatures for it.
	 * 
	 * @param src
	 * @param delta
	 * @param checksums
	 * @param signatures
	 */
	public void writeDeltaFile ( 
      final File src, 
      final File delta, 
      final Map<Integer, List<BlockSignature>> checksums,
      final List<BlockSignature> signatures,
      final int prevChunkSize,
      final OutputStream watcher ) throws IOException {
			
		FileOutputStream fos = new FileOutputStream ( delta, false );
	
		RandomAccessFile raf = new RandomAccessFile ( src, "" );
		BufferedOutputStream output = new BufferedOutputStream ( fos );

		writeDeltaBody ( src.lastModified(), raf, output, checksums, signatures, prevChunkSize, src.length(), watcher );
		
		raf.close();			
		
		output.close();
		fos.close();
	}
			
	/**
	 * Copies prevChunkSize bytes starting at the given block index.
	 * @param prevChunkSize
	 * @param raf
	 * @param yay
	 * @param blockIndex
	 * @throws IOException
	 */
	private void writeBlockAt ( int prevChunkSize, RandomAccessFile raf, OutputStream yay, int blockIndex ) throws IOException { 
		long location = ((long) blockIndex) * prevChunkSize;
		if ( location < 0L ) {
			final String message = StringDecoder.decode("") + blockIndex + StringDecoder.decode("") + prevChunkSize;
			LoggingFW.log ( 30000, this, message);
			return;
		}
		raf.seek ( location );
		copyFromFile ( raf, yay, prevChunkSize );
	}
	
	/**
	 * Writes a copy record, presumably to a delta file.
	 * 
	 * @param raf file we are reading data from
	 * @param output stream we write to
	 * @param blockIndex block index in the original file
	 * @param index index in the delta file, is -1 for tails
	 * @param opCode can be copy or tail
	 * @param chunkSize number of bytes to copy (all, not just recognized ones)
	 * @param watcher used to write a log of events
	 * @param j position in the block map, shown in the watcher log
	 * @return number of bytes written
	 * @throws IOException
	 */
	private long writeCopyRecord 
	 (final RandomAccessFile raf, final OutputStream output, 
			final int blockIndex, final int index, final int opCode, final long chunkSize, 
			final OutputStream watcher, final int j)
			throws IOException {
		
		long written = 0;
		output.write ( ByteConverter.intToBytes( blockIndex ));
		written += 4;
		
		output.write ( ByteConverter.intToBytes( index ));
		written += 4;
		
		output.write ( ByteConverter.intToBytes( opCode ));
		written += 4;
		
		output.write ( ByteConverter.longToBytes( chunkSize ));
		written += 8;
		
		if (watcher != null) {
			final String message =
			  StringDecoder.decode("") + 
			  (j + 1) + 
			  StringDecoder.decode("") + 
			  (blockIndex + 1) +
			  StringDecoder.decode("") + 
			  (index + 1) +
			  StringDecoder.decode("") + 
			  typeName(opCode) +
			  StringDecoder.decode("") + 
			  chunkSize +
			  "\r\n";
			watcher.write(message.getBytes());
		}
		
		int d = 0;
		long length = 0;
		int size = 4096;
		byte b[] = new byte[size];
		for ( ;; ) {
			if ( length + size < chunkSize ) {
				d = size;
			} else {
				d = (int) ( chunkSize - length ); 
			}
			if ( d == 0 ) {
				break;
			}
			if ( d < 0 ) {
				final String message =
				  StringDecoder.decode("") + 
				  length + 
				  StringDecoder.decode("") +
				  d;
				LoggingFW.log ( 30000, this, message);
			}
			int n = raf.read ( b, 0, d );
			if ( n == -1 ) {
				break;
			} 
			output.write(b, 0, n );
			length += n;
		}		
		if ( length != chunkSize ) {
			final String message =
			  StringDecoder.decode("") + 
			  chunkSize + 
			  StringDecoder.decode("") +
			  length;
			LoggingFW.log ( 30000, this, message);
		}
		written += chunkSize;
		return written;
	}

	/**
	 * Saves all signatures to an index file, one text line each. 
	 * 
	 * @param signatures
	 * @param index
	 * @throws IOException
	 */
	public void saveIndex ( Map<Integer, List<BlockSignature>> signatures, File index ) throws IOException {
		
		List<BlockSignature> valuesVector = selectBlocks ( signatures, MODE_ALL );

		FileOutputStream fos = new FileOutputStream ( index );
		BufferedOutputStream bis = new BufferedOutputStream ( fos );
		byte bn[] = "\r\n".getBytes();
		String s = null;
		for ( int j = 0, i = 0; i < valuesVector.size(); i++ ) {
			s = StringDecoder.decode("")+
			   valuesVector.get(j).blockIndex + 
			   StringDecoder.decode("") + 
			   valuesVector.get(j).matchedIndex + 
			   StringDecoder.decode("") + 
			   valuesVector.get(j).checksum + 
			   StringDecoder.decode("") + 
			   valuesVector.get(j).totalBytes +
			   ( valuesVector.get(j).matched ? "" : StringDecoder.decode(""));
			j++;
			bis.write ( s.getBytes());
			bis.write ( bn );
		}
		bis.close();
	}
	
	private void copyBytes(InputStream input, OutputStream output, long length) throws IOException, ErrorCodeException {
		
		int b = 0;
		long news = 0;
		long i = 0;
		for ( ; i < length; news++ ) {
			b = input.read();
			if ( b == -1 ) {
				if ( length == Long.MAX_VALUE ) {
					break;
				}
				throw new ErrorCodeException( 
				  new StringBuffer()
				  .append(StringDecoder.decode(""))
				  .append(length)
				  .append(StringDecoder.decode(""))
				  .append(news)
				  .toString() );
			}
			output.write ( b );
		    i++;
		}
	}

	public long readLong ( InputStream input ) throws ErrorCodeException, IOException {
		int b = 0;
		byte[] yay = new byte[8];
		int i = 0;
		while ( i < yay.length ) {
			b = input.read();
			if ( b == -1 ) {
				throw new ErrorCodeException(
					StringDecoder.decode(""));
			}
		    yay[i++] = (byte) b;
		}
		return ByteConverter.bytesToLong(yay);
	}
	
	public int countBlocks ( int checksum, Map<Integer, List<BlockSignature>> signatures ) {
		List<BlockSignature> v = (List<BlockSignature>) signatures.get( new Integer ( checksum ));
		if ( v == null ) {
			return 0;
		}
		return v.size();
	}
	
	/**
	 * Decides whether matching of a file may go on.
	 * <p>
	 * Returns false if total is zero. Files below 100 MB and a flag set by
	 * system property always pass. Otherwise the unmatched bytes are checked
	 * against a size limit in MB and a percentage limit, both taken from
	 * system properties.
	 * <p>
	 * @param total
	 * @param matched
	 * @param unmatched
	 * @param unmatchedBytes
	 * @param file
	 * @return true if matching may go on
	 */
	private boolean shouldStream ( final int total, final int matched, 
			final int unmatched, 
			final long unmatchedBytes, 
			final File file) {
		
		if ( total == 0 ) {
			return false;
		}
		
		// Small files get streamed
		if ( file.length() < 100 * 1048576 ) {
			return true;
		}
		
		// Check the flag
		if ( System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals("") ) {
			return true;
		}
		
		int matchedRatio = matched * 100 / total;
		long unmatchedRatio = unmatchedBytes * 100 / file.length();
		if ( LoggingFW.isDebugEnabled(this) ) {
			final String message = 
			  StringDecoder.decode("") + total + StringDecoder.decode("") + matched + 
			  StringDecoder.decode("") + unmatched + StringDecoder.decode("") + unmatchedBytes + 
			  StringDecoder.decode("") + matchedRatio + StringDecoder.decode("") + unmatchedRatio;
			LoggingFW.log ( 10000, "", message );
		}
		
		// Maximum unmatched size in MB
		int maxDifferentFileSize = Integer.parseInt( 
			  System.getProperty(
					StringDecoder.decode(""), 
					StringDecoder.decode("")));

		// Maximum unmatched percentage
		int maxDifferentFilePercent = Integer.parseInt( 
			System.getProperty(
			  StringDecoder.decode(""), 
			  StringDecoder.decode("")));
		boolean b = unmatchedRatio <= maxDifferentFilePercent && unmatchedBytes <= 1048576L * maxDifferentFileSize;
		if ( b && matchedRatio > 95 ) {
			if ( unmatchedBytes > 1048576L * maxDifferentFileSize ) {
				final String message =
				  StringDecoder.decode("") +
				  file.getName();
				LoggingFW.log ( 20000,  this,
				  message);
				return false;
			}
		}
		if ( ! b ) {
			final String message = 
			  StringDecoder.decode("") + 
			  maxDifferentFilePercent + 
			  StringDecoder.decode("") + 
			  maxDifferentFileSize + 
			  StringDecoder.decode("") + 
			  StringDecoder.decode("") +
			  file.getName() + 
			  StringDecoder.decode("") +
			  unmatchedRatio + 
			  StringDecoder.decode("") +
			  unmatchedBytes;
		  	LoggingFW.log ( 20000, this, message );
		}
		return b;
	}

	/**
	 * Converts an array to a list.
	 * @param array
	 * @return
	 */
	private List<StrongDigest> toSignatureList (StrongDigest[] array) {
		List<StrongDigest> v = new ArrayList<StrongDigest>(array.length);
		for ( int j = 0, i = 0; i < array.length; i++ ) {
			v.add(array[j++]);
		}
		return v;
	}

	/**
	 * Compares two byte arrays in length and content. 
	 * <p>
	 * @param a
	 * @param b
	 * @return true if the contents of the method params is identical. 
	 */
	private boolean bytesEqual ( byte[] a, byte[] b ) {
		if ( a.length != b.length ) {
			return false;
		}
		for ( int j = 0, i = 0; i < a.length; i++ ) {
			if ( a[j++] != b[i] ) {
				return false;
			}
		}
		return true;
	}


	public void applyDeltaFiles ( StrongDigest[] signatures,
			int chunkSize, File local, File delta, File updated )
			throws IOException {

		FileInputStream isMaster = new FileInputStream(local);
		BufferedInputStream bisMaster = new BufferedInputStream(isMaster);

		RandomAccessFile raf = new RandomAccessFile( delta, "");
		
		FileOutputStream fos = new FileOutputStream( updated );
		BufferedOutputStream bos = new BufferedOutputStream(fos);
		long timestamp = 0;
		try {
			timestamp = readLong( bisMaster );
			applyDeltaRecords( signatures, chunkSize, bisMaster, raf, bos, null );
		} catch (ErrorCodeException ex) {
			LoggingFW.log ( 40000, this, ex.getMessage(), ex );
		}
		bisMaster.close();
		bos.close();
		fos.close();
		isMaster.close();
		raf.close();
		
		updated.setLastModified ( timestamp);
	}

	private long lastMatchEnd ( List<Integer> blockMap, List<BlockSignature> signatures ) {

		int q = 0;
		for ( int i = blockMap.size() - 1; i >= 0; i-- ) {
			q = blockMap.get(i);
			if ( q  < 0 ) {
				continue;
			}
			
			if ( q  < signatures.size() ) {
				long start = signatures.get(q).totalBytes;
				if ( start >= 0 ) {
					return start + signatures.get(q).count;
				}
			} else {
				LoggingFW.log ( 30000, this, StringDecoder.decode("") );
			}
		}
		return -1;
	}

	/**
	 * Tells whether any signature of the group has a zero count.
	 * @param groups
	 * @return
	 */
	private boolean hasEmptyBlock ( List<BlockSignature> groups ) { 
		for ( int j = 0, i = 0; i < groups.size(); i++ ) {
			if ( groups.get(j++).count == 0 ) {
				return true;
			}
		}
		return false;
	}
	
	private BlockSignature newBlock (StrongDigest[] signatures, int index) {

		BlockSignature rt = new BlockSignature();
		rt.blockIndex = index;
		rt.strongHash = signatures[index].digest;
		return rt;
	}

	/**
	 * Checks whether newSize blocks of blockSize bytes make up exactly
	 * target bytes.
	 * <p>
	 * @param target
	 * @param newSize 
	 * @param blockSize 
	 * @param offset
	 * @return
	 */
	public boolean isExactSize ( long target, int newSize, int blockSize, long offset ) { 

		if ( newSize * (long)(blockSize) - target == 0 ) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Applies the delta records to a file. Records with an unknown operation
	 * are passed over.
	 * 
	 * @param signatures
	 * @param prevChunkSize
	 * @param client
	 * @param target
	 * @param receiver
	 * @param listener
	 * @return number of bytes read
	 * @throws IOException
	 * @throws ErrorCodeException
	 */
	public long applyDeltaRecords ( StrongDigest[] signatures,
			int prevChunkSize,
			InputStream client,
			RandomAccessFile target,
			OutputStream receiver, ProgressListener2 listener) throws IOException, ErrorCodeException {
		
		int bnumber = 1;
		long read = 0;
		int skipped = 0;
		while ( true ) {
			
			if ( listener != null ) {
				listener.progress(bnumber);
			}
			bnumber++;
			int opCode = - 1;
			opCode = readInt( client );
			
			// Check for EOF.
			if ( opCode == -2000) {
				break;
			}
			int blockIndex = -1;
			
			blockIndex = readInt( client );
			if ( opCode == -2000) {
				break;
			}
			
			int blockOperation = -1;
			blockOperation =  readInt( client );
			if ( opCode == -2000) {
				break;
			}
			
			long chunkSize = -1;
			chunkSize = readLong( client );
			read += 12;
			read += chunkSize; 
			final String message = 
			  StringDecoder.decode("") + 
			  opCode + 
			  StringDecoder.decode("") + 
			  blockIndex + 
			  StringDecoder.decode("") + 
			  blockOperation + 
			  StringDecoder.decode("") + 
			  chunkSize;
			LoggingFW.log ( 10000, "", message);
			
			if ( blockOperation ==  OP_SKIP ) {
				skipped++;
			} else if ( blockOperation == OP_DATA || blockOperation == OP_COPY_BLOCK ) {
				copyBytes ( client, receiver, chunkSize );
				if ( blockIndex >= 0 ) {
					writeBlockAt (prevChunkSize, target, receiver, blockIndex );
				} 
				skipped++;
			} else if ( blockOperation ==  OP_TAIL ) {
				copyBytes(client, receiver, chunkSize );
			}
		}
		
		receiver.flush();
		return read;
	}

	/**
	 * Copies some length of bytes from a RAF to an OutputStream
	 * 
	 * @param raf RandomAccessFile
	 * @param output OutputStream
	 * @param length number of bytes to write. If this is -1, then
	 * copy until the end.
	 * @return number of bytes copied
	 * @throws IOException
	 */
	private long copyFromFile ( RandomAccessFile raf, OutputStream output, long length ) throws IOException {
		int d = 0;
		long h = 0;
		int size = 4096;
		byte b[] = new byte[size];
		if ( length == -1 ) {
			int n = 0;
			while ( (n = raf.read(b)) != -1 ) {
				output.write(b, 0, n);
                h += n;
			}
			return h;
		 }
		for ( ;; ) {
			if ( h + size < length ) {
				d = size;
			} else {
				d = (int) ( length - h );
			}
			if ( d == 0 ) {
				break;
			}
			if ( d < 0 ) {
				final String message = 
				  StringDecoder.decode("") + 
				  h + 
				  StringDecoder.decode("") +
				  d;
				LoggingFW.log ( 30000, this, message);
			}
			int n = raf.read ( b, 0, d );
			if ( n == -1 ) {
				break;
			} 
			output.write(b, 0, n );
			h += n;
		}		
		return h;
	}

	public void setListener(SplitListener listener) {
		this.listener = listener;
	}

	/**
	 * Reads four bytes and converts them to int. Returns -2000 which should
	 * never be a valid value all things being correct, so if -2000 is 
	 * returned, the calling method should break what it is doing.
	 * @param input
	 * @return an integer, or -2000 if -1 was read from the stream
	 * @throws ErrorCodeException
	 * @throws IOException
	 */
	public int readInt ( InputStream input ) throws ErrorCodeException, IOException {
		
		int b = 0;
		byte[] yay = new byte[4];
		int i = 0;
		while ( i < yay.length ) {
			b = input.read();
			if ( b == -1 ) {
				return -2000;
			}
		    yay[i++] = (byte) b;
		}
		return ByteConverter.bytesToInt(yay);
	}

	/**
	 * Reads a file byte by byte with a rolling window of chunkSize bytes and
	 * matches each full window against the signatures.
	 *
	 * @param f
	 * @param signatures checksums mappings to indices in the master signatures
	 * @param chunkSize window size in bytes
	 * @param listener can be null, to get called for progress
	 * @param pid part index passed to the split listener, also used as the
	 * block total when deciding whether to stop
	 * @param detectXXX if true, stop once matches reach pid - 1
	 * @param stream if true, check after each megabyte whether matching may go on
	 * @return how many matches were found
	 * @throws IOException
	 */
	public int matchFile(final File f, final Map<Integer, List<BlockSignature>> signatures, final int chunkSize,
	  final ProgressListener listener, final int pid, 
	  boolean detectXXX,
	  final boolean stream ) throws IOException {
		
		FileInputStream fises = new FileInputStream(f);
		BufferedInputStream bis = new BufferedInputStream ( fises );
		int n = 0;
		long lastRun = 0;

		if ( this.listener != null ) {
			this.listener.onOffset(System.currentTimeMillis());
			this.listener.onPartFile ( f );
			this.listener.onPartSize ( chunkSize );
			this.listener.onPartIndex(pid);
		}
		
		long position = 0;
		byte[] buffer = new byte[chunkSize];
		for ( int j = 0, i = 0; i < chunkSize; i++ ) {
			n = bis.read();
			if ( n == -1 ) {
				fises.close();
				bis.close();
				return 0;
			} else {
				buffer[j++] = (byte) n;
			}
		}
		position = chunkSize;

		// This is the number of blocks we should be getting
		int blocks = (int) ( f.length() / chunkSize );
		int matches = 0;
		
		CircularBuffer b = null;
		try {
			b = new CircularBuffer( chunkSize, buffer );
		} catch (AppCheckedException ex) {
			final String message = ex.getMessage();
			LoggingFW.log(
			  1, 
			  this,
			  message
			  , ex);
			bis.close();
			return 0;
		}

		int last  = 0;
		int current = 0;
		
		RollingChecksum rolly = new RollingChecksum();
		
		rolly.update( buffer, 0, chunkSize );
		
		long offset = chunkSize - 1;
		
		long noMatchCount = 0;
		
		abandoned = false;
		while ( true ) {
		    
		    int gi = b.size();
		    if ( gi == chunkSize ) {

				if ( listener != null ) {
					current = (int) ( position / chunkSize ) * 100 / blocks;
					if ( current != last ) {
						last = current;
						listener.onProgress( blocks, (int) (position / chunkSize), matches );
					}
				}
				
				if ( detectXXX && matches >= pid - 1 ) {
					final String message =
					  StringDecoder.decode("") +
					  matches + 
					  StringDecoder.decode("") + 
					  pid;
					LoggingFW.log( 
					  10000, "", 
					  message
					  );
					break;
				}
		    	boolean matched = tryMatchBlock ( chunkSize, gi, signatures, b, rolly, offset, noMatchCount ); 
		    	if ( matched ) {
		    		matches++;
		    		if ( this.listener != null ) {
		    			this.listener.onSizeLong ( 0L );
		    			this.listener.onPercent( matches );
		    		}
			    	noMatchCount = 0;
		    	} else {
		    		if ( gi >= chunkSize ) {
						noMatchCount++; 
		    		}
				}
		    }
			n = bis.read();
			if ( n == -1 ) {
			    if ( b.size() == 0 ) {
					break;
				} 
				rolly.update( b.toArray(), 0, b.toArray().length );
				boolean matched = tryMatchBlock ( b.size(), chunkSize, signatures, b, rolly, offset, noMatchCount );
				if ( matched ) {
					matches ++;
				} 
				break;			
			}
			
			byte triggered = (byte) n;
			offset++;
			position++;
			b.add( triggered );
			rolly.roll( triggered );
			
			if ( this.listener != null && lastRun < System.currentTimeMillis() - 5000 ) {
				lastRun = System.currentTimeMillis();
				this.listener.onSizeLong ( noMatchCount );
				this.listener.onBytes( position );
			}
			
			if ( stream && position % 1048576 == 0 ) {
				
				boolean switchToStreaming = shouldStream ( 
						pid, 
						matches, 
						chunkSize, 
						noMatchCount,
						f
						);
				if ( ! switchToStreaming )	// Stop matching once the check fails
					break;
			}
		}
		bis.close();
		if ( this.listener != null ) {
			this.listener.onDone();
		}
		return matches;
	}

	/**
	 * Resets the cached signatures so they can match a new version of the file.
	 * <p>
	 * @param groups
	 */
	public void resetMatches(Map<Integer, List<BlockSignature>> groups ) {
		
		Iterator<List<BlockSignature>> i = groups.values().iterator();
		 
		List<BlockSignature> v = null;
		
		while ( i.hasNext() ) {
			
			v = i.next();
			for ( int j = 0, k = 0; k < v.size(); k ++ ) {
				v.get(j++).reset();
			}
		}
	}

	/**
	 * Reads signatures written by writeSignatures: the count, then for each
	 * block the weak checksum and a 16 byte digest.
	 *
	 * @param input
	 * @return the signatures, or null if reading failed
	 */
	public StrongDigest[] readSignatures ( InputStream input ) {
		int done = 0;
		int count = 0;
		try {
			count = readInt ( input );
			if ( count < 0 ) {
				throw new ErrorCodeException( StringDecoder.decode(""));
			}
			List<StrongDigest> list = new ArrayList<StrongDigest> ( Math.min ( count, 1024 ) );
			byte[] hash = new byte[16];
			for ( int i = 0; i < count; i++ ) {
				StrongDigest signature = new StrongDigest();
				signature.length = readInt ( input );
				for ( int k = 0; k < 16; k++ ) {
					int b = input.read();
					if ( b == -1 ) {
						throw new ErrorCodeException( StringDecoder.decode(""));
					}
					hash[k] = (byte) b;
				}
				done++;
				signature.setDigest ( hash );
				list.add ( signature );
			}
			return list.toArray ( new StrongDigest[list.size()] );
		} catch (ErrorCodeException ex) {
			final String message =
			  StringDecoder.decode("") +
			  done +
			  StringDecoder.decode("") +
			  count +
			  StringDecoder.decode("") +
			  ex.getMessage();
			LoggingFW.log ( 40000, this, message, ex );
			return null;
		} catch (IOException ex) {
			final String message =
			  StringDecoder.decode("") +
			  done +
			  StringDecoder.decode("") +
			  count +
			  StringDecoder.decode("") +
			  ex.getMessage();
			LoggingFW.log ( 40000, this, message, ex );
			return null;
		}
	}

	/**
	 * Groups the signatures by weak checksum into lists of block signatures.
	 *
	 * @param signatures
	 * @return map of weak checksum to the blocks having it
	 */
	public Map<Integer, List<BlockSignature>> groupSignatures ( StrongDigest[] signatures ) {
		int length = signatures.length;
		int capacity = length < 100 ? length : length * 90 / 100;
		HashMap<Integer, List<BlockSignature>> map = new HashMap<Integer, List<BlockSignature>> ( capacity );
		for ( int i = 0; i < length; i++ ) {
			List<BlockSignature> v = map.get( new Integer ( signatures[i].length ));
			BlockSignature block = newBlock ( signatures, i );
			if ( v == null ) {
				v = new ArrayList<BlockSignature> ( 10 );
				map.put( new Integer ( signatures[i].length ), v );
			}
			v.add( block );
		}
		return map;
	}
}
