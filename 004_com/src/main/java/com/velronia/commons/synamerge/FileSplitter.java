package com.velronia.commons.synamerge;

import com.velronia.commons.contract.DownloadFileStatus;
import com.velronia.commons.contract.WorkDoneStatus;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.PatternFileFilter;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/*
 * Facility to
 * 1. copy a range of bytes from one file to another
 * 2. split a file into multiple files of specified size
 * 3. merge the parts of a file into a single file
 */

public class FileSplitter {
  
  private String directory;
  public static boolean verbose = false;
  private long bytesDone = 0;
  
	private WorkDoneStatus status = null;
	
  public FileSplitter(WorkDoneStatus status) {
  	this.status = status;
  	directory = null;
  }

  public void setDirectory(String directory) {
  	this.directory = directory;
  }
  
	/**
	 * Delete the split parts of a file
	 * 
	 * @param filenameStr
	 * @param fileSepStr
	 */
	public void deleteParts(String filenameStr, String fileSepStr) {
		File[] files = listPartFiles(filenameStr, fileSepStr);
		for (int z = 0; z < files.length; files[z++].delete())
			;
	}
  
  public void copyRange(long start, long end, String inputFileName, String outputFileName) {
    try {
      FileInputStream fis = new FileInputStream(new File(inputFileName));
      BufferedInputStream bis = new BufferedInputStream(fis);
      
      BufferedOutputStream bos = null;
      if (outputFileName != null) {
        FileOutputStream fos = new FileOutputStream(new File(outputFileName));
        bos = new BufferedOutputStream(fos);
      }
      
      for (int z=0; z < start; z++) bis.read();
      
      long recordsWrittenLong = 0;
      for (long z=start; z<end; z++) {
        if (bos != null) {
          bos.write(bis.read());
        }
        else {
          System.out.print((char) bis.read());
        }
        recordsWrittenLong ++;
      }
      if (verbose) System.out.println(unnamed.h.k("") + recordsWrittenLong);
      
      bis.close();
      if (bos != null) {
        bos.close();
      }
      
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  } // copyRange
  
  /**
	 * Returns null if unsuccessful
	 * 
	 * @param filenameStr
	 * @param partSize
	 * @param fileSepStr
	 * @param transactionID
	 * @param maxParts
	 * @return
	 * @throws IOException
	 */
	@SuppressWarnings("resource")
	public List<File> splitFile(String filenameStr, long partSize, String fileSepStr, int transactionID,
			int maxParts) throws IOException {
		int bufferSize = 4096;
		long remainder;
		if ((remainder = partSize % bufferSize) > 0) {
			partSize = partSize - remainder;
			if (verbose)
				System.out.println(unnamed.h.k("") + partSize);
		}
		File originalFileFile = new File(filenameStr);
		if (!originalFileFile.exists()) {
			if (verbose)
				System.out.println(unnamed.h.k(""));
			return null;
		}
		if (maxParts == 0) {
			LoggingFW.log(30000, this, unnamed.h.k(""));
			return null;
		}
		long fileSize = originalFileFile.length();
		if (partSize > fileSize) {
			if (verbose)
				System.out.println(unnamed.h.k(""));
			LoggingFW.log(30000, this, unnamed.h.k(""));
			return null;
		}
		int partCount = countParts(fileSize, partSize);
		int maxBlockCount = (int) (partSize / bufferSize);
		long lastRecordLength = fileSize % partSize;
		List<File> list = new ArrayList<File>();
		
		if (verbose) {
			System.out.println(unnamed.h.k("") + fileSize);
			System.out.println(unnamed.h.k("") + partCount);
			System.out.println(unnamed.h.k("") + maxBlockCount);
			System.out.println(unnamed.h.k("") + lastRecordLength);
			System.out.println(unnamed.h.k(""));
		}
		
		int writeLimitPerPart;

		long numBytesReadTotal = 0; // total bytes read
		int partNumberOfCurrentPart = 1; // which part is being written to,
		// start from 1
		BufferedOutputStream out = null;

		RandomAccessFile rafin = new RandomAccessFile(originalFileFile, "");
		byte[] readBuffer = new byte[bufferSize];
		// a positive maxParts overrides the computed part count
		if (maxParts > 0) {
			partCount = maxParts;
		}
		boolean isLast = false;	
		for (writeLimitPerPart=1; ; writeLimitPerPart++) {
			if (writeLimitPerPart == 1) {
				String fileName = buildPartName(filenameStr, fileSepStr, partNumberOfCurrentPart, 
						maxParts > 0 ? maxParts : partCount);
				if (verbose)
					System.out.println(unnamed.h.k("") + fileName);
				
				if (out != null)
					out.close();
				
				File fname = new File(fileName);
				list.add(fname);
				out = new BufferedOutputStream( new FileOutputStream(fname));
			} // if a new file must be created
				
		  if (fileSize - numBytesReadTotal < bufferSize) { // read/write what remains
		    int leanSize = (int) (fileSize - numBytesReadTotal);
		    rafin.readFully(readBuffer, 0, leanSize);
		    isLast = true;
		    numBytesReadTotal += leanSize;
		    out.write(readBuffer, 0, leanSize);
		  }
		  else {
		    rafin.readFully(readBuffer, 0, bufferSize);
		    numBytesReadTotal += bufferSize;
		    out.write(readBuffer);
		  }
		  
		  if (writeLimitPerPart == maxBlockCount) { // start a new file
		    if ((maxParts > 0 && partNumberOfCurrentPart >= maxParts) || numBytesReadTotal == fileSize) { 
		      break;
		    }
		    partNumberOfCurrentPart++;
		    writeLimitPerPart = 0;
		  }
		  
		  // Update status every 50 blocks read
		  if (status != null) {
    		  if ( (numBytesReadTotal % (bufferSize * 50)) == 0) {
    		  	status.updatePercentDone(transactionID, (int) (numBytesReadTotal / (double) fileSize * 100));
    		  }
		  }
		  
			if (isLast) {
				break;
			}
		} // for

		if (status != null) {
			status.updatePercentDone(transactionID, 100);			
		}
		
		
		if (out != null) out.close();
		
		if (verbose) {
		  System.out.println(unnamed.h.k("") + partNumberOfCurrentPart);
		  if (numBytesReadTotal == fileSize) {
		    System.out.println(unnamed.h.k(""));
		  }
		  else {
		    System.out.println(unnamed.h.k(""));
		  }
		}
		
		if ( list.size() != partCount && (maxParts <0 || list.size() > partCount)) {
			LoggingFW.log(30000, this, unnamed.h.k("") + partCount + unnamed.h.k("") + list.size() + unnamed.h.k("")
					+ originalFileFile.getAbsolutePath() + unnamed.h.k("") + originalFileFile.length() + unnamed.h.k("")
					+ partSize + unnamed.h.k("") + maxParts, new Throwable());
		}
		
		rafin.close();
		return list;
	}

	/**
	 * Convert file name to part name: the file name followed by fileSepStr,
	 * the counter and the part count.
	 * 
	 * @param filenameStr
	 *            name of the original file
	 * @param fileSepStr
	 *            delimiter between the file name and the part
	 * @param counter
	 *            number of this part, starting from 1
	 * @param partCount
	 *            total number of parts
	 * @return
	 */
	private String buildPartName(String filenameStr, String fileSepStr, int counter, int partCount) {
		String tempStr = fileSepStr + "" + counter + unnamed.h.k("") + partCount;
		
		if (directory == null || directory.length() == 0) {
			return filenameStr + tempStr;
		}
		else {
			File file = new File(filenameStr);
			File tempFile = file.getParentFile();
			if (tempFile == null) {
				return filenameStr + tempStr;
			}
			else if (directory.endsWith(unnamed.h.k("")) || directory.endsWith("")) {
				return directory + file.getName() + tempStr;
			}
			else {
				return directory + TGlob.FILE_SEP + new File(filenameStr).getName() + tempStr;
			}
		}
	} // buildPartName
  
	
	public static void main(String[] args) {
		long startOffsetLong = -1, endOffsetLong = -1;

		long partSize = 0;
		String fileNameStr = null, outputFileName = null;
		boolean isJoin = false;
		String outputDir = null, fileSepStr = unnamed.h.k("");

		if (args.length == 0) {
			printUsage();
			return;
		}

		for (int z = 0; z < args.length;) {
			if (args[z].equals(unnamed.h.k("")) && z + 1 < args.length) {
				fileNameStr = args[++z];
			} else if (args[z].equals(unnamed.h.k("")) && z + 1 < args.length) {
				startOffsetLong = Long.parseLong(args[++z]);
			} else if (args[z].equals(unnamed.h.k("")) && z + 1 < args.length) {
				endOffsetLong = Long.parseLong(args[++z]);
			} else if (args[z].equals(unnamed.h.k("")) && z + 1 < args.length) {
				outputFileName = args[++z];
			} else if (args[z].equals(unnamed.h.k("")) && z + 1 < args.length) {
				partSize = Long.parseLong(args[++z]);
			} else if (args[z].equals(unnamed.h.k("")) && z + 1 < args.length) {
				fileSepStr = args[++z];
			} else if (args[z].equals(unnamed.h.k("")) && z + 1 < args.length) {
				outputDir = args[++z];
			} else if (args[z].equals(unnamed.h.k(""))) { // join
				isJoin = true;
			}
			z++;

		} // for

		FileSplitter fs = new FileSplitter(new WorkDoneStatus() {
			public void updatePercentDone(int recordNumber, int percentDone) {
			}

			public void updateCurrentlyProcessing(int recordNumber, String message) {
			}
		});
		verbose = true;

		fs.setDirectory(outputDir);
		if (isJoin) {
			try {
				fs.joinParts(fileNameStr, fileSepStr, new File(fileNameStr + unnamed.h.k("")), true, null);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (partSize > 0 && fileNameStr != null) {
			try {
				fs.splitFile(fileNameStr, partSize, fileSepStr, 1, -1);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (startOffsetLong != -1 && endOffsetLong != -1 && fileNameStr != null) {
			fs.copyRange(startOffsetLong, endOffsetLong, fileNameStr, outputFileName);
		} else {
			printUsage();
		}
	}
	
	private File[] listPartFiles(String filenameStr, String fileSepStr) {
    PatternFileFilter filter = new PatternFileFilter(true);
		filter.addInclude(unnamed.h.k("") + fileSepStr + unnamed.h.k(""));
		
    File[] files = null;
		if (directory == null || directory.length() == 0) {
      files = new File(filenameStr).getParentFile().listFiles(filter);
		}
		else {
		  files = new File(directory).listFiles(filter);
		}
		return files;
	}
	
	/**
	 * Task of this method is to count parts when we are given file length and 
	 * the size of one part. 
	 * 
	 * <pre>
	 * Example
	 * ========
	 * If file is 155 bytes and total size of part 55 then we will have 3 parts.
	 * File length can also be - 16 bytes and total size of part 16, we will
	 * still have 1, not 2 parts. In this case, the number of parts is 
	 * (fileLengthLong / partSizeLong).
	 * 
	 * File length can also be - 155 bytes and total size of part 56, we will
	 * have 3 parts. In this case, the number of parts is 
	 * (fileLengthLong / partSizeLong) + 1.
	 * </pre>
	 * 
	 * @param fileLengthLong
	 * @param partSizeLong
	 * @return
	 */
	public int countParts(long fileLengthLong, long partSizeLong) {
		int i = (int) (fileLengthLong / partSizeLong);
		if ((fileLengthLong % partSizeLong) > 0)
			i += 1;
		return i;
	}
	
	public String getDirectory() {
		return directory;
	}
	
	private static void printUsage() {
		System.out.println(unnamed.h.k(""));
	}

	/**
	 * Joins the parts of filenameStr into originalFile.
	 * 
	 * @param filenameStr
	 * @param fileSepStr
	 * @param originalFile
	 * @param delete
	 *            delete the parts after reading them
	 * @param downloadFileStatus
	 * @throws IOException
	 */
	public void joinParts(String filenameStr, String fileSepStr, File originalFile, boolean delete,
			final DownloadFileStatus downloadFileStatus) throws IOException {
		if (originalFile == null) {
			originalFile = new File(filenameStr);
			if (originalFile.exists()) {
				originalFile.delete();
			}
		}

		filenameStr = new File(filenameStr).getAbsolutePath();
		File[] files = listPartFiles(filenameStr, fileSepStr);
		if (files == null)
			return;
		
		bytesDone = 0;
		int maxFiles = files.length;
		BufferedOutputStream out = null;
		for (int z = 0; z < maxFiles; z++) { // attach each in sequence
		  DownloadFileStatus dfs = new DownloadFileStatus() {
        @Override
        public void updateDownloadStatus(long bytesDownloaded, long totalBytes) {
          if (downloadFileStatus != null) {
            downloadFileStatus.updateDownloadStatus(bytesDone + bytesDownloaded, totalBytes);
          }
        } // updateDownloadStatus
		    
		  };
			String partName = buildPartName(filenameStr, fileSepStr, z + 1, maxFiles);
			File inputRepairFile = new File(partName);
			
			if (verbose)
				System.out.println(unnamed.h.k("") + partName + unnamed.h.k("") + originalFile.getName());
			
			if (z == 0) {
				if (inputRepairFile.renameTo(originalFile)) {
					bytesDone += originalFile.length();
					out = new BufferedOutputStream(new FileOutputStream(originalFile, true));
					continue; // get the next part and read that into the
					          // original file
				} else {
					out = new BufferedOutputStream(new FileOutputStream(originalFile));
				}
			}
			TGlob.file2OutputStream(inputRepairFile, out, dfs);
			if (delete) {
			  bytesDone += inputRepairFile.length();
				inputRepairFile.delete();
			}
		}
		out.close();
	}
} // class
