/*
 * Measures file throughput by running several threads at once, each writing a file of random size,
 * reading it back and deleting it. runBenchmark fills a shared 1 MiB random buffer and starts
 * threadCount threads that each call measureWrite repeatCount times. It then polls until every
 * thread has ended and folds the shared results list into BenchmarkStats. The buffer, results,
 * threads and log buffer are instance state shared by all workers. Results and threads are never
 * cleared, so repeated runs on one instance accumulate entries.
 */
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

import unnamed.StringDecoder;

public class ParallelFileBenchmark {
	/**
	 * Caller-supplied buffer set by runBenchmark; when it is null, messages go only to LoggingFW.
	 */
	private StringBuffer log;
	/**
	 * Every started worker, polled by waitForThreads.
	 */
	private List< Thread > threads = new Vector< Thread >();

	/**
	 * Upper bound in MiB passed to FileUtil.randomInt, with 1 as the lower bound, when
	 * measureWrite picks a file size.
	 */
	public int maxSizeMb = 8;
	private static final String EMPTY = "";
	/**
	 * Filled once by fillBuffer before any worker starts; afterwards workers only read it, so it
	 * needs no locking.
	 */
	private byte[] buffer;
	
	/**
	 * Number of files per thread, so a run yields threadCount × repeatCount results, e.g. 4 × 5 =
	 * 20 in main.
	 */
	public int repeatCount = 5;

	static class BenchmarkResult {
		long elapsed, bytes, written;
		int slot, iteration;
		boolean complete;
		
		/**
		 * Bytes per millisecond using integer division; zero elapsed returns bytes to avoid
		 * division by zero. Example: 8388608 bytes in 400 ms gives 20971.
		 */
		public long getRate() {
			if( elapsed == 0L )
				return bytes;
			return( bytes / elapsed );
		}
	}
	
	/**
	 * Aggregate built by computeStats; toString joins the fields with decoded labels and formats
	 * totalBytes.
	 */
	static class BenchmarkStats {
		long averageRate, maxRate, minRate;
		int threadCount, resultCount, incomplete;
		
		long totalBytes;
		
		@Override
		public String toString() {
			return StringDecoder.decode("")+threadCount+StringDecoder.decode("")+resultCount+StringDecoder.decode("")+incomplete+StringDecoder.decode("")+averageRate+StringDecoder.decode("")+maxRate+StringDecoder.decode("")+minRate+StringDecoder.decode("")+(FileUtil.formatSize (totalBytes));
		}
	}
	
	/**
	 * A Vector because workers add concurrently and its methods are synchronized.
	 */
	private List< BenchmarkResult > results = new Vector< BenchmarkResult >();

	/**
	 * Writes bytesToWrite bytes, reads the file back counting bytes, and deletes it. It returns
	 * the read count, or -1 on a write failure, -2 if the file cannot be reopened and -3 on a read
	 * error. The file name adds the thread number to a random string.
	 */
	private long writeChunk(File testFolder, long bytesToWrite, int index) {
		String fileName = FileUtil.randomString (20)+""+index+StringDecoder.decode("");
		OutputStream out = null;
		long totalBytesWritten = 0L;

		// A random start offset makes each file's content differ.
		int i = FileUtil.randomInt(0, buffer.length-1);
		// From here on the variable names the file, not the folder, so the later delete removes
		// only the file.
		testFolder = new File(testFolder, fileName);
		try {
			OutputStream baos = out = new BufferedOutputStream(new FileOutputStream( testFolder ));

			// b wraps to 0 at the buffer end; starting at 1048570 with 10 bytes writes the last 6
			// buffer bytes, then the first 4.
			for (int index1 = 0, b = i; index1 < bytesToWrite; index1++) {
				if( b >= buffer.length )
					b = 0;

				baos.write( buffer[ b++ ]);
				totalBytesWritten++;
			}

		} catch (FileNotFoundException e) {
			log( e.getMessage() );
			return -1;
		} catch (IOException e) {
			log( StringDecoder.decode("")+fileName+StringDecoder.decode("")+totalBytesWritten+StringDecoder.decode("")+e.getMessage() );
			return -1;
		}
		finally {
			if(out != null) {
				try {
					out.close();
				} catch (IOException e) {
					log( StringDecoder.decode("")+fileName+StringDecoder.decode("")+e.getMessage() );
				}
			}
		}

		// The read-back count becomes the return value, which measureWrite compares with the
		// requested size.
		InputStream ihs = null;
		long totalRead = 0L;
		try {
			int b = -1;
			ihs = new BufferedInputStream(new FileInputStream( testFolder ));
			while( ( b = ihs.read() ) != -1 )
				totalRead++;

		} catch (FileNotFoundException e) {
			log( StringDecoder.decode("")+e.getMessage() );
			return -2;
		} catch (IOException e) {
			log( StringDecoder.decode("")+e.getMessage() );
			return -3;
		}
		finally {
			if(ihs != null) {
				try {
					ihs.close();
				} catch (IOException e) {
					log( StringDecoder.decode("")+fileName+StringDecoder.decode("")+e.getMessage() );
				}
			}
		}
		// A failed delete is only logged; the read count is still returned.
		if( testFolder.delete() == false )
			log( StringDecoder.decode("")+testFolder.getAbsolutePath() );

		return totalRead;
	}
	
