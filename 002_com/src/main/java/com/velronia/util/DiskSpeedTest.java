/*
 * Measures disk throughput by having several threads each write, read back and delete a series of
 * randomly sized files in one folder, then aggregating the per-file results. runBenchmark fills
 * one shared random buffer, then starts the threads. Each thread calls runWorker filesPerThread
 * times, and every run goes through writeReadDeleteFile and adds a WorkerResult to a shared list.
 * joinThreads polls until no thread is alive, and only then does summarize turn the collected
 * results into rate statistics.
 */
package com.velronia.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import unnamed.StringDecoder;

public class DiskSpeedTest {
	/**
	 * 1,048,576 random bytes shared by all worker threads; each file is written by cycling through
	 * it from a random start index.
	 */
	private byte [] buffer;
	/**
	 * Upper bound passed to FileUtils.randomInt when choosing a file's size in MiB.
	 */
	public int maxFileSizeMb=8;
	/**
	 * Optional caller buffer for error messages; when null, messages go only to LoggingFW.
	 */
	private StringBuffer log;
	private String newline;
	public int filesPerThread =5;
	
	private static final String EMPTY = "";
	
	
	/**
	 * A Vector because several worker threads add results at the same time and its methods are
	 * synchronized.
	 */
	private List<WorkerResult>workerResults = new Vector<WorkerResult>();
	private List<Thread>threads = new Vector<Thread>();
	
	/**
	 * Starts the given number of worker threads, waits until all of them are done
	 * and returns a summary of their runs.
	 * @param folder folder in which the test files are written
	 * @param workerThreads number of worker threads to start
	 * @param log optional buffer that receives the error messages
	 * @return the summary of all runs
	 */
	public BenchmarkSummary runBenchmark ( File folder, int workerThreads, StringBuffer log){
		
		int i=0;
		int workerId = 0;
		// Assigned before any thread starts so every worker logs into the same caller buffer.
		this.log = log;
		
		// Must run before the threads start, because writeReadDeleteFile indexes into buffer.
		fillBuffer();
		
		Runnable r;
		
		for (i=0; i< workerThreads; i++){
			// A fresh final copy per iteration, so each Runnable captures its own id (1, 2, 3, 4
			// for four threads); the loop variable i cannot be captured.
			final int n =++workerId;
			r = new Runnable(){
				@Override
				public void run(){
					for (int j=1; j<=filesPerThread ; j++ ){
						// Each thread adds filesPerThread results, so 4 threads with 5 files each
						// give 20 runs.
						workerResults.add(runWorker(folder, n, j));
					}
					
				}
			};
			Thread t = new Thread(r);
			this.threads.add(t);
			t.start();				
		}
		
		// Blocks until every started thread has ended, so summarize sees all results.
		joinThreads();
		
		// show the average now
		BenchmarkSummary o=summarize(workerThreads);
		
		return o;
	}
	
	/**
	 * Rates are bytes per millisecond as computed by WorkerResult.throughput.
	 */
	public static class BenchmarkSummary {
		public long totalBytes;
		public long avgRate;
		public long maxRate;
		public long minRate;
		public int runs;
		public int failures;
		public int	threads;
		
		@Override
		public String toString(){
			return  StringDecoder.decode("")	+threads+
					StringDecoder.decode("")		+ runs +
					StringDecoder.decode("")	+ failures +
					StringDecoder.decode("")		+ avgRate +
					StringDecoder.decode("")	+ maxRate +
					StringDecoder.decode("")	+ minRate +
					StringDecoder.decode("")	+ FileUtils.formatBytes( totalBytes) ;
		}
	}
	
	/**
	 * Finds the average, max, min actvity
	 * 
	 * @return
	 */
	private BenchmarkSummary summarize(int workerThreads) {
		// Failed runs still count towards runs, the sum and the min and max. For example, rates
		// 2000, 3000 and 1000 give avg 2000, max 3000 and min 1000.
		final BenchmarkSummary o=new BenchmarkSummary();
		
	    WorkerResult wr;
	    long sum=0;
	    long max=0; 
	    // With no results, min stays Long.MAX_VALUE and avgRate stays 0.
	    long min=Long.MAX_VALUE;

	    o.threads = workerThreads;
	    o.runs = workerResults.size();
	    o.failures=0;

	    for (int i=0; i<workerResults.size(); i++){
	    	wr = workerResults.get(i);
	    	if (!wr.complete){
	    		o.failures++;
	    	}
	 
	    	long l=wr.throughput();
	    	sum += l;
	    	
	    	if (max<l){
	    		max=l;
	    	}
	    	if (min>l){
	    		min=l;
	    	}
	    	// Adds the intended file size, including for runs that failed.
	    	o.totalBytes+= wr.bytesWritten;
	    }	    
	    o.maxRate =max;
	    o.minRate=min;
	    if (workerResults.size()>0){
	    	o.avgRate = sum/workerResults.size();	    
	    }	    
		return o;
	}

	/**
	 * Runs 4 threads with up to 25 MiB per file and 5 files each, and passes no log buffer.
	 */
	public static void main(String[] args) {
		int maxFileSizeMb =25;
		int files = 5;
		DiskSpeedTest dc = new DiskSpeedTest(maxFileSizeMb, files);
		long start;

		File f = new File(StringDecoder.decode(""));
		f.mkdirs();
		
		start = System.currentTimeMillis();
		System.out.println(StringDecoder.decode("")+FileUtils.systemInfo() );
		
		Object s= dc.runBenchmark(f, 4, null);

		System.out.println(StringDecoder.decode("")+	FileUtils.formatDuration(System.currentTimeMillis()-start));
		System.out.println(s.toString());
	}

