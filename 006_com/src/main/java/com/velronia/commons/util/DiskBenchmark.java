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

public class DiskBenchmark {

    public int sizeMb = 8; // Mb. One Mb = 1024 * 1024 bytes = 1048576 bytes. Maximum amount of data written per trial.
    private StringBuffer log; // Collects log messages, may be null
    private List<TrialResult> trials = new Vector<TrialResult>();
    public int repeats = 5; // Trials per thread
    private List<Thread> threads = new Vector<Thread>();
    private byte[] buffer;
    private String lineSeparator = "\r\n";
    private static final String empty = "";
    public static abstract class Summary {
        public long avgTime = 0; // Mean write rate over all trials, in bytes per millisecond
        public long maxTime = 0; // Highest write rate of a single trial
        public long minTime = 0; // Lowest write rate of a single trial
        public long totalTime = 0; // Total data written across all trials, for all threads.
        public int trialCount = 0; // Total number of trials across all threads.
        public int failedCount = 0; // Failed trials.
        public int pageCount = 0; // Number of threads.
        public abstract String toString();
    }
    public static abstract class TrialResult { // Result for a single trial.
        public long elapsedMillis = 0; // Time taken by the trial.
        public long bytes = 0; // Number of bytes to write.
        public int threadId = 0; // Thread Id
        public int attempt = 0; // The index of the trial.
        public boolean complete = false; // true if the bytes read back match the bytes to write.
        public long bytesRead = 0; // Number of bytes read back, or a negative error code
        public abstract long rate(); // Average bytes written per millisecond.
    }

    /**
    *
     * @param file directory to write the test file into
     * @param threadid Thread id
     * @param attempNo Index of the trial
    */
    private TrialResult timeWrite(File file, int threadid, int attempNo) {
        long bytes = IoUtil.randomInt(1, this.sizeMb) * 1024L * 1024; // Max of sizeMb
        long begin = System.currentTimeMillis();
        long bytesWritten = writeAndReadBack(file, bytes, threadid);
        long timeTakenOnTrial = System.currentTimeMillis() - begin;

        TrialResult result = new TrialResult() {
            public long rate() {
                if (this.elapsedMillis == 0) {
                    return this.bytes;
                } else {

                    // bytes per millisecond
                    return this.bytes / (this.elapsedMillis);
                }//ef;
            }//end rate
        };

        result.elapsedMillis = timeTakenOnTrial;
        result.bytes = bytes;
        result.complete = bytes == bytesWritten;
        result.bytesRead = bytesWritten;
        return result;
    }//end timeWrite();

    private Summary summarize(int pages) {
        Summary summary = new Summary() {

            public String toString() {
                StringBuilder sb = new StringBuilder(unnamed.I.d("")).append(this.pageCount).append(
                unnamed.I.d("")).append(this.trialCount).append(
                unnamed.I.d("")).append(this.failedCount).append(
                unnamed.I.d("")).append(this.avgTime).append(
                unnamed.I.d("")).append(this.maxTime).append(
                unnamed.I.d("")).append(this.minTime).append(
                unnamed.I.d("")).append(IoUtil.formatBytes(this.totalTime));

                return sb.toString();
            }
        };

        summary.pageCount = pages;
        summary.trialCount = this.trials.size();
        summary.failedCount = 0;
        long avgTimeForAllTrials = 0;
        long maxTime = 0;
        long minTime = Long.MAX_VALUE;
        // Get summary statistics
        for (int i = 0; i < this.trials.size(); i++) {
            if (trials.get(i).complete == false) {
                summary.failedCount++;
            }
            long rate = this.trials.get(i).rate();
            avgTimeForAllTrials += rate;
            if (maxTime < rate) {
                maxTime = rate;
            }
            if (minTime > rate) {
                minTime = rate;
            }
            summary.totalTime = summary.totalTime + this.trials.get(i).bytes;
        }//efor
        summary.maxTime = maxTime;
        summary.minTime = minTime;
        if (this.trials.size() > 0) {
            summary.avgTime = avgTimeForAllTrials / this.trials.size();
        }
        return summary;
    }

    /**
    * Writes a file of the given size into dir, reads it back and deletes it.
    * Returns the number of bytes read back, -1 if writing failed,
    * -2 if the file was not found for reading, -3 if reading failed.
     */

