/*
 * Keeps one appending, buffered PrintWriter per file name in a table, created on the first
 * writeLog for that name and reused for every later write to it. The single instance registers
 * itself with ScheduledTaskManager when built, and runScheduledTask flushes every writer, also
 * closing them when told the program is terminating. Since the writers do not flush on println,
 * written lines sit in memory until flushAll, the scheduled task or a full buffer pushes them out.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.ScheduledTaskManager;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * <p>
 * Keeps several printwriters ready for quick writes to file. If other
 * files of interest get opened in or out of the scope of the class, then
 * they won't use the benefits of this class.
 */
public class QuickFileWriter implements ScheduledTask {

    /**
     * Built on the first getInstance call; the private constructor stops other code from creating
     * more instances.
     */
    private static QuickFileWriter singleton = null;
    /**
     * Keyed by the exact fileName string given to writeLog, so two different spellings of one path
     * get two separate writers.
     */
    private Hashtable<String, PrintWriter> loggers = new Hashtable<String, PrintWriter>();

    private QuickFileWriter() {
        ScheduledTaskManager.getInstance().register(this);
    }

    private PrintWriter createFile(final String fileName) throws VelroniaException {
        PrintWriter printWriter;
        try {
            // The true argument appends to any existing file content; autoflush false means
            // println only fills the buffer.
            printWriter = new PrintWriter(new BufferedWriter(new FileWriter(fileName, true)), false);
            loggers.put(fileName, printWriter);
            return printWriter;
        } catch (final IOException ex) {
            // The IOException is wrapped and passes up through writeLog to its caller.
            throw new VelroniaException(ex.getMessage(), ex);
        }
    }

    public void flushAll() {
        // Passing false flushes every writer without closing it, so later writes still work.
        runScheduledTask(false);
    }

    public static QuickFileWriter getInstance() {
        if (singleton == null) {
            singleton = new QuickFileWriter();
        }

        return singleton;
    }

    public String getScheduledTaskName() {
        return "Quick file Writer";
    }

    /* (non-Javadoc)
     * @see com.velronia.commons.util.scheduler.ScheduledTask#runScheduledTask(boolean)
     */
    public void runScheduledTask(final boolean programTerminating) {
        final Enumeration<PrintWriter> elements = loggers.elements();
        while (elements.hasMoreElements()) {
            final PrintWriter logFile = elements.nextElement();
            logFile.flush();
            if (programTerminating) {
                logFile.close();
            }
        }
    }

    /**
     * Synchronized so two callers writing to a new file name do not both create a writer for it.
     */
    public synchronized void writeLog(final String logString, final String fileName) throws VelroniaException {
        PrintWriter logFile = loggers.get(fileName);

        if (logFile == null) {
            logFile = createFile(fileName);
        }

        logFile.println(logString);
    }
}
