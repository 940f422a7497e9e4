package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Vector;

/**
 * This class tests the speed of disk in terms of reading and writing speeds. It
 * is done by writing a file, then reading the file from the disk and then
 * deleting that file so the disk does not fill up.
 */
public class DiskIOTester {

	/**
	 * Holds result of one test
	 */
	public class DiskTestResult {
		public int iteration;
		public int sequence;
		public long size;
		public long timeSpan;
		public boolean passed;
		public long result;
		
		/**
		 * Integer division truncates. For example, 8388608 bytes in 2000 ms gives 4194. A zero
		 * time span returns the size itself rather than dividing by zero.
		 */
		public long getSpeedInBytesPerMilliSecond() {
			if (timeSpan==0) {
				return size;
			}
			return size/timeSpan;
		}
	}

	
	/**
	 * Minimum speed, maximum speed and average speed is reported
	 */
	public class ResultSummary {
		public long worstSpeed;
		public long bestSpeed;
		public long avgSpeed;
		public int totalThread;
		public long totalSize;
		public int totalFailed;
		public int totalFiles;
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("Total Threads: ").append(totalThread);
			sb.append(", totalFiles: ").append(totalFiles);
			sb.append(", Failed: ").append(totalFailed);
			// A value in bytes per millisecond equals kilobytes (1000 bytes) per second, so the
			// speeds are printed without conversion.
			sb.append(", Avg Speed: ").append(avgSpeed).append(" kb/sec");
			sb.append(", Best Speed: ").append(bestSpeed).append(" kb/sec");
			sb.append(", Worst Speed: ").append(worstSpeed).append(" kb/sec");
			sb.append(", Total data: ").append(TGlob.formatFileSize(totalSize));
			return sb.toString();
		}
	}
	
	
	public static void main(String args[]) {
		// Testing
		DiskIOTester tester = new DiskIOTester(25, 5);
		
		File candidatePath = new File("c:\\temp\\diskTest");
		candidatePath.mkdirs();
		
		long startTime = System.currentTimeMillis();
		System.out.println("Test started on " + TGlob.formatDate());
		ResultSummary results = tester.testDisk(candidatePath, 4, null);
		System.out.println("Test completed in " + TGlob.formatTime(System.currentTimeMillis()-startTime));
		System.out.println(results.toString());
	}
	
	/**
	 * Maximum size of the file in mega bytes.
	 */
	public int maxSizeInMB=8;

	/**
	 * Number of files per thread. Default value is 5.
	 */
	public int numFilesPerThread = 5;
	
	private static final String LOG_STR = "DiskIOTester";

	/**
	 * Buffer which takes part in I/O
	 */
	private byte testData[];

	/**
	 * Reported speed and other statistics
	 */
	private List<DiskTestResult> testResults	= new Vector<DiskTestResult>();

	/**
	 * List of threads this class is using
	 */
	private List<Thread> totalThreads			= new Vector<Thread>();
	
	/**
	 * Buffer for error message
	 */
	private StringBuffer errorBuffer;

	/**
	 * This is used for each line in errorBuffer
	 */
	private String lineTerminator = "\r\n";
	
	/**
	 * Creates an instance with maximum file size and total files per thread
	 * @param maxFileSizeInMB the size of the largest file in mega byte 
	 * @param numFilesPerThread the number of files per thread which is used for testing  
	 */
	public DiskIOTester(int maxFileSizeInMB, int numFilesPerThread) {
		this.maxSizeInMB = maxFileSizeInMB;
		this.numFilesPerThread = numFilesPerThread;
	}
	
	/**
	 * Create random data to be used in test
	 */
	private void initializeData() {
		// Each test file is built by cycling through this 1 MB buffer, so larger files repeat its
		// content.
		testData = new byte[1024*1024];
		for (int i=0; i<testData.length; i++) {
			testData[i] = (byte) TGlob.getARandomInt(1, 254);
		}
	}
	
	/**
	 * Logs error message in error buffer and in the log
	 * @param str message to log
	 */
	private synchronized void logError(String str) {
		// With no buffer supplied, messages go only to the log. The method is synchronized because
		// every worker thread calls it.
		if (errorBuffer != null) {
			errorBuffer.append(str).append(lineTerminator);
		}
		LoggingFW.log(10000,  LOG_STR, str);
	}

	/**
	 * Sets the line terminator. The default value is carriage return and line
	 * feed.
	 * 
	 * @param newTerminator character(s) to separate lines in the test buffer
	 */
	public void setLineTerminator(String newTerminator) {
		lineTerminator = newTerminator;
	}
	
	/**
	 * Summarizes the test results
	 */
	private ResultSummary summarize(int threads) {
		ResultSummary summary = new ResultSummary();
		summary.totalThread = threads;
		summary.totalFiles = testResults.size();
		summary.totalFailed = 0;
		long avgBytesPerMilliSeconds=0;
		long bestBytesPerMilliSeconds=0;
		// Worst starts at Long.MAX_VALUE, so with no results it stays there, while best and
		// average stay 0.
		long worstBytesPerMilliSeconds=Long.MAX_VALUE;
		for (int i=0; i<testResults.size(); i++) {
			if (testResults.get(i).passed==false) {
				summary.totalFailed++;
			}
			long bytesPerMS = testResults.get(i).getSpeedInBytesPerMilliSecond();
			// The average is the mean of per-file speeds, not total bytes over total time. Failed
			// files are included.
			avgBytesPerMilliSeconds = avgBytesPerMilliSeconds + bytesPerMS;
			if (bestBytesPerMilliSeconds < bytesPerMS) {
				bestBytesPerMilliSeconds = bytesPerMS;
			}
			if (worstBytesPerMilliSeconds > bytesPerMS) {
				worstBytesPerMilliSeconds = bytesPerMS;
			}
			// This adds the intended size, even for files that failed part way.
			summary.totalSize += testResults.get(i).size;
		}
		summary.bestSpeed = bestBytesPerMilliSeconds;
		summary.worstSpeed = worstBytesPerMilliSeconds;
		if (testResults.size()>0) {
			summary.avgSpeed = avgBytesPerMilliSeconds/testResults.size();
		}
		
		return summary;
	}

	/**
	 * If you want to get a log of errors, pass a StringBuffer object for
	 * the third parameter. Otherwise, leave it as null. Each line in errorBuffer is
	 * separated by the line terminator.
	 * 
	 * @param candidatePath
	 *            path on disk which you want to test for speed
	 * @param threads
	 *            this is the number of threads which will read and write at the
	 *            same time
	 * @param errorBuffer
	 *            any error will be appended to this buffer. A line terminator
	 *            you choose will separate lines. Default line terminator is
	 *            carriage return followed by a line feed.
	 * @return summary of the speeds and failures
	 */
	public ResultSummary testDisk(final File candidatePath, int threads, StringBuffer errorBuffer) {
		// The buffer is kept for the whole run and receives messages from every worker thread.
		this.errorBuffer = errorBuffer;
		initializeData();
		// Each thread handles numFilesPerThread files, so a run yields threads times
		// numFilesPerThread results. The lists are Vectors, so the concurrent adds are
		// synchronized.
		for (int i=0; i<threads; i++) {
			final int iteration = i+1;
			Runnable task = new Runnable() {
				public void run() {
					for (int sequence=1; sequence<=numFilesPerThread; sequence++) {
						testResults.add(testOneFile(candidatePath, iteration, sequence));
					}
				}
			};
			Thread oneThread = new Thread(task);
			totalThreads.add(oneThread);
			oneThread.start();
		}
		waitForEveryThreadToFinish();
		ResultSummary results = summarize(threads);
		return results;
	}

	/**
	 * Performs one test: creates a new file and measures its speed of I/O
	 * @param parentPath the location of the file
	 * @param iteration iteration number in which the test is being conducted
	 * @param sequence the sequence within the iteration
	 * @return the result of the test
	 */
	private DiskTestResult testOneFile(File parentPath, int iteration, int sequence) {
		// The size is a random whole number of megabytes, up to maxSizeInMB. For example, 3 gives
		// 3145728 bytes.
		long size = 1048576L * (long) TGlob.getARandomInt(1, maxSizeInMB);
		long startTime = System.currentTimeMillis();
		long oneAnswer = testOneFile(parentPath, size, iteration);
		DiskTestResult oneResult = new DiskTestResult();
		// The time span covers writing, reading back and deleting together.
		oneResult.timeSpan = System.currentTimeMillis()-startTime;
		oneResult.size = size;
		// A file passes only when the bytes read back equal the intended size. The negative error
		// codes always fail.
		oneResult.passed = size==oneAnswer;
		oneResult.result = oneAnswer;
		return oneResult;
	}

	private long testOneFile(File parentPath, long size, int iteration) {
		// The thread number in the name keeps files from concurrent threads apart, in addition to
		// the random part.
		String randomFileName = TGlob.getARandomString(20) + "_" + iteration + ".tmp";
		long lastIndex = 0;
		OutputStream output=null;
		// A random starting offset makes files differ. The index wraps back to 0 at the end of the
		// buffer.
		int startingIndex = TGlob.getARandomInt(0, testData.length-1);
		File testFile = new File(parentPath, randomFileName);
		try {
			output = new BufferedOutputStream(new FileOutputStream(testFile));
			for (int dataIndex=startingIndex, i=0; i<size; i++) {
				if (dataIndex >= testData.length) {
					dataIndex = 0;
				}
				output.write(testData[dataIndex]);
				dataIndex++;
				lastIndex++;
			}
		} catch (FileNotFoundException e) {
			logError(e.getMessage());
			// Write failures return -1 before the read and delete steps run.
			return -1;
			
		} catch (IOException e) {
			logError("Unable to write to " + randomFileName + ". " + 
				"Error occurred after writing " + lastIndex + " bytes. " + e.getMessage());
			return -1;

		} finally {
			// Close the file even as it may be on short size
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					logError("Unable to close test file: " + randomFileName + ". " +
						"Error: " + e.getMessage());
				}
			}
			
		}
		
		// Read the file just as a check. Note, OS caching may change actual results 
		long readByteCount = 0;
		InputStream reader = null;
		try {
			reader = new BufferedInputStream(new FileInputStream(testFile));
			while (true) {
				int byteRead = reader.read();
				if (byteRead == -1) {
					break;
				}
				readByteCount++;
			}
		} catch (FileNotFoundException e) {
			logError("Unable to read file. It is not found: " + e.getMessage());
			// -2 means the file was not found for reading and -3 means another read error. Both
			// return before the delete step.
			return -2;
			
		} catch (IOException e) {
			logError("Unable to read file due to IO exception: " + e.getMessage());
			return -3;

		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					logError("Unable to close test file after reading: " + randomFileName + ". " +
							"Error: " + e.getMessage());
				}
			}
			
		}
		
		// Get rid of the test file
		if (testFile.delete()==false) {
			// A failed delete is only logged and does not change the result.
			logError("Unable to delete " + testFile.getAbsolutePath());
		}
		return readByteCount;
	}
	
	// Once all threads have complete their task, they are no longer alive
	// So we simply check if any of the threads are alive. If none, we know
	// all threads have completed the task
	private void waitForEveryThreadToFinish() {
		// Polls once a second, so the return can lag the last thread by up to a second. An
		// interrupt is ignored and polling continues.
		for(boolean done=false; !done;) {
			int aliveThreads=0;
			for (int i=0; i<totalThreads.size(); i++) {
				if (totalThreads.get(i).isAlive()) {
					aliveThreads++;
				}
			}
			if (aliveThreads==0) {
				return;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) { }
		}
	}
}
