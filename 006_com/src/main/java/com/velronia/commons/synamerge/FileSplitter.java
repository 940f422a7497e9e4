package com.velronia.commons.synamerge;

import com.velronia.commons.callback.ByteRangeListener;
import com.velronia.commons.callback.StatusReporter;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.PrefixFilter;
import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits files into parts and merges the parts back into one file.
 * 
 */
public class FileSplitter  {

	private long bytesDone = 0;
	private StatusReporter listener = null;
	public static boolean verbose = false;
	
	// Directory where all the parts are saved. 
	// A null is treated as the same as the directory where the file is located
	private String directory;

	public static void main(String args[]) {
		if( args.length == 0 ) {
			printUsage();
			return;
		}
		
		long startIndex = -1;
		long endIndex = -1;
		long partSize = 0;
		String directory = null;
		
		boolean isMerge = false;
		String alias = StringDecoder.decode("");
		String inputFileName = null;
		
		String targetFileName = null;
		int i ;
		for( i=0; i< args.length; i++ ) {
			if( args[i].equals(StringDecoder.decode("")) && i+1 < args.length ) {
				inputFileName = args[++i];
			} else if( args[i].equals(StringDecoder.decode("")) && i+1 < args.length ) {
				startIndex = Long.parseLong(args[++i]);
			} else if( args[i].equals(StringDecoder.decode("")) && i+1 < args.length ) {
				endIndex = Long.parseLong(args[++i]);
			} else if( args[i].equals(StringDecoder.decode("")) && i+1 < args.length ) {
				targetFileName = args[++i];
			} else if( args[i].equals(StringDecoder.decode("")) && i+1 < args.length ) {
				partSize = Long.parseLong(args[++i]);
			} else if( args[i].equals(StringDecoder.decode("")) && i+1 < args.length ) {
				alias =  args[++i];
			} else if( args[i].equals(StringDecoder.decode("")) && i+1 < args.length ) {
				directory =  args[++i];
			} else if( args[i].equals(StringDecoder.decode("")) ) {
				isMerge = true;
			}
		}
		
		FileSplitter fs = new FileSplitter(new StatusReporter() {
			public void reportMessage(int category, String message) {
			}
			public void report(int category, int percent) {
			}
		});
		
		verbose = true;
		fs.setDirectory(directory);
		
		if( isMerge ) {
			try {
				fs.mergeParts(inputFileName, alias, new File(inputFileName + StringDecoder.decode("")), true, null);
			} catch( IOException ioe ) {
				ioe.printStackTrace();
			}
		} 
		
		// Split file into pieces with each piece not exceeding 'partSize' bytes.
		// Directory where the file belongs is used by default.
		//
		else if( partSize > 0 && inputFileName != null ) {
			try {
				fs.splitFile(inputFileName , partSize, alias, 1, -1);
			} catch( IOException ioe ) {
				ioe.printStackTrace();
			}
		} else if( startIndex != -1 && endIndex != -1 && inputFileName != null ) {
			// writes bytes to standard output when the output file is not provided
			fs.copyRange(startIndex, endIndex, inputFileName, targetFileName);
		} else {
			printUsage();
		}
		
	}
	
	/**
	 * Copies specified range of bytes to a target file. 
	 * If targetFile is null then the range of bytes are written to the standard output
	 * @param start
	 * @param end
	 * @param sourceFile
	 * @param targetFile
	 */
		public void copyRange(long start, long end, String sourceFile, String targetFile) {
		try {
			InputStream is = new BufferedInputStream(new FileInputStream(new File(sourceFile)));
			OutputStream os = null;
			if( targetFile != null ) {
				os = new BufferedOutputStream (new FileOutputStream((new File(targetFile)))); 
			} 
			
			for (int i = 0; i < start; i++) {
				is.read();
			}
			
			long count = 0;
			for( long i = start; i < end; i++ ) {
				if( os != null ) {
					os.write(is.read());
				} else {
					System.out.print((char)is.read());
				}
				count++;
			}
			if( verbose ) {
				System.out.println( StringDecoder.decode("") + count);
			}
			is.close();
			
			if( os != null ) {
				os.close();
			}
			
		} catch( IOException ioe ) {
			ioe.printStackTrace();
		}
	}
	
	/**
	 * Directory or folder where the individual pieces will be saved.
	 * If this value is NULL then the directory where the file resides will be used.
	 * @param directory
	 */
	public void setDirectory(String directory) {
		this.directory = directory;
	}

	/**
	 * Returns the count of parts of size 'partSize' required to store 'fileSize' bytes
	 * @return count of parts 
	 */
	public int partCount(long fileSize, long partSize) {
		int parts = (int)(fileSize / partSize);
		if( fileSize % partSize > 0 ) {
			parts ++;
		}
		return parts;
	}
	
