/*
 * Measures disk throughput by starting worker threads that each write a file of random size into a
 * directory, read it back byte by byte to count it, and delete it. Every file's bytes come from
 * one shared 1 MiB random buffer. runBenchmark fills that buffer, starts the threads, polls until
 * none is alive, and folds the collected SpeedResult entries into a Summary. Workers add results
 * to a Vector and report errors through a synchronized log method. That method writes to an
 * optional caller-supplied StringBuffer and to the logging framework.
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

public class DiskSpeedTest {
	private static final String EMPTY = "";

	/**
	 * Upper bound passed to CommonUtil.randomInt when choosing each test file's size in MiB; the
	 * lower bound is 1.
	 */
	public int fileSizeMb = 8;

	/**
	 * Sets how many attempts each worker thread runs in runBenchmark; the number of threads comes
	 * from that method's parameter instead.
	 */
	public int threadCount = 5; // Default

	/**
	 * Shared by every worker thread and only read by them after fillBuffer has filled it.
	 */
	private byte buffer[];

	private List<Thread> threads;

	/**
	 * A Vector, so adds from several worker threads at once are synchronized.
	 */
	private List<SpeedResult> results = new Vector<SpeedResult>();

	private StringBuffer log;

	private String lineSeparator = "\r\n";

	private static class SpeedResult {
		public int threadIndex;
		public int attempt;
		public long elapsedMs;
		public long bytesWritten;
		public long bytesRead;
		public boolean complete;

		/**
		 * Bytes written per millisecond; for example 8388608 bytes in 2000 ms gives 4194. A zero
		 * elapsed time returns the raw byte count so there is no division by zero.
		 */
		public long speed() {
			if (elapsedMs == 0) {
				return bytesWritten;
			}
			return bytesWritten / elapsedMs;
		}
	}

	private static class Summary {
		public long maxSpeed;
		public long minSpeed;
		public long avgSpeed;
		public int resultCount;
		public int threadCount;
		public long totalBytes;
		public int incomplete;

		@Override
		public String toString() {
			return new StringBuilder(StringDecoder.xorDecode(""))
			.append(threadCount)
			.append(StringDecoder.xorDecode(""))
			.append(resultCount)
			.append(StringDecoder.xorDecode(""))
			.append(incomplete)
			.append(StringDecoder.xorDecode(""))
			.append(avgSpeed)
			.append(StringDecoder.xorDecode(""))
			.append(maxSpeed)
			.append(StringDecoder.xorDecode(""))
			.append(minSpeed)
			.append(StringDecoder.xorDecode(""))
			.append(CommonUtil.formatSize(totalBytes))
			.toString();

		}

	}

	/**
	 * @param log If non-null, any messages that need to be reported to the caller is written here
	 */
	public Summary runBenchmark(final File dir, final int threadCount, StringBuffer log) {
		// Stored before any thread starts because worker threads read it through log().
		this.log = log;
		// Filled before the threads start, so every thread sees the finished buffer.
		fillBuffer();
		for (int i = 0; i < threadCount; i++) {
			// One-based and final so the anonymous Runnable can capture it; it goes into the file
			// name.
			final int threadIndex = i + 1;
			Runnable r = new Runnable() {
				public void run() {
					// Attempts use the field, not the parameter: main builds with 5 and passes 4,
					// giving 4 threads of 5 attempts each, 20 results.
					for (int i2 = 1; i2 <= DiskSpeedTest.this.threadCount; i2++) {
						SpeedResult speedResult = runSingleTest(dir, threadIndex, i2);
						results.add(speedResult);
					}
				}
			};
			Thread t = new Thread(r);
			threads.add(t);
			t.start();
		}
		// Blocks until every worker is done, so buildSummary sees all results.
		waitForThreads();
		Summary summary = buildSummary(threadCount);
		return summary;
	}

	/**
	 * Synchronized so a message and its separator from one thread are not split by another
	 * thread's append.
	 */
	private synchronized void log(String msg) {
		if (log != null) {
			log.append(msg).append(lineSeparator);
		}
		LoggingFW.log(10000, "", msg);
	}

	public void setLineSeparator(String lineSeparator) {
		this.lineSeparator = lineSeparator;
	}

	/**
	 * Failed results still count toward speeds, since speed() uses bytesWritten. With no results,
	 * minSpeed stays Long.MAX_VALUE and avgSpeed stays 0.
	 */
	private Summary buildSummary(int threadCount) {
		Summary summary = new Summary();
		summary.resultCount = this.results.size();
		summary.threadCount = threadCount;

		long maxSpeed = 0;
		long minSpeed = Long.MAX_VALUE;
		long sum = 0;
		SpeedResult sr;
		for (int i = 0; i < results.size(); i++) {
			sr = results.get(i);
			if (sr.complete == false) {
				summary.incomplete += 1;
			}
			long spd = sr.speed();
			sum += spd;
			if (maxSpeed < spd) {
				maxSpeed = spd;
			}
			if (minSpeed > spd) {
				minSpeed = spd;
			}
			summary.totalBytes += sr.bytesWritten;
		}
		summary.maxSpeed = maxSpeed;
		summary.minSpeed = minSpeed;
		// Guards the average against division by zero when no results were collected.
		if (this.results.size() > 0) {
			summary.avgSpeed = sum / this.results.size();
		}
		return summary;
	}

	/**
	 * Polls liveness once a second; an interrupt is swallowed and the wait goes on.
	 */
	private void waitForThreads() {
		int active;
		Thread t;
		while (true) {
			active = 0;
			for (int i = 0; i < threads.size(); i++) {
				t = threads.get(i);
				if (t.isAlive()) {
					active++;
				}
			}
			if (active == 0) {
				return; // Done
			} else {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// Ignore
				}
			}
		}
	}

	private void fillBuffer() {
		// 1024 * 1024 = 1048576 bytes.
		buffer = new byte[1024 * 1024];
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = (byte) CommonUtil.randomInt(1, 254);
		}
	}

	private SpeedResult runSingleTest(File dir, int threadIndex, int attempt) {
		// Whole MiB only, e.g. a random 3 gives 3145728 bytes; the 1024L forces long arithmetic.
		long bytes = 1024L * 1024 * CommonUtil.randomInt(1, fileSizeMb);
		long bytesRead;
		// The timed span covers writing, reading back and deleting the file.
		long ts = System.currentTimeMillis();
		bytesRead = writeAndCountFile(dir, bytes, threadIndex);
		SpeedResult sr = new SpeedResult();
		sr.elapsedMs = System.currentTimeMillis() - ts;
		sr.bytesWritten = bytes;
		// A negative error code from writeAndCountFile can never equal bytes, so any failure marks
		// the result incomplete.
		sr.complete = (bytes == bytesRead);
		sr.bytesRead = bytesRead;
		return sr;
	}

	/**
	 * @return number of bytes read back from the file, or a negative value on error
	 */
	private long writeAndCountFile(File dir, long bytes, int threadIndex) {
		// The random 20-character prefix plus the thread index keeps file names from clashing
		// between threads.
		String seed = CommonUtil.randomAlphanumeric(20);
		String name = new StringBuilder(String.valueOf(seed)).append(EMPTY).append(threadIndex)
				.append(StringDecoder.xorDecode("")).toString();
		long count = 0;
		OutputStream wos = null;
		// Writing starts at a random offset and wraps to 0. For example, a start of 1048000 writes
		// 576 bytes before wrapping.
		int startIndex = CommonUtil.randomInt(0, buffer.length - 1);
		File child = new File(dir, name);

		// Write the file
		int bufferIndex;
		try {
			wos = new BufferedOutputStream(new FileOutputStream(child));
			bufferIndex = startIndex;
			for (int i = 0; i < bytes; i++) {
				if (bufferIndex >= buffer.length) {
					bufferIndex = 0;
				}
				wos.write(buffer[bufferIndex++]);
				count++;
			}
		} catch (FileNotFoundException fne) {
			log(fne.getMessage());
			// The finally block still runs before this return, closing the stream if it was
			// opened.
			return -1;
		} catch (IOException ioe) {
			log(new StringBuilder(StringDecoder.xorDecode("")).append(name)
					.append(StringDecoder.xorDecode(""))
					.append(count)
					.append(StringDecoder.xorDecode(""))
					.append(ioe.getMessage()
					).toString()
			);
			return -1;
		} finally {
			if (wos != null) {
				try {
					// Closing flushes the BufferedOutputStream, which must happen before the file
					// is read back.
					wos.close();
				} catch (IOException e) {
					log(new StringBuilder(StringDecoder.xorDecode(""))
					.append(name)
					.append(StringDecoder.xorDecode(""))
					.append(e.getMessage()
					).toString()
					);
				}
			}
		}

		/*
		 * Now, read and count the file
		 */
		count = 0;
		InputStream ris = null;
		try {
			ris = new BufferedInputStream(new FileInputStream(child));
			int i;
			// Reads one byte at a time through the buffer; only the count matters, not the values.
			while ((i = ris.read()) != -1) {
				count++;
			}
		} catch (FileNotFoundException fne) {
			log(new StringBuilder(StringDecoder.xorDecode("")).append(fne.getMessage()).toString());
			// -2 marks a failure to open the file for reading, and -3 below marks a read failure.
			return -2;
		} catch (IOException ioe) {
			log(new StringBuilder(StringDecoder.xorDecode("")).append(ioe.getMessage()).toString());
			return -3;
		} finally {
			if (ris != null) {
				try {
					ris.close();
				} catch (IOException e) {
					log(new StringBuilder(StringDecoder.xorDecode("")).append(name)
							.append(StringDecoder.xorDecode(""))
							.append(e.getMessage())
							.toString());
				}
			}
		}
		// A failed delete is only logged; the read count is still returned.
		if (child.delete() == false) {
			log(new StringBuilder(StringDecoder.xorDecode("")).append(child.getAbsolutePath()).toString());
		}
		return count;
	}

	public static void main(String args[]) {
		// 25 MiB maximum file size and 5 attempts per thread; runBenchmark below starts 4 threads.
		DiskSpeedTest dst = new DiskSpeedTest(25, 5);
		File dir = new File(StringDecoder.xorDecode(""));
		dir.mkdirs();
		long ts = System.currentTimeMillis();
		System.out.println(new StringBuilder(StringDecoder.xorDecode("")).append(CommonUtil.getCurrentTimestamp()).toString());

		Summary summary;
		summary = dst.runBenchmark(dir, 4, null);
		System.out.println(new StringBuilder(StringDecoder.xorDecode(""))
		.append(CommonUtil.formatDuration(System.currentTimeMillis() - ts))
		.toString());
		System.out.println(summary.toString());
	}

	public DiskSpeedTest(int fileSizeMb, int threadCount) {
		this.fileSizeMb = fileSizeMb;
		this.threadCount = threadCount;
		// Created here because runBenchmark adds every started thread to it.
		threads = new Vector<Thread>();
	}

}
