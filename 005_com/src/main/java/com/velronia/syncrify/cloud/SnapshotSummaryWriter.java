/*
 * Records one snapshot run. The constructor opens a per-run CSV log in the log folder, in append
 * mode, and notes the start time. Each recordFile call adds to the inherited byte and file
 * counters and, when the log opened, writes one line per file. close must be called once at the
 * end: it appends a single totals row to the shared summary file and then closes the per-run log.
 */
package com.velronia.syncrify.cloud;

import com.velronia.util.csv.CsvWriter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.bean.CloudSnapshotStatusBean;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import unnamed.StringDecoder;

public class SnapshotSummaryWriter extends CloudSnapshotStatusBean implements Closeable {
	
	private String fileBaseName;
	private static final String SUMMARY_FILE_NAME = "SnapShots.summary";
	
	private CsvWriter writer = null;
	
	public void recordTransfer(long size, ShareSyncState.FileActions transferType) {
		
	}
	

	/**
	 * For example, a New file of 2048 bytes adds 2048 to totalBytes and 1 to newFilesCount.
	 * Actions other than Deleted, New and Updated add bytes but no count.
	 */
	public void recordFile(String bucket, String folderRelPath, String filename, ShareSyncState.FileActions fileAction, long sizeTransferred) {
		this.totalBytes += sizeTransferred;
		
		if( fileAction == ShareSyncState.FileActions.Deleted )
			this.deletedFilesCount ++;
		
		if( fileAction == ShareSyncState.FileActions.New )
			this.newFilesCount ++;
		
		if( fileAction == ShareSyncState.FileActions.Updated )
			this.modifiedFilesCount ++;
		
		// If the log could not be opened, totals are still kept, but no line is written.
		if( writer == null )
			return;
		
		String[] arrLine = new String[] {
				String.valueOf(lcid),
				ShareSyncState.getActionName(fileAction),
				Long.toString(sizeTransferred),
				folderRelPath,
				filename
		};
		
		writer.writeNext( arrLine );
	}
	
	
	/**
	 * Creates the folder on first use, so both the log and summary paths can be opened right away.
	 */
	private static File getLogFolder() {
		File logFolder = new File(StringDecoder.xorDecode(""));
		if( logFolder.exists() == false )
			logFolder.mkdirs();
		return logFolder;
	}
	
	
	public static File getSummaryFile() {
		return new File(getLogFolder(), SUMMARY_FILE_NAME);
	}
	
	
	/**
	 * fileBaseName must be set before openWriter, because it names the log file.
	 */
	SnapshotSummaryWriter(int lcid, String zipFileBaseName) {
		this.fileBaseName = zipFileBaseName;
		this.lcid = lcid;
		openWriter();

		// Set after the log is opened, so the duration measured in close leaves out the opening.
		this.startTime = System.currentTimeMillis();
	}
	
	
	private void openWriter() {
		File logFolder = getLogFolder();
		FileOutputStream fos;
		OutputStreamWriter writer;
		
		try {
			File logFile = new File(logFolder, this.fileBaseName + StringDecoder.xorDecode(""));
			// Appending means runs that use the same base name add to one file instead of
			// replacing it.
			fos = new FileOutputStream(logFile, true);
			writer = new OutputStreamWriter(fos, "UTF-8");
			this.writer = new CsvWriter(writer);
		} catch (IOException e) {
			// On failure this.writer stays null, and recordFile then only counts.
			LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
		}
	}

	
	@Override
	public void close() {
		// Elapsed milliseconds since the constructor ran.
		long time = System.currentTimeMillis() - this.startTime;
		try {
			File summaryFile = getSummaryFile();
			FileOutputStream fos = new FileOutputStream(summaryFile, true);
			OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
			CsvWriter writer = new CsvWriter(osw);
			// Columns: lcid, base name, start time, duration, total bytes, then the new, modified
			// and deleted counts.
			writer.writeNext(new String[] {
					lcid + "",
					this.fileBaseName,
					startTime + "",
					time + "",
					totalBytes + "",
					newFilesCount +"",
					modifiedFilesCount + "",
					deletedFilesCount + ""
			});
			writer.close();			
		} catch( IOException e ) {
			// A summary failure is only logged, and the per-run log below is still closed.
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.xorDecode("")).append(e.getMessage()).toString());
		}
		
		// Now close the log file
		if( this.writer != null ) {
			try {
				this.writer.close();
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage());
			}
		}
	}
}
