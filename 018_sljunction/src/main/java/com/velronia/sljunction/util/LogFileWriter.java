/*
 * Keeps one append-mode writer per file name, created the first time that name is written to. The
 * single instance registers itself with the scheduled task manager as it is built. Each scheduled
 * run then pushes buffered lines to disk, and a terminating run also closes every writer.
 */
package com.velronia.sljunction.util;

import com.velronia.commons.exception.VelroniaException;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class is used to write log files. Writers are kept open per file name
 * and flushed whenever the scheduled task runs.
 */
public class LogFileWriter implements ScheduledTask {
    private Hashtable loggers;

    private static LogFileWriter singleton = null;

    private LogFileWriter() {
        loggers = new Hashtable();
        ScheduledTaskManager.getInstance().register(this);
    }

    private PrintWriter createFile(String fileName) throws VelroniaException {
        try {
            // Appending keeps existing log content, and auto-flush is off, so lines reach the file
            // only on flush.
            PrintWriter printWriter = new PrintWriter(new BufferedWriter(new FileWriter(fileName, true)), false);
            // Cached so later writes to the same name reuse this writer instead of reopening the
            // file.
            loggers.put(fileName, printWriter);
            return printWriter;
        }
        catch (IOException ex) {
            // The IOException is wrapped so callers handle a single exception type.
            throw new VelroniaException(ex.getMessage(), ex);
        }
    }

    public static LogFileWriter getInstance() {
        if (singleton == null) {
            singleton = new LogFileWriter();
        }
        return singleton;
    }

    public String getScheduledTaskName() {
        return "Log file Writer";
    }

    public void runScheduledTask(boolean programTerminating) {
        Enumeration elements = loggers.elements();
        while (elements.hasMoreElements()) {
            PrintWriter logFile = (PrintWriter) elements.nextElement();
            logFile.flush();
            if (programTerminating) {
                logFile.close();
            }
        }
    }

    /**
     * Synchronized so two threads writing to the same new name cannot both create and cache a
     * writer.
     */
    public synchronized void writeLog(String logString, String fileName) throws VelroniaException {
        PrintWriter logFile = (PrintWriter) loggers.get(fileName);
        if (logFile == null) {
            logFile = createFile(fileName);
        }

        logFile.println(logString);
    }
}
