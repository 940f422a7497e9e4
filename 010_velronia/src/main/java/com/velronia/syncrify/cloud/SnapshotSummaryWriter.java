package com.velronia.syncrify.cloud;

import com.velronia.commons.csv.CsvWriter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.bean.CloudSnapshotStatusBean;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Class that collects file sync activities occurred during any given run
 * 
 */
public class SnapshotSummaryWriter extends CloudSnapshotStatusBean implements Closeable {
	/** Used to write values into the details file */
	private CsvWriter writer = null;

	/** Name of the summary file that maintain status of all snapshots **/
	private static final String SUMMARY_FILE_NAME = "SnapShots.summary";

	/** Name of the snapshot **/
	private String snapshotName;

	/**
	 * Returns summary file
	 */
	public static File getSummaryFile() {
		File summaryFile = new File(getSummaryDirectory(), SUMMARY_FILE_NAME);

		return summaryFile;
	}

	public void recordFileAction(String relFileName, String absFileName, String lmd, FileSyncTask.FileActions fa, long size) {
		totalBytes += size;

		if (fa == FileSyncTask.FileActions.Deleted) deletedFilesCount++;
		if (fa == FileSyncTask.FileActions.New) newFilesCount++;
		if (fa == FileSyncTask.FileActions.Updated) modifiedFilesCount++;

		// Details are only written when the details file could be opened
		if (writer == null) return;

		String lines [] = new String[]{
				""+lcid,
				FileSyncTask.toActionString(fa),
				""+ size,
				absFileName,
				lmd};

		writer.writeRow(lines);
	}

	/**
	 * Appends this run's totals to the summary file and closes the details file 
	 */
	@Override
	public void close() {
		{
			try {
				/// Append a line to the summary file and close it 
				long duration = System.currentTimeMillis() - startTime;

				File summaryFile = getSummaryFile();

				FileOutputStream outputStream = new FileOutputStream(summaryFile, true);
				Writer outputWriter = new OutputStreamWriter(outputStream, "UTF-8");
				CsvWriter summaryWriter = new CsvWriter(outputWriter);
				String line[] = new String[]{
						"" + lcid,
						snapshotName,
						"" + startTime,
						"" + duration,
						"" + totalBytes,
						"" + newFilesCount,
						"" + modifiedFilesCount,
						"" + deletedFilesCount};

				summaryWriter.writeRow(line);

				summaryWriter.close();
			} catch (IOException e) {
				LoggingFW.log(40000, this, unnamed.G.L("") + e.getMessage()); 
			}
		}


		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				LoggingFW.log(40000, this, unnamed.G.L("") + e.getMessage()); 
			}
		}
	}

	/**
	 * @return The directory holding the summary files, created if missing. 
	 */
	private static File getSummaryDirectory() {
		File file = new File(unnamed.G.L(""));  

		if (!file.exists()) file.mkdirs();

		return file;
	}


	private void openWriter() {
		File file = getSummaryDirectory();

		try {
			File summaryFile = new File(file, snapshotName + unnamed.G.L("")); 

			FileOutputStream outputStream = new FileOutputStream(summaryFile, true);
			Writer outputWriter = new OutputStreamWriter(outputStream, "UTF-8");
			writer = new CsvWriter(outputWriter);
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.G.L(""));
		}
	}

	SnapshotSummaryWriter(int lcid, String snapshotName) {
		this.snapshotName = snapshotName;
		this.lcid = lcid;

		openWriter();

		startTime = System.currentTimeMillis();
	}

	public void onFileAction(long size, FileSyncTask.FileActions action) {
		// intentionally does nothing
	}
}
