package com.velronia.commons.app;

import com.velronia.commons.contract.TailViewer;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.CircularArray;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.MatchingEngine;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;

/**
 * This class will continually read a file and focus mostly on the last few
 * lines.
 * 
 */
public class TailContinuously implements TailViewer {

	/**
	 * This method will read a file and continuously keep check for more data in
	 * the file and display it on the console.
	 * 
	 * @param arg
	 */
	public static void main(String[] arg) {
		if ( arg.length == 0 ) {
			System.out.println("File name is missing: ");
			return;
		}
		File f = new File(arg[0]);
		TailContinuously fileWatcher = new TailContinuously();
		int linesToKeep = 30;
		// The instance is its own viewer, so each batch is printed to the console.
		fileWatcher.performTail(fileWatcher, f, linesToKeep);
	}


	private int refreshRate = 1000; // In milliseconds
	private String filter = null;
	private boolean valid = false;
	private boolean abortWatch = false;

	private LineNumberReader oneLineReader = null;

	public void abortWatching() {
		abortWatch = true;
	}

	public String getFilter() {
		return filter;
	}

	/**
	 * @return the refreshRate
	 */
	public int getRefreshRate() {
		return refreshRate;
	}

	/**
	 * This is the main method that performs the online, continuous viewing of
	 * the file.
	 * 
	 * @param viewer
	 * @param inputFile
	 * @param linesToDisplay
	 */
	public void performTail(TailViewer viewer, File inputFile, int linesToDisplay) {
		// Reset so that an abortWatching() call made before this run does not stop it at once.
		abortWatch = false;

		FileReader fReader = null;
		String inputFileName = inputFile.getAbsolutePath();

		try {
			fReader = new FileReader(inputFile);

			CircularArray cArray = new CircularArray(linesToDisplay);
			long fileLength = inputFile.length();
			// Only roughly the last 32000 characters of a large file are read at start, so the
			// first batch shows recent lines rather than the whole history. The first line read
			// after the skip may begin partway through a line.
			if ( fileLength > 32000 ) {
				fReader.skip(fileLength - 32000);
			}
			oneLineReader = new LineNumberReader(fReader);

			long iterationNumber = 0;
			while ( true ) {
				if ( abortWatch == true )
					break;

				String oneLine = oneLineReader.readLine();
				valid = true;
				// A null line means the current end of the file was reached. The reader keeps its
				// position, so later reads pick up data appended since.
				if ( oneLine == null ) {

					StringBuffer t = new StringBuffer(1024);
					for ( int i = 0; i < cArray.getArraySize(); i++ ) {
						t.append(cArray.get(i)).append("\r\n");
					}
					// Trimming drops the trailing CRLF. A batch that is empty or all whitespace is
					// not sent, and iterationNumber does not advance.
					String resultData = t.toString().trim();

					if ( resultData.length() > 0 ) {
						// A viewer returning false stops the watch and leaves isValid() false.
						if ( viewer.processTail(resultData, iterationNumber) == false ) {
							valid = false;
							break;
						}
						iterationNumber++;
						// A fresh buffer after each delivered batch means the next batch holds
						// only lines read after this one.
						cArray = new CircularArray(linesToDisplay);
					}

					// Wait before checking the file for more data
					try {
						Thread.sleep(refreshRate);
					}
					catch (InterruptedException e) {
						// An interrupt ends the watch like an abort.
						break;
					}

				} else {
					// A null or whitespace-only filter keeps every line.
					if ( filter == null || filter.trim().length() == 0 ) {
						cArray.push(oneLine);
					} else {
						if ( MatchingEngine.search(oneLine, filter) ) {
							cArray.push(oneLine);
						}
					}
				}
			}
		}
		catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		catch (InvalidInputException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		finally {
			try {
				if ( fReader != null ) {
					LoggingFW.log(10000, this, "Closing: " + inputFileName);
					fReader.close();
				}
			}
			catch (IOException e) {
				LoggingFW.log(40000, this, "Unable to close file reader for: " + inputFileName);
			}
		}
	}

	public boolean processTail(String data, long iterationNumber) {
		System.out.println(data);
		return true;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	/**
	 * @param refreshRate
	 *            the refreshRate to set
	 */
	public void setRefreshRate(int refreshRate) {
		this.refreshRate = refreshRate;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public boolean isValid() {
		return valid;
	}
}
