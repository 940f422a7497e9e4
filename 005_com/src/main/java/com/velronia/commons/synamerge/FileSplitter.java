package com.velronia.commons.synamerge;

import com.velronia.commons.callbacks.DownloadStatusListener;
import com.velronia.commons.callbacks.ProgressListener;
import com.velronia.commons.util.PatternFileFilter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class FileSplitter {

   private ProgressListener listener = null;
   private long bytesDone = 0;
   public static boolean verbose = false;
   private String outputDir = null;
   
   /**
    * @param listener   Listener notified about split progress
    */
   public FileSplitter(ProgressListener listener ) {
      this.listener = listener;
      this.outputDir = null;
   }
   
   public String getOutputDir() {
      return outputDir;
   }
   
   public void deleteParts(String fileName, String prefix) {
	   File[] parts = listParts(fileName, prefix);
	   for (int i = 0, j = parts.length; i < j; i++) {
		   File file = parts[i];
		   file.delete();
	   }
   }
   
   /**
    * Builds the file name of a single part from the original file name, the prefix, 
    * the part number and the total number of parts.
    */
   private String buildPartName(String fileName, String prefix, int parNumber, int totalParts) {
      prefix += "" + parNumber + StringDecoder.xorDecode("") + totalParts;
      
      // If we have an output directory, always return the part inside that directory
      if ( outputDir != null && outputDir.length() != 0) {
         
         String parentDir = new File(fileName).getParent();
         if ( parentDir == null) {
            // There is no parent. Just return the file name with prefix
            prefix = fileName + prefix;
         } else {
            if ( outputDir.endsWith(StringDecoder.xorDecode("")) || outputDir.endsWith("") ) {
               prefix = outputDir + new File(fileName).getName() + prefix;
            } else {
               prefix = outputDir + CommonUtil.FILE_SEPARATOR + new File(fileName).getName() + prefix;
            }
         } 
         
      } else {

         // Output directory is not set, append the prefix to the file name
         prefix = fileName + prefix;

      }

      return prefix;
   }
   
	public static void main(String[] args) {

		if ( args.length == 0) {
		   printUsage();
		   return;
		}
		
		long startByte = -1;
		long endByte = -1;
		long partSize = 0;
		String inputFile = null;
		String outputFile = null;
		String outputDir = null;
		boolean merge = false;
		String partName = "";

		for (int i = 0, k = args.length; i < k; i++) {
			if ( args[i].equals(StringDecoder.xorDecode("")) && i + 1 < k) {
				inputFile = args[++i];
			} else if ( args[i].equals(StringDecoder.xorDecode("")) && i + 1 < k) {
				startByte = Long.parseLong(args[++i]);
			} else if ( args[i].equals(StringDecoder.xorDecode("")) && i + 1 < k) {
				endByte = Long.parseLong(args[++i]);
			} else if ( args[i].equals(StringDecoder.xorDecode("")) && i + 1 < k) {
				outputFile = args[++i];
			} else if ( args[i].equals(StringDecoder.xorDecode("")) && i + 1 < k) {
				partSize = Long.parseLong(args[++i]);
			} else if ( args[i].equals(StringDecoder.xorDecode("")) && i + 1 < k) {
				partName = args[++i];
			} else if ( args[i].equals(StringDecoder.xorDecode("")) && i + 1 < k) {
				outputDir = args[++i];
			} else if ( args[i].equals(StringDecoder.xorDecode("")) ) {
				merge = true;				
			}
		}

		FileSplitter fileSplitter = new FileSplitter( new ProgressListener() {
		   public void updatePercentDone(int parNumber, int percentDone) {
		   }
		   public void updateCurrentlyProcessing(int parNumber, String fileName) {
		   }
		});
		verbose = true;
      fileSplitter.setOutputDir(outputDir);
		
		if (merge) {
			try {
            fileSplitter.merge(inputFile, partName, new File(inputFile + StringDecoder.xorDecode("")), true, null);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if ( partSize > 0 && inputFile != null ) {
         try {
            fileSplitter.split(inputFile, partSize, partName, 1, -1);
         } catch (IOException e) {
            e.printStackTrace();
         }
		} else if ( startByte != -1 && endByte != -1 && inputFile != null ) {
         fileSplitter.extractRange( startByte, endByte, inputFile, outputFile);			
		} else {
		   printUsage();
		}
		
	}
	
	/**
	 * Merge all parts into one file.
    * If output is null, then the output file will be fileName.
	 * 
	 * @param fileName            Name of the original file
	 * @param prefix              Prefix used in the names of the parts
	 * @param output              Merged file
	 * @param deleteParts         Whether to clean up parts after merging
	 * @param statusListener      Listener to capture download status
	 * @throws IOException
	 */
	public void merge(String fileName, String prefix, File output, boolean deleteParts, final DownloadStatusListener statusListener ) throws IOException {

		if (output == null ) {
		   output = new File(fileName);
		   if (output.exists()) {
		      // The output file has the same name as the input file, overwrite it
	         output.delete();
		   }
		}

		fileName = new File(fileName).getAbsolutePath();
		File[] parts = listParts(fileName, prefix);

		if ( parts == null ) {
			return;
		}
		
		BufferedOutputStream out = null;
		bytesDone = 0;
		for (int i = 0, j = parts.length; i < j; i++) {

		   DownloadStatusListener listener = new DownloadStatusListener() {
            public void updateDownloadStatus(long bytesDownloaded, long totalSize) {
               if ( statusListener != null ) {
                  statusListener.updateDownloadStatus( bytesDone + bytesDownloaded, totalSize);
               }
            }		      
		   };
		   
			String str = buildPartName( fileName, prefix, i + 1, parts.length);
			File tmpParts = new File( str);
			if (verbose) {
            System.out.println( StringDecoder.xorDecode("") + str + StringDecoder.xorDecode("") + output.getName());
			}

			if ( i == 0 ) {   // First part
				if (tmpParts.renameTo(output)) {
					bytesDone += output.length();
					out = new BufferedOutputStream(new FileOutputStream(output, true));
					continue;
				} else {
					out = new BufferedOutputStream(new FileOutputStream(output));
				}
			}
			CommonUtil.copyFileToStream(tmpParts, out, listener);

			if (deleteParts) {
				bytesDone += tmpParts.length();
				tmpParts.delete();
			}
			
		}
		
		out.close();
		
	}
	
	/**
    * Output the byte(s) within this range to standard output or to the file specified.
    * 
    * @param start
    * @param end
    * @param fileName
    * @param output         Output file, or null for standard output
    */
   public void extractRange(long start, long end, String fileName, String output) {

      FileInputStream fis;
      BufferedInputStream bis = null;
      BufferedOutputStream bos = null;
      
      try {
         
         fis = new FileInputStream( new File (fileName) );    
         bis = new BufferedInputStream(fis);
         if (output != null) {
            FileOutputStream fos = new FileOutputStream( new File (output) );
            bos = new BufferedOutputStream(fos);
         }
         
         for (int i = 0; i < start; i++) {
            bis.read();
         }
         
         long written = 0;
         for (long j = start; j < end; j++, written++) {
            if ( bos != null)
               bos.write(bis.read());         
            else 
               System.out.print( (char) bis.read());
         }
         
         if (verbose)
         System.out.println( StringDecoder.xorDecode("") + written);
         bis.close();
         if ( bos != null) bos.close();
         
      } catch( IOException ex ) {
         ex.printStackTrace();
      }

   }
   
   
   /**
    * 
    * @param outputDir the outputDir to set
    */
   public void setOutputDir(String outputDir) {
      this.outputDir = outputDir;
   }
   
	/**
    * Split the file into smaller parts with a maximum size given (except for the last part).
    * The part size is rounded down to a multiple of the buffer size.
    * 
    * @param fileName
    * @param partSize
    * @param namePart
    * @param reportEvery             Value passed to the progress listener with each update 
    * @param maxParts                This is the maximum number of files to create. The calling method can determine this ahead of time by using the countParts method
    * @throws IOException
    * 
    * @return list of files that were created, or null if nothing was split. The calling method can delete these files by calling deleteParts method
    */
	public List<File> split(String fileName, long partSize, String namePart, int reportEvery, int maxParts) throws IOException {

		final int		buffer = 4096;
		long remainder = partSize % buffer;
		if ( remainder > 0 ) {
			partSize = partSize - remainder;
			if (verbose)
				System.out.println( StringDecoder.xorDecode("") + partSize);
		}

		File file = new File(fileName);
		if ( !file.exists()) {
			if (verbose)
				System.out.println( StringDecoder.xorDecode(""));
			return null;
		}

		if (maxParts == 0) {
		   
	      LoggingFW.log( 30000, this, StringDecoder.xorDecode(""));
		   return null;	
		   
		}
		
		long length = file.length();
		if ( partSize > length ) {
		   if (verbose)
		      System.out.println( StringDecoder.xorDecode("") );
		   LoggingFW.log( 30000, this, StringDecoder.xorDecode(""));
			return null;
		}

		int parts = countParts( length, partSize );
		int cyclesPerPart = (int)(partSize / buffer);
		long remainingBytes = length % partSize;
		List<File> partList = new ArrayList<File>();

		if (verbose) {
         System.out.println( StringDecoder.xorDecode("") + length);
         System.out.println( StringDecoder.xorDecode("") + parts);
         System.out.println( StringDecoder.xorDecode("") + cyclesPerPart);
         System.out.println( StringDecoder.xorDecode("") + remainingBytes);
			System.out.println( StringDecoder.xorDecode(""));
		}
		
		RandomAccessFile ram = new RandomAccessFile(file, "");
		byte[] buff = new byte[buffer];

		if ( maxParts > 0) {
			parts = maxParts;
		}
		
		long bytesProcessed = 0;
		int partCount = 1;
		int cyclesInPart = 1;
		OutputStream out = null;
		boolean stop = false;
		
		while ( 1 == 1 ) {  

			if ( cyclesInPart == 1 ) {
				String partName = buildPartName(fileName, namePart, partCount, parts );
				if (verbose)
				   System.out.println( StringDecoder.xorDecode("") + partName);
				if (out != null ) {
					out.close();
				}
				File partFile = new File(partName);
				partList.add( partFile);
				out = new BufferedOutputStream (new FileOutputStream(partFile));
			}
			
			if ( length - bytesProcessed < buffer ) {
				int extra = (int)(length - bytesProcessed);
				ram.readFully(buff, 0, extra);
				stop = true;
				bytesProcessed += extra;
				out.write(buff, 0, extra);
			} else {     // A full buffer is left
				ram.readFully(buff, 0, buffer);
				bytesProcessed += buffer;
				out.write(buff);
			}
			if ( cyclesInPart == cyclesPerPart ) {
				if ( maxParts > 0 && partCount >= maxParts ) {
					break;
				}
				if ( bytesProcessed == length ) {
					break;
				}
				partCount++;
				cyclesInPart = 1;
			} else {
				cyclesInPart++;
			}

			if (listener != null ) {
				if ( bytesProcessed % (buffer * 50) == 0 ) {
					listener.updatePercentDone(reportEvery, (int)(((double)bytesProcessed/length) * 100));
				}
			}
			
			if ( stop ) {
				break;
			}
			
		}

		if (listener != null ) {
			listener.updatePercentDone( reportEvery,  100);
		}
			
		if ( out != null ) out.close();   // Close the last part

		if (verbose) {
            System.out.println( StringDecoder.xorDecode("") + partCount);
			if ( bytesProcessed == length ) {
	            System.out.println( StringDecoder.xorDecode(""));
			} else {
	            System.out.println( StringDecoder.xorDecode(""));
			}
		}

		if ( partList.size() != parts ) {
		   if ( maxParts < 0 || partList.size() > parts) 
		      LoggingFW.log( 30000, this,  
		            StringDecoder.xorDecode("") + parts + StringDecoder.xorDecode("") + partList.size() + StringDecoder.xorDecode("") + file.getAbsolutePath() + StringDecoder.xorDecode("") + file.length() +
		            StringDecoder.xorDecode("") + partSize + StringDecoder.xorDecode("") + maxParts,
		            new Throwable());   // Log an exception to get the caller's stack trace
		}

		ram.close();		
		
		return partList;
		
	}


	private static void printUsage() {
	   System.out.println( StringDecoder.xorDecode(""));
	}
	
	
   /**
    * List all parts of the file name specified, either in the output directory or in the file's directory.
    */
	private File[] listParts( String fileName, String namePart) {
	   PatternFileFilter filter = new PatternFileFilter( true );
	   filter.addInclude( StringDecoder.xorDecode("") + namePart + StringDecoder.xorDecode(""));
	   if ( outputDir != null && outputDir.length() != 0) {
	      return new File( outputDir).listFiles(filter);
	   }
	   return new File(fileName).getParentFile().listFiles(filter);
	}
	
   /**
    * Count the number of parts the file will be split into.
    */
	public int countParts(long length, long partSize) {
		int count = (int)(length / partSize);
		if ( length % partSize > 0) {
			count++;
		}
		return count;
	}
	
}
