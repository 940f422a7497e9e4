/*
 * Generates fake log traffic: a LogSimulator holds a format mode, a target file and size and delay
 * limits, and generateLog repeatedly asks nextEntry for one line in that mode and appends it to
 * the file. start2 hands the simulator to an OwnerRunnable on a new thread. The static word tables
 * below are the only source of the random text in modes 1 and 3.
 */
package com.velronia.syntail.support;

import com.velronia.commons.util.TimeFormatter;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;

/**
 * Writes randomly generated log entries to a file.
 */
public final class LogSimulator {

    /**
     * Request paths for mode 1 lines; four of the 32 entries are styles.css, so that name turns up
     * more often than any other.
     */
    static String[] fileNames = {
            "index.htm"     , "default.htm" , "home.htm"    , "products.htm", "services.htm",
            "contact.htm"   , "backgrd.png" , "line.png"    , "bullet.png"  , "table.png",
            "p1.png"        , "p2.png"      , "p3.png"      , "emp.png"     , "scroll.png",
            "okay.png"      , "cancel.png"  , "bluebar.png" , "redbull.png" , "coke.png",
            "pepsi.png"     , "styles.css"  , "styles.css"  , "styles.css"  , "styles.css",
            "products.png"  , "camera.png"  , "car.png"     , "rubber.png"  , "honda.png",
            "corolla.png"   , "buick.png"};

    static String[] levels = {"DEBUG", "WARN ", "ERROR", "INFO "};

    static String[] messages = {
        "User successfully logged in",
        "Message received from client",
        "System running low on memory",
        "System running out of disk space",
        "Unable to send TCP/IP request to the back-end server",
        "Session timed out",
        "Unable to start the HTTP server.",
        "SMTP server is not responding",
        "Email sent to the administrator"
    };

    /**
     * Thread labels printed in mode 3 lines; no real threads are named here.
     */
    static String[] threadNames = {"Thread01", "Thread02", "Thread03", "Thread04"};

    /**
     * Chooses the line format in nextEntry: 1, 2 or 3; any other value makes every line the text
     * null.
     */
    int mode = 0;
    File logFile = null;
    /**
     * Upper bound in bytes, 10,485,760, on the file's length on disk before generateLog starts it
     * over.
     */
    long maxFileSize = 1024 * 1024 * 10; // 10 megs
    /**
     * Bounds in milliseconds for the random pause between two lines.
     */
    int maxDelay = 2000;
    int minDelay = 30;

    private boolean stopped = false;

    public LogSimulator (int mode, File logFile) {
        this.mode = mode;
        this.logFile = logFile;
    }

    /**
     * Returns a random IP address in the format <code>111.222.333.444</code>
     *
     * @return An IP address as a String
     */
    static String randomIp() {
        return TimeFormatter.pad(TimeFormatter.randomNumber(10, 254) + "." + TimeFormatter.randomNumber(10, 254) + "." + TimeFormatter.randomNumber(10, 254) + "." + TimeFormatter.randomNumber(10, 254), 16, ' ');
    }

    /**
     * Starts a separate thread that writes simulated entries to the log file.
     */
    public final void start2() {
        OwnerRunnable ownerRunnable = new OwnerRunnable(this);
        Thread monitorThread = new Thread(ownerRunnable);
        monitorThread.start();
    }

    /**
     * Appends random entries to the log file of the given simulator in an endless loop,
     * starting the file over once it grows beyond the maximum size.
     *
     * @param simulator Simulator whose settings and file are used.
     */
    static void generateLog(LogSimulator simulator) {
        try {
            // Opening a PrintWriter on a File creates it or empties an existing one, so each run
            // begins with an empty log.
            PrintWriter writer = new PrintWriter(simulator.logFile);
            while (true) {
                // Reads the size from disk; this works only because each line is flushed right
                // after it is written.
                if (simulator.logFile.length() > simulator.maxFileSize) {
                    // The writer is closed before the delete so the file is not still held open,
                    // and the new writer then creates it again empty.
                    writer.close();
                    simulator.logFile.delete();
                    LoggingFW.log(20000, simulator, "Deleting " + simulator.logFile.getAbsolutePath());
                    writer = new PrintWriter(simulator.logFile);
                }
                writer.println(simulator.nextEntry());
                writer.flush();
                // The loop has no exit condition; it ends only if the file cannot be opened or the
                // sleep is interrupted.
                Thread.sleep(TimeFormatter.randomNumber(simulator.minDelay, simulator.maxDelay));
            }
        } catch (FileNotFoundException e) {
            LoggingFW.log(40000, simulator,
                    "Unable to create log file: " + simulator.logFile.getAbsolutePath() + ", " + e.getMessage());
        } catch (InterruptedException e) {
            LoggingFW.log(40000, simulator, e.getMessage());
        }
    }

    /**
     * Builds one log line in the format selected by the mode:
     * 1 = web server access log, 2 = plain text, 3 = application log.
     *
     * @return The log line, or null for an unknown mode.
     */
    private String nextEntry() {
        String separator = " ";
        if (mode == 1) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(randomIp()).append(separator);
            buffer.append("-").append(separator);
            buffer.append(DateFormat.getDateInstance(DateFormat.SHORT).format(new Date())).append(separator);
            buffer.append(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date())).append(separator);
            buffer.append("W3CSVC1").append(separator);
            buffer.append(TimeFormatter.randomNumber(100, 1000)).append(separator);
            buffer.append(TimeFormatter.randomNumber(20, 200000)).append(separator);
            buffer.append(TimeFormatter.randomNumber(200, 2000000)).append(separator);
            buffer.append(200).append(separator);
            // Takes GET or POST according to whether a random number is even.
            buffer.append(TimeFormatter.randomNumber(0, 10) % 2 == 0 ? "GET" : "POST").append(separator);
            // The upper bound of length - 1 keeps the index inside the array.
            buffer.append(fileNames[TimeFormatter.randomNumber(0, fileNames.length - 1)]).append(separator);
            return buffer.toString();
        } else if (mode == 2) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(DateFormat.getDateInstance(DateFormat.SHORT).format(new Date())).append(separator);
            buffer.append(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date())).append(separator);
            buffer.append(TimeFormatter.randomString(5)).append(separator);
            buffer.append(TimeFormatter.randomString(5)).append(separator);
            buffer.append(TimeFormatter.randomString(20)).append(separator);
            return buffer.toString();
        } else if (mode == 3) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("[").append(levels[TimeFormatter.randomNumber(0, levels.length - 1)]).append("]").append(separator);
            buffer.append(DateFormat.getDateInstance(DateFormat.SHORT).format(new Date())).append(separator);
            buffer.append(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date())).append(separator);
            buffer.append(threadNames[TimeFormatter.randomNumber(0, threadNames.length - 1)]).append(separator);
            buffer.append(randomIp()).append(separator);
            buffer.append(messages[TimeFormatter.randomNumber(0, messages.length - 1)]).append(separator);
            return buffer.toString();
        }
        // Reached when mode is not 1, 2 or 3; println then writes the text null.
        return null;
    }
}