	/**
	 * Split the source file into one or more parts of at most 'partSize' bytes.
	 * 'partSize' is rounded down to a multiple of the buffer size. The last part may be less than 'partSize'.
	 * @param sourceFile source file name
	 * @param partSize max size of a part
	 * @param alias base of the suffix added to the part names
	 * @param progressCategory category passed to the status listener
	 * @param maxCountOfParts count of parts to write when positive; 0 is rejected and a negative value means no limit.
	 * @return list of parts (files), or null when the file is missing or the input is rejected
	 * @throws IOException
	 */
	public List<File> splitFile(String sourceFile, long partSize, String alias, int progressCategory, int maxCountOfParts) throws IOException {
		// Bytes read and written at a time
		final int bufferSize = 4096;
		
		
		// Align the part size to a multiple of the buffer size
		long extra = partSize%bufferSize;
		if( extra > 0 ) {
			partSize = partSize - extra;	
			if( verbose ) System.out.println(StringDecoder.decode("") + (partSize));
		}
		
		File f = new File(sourceFile);
		
		if( !f.exists() ) {
			if( verbose ) System.out.println(StringDecoder.decode(""));
			return null;
		}
		
		if( maxCountOfParts == 0 ) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return null;
		}
		
		long sourceLength = f.length();
		
		if( partSize > sourceLength ) {
			if( verbose ) System.out.println(StringDecoder.decode(""));
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return null;
		}
		
		// Number of parts when each part is of size partSize.
		int parts = partCount(sourceLength, partSize); 
		
		// Number of iteration of bufferSize each part will contain
		int iterationPerPart = (int) (partSize/bufferSize) ;

		// no of bytes in last part
		long lastPartSize = sourceLength%partSize;
		
		List<File> files = new ArrayList<File>();

		if( verbose ) {
			System.out.println(StringDecoder.decode("") + sourceLength);
			System.out.println(StringDecoder.decode("") + parts);
			System.out.println(StringDecoder.decode("") + iterationPerPart);
			System.out.println(StringDecoder.decode("") + lastPartSize);
			System.out.println(StringDecoder.decode(""));
		}
		
		RandomAccessFile rf = new RandomAccessFile(f, "");
		byte[] buffer = new byte[bufferSize];

		boolean done = false; 
		int readerCount = 1;
		long readSize = 0;

		int currentShutter = 1;
		OutputStream out = null;

		int totalParts = maxCountOfParts > 0 ? maxCountOfParts : parts; 
		
		do {
			// Open the new file
			if( readerCount == 1 ) {
				String partFileName = partName(sourceFile, alias, currentShutter, totalParts);
				if(verbose) System.out.println(StringDecoder.decode("") + partFileName);
				if( out != null ) {
					out.close();
				}
				File x = new File(partFileName);
				files.add(x);
				out = new BufferedOutputStream(new FileOutputStream(x));							
			}
			
			// End of file OR end of the part
			if( sourceLength - readSize < bufferSize ) {
				// align buffer array to the size of bytes remaining to be read
				// we read that many bytes and exit this loop
				buffer = new byte[(int) (sourceLength - readSize)];
				done = true;
				rf.readFully(buffer);
				readSize += buffer.length;
				out.write(buffer);
			} else {
				rf.readFully(buffer);
				readSize += bufferSize;
				out.write(buffer); 
			}
			
			// Switch to a new file
			if( readerCount == iterationPerPart ) {
				// Stop once the requested count of parts has been written
				if( maxCountOfParts > 0 && currentShutter >= maxCountOfParts ) {
					break;
				}
				
				// Stop at the end of the source file
				if( readSize == sourceLength ) {
					break;
				}
				
				readerCount = 1;
				currentShutter++;
			} else {
				readerCount ++;
			}
			
			// Set the status, if any
			if( listener != null && readSize % (bufferSize * 50) == 0 ) {
				listener.report(progressCategory, (int)(100 * ((double)readSize / sourceLength)));
			}
	

		} while( !done );
			
		// Report completion
		if( listener != null ) {
			listener.report(progressCategory, 100);
		}
			
		if( out != null ) {
			out.close();
		}
        
		if( verbose ) {
			System.out.println(StringDecoder.decode("") + currentShutter);
			if( readSize == sourceLength ) {
				System.out.println(StringDecoder.decode(""));
			} else {
				System.out.println(StringDecoder.decode(""));
			}
		}
		
		if( files.size() != totalParts ) {
			// Warn if we had mismatch between how many parts were expected and how many were created,
			// unless a fixed count of parts was requested and fewer were created.
			if( maxCountOfParts < 0 || files.size() > totalParts ) {
				LoggingFW.log(30000, this, StringDecoder.decode("") + totalParts + StringDecoder.decode("") +  files.size() + StringDecoder.decode("") + f.getAbsolutePath() + StringDecoder.decode("") + f.length() + StringDecoder.decode("") + partSize + StringDecoder.decode("") + maxCountOfParts,
						new Throwable());
			}
		}
		