	/**
	 * Synchronized so the message and its separator from one thread stay adjacent when workers log
	 * at once.
	 */
	private synchronized void log( String s ) {
		if( log != null )
			log.append( s ).append( lineSeparator );
		
		LoggingFW.log( 10000, "", s );
	}

	public ParallelFileBenchmark( int maxSizeMb, int repeatCount ) {
		this.maxSizeMb = maxSizeMb;
		this.repeatCount = repeatCount;
	}
	
	/**
	 * Incomplete results are counted but their rates are still included. With no results, minRate
	 * stays Long.MAX_VALUE and averageRate stays 0.
	 */
	private BenchmarkStats computeStats( int threadCount ) {
		BenchmarkStats stats = new BenchmarkStats();
		stats.threadCount = threadCount;
		stats.resultCount = results.size();

		stats.incomplete = 0;
		long cumulativeRate = 0L, maxRate = 0L, minRate = Long.MAX_VALUE;
		for (int index1 = 0; index1 < results.size(); index1++) {
			if( results.get(index1).complete == false )
				stats.incomplete++;
			
			long rate = results.get(index1).getRate();
			cumulativeRate += rate;
			if( maxRate < rate )
				maxRate = rate;
			if( minRate > rate )
				minRate = rate;

			// Sums the requested sizes, not the bytes read back.
			stats.totalBytes+=results.get(index1).bytes;
		}
		stats.maxRate = maxRate;
		stats.minRate = minRate;
		
		if( results.size() > 0 )
			stats.averageRate = cumulativeRate / results.size();
		
		return stats;
	}
	
	/**
	 * The buffer is filled before any thread starts, so Thread.start guarantees each worker sees
	 * it fully written.
	 */
	public BenchmarkStats runBenchmark( File testFolder, int threadCount, StringBuffer log ) {
		this.log = log;
		fillBuffer();
		
		int num = 0;
		for (int index1 = 0; index1 < threadCount; index1++) {
			// Thread numbers start at 1
			final int num2 = ++num;
			Runnable r = new Runnable() {
				public void run() {
					int innerNum = 1;
					for (int index = 1; index <= repeatCount; index++) {
						BenchmarkResult measureWrite = measureWrite( testFolder, num2, innerNum++ );
						results.add( measureWrite );
					}
				}
			};
			
			Thread thread = new Thread( r );
			threads.add( thread );
			thread.start();
		}
		
		// Blocks until no worker is alive, so computeStats sees every result.
		waitForThreads();
		
		BenchmarkStats stats = computeStats( threadCount );
		return stats;
	}

	private void fillBuffer() {
		buffer = new byte[1024 * 1024];
		for (int i = 0; i < buffer.length; i++) {
			buffer[ i ] = (byte) FileUtil.randomInt(1, 254);
		}
	}
	
	/**
	 * Polls once a second. An interrupt during sleep is swallowed and polling continues, so it
	 * returns only when every thread has ended.
	 */
	private void waitForThreads() {

		boolean interrupted = false;
		while( interrupted == false ) {
			int activeThreads = 0;
			for (int i = 0; i < threads.size(); i++) {
				if( threads.get( i ).isAlive() )
					activeThreads++;
			}
			
			if( activeThreads == 0 )
				return;
			
			try {
				Thread.sleep( 1000L );
			} catch (InterruptedException ignore) {}
		}
	}

	/**
	 * Times the whole write, read and delete cycle, so the rate covers both directions. complete
	 * is true only when the read count equals the requested size, so the negative error codes make
	 * it false.
	 */
	private BenchmarkResult measureWrite( File testFolder, int num2, int innerNum ) {
		// The 1024L literal forces long arithmetic; 25 MiB gives 26214400 bytes.
		long bytesToWrite = ( (1024L * 1024) * FileUtil.randomInt(1, maxSizeMb) );
		
		long start = System.currentTimeMillis();
		long bytes = writeChunk( testFolder, bytesToWrite, num2 );
		
		BenchmarkResult br = new BenchmarkResult();
		br.elapsed = System.currentTimeMillis() - start;
		br.bytes = bytesToWrite;
		br.complete = bytesToWrite == bytes;
		br.written = bytes;
		
		return br;
	}
	
	/**
	 * Defaults to CRLF; setLineSeparator affects later log entries.
	 */
	private String lineSeparator = "\r\n";
	
	public void setLineSeparator( String lineSeparator ) {
		this.lineSeparator = lineSeparator;
	}

	/**
	 * Runs 4 threads × 5 files of up to 25 MiB each with a null log, so messages go only to
	 * LoggingFW and results print to the console.
	 */
	public static void main(String[] args) {
		ParallelFileBenchmark pfb = new ParallelFileBenchmark( 25, 5 );
		File testFolder = new File( StringDecoder.decode("") );
		
		testFolder.mkdirs();
		long start = System.currentTimeMillis();
		
		System.out.println(StringDecoder.decode("")+FileUtil.getMemoryUsage());
		BenchmarkStats runBenchmark = pfb.runBenchmark(testFolder, 4, null);
		System.out.println(StringDecoder.decode("")+FileUtil.formatDuration( System.currentTimeMillis()-start ));
		System.out.println( runBenchmark.toString() );
		
	}
}