    private long writeAndReadBack(File dir, long bytes, int tid) {
        String fname = IoUtil.randomString(20).concat(empty).concat(tid + empty).concat(unnamed.I.d(""));
        long written = 0;
        OutputStream out = null;
        int start = IoUtil.randomInt(0, (this.buffer.length - 1));
        File writeToFile = new File(dir, fname);
        try {
            out = new BufferedOutputStream(new FileOutputStream(writeToFile));
            int index = start;
            for (int i = 0; i < bytes; i++) {
                if (index >= this.buffer.length) { // Reset to zero
                    index = 0;
                }
                out.write(buffer[index++]);
                written++;
            }//efor i
        } catch (FileNotFoundException efn) {
            logMessage(efn.getMessage());
            return -1;
        } catch (IOException ef) {
            logMessage(unnamed.I.d("") + fname + unnamed.I.d("") + written + unnamed.I.d("") + ef.getMessage());
            return -1;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ef) {
                    logMessage(unnamed.I.d("") + fname + unnamed.I.d("") + ef.getMessage());
                }//etry
            }//fi
        }//yrt;
        long readBack = 0;
        InputStream in = null;
        try {
            // Read back as well
            in = new BufferedInputStream(new FileInputStream(writeToFile));
            int b = -1;// Returns the next byte of data, or -1 if the end of the stream is reached.
            while ((b = in.read()) != -1) {
                readBack++;
            }
        } catch (FileNotFoundException efn) {
            logMessage(unnamed.I.d("") + efn.getMessage());
            return -2;
        } catch (IOException ef) {
            logMessage(unnamed.I.d("") + ef.getMessage());
            return -3;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ef) {
                    logMessage(unnamed.I.d("") + fname + unnamed.I.d("") + ef.getMessage());
                }
            }
        }//yrt
        // Remove the file after a successful read
        if (!writeToFile.delete()) {
            logMessage(unnamed.I.d("") + writeToFile.getAbsolutePath());
        }
        return readBack;
    }

    private void awaitThreads() {
        boolean threadsComplete = false;
        while (!threadsComplete) {
            int completeStatus = 0;
            for (int i = 0; i < this.threads.size(); i++) {
                if (this.threads.get(i).isAlive()) {
                    completeStatus++;
                }
            }//i
            if (completeStatus == 0) {
                threadsComplete = true;
                break;
            } else {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ef) {
                }//etry
            }//fi
        }//ewhile;
    }

    private synchronized void logMessage(String s) {
        if (this.log != null) {
            this.log.append(s).append(lineSeparator);
        }
        LoggingFW.log(10000, empty, s);
    }

    public DiskBenchmark(int mb, int repeat) {
        this.sizeMb = mb;
        this.repeats = repeat;
    }

    public Summary benchmark(File dir, int ferryBufferSize, StringBuffer log) {

        this.log = log;

        fillBuffer();
        for (int i = 0; i < ferryBufferSize; i++) {
            final int tid = i + 1;
            Runnable r = new Runnable() {

                public void run() {
                    int trial = 1;
                    while (trial <= DiskBenchmark.this.repeats) {
                        TrialResult timedTrial = timeWrite(dir, tid, trial++);
                        DiskBenchmark.this.trials.add(timedTrial);
                    }//ewhile;
                }//end run thread;
            };

            Thread thrd = new Thread(r);
            this.threads.add(thrd);
            thrd.start();
        }//efor i

        //Wait for threads to be complete
        awaitThreads();
        return summarize(ferryBufferSize);
    }

    private void fillBuffer() {
        this.buffer = new byte[1024 * 1024];
        for (int i = 0; i < this.buffer.length; i++) {
            buffer[i] = (byte)IoUtil.randomInt(1, 254); // Just need a good orgy of random bytes
        }//efor;
    }

    public static void main(String[] a) {
        int mb = 25;
        int repeat = 5;
        DiskBenchmark db = new DiskBenchmark(mb, repeat);
        File dir = new File(unnamed.I.d(""));
        dir.mkdirs();
        long start = System.currentTimeMillis();
        System.out.println(unnamed.I.d("") + IoUtil.systemInfo());
        Summary s = db.benchmark(dir, 4, null);
        long millis = System.currentTimeMillis() - start;
        System.out.println(unnamed.I.d("") + IoUtil.formatDuration(millis));
        System.out.println(s.toString());
    }

    public void setLineSeparator(String lineSeparator) {
        this.lineSeparator = lineSeparator;
    }
}//end DiskBenchmark