	/**
	 * The flag is never set, so the loop ends only through the return. Polls once a second, and an
	 * interrupted sleep is ignored and polling continues.
	 */
	private void joinThreads() {
		boolean isAlive=false;
		while (!isAlive){
			int count = 0;
			for (int i=0; i<threads.size();i++){
				if (threads.get(i).isAlive()) { 
					count++;
				}
			}
			if (count==0){
				return;
			}
			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Return    >= 0 the number of bytes read back
	 * 			 -1 means write failed
	 * 			 -2 means the file could not be opened for reading
	 *        -3  means reading failed
	 * @param folder
	 * @param totalBytes
	 * @param workerId
	 * @return
	 */
	private long writeReadDeleteFile(File folder, long totalBytes, int workerId) {
		
		String fileName;
		long bytesWritten;
		long bytesRead;
		int startIndex;
		int i;
		BufferedOutputStream bos=null;

		// The 20 random characters make name clashes between concurrent files unlikely.
		fileName = FileUtils.randomString(20) + EMPTY + workerId + StringDecoder.decode("");

		bytesWritten=0;
		// Each file starts at its own random offset in buffer and wraps to 0 at the end, so a 3
		// MiB file passes through the buffer three times.
		startIndex  =FileUtils.randomInt(0, buffer.length-1);

		File file =new File(folder, fileName);
		
		// Write File
		try {
			bos = new BufferedOutputStream(new FileOutputStream(file));
			for (i=0, bytesWritten=0; i<totalBytes; i++, bytesWritten++){		
				if (startIndex>=buffer.length){
					startIndex=0;
				}
				
				bos.write(buffer[startIndex++]);
			}
		} catch (FileNotFoundException e) {
			log(e.getMessage());
			return -1;
		} catch (IOException e) {
			log(fileName+StringDecoder.decode("")+bytesWritten+StringDecoder.decode("")+e.getMessage());
			return -1;
		} finally{
			if (bos !=null){
				try {bos.close();}
				catch (IOException ex){
					log(fileName+StringDecoder.decode("")+ex.getMessage());
				}
			}	
		}

		// Read File
		bytesRead=0;	
		BufferedInputStream bis=null;
		try {			
			bis=new BufferedInputStream((new FileInputStream(file)));
			// Counts bytes one at a time; runWorker compares this count with the intended size.
			while ((i=bis.read()) !=-1){
				bytesRead ++;
			}
		}catch (FileNotFoundException e) {
			log(StringDecoder.decode("")+e.getMessage());
			return -2;
		}catch (IOException e){
			log(StringDecoder.decode("")+e.getMessage());
			return -3;			
		}finally{
			if (bis !=null){
				try {bis.close();}
				catch (IOException ex){
					log(StringDecoder.decode("")+fileName+StringDecoder.decode("")+ex.getMessage());
				}
			}
		}
		// Delete it
		if (!file.delete()){
			log(StringDecoder.decode("")+file.getAbsolutePath());
		}
		
		return bytesRead;
	}		

	private void fillBuffer() {
		buffer = new byte[1048576]; 
		for (int i=0; i<buffer.length; i++){
			buffer[i] = (byte) FileUtils.randomInt(1,254);
		} 
	}

	@SuppressWarnings("unused")
	private static  class WorkerResult{
		public long bytesWritten;
		public boolean complete;
		public long elapsedMillis;
		public long bytesRead;
		public int attempt;
		public int index;
		/**
		 * Bytes per millisecond, for example 8,388,608 bytes in 4000 ms gives 2097. A zero elapsed
		 * time returns the byte count to avoid dividing by zero.
		 */
		public long throughput(){
			if (elapsedMillis==0){
				return bytesWritten;
			}
			return bytesWritten/elapsedMillis;
		}
	};
	
	private WorkerResult runWorker( File folder, int threadId, int attempt){
		final WorkerResult wr;
		long startTime;
		long bytesWritten;
		long bytesToWrite;
		long bytesRead;
		
		
		// The long literal keeps the product in long arithmetic; randomInt returning 3 gives
		// 3,145,728 bytes.
		bytesToWrite = 1048576L * FileUtils.randomInt(1, maxFileSizeMb);
		startTime = System.currentTimeMillis();
		
		bytesRead = writeReadDeleteFile(folder, bytesToWrite ,  threadId);  // Fails when return value is less than 0;
		
		wr = new WorkerResult();
		// Covers the write, read and delete together.
		wr.elapsedMillis  =System.currentTimeMillis() - startTime;
		wr.bytesWritten =bytesToWrite;
		// True only when the read-back count equals the intended size, so any negative error code
		// marks the run as failed.
		wr.complete = (bytesToWrite == bytesRead);
		wr.bytesRead =bytesRead;
		
		return wr;
	}
	
	/**
	 * Synchronized because worker threads log concurrently, and each message must stay next to its
	 * newline in the shared buffer.
	 */
	private synchronized void log (String s){
		if (log!=null){
			log.append(s).append(newline);
		}
		LoggingFW.log( 10000,"",s);
	}

	/**
	 * newline is assigned only here.
	 */
	public DiskSpeedTest(int mbSize, int files) {
		newline = "\r\n";
		maxFileSizeMb = mbSize;
		filesPerThread = files;
	}
}