		rf.close();
		
		return files;
	}
	
	/**
	 * Deletes all the parts of the source file
	 * @param sourceFile Source file
	 * @param alias base of the suffix of the part names
	 */
	public void deleteParts(String sourceFile, String alias) {
		File[] files = listParts(sourceFile, alias);

		for( int i=0; i< files.length; i++ ) {
			files[i].delete();
		}

	}

	/**
	 * 
	 * @param listener
	 */
	public FileSplitter(StatusReporter listener) {
		this.listener = listener;
		directory = null;
	}
	
	
	/**
	 * <p>Merges the parts of a file to produce the output file. 
	 * The parts are looked up in the directory of the source file, or in the directory set by
	 * invoking "setDirectory(String)".</p> 
	 * @param sourceFile Name of the file the parts belong to
	 * @param alias base of the suffix of the part names
	 * @param targetFile file into which to merge the parts; when null the source file is used
	 * @param deleteParts whether to delete the parts after merging them
	 * @param rangeListener callback to monitor the progress of the merge; it receives the bytes merged so far
	 * @throws IOException general I/O or file I/O errors
	 */
	public void mergeParts(String sourceFile, String alias, File targetFile, boolean deleteParts, final ByteRangeListener rangeListener) throws IOException {
		
		if( targetFile == null ) {
			targetFile = new File(sourceFile);
			if( targetFile.exists() ) {
				targetFile.delete();
			}
		}
		
		sourceFile = (new File(sourceFile)).getAbsolutePath();
		final File[] files = listParts(sourceFile, alias);
		
		if( files == null ) {
			return;
		}
		bytesDone = 0;

		BufferedOutputStream out = null;
		for( int i = 0; i < files.length; i++ ) {
			ByteRangeListener rc = new ByteRangeListener() {
				public void onRange(long rangeSize, long totalSize) {
					// Add the bytes of the parts already merged
					if( rangeListener != null ) {
						rangeListener.onRange(bytesDone + rangeSize, totalSize);
					}
				}
			};
			
			String fileName = partName(sourceFile, alias, i+1, files.length);
			File source = new File(fileName);
			
			if( verbose ) System.out.println(StringDecoder.decode("") + fileName + StringDecoder.decode("") + targetFile.getName());
			if( i == 0 ) {
				if( source.renameTo(targetFile) ) {
					bytesDone += targetFile.length();
					// open the stream for the concatenated file to receive the remaining bytes
					out = new BufferedOutputStream(new FileOutputStream(targetFile, true));
					continue;
				}
				
				// open the stream for the concatenated file to receive the first chunk
				out = new BufferedOutputStream(new FileOutputStream(targetFile));
			}

			// Transfer data to the output stream
			FileUtils.copyToStream(source, out, rc);
			
			if( deleteParts ) {
				bytesDone += source.length();
				source.delete();
			}
		}
		
		if( out != null ) {
			out.close();
		}
	}

	/**
	 * The directory where the parts will be saved. If this value is null then the directory to where the original file belongs
	 * will be used. 
	 * 
	 * @return
	 */
	public String getDirectory() {
		return directory;
	}

	/**
	 * Prints usage instructions
	 */
	private static void printUsage() {
		System.out.println(StringDecoder.decode(""));
	}
	
	private String partName(String fullName, String alias, int part, int totalParts) {
		alias = alias + "" + part + StringDecoder.decode("") + totalParts;

		// No directory set: the part is placed beside the source file
		if( directory == null || directory.length() == 0 ) {
			return fullName + alias;
		}

		// The source file has no parent directory
		if( (new File(fullName)).getParentFile() == null) {
			return fullName + alias;
		}

		// The directory already ends with a separator
		if( directory.endsWith(StringDecoder.decode("")) || directory.endsWith( "") ) {
			return directory + (new File(fullName)).getName() + alias;
		}
		
		// Add a separator between the directory and the file name
		return directory + FileUtils.SEPARATOR + (new File(fullName)).getName() + alias;
		
	}

	/**
	 * Returns the part files of the source file
	 * @param sourceFileName
	 * @param alias
	 * @return
	 */
	private File[] listParts(String sourceFileName, String alias) {
		PrefixFilter ff = new PrefixFilter(true);
		ff.setPrefix( StringDecoder.decode("") + alias + StringDecoder.decode("") );
		
		File[] files = null;
		
		if( directory != null && directory.length() != 0 ) {
			files = (new File(directory)).listFiles(ff);
		} else {
			files = (new File(sourceFileName)).getParentFile().listFiles(ff);
		}

		return files;
	}
	
}
