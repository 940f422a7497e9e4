package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.watchdog.ScheduledTask;
import com.velronia.commons.util.watchdog.Watchdog;

import unnamed.StringDecoder;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

public class FileLogWriter implements ScheduledTask {

	private Hashtable<String, PrintWriter> writers;
	private static FileLogWriter instance;
	
	static {
		instance = null;		
	}
	
	private FileLogWriter () {
		this.writers = new Hashtable<String, PrintWriter> ();
		Watchdog.getInstance().addTask (this);
	}
	
	public static FileLogWriter getInstance () {
		if (instance == null) {
			instance = new FileLogWriter ();
		}
		return instance;
	}
	
	/**
	 * Flushes the streams to the underlying files. This method does nothing if
	 * there are no writers attached
	 */
	public void flushWriters () {
		runScheduledTask (false);
	}
	
	/**
	 * Opens an underlying file and returns a writer to the file. A writer created
	 * in this method is kept in the list of writers that the scheduled task
	 * flushes to the underlying files on a regular basis
	 * @param filePath The full path to the file
	 * @return A PrintWriter that can be used to write to the file. The underlying
	 * stream is flushed on a regular basis via a scheduled task
	 * @throws VelroniaException Wrapper of IOException 
	 */
	private PrintWriter openWriter (String filePath) 
	throws VelroniaException {
		PrintWriter writer;
		
		try {
			writer = new PrintWriter (new BufferedWriter (new FileWriter (filePath, true)), false);
			this.writers.put (filePath, writer);
		} catch (IOException e) {
			throw new VelroniaException (e.getMessage (), e);
		}	
		return writer;
	}
	
	/**
	 * Writes a line to the underlying file
	 * @param line Line to be written, the method will automatically add the system
	 * dependent character(s) needed for the new line appended to the end
	 * @param filePath The full path to the file, it is opened for appending if needed
	 * @throws VelroniaException If the file cannot be opened
	 */
	public synchronized void writeLine (String line, String filePath) 
	throws VelroniaException {

		PrintWriter writer;
		
        if ((writer = this.writers.get (filePath)) == null) {
        	writer = openWriter (filePath);
        } 
        writer.println (line);
	}
	

	/**
	 * This routine is called from the watchdog thread. This routine flushes all the
	 * underlying streams to the files and if necessary, closes them as well
	 * @param closeBeforeLeaving If true then all the streams will be closed as well, 
	 * otherwise only a flush is called
	 */
	@Override
	public void runScheduledTask (boolean closeBeforeLeaving) {
	
		Enumeration<PrintWriter> daReturn = this.writers.elements();
		PrintWriter toW;
		
		/* Loop through all the registered writers */
		while (daReturn.hasMoreElements()) {
			toW = daReturn.nextElement();
			toW.flush();

			if (closeBeforeLeaving) {
				toW.close ();
			}			
		}
	}

	/**
	 * Returns the name of this scheduled task
	 */
	@Override
	public String getScheduledTaskName () {
		return StringDecoder.decode("");
	}

	
	
}
