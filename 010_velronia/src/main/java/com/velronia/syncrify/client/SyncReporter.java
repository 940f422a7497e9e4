package com.velronia.syncrify.client;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.net.MalformedURLException;
import java.util.Hashtable;

/**
 * Class to generate report at the end of a file backup session. It reads the
 * contents of the report files and processes the information such that the desired
 * detail can be shown in the report.  Report can include all files or can 
 * include only those files that had some sort of errors.
 * 
 */
public class SyncReporter {
	private static final String EMPTY = "";

	/**
	 * This method reads the raw report records and builds the statistics and the
	 * text of the report.
	 * 
	 * @param syncSource Source whose transfer details are added to the report when not null
	 * @param startTime Selects the summary message and whether the prefix line is added
	 * @param reportFile File holding the raw report records, may be null
	 * @param startedAt The start time of the backup session in milliseconds since 1970
	 * @param endTime The end time of the backup session in milliseconds since 1970
	 * @param skipUnchanged Flag indicating whether records of type 2 are left out
	 * @param saveOption A value of 1 adds the column titles to the report
	 * @param laconic Flag indicating whether the detail of the files without errors is left out
	 * @return The collected statistics along with the report text
	 */
	BackupStats buildReport(SyncSource syncSource, int startTime, File reportFile, long startedAt, long endTime, boolean skipUnchanged, int saveOption, boolean laconic) {
		BackupStats processed = new BackupStats();
		long elapsedTime = endTime-startedAt;
		
		long filesNew = 0;
		long filesRemoved = 0;		
		long filesSkipped = 0;

		long bytesProcessed = 0;
		long bytesScanned = 0;		
		String prefix = EMPTY;

		// Line added after the header
		if (startTime == -1 || startTime > 0) {
			prefix =  Localizer.getInstance().getMessage(unnamed.G.L(""))+"\r\n";
		}
		
		boolean hasErrors = false;

		String NL = "\r\n";
		StringBuffer labels = new StringBuffer();
		StringBuffer report = new StringBuffer();

		if (saveOption == 1) {
			// Column titles are only added for this save option
			StringBuffer buf = new StringBuffer(1024);
			buf.append(unnamed.G.L(""))
			.append(unnamed.G.L(""))
			.append(unnamed.G.L(""))
			.append(unnamed.G.L(""))
			.append(unnamed.G.L(""));

			processed.title = FileUtil.formatTitle(buf.toString());
			String s = FileUtil.padLine(EMPTY, 75, '-');
			report.append(s).append(NL).append(processed.title).append(NL);
			report.append(s).append(NL).append(NL);
		}
		long filesOk = 0;
		long filesWithErrors = 0;
		long filesChanged = 0;
		DataInputStream dis;

		if (reportFile != null) {
			try {
				dis = new DataInputStream(new BufferedInputStream( new FileInputStream(reportFile)));
				String line;
				while (true) {
					try {
						if ((line = dis.readUTF()) != null) {
							TypedRecord record = new TypedRecord();
							if ( !record.parse(line)) {
								continue;
							}

							if (skipUnchanged && record.getType() == 2 ) {
								// User has chosen not to see the files that are already on the other side i.e. skipped files
								continue;
							}

							if(record.getType() == 1 ) {
								filesNew++;
							}

							if (record.getType() == 4 ) {
								filesSkipped++;
							}

							
							if (record.getType() == 8 ) {
								filesRemoved++;
							}
							
							if (record.getType() == 5) {
								filesRemoved++;
							}
												
							if ( record.getType() == 3) {
								filesChanged++;
							}
							
							if ( (record.getType() == 6) || (record.getType() == 7)) {
								// Locked records count as errors
								hasErrors = true;
								labels.append(record.describeType()).append(unnamed.G.L("")).append(record.getName()).append(NL);
								filesWithErrors++;
							} else if (record.getType() == 0) {
								LoggingFW.log(30000, this, CounterState.getInstance().getValueString() + unnamed.G.L("") + record.toString() );
								
							} else {
								// Show the detail records if the lengthy format is chosen
								if (!laconic) {
									labels.append(record.getName()).append(unnamed.G.L("")).append(record.describeType());									
									labels.append(unnamed.G.L("")).append(record.getTimestamp()).append(unnamed.G.L("")).append(NL);
								}
								filesOk++;
							}

							bytesProcessed+= record.getTimestamp();
							if (record.getSize() < record.getTimestamp()) {
								LoggingFW.log(10000, EMPTY, CounterState.getInstance().getValueString()+ unnamed.G.L("") + record.getName() + unnamed.G.L("") + record.getSize()+unnamed.G.L("")+record.getTimestamp());
							}
							bytesScanned+= (record.getSize()- record.getTimestamp());
							processed.bytesScanned+= record.getSize();

						}
					} catch (EOFException eof) {
						break;
					}
				}

				dis.close();
			} catch (Throwable e) {
				LoggingFW.log(40000, this, CounterState.getInstance().getValueString()+ e.getMessage(), e);
			}
		}

		processed.startTime = FileUtil.formatTime(startedAt);
		processed.endTime = FileUtil.formatTime(endTime);
		
		processed.duration = FileUtil.formatDuration(elapsedTime);

		processed.note = EMPTY;

		// Summary line with the start time and the duration
		if (startTime >= 0) {
			if (hasErrors) {
				report.append(Localizer.getInstance().format(unnamed.G.L(""), processed.startTime));
				processed.note = EMPTY;
			} else {
				report.append(Localizer.getInstance().format(unnamed.G.L(""), processed.startTime));
				processed.note = EMPTY;
			}
		} else {
			report.append(Localizer.getInstance().format(unnamed.G.L(""), processed.startTime));
			processed.note = EMPTY;
		}
		report.append(" ").append(Localizer.getInstance().format(unnamed.G.L(""), processed.duration));

		// Insert a blank line
		report.append(NL);
		processed.header = report.toString();
		report.append(prefix).append(NL);

		// Insert a blank line
		labels.append(NL).append(EMPTY).append(NL);

		report.append(Localizer.getInstance().format(unnamed.G.L(""), FileUtil.formatNumber(bytesProcessed))).append(NL);
		report.append(Localizer.getInstance().format(unnamed.G.L(""), FileUtil.formatNumber(bytesScanned))).append(NL);
		report.append(Localizer.getInstance().format(unnamed.G.L(""), filesOk)).append(NL);
		report.append(Localizer.getInstance().format(unnamed.G.L(""), filesWithErrors)).append(NL);
		report.append(Localizer.getInstance().format(unnamed.G.L(""), filesSkipped)).append(NL);
		report.append(Localizer.getInstance().format(unnamed.G.L(""), filesNew)).append(NL);
		report.append(Localizer.getInstance().format(unnamed.G.L(""), filesChanged)).append(NL);
		report.append(Localizer.getInstance().format(unnamed.G.L(""), filesRemoved)).append(NL);

		// Add the transfer details of the source, if any
		if ( syncSource != null ) {
			report.append(NL);
			ServerClient client = new ServerClient();
			// Try to see if we can find some transfer
			TransferStatus status = client.fetchTransfer(syncSource.getServerUrl(), syncSource.getUsername(), syncSource.getPassword(), syncSource.getProfileId());
			if ( status!= null) {
				if (status.bytesTotal > 0 ) {
					report.append(Localizer.getInstance().format(unnamed.G.L(""), 
							FileUtil.formatNumber(status.elapsedMillis) + "" + FileUtil.formatNumber(status.bytesTotal)	)).append(NL);
				} else {
					report.append(Localizer.getInstance().format(unnamed.G.L(""), FileUtil.formatNumber(status.elapsedMillis))	).append(NL);
				}

				// Negative values are left out of the report
				if (status.bytesDone >= 0 ) {
					report.append(Localizer.getInstance().format(unnamed.G.L(""), FileUtil.formatNumber(status.bytesDone))	).append(NL);
					processed.bytesExpected = status.bytesDone;
				}

				// Let's store this information in our object
				processed.bytesTransferred = status.bytesTotal;
				processed.millisTransferred = status.elapsedMillis;
			}
		}

		report.append(NL);

		// We are done with the stats of detail entries. 
		processed.report = report.toString();
		processed.label = labels.toString();

		processed.setFlagged(hasErrors);
		processed.filesOk = filesOk;
		processed.filesWithErrors = filesWithErrors;
		processed.filesNew = filesNew;
		processed.filesChanged = filesChanged;
		processed.filesRemoved = filesRemoved;
		processed.filesSkipped = filesSkipped;
		processed.bytesProcessed = bytesProcessed;

		return processed;
	}

	/**
	 * This method takes the backup statistics along with the template and merges them
	 * into the message stored in the statistics.
	 * 
	 * @param syncSource Synchronization source 
	 * @param startTime Passed on from the caller
	 * @param reportFile Passed on from the caller
	 * @param startedAt Passed on from the caller
	 * @param endTime Passed on from the caller
	 * @param skipUnchanged Passed on from the caller
	 * @param saveOption Passed on from the caller
	 * @param laconic Flag indicating whether only the files with errors are detailed
	 * @param processed Statistics built by buildReport
	 */
	private void renderReport(SyncSource syncSource, int startTime, File reportFile,
			long startedAt, long endTime, boolean skipUnchanged, int saveOption,
			boolean laconic, BackupStats processed) {

		ServerClient client = new ServerClient();
		// Get the template for the source
		String template = client.fetchStatusXml(syncSource.getServerUrl());
		if (template==null) {
			return;
		}

		// Store all the replace values in a hash table that we will pass to template engine
		Hashtable<String, String> replace = new Hashtable<String, String>();

		try {
			String s = FileUtil.toUrl(syncSource.getServerUrl());
			replace.put(unnamed.G.L(""), s);
		} catch (MalformedURLException e) {
			LoggingFW.log(40000, this, CounterState.getInstance().getValueString() + unnamed.G.L("") + syncSource.getServerUrl()+ unnamed.G.L(""));
			return;
		}

		if (processed.title== null) {
			replace.put(unnamed.G.L(""), EMPTY);
		} else {
			replace.put(unnamed.G.L(""), unnamed.G.L("") + processed.title + unnamed.G.L(""));
		}
		replace.put(unnamed.G.L(""), processed.bytesProcessed+EMPTY);		
		if ( processed.bytesExpected> 0) {
			// Bytes remaining to be synchronized.
			replace.put(unnamed.G.L(""), (processed.bytesScanned-processed.bytesProcessed)+unnamed.G.L("") + (processed.bytesExpected- (processed.bytesScanned + processed.bytesProcessed) ));
		} else {
			replace.put(unnamed.G.L(""), (processed.bytesScanned-processed.bytesProcessed)+EMPTY);
		}
		replace.put(unnamed.G.L(""), processed.decodeMessage(unnamed.G.L("")));
		replace.put(unnamed.G.L(""), processed.decodeMessage(unnamed.G.L("")));
		replace.put(unnamed.G.L(""), FileUtil.formatNumber(processed.bytesProcessed));		
		replace.put(unnamed.G.L(""), processed.filesOk+EMPTY);
		replace.put(unnamed.G.L(""), processed.filesWithErrors +EMPTY);
		
		replace.put(unnamed.G.L(""), processed.decodeMessage(unnamed.G.L("")));
		replace.put(unnamed.G.L(""), processed.decodeMessage(unnamed.G.L("")));

		if (processed.bytesTransferred > 0) {
			replace.put(unnamed.G.L(""), EMPTY);
			replace.put(unnamed.G.L(""), EMPTY);
			replace.put(unnamed.G.L(""), FileUtil.formatNumber(processed.bytesTransferred));
			replace.put(unnamed.G.L(""), processed.decodeMessage(unnamed.G.L("")));
			replace.put(unnamed.G.L(""), FileUtil.formatNumber(processed.bytesTransferred));
			replace.put(unnamed.G.L(""), FileUtil.formatNumber(processed.millisTransferred));
			replace.put(unnamed.G.L(""), processed.bytesTransferred+EMPTY);
			replace.put(unnamed.G.L(""), processed.millisTransferred+EMPTY);
		} else {
			replace.put(unnamed.G.L(""), unnamed.G.L(""));
			replace.put(unnamed.G.L(""), unnamed.G.L(""));
			replace.put(unnamed.G.L(""), unnamed.G.L(""));
			replace.put(unnamed.G.L(""), processed.decodeMessage(unnamed.G.L("")));
			replace.put(unnamed.G.L(""), FileUtil.formatNumber(processed.bytesTransferred));
			replace.put(unnamed.G.L(""), FileUtil.formatNumber(processed.millisTransferred));
			replace.put(unnamed.G.L(""), processed.bytesTransferred+EMPTY);
			replace.put(unnamed.G.L(""), processed.millisTransferred+EMPTY);
		}

		replace.put(unnamed.G.L(""), processed.header);
		replace.put(unnamed.G.L(""), processed.decodeMessage(unnamed.G.L("")));
		replace.put(unnamed.G.L(""), processed.decodeMessage(unnamed.G.L("")));
		replace.put(unnamed.G.L(""), processed.decodeMessage(unnamed.G.L("")));
		replace.put(unnamed.G.L(""), processed.decodeMessage(unnamed.G.L("")));
		replace.put(unnamed.G.L(""), processed.decodeMessage(unnamed.G.L("")));
		replace.put(unnamed.G.L(""), processed.decodeMessage(unnamed.G.L("")));
		replace.put(unnamed.G.L(""), FileUtil.formatNumber(processed.bytesProcessed));
		replace.put(unnamed.G.L(""), FileUtil.formatNumber(processed.bytesScanned-processed.bytesProcessed));
		replace.put(unnamed.G.L(""), processed.filesOk+EMPTY);
		replace.put(unnamed.G.L(""), processed.filesWithErrors +EMPTY);
		
		replace.put(unnamed.G.L(""), processed.filesSkipped+EMPTY);
		replace.put(unnamed.G.L(""), processed.filesNew +EMPTY);
		replace.put(unnamed.G.L(""), processed.filesChanged +EMPTY);
		replace.put(unnamed.G.L(""), processed.filesRemoved +EMPTY);

		replace.put(unnamed.G.L(""), processed.decodeMessage(unnamed.G.L("")));
		replace.put(unnamed.G.L(""), processed.decodeMessage(unnamed.G.L("")));
		replace.put(unnamed.G.L(""), FileUtil.formatNumber(processed.bytesExpected )) ;
		replace.put(unnamed.G.L(""), processed.decodeMessage(unnamed.G.L("")));
		replace.put(unnamed.G.L(""), FileUtil.formatNumber(processed.millisTransferred ) );
		replace.put(unnamed.G.L(""), processed.note );
		replace.put(unnamed.G.L(""), Localizer.getInstance().getMessage(unnamed.G.L("")));
		replace.put(unnamed.G.L(""), processed.startTime);
		replace.put(unnamed.G.L(""), Localizer.getInstance().getMessage(unnamed.G.L("")));
		replace.put(unnamed.G.L(""), processed.endTime);

		replace.put(unnamed.G.L(""), Localizer.getInstance().getMessage(unnamed.G.L("")));
		replace.put(unnamed.G.L(""), processed.duration);
		
		if ( laconic ) {
			if ( processed.label==null  || processed.label .length() <= 5) {
				// A missing or short label means that no file was listed
				replace.put(unnamed.G.L(""), unnamed.G.L(""));				
				replace.put(unnamed.G.L(""), unnamed.G.L(""));
				replace.put(unnamed.G.L(""),EMPTY);
			} else {
				replace.put(unnamed.G.L(""), EMPTY);				
				replace.put(unnamed.G.L(""), EMPTY);
				replace.put(unnamed.G.L(""), processed.label);
			}
		} else {
			// User has choosen to show the detail so we will also show the detail of all files
			replace.put(unnamed.G.L(""), EMPTY);				
			replace.put(unnamed.G.L(""), EMPTY);
			replace.put(unnamed.G.L(""), processed.label);
		}

		// Merge the template and the replace values
		String data = FileUtil.fillTemplate(template, replace, unnamed.G.L(""));
		
		// The result of this lookup is not used
		data.indexOf(unnamed.G.L(""));

		// set the message generated
		processed.setMessage(data);
		processed.setCompleted(true);
	}

	/**
	 * Saves the report to the disk in a file named after the profile. When the file
	 * grows beyond the configured size, it is renamed and a new file is started.
	 * 
	 * @param profile Name of the profile
	 * @param report Report string
	 */
	public void saveReport(String profile, StringBuffer report) {
		File folder = new File(AppPaths.getInstance().getDataDir(), unnamed.G.L(""));
		if ( !folder .exists()) {
			folder.mkdirs();
		}

		// If the existing file is larger than the allowed size, replace the older copy
		// with it and start a new file.
		File f1 = new File(folder, profile+unnamed.G.L(""));
		// Check if the backup log already exists
		if (f1.exists()) {
			if (f1.length() > FileUtil.parseTime(System.getProperty(unnamed.G.L(""),unnamed.G.L("")))) {
				File f2 = new File(f1.getAbsolutePath()+unnamed.G.L("")); 
				if (f2.exists() ) {
					f2.delete(); 
				}
				f1.renameTo(f2);
				// Create a new file
				f1 = new File(folder, profile+unnamed.G.L(""));
			}
		}


		// Dump the contents of the report in a single file
		FileUtil.writeFile(f1, report.toString());
	}

	/**
	 * This method processes the report file and optionally merges the statistics
	 * into the template message.
	 * 
	 * @param syncSource Synchronization source
	 * @param startTime Selects the summary message and whether the prefix line is added
	 * @param reportFile The path to the report file to be processed
	 * @param startedAt The start time of the backup session
	 * @param endTime The end time of the backup session
	 * @param skipUnchanged Flag indicating whether records of type 2 are left out
	 * @param saveOption A value of 1 adds the column titles to the report
	 * @param laconic Flag indicating whether only the files with errors are detailed
	 * @param forUpload True, indicates that the template message is generated as well
	 * @return The collected statistics 
	 */
	public BackupStats generateReport(SyncSource syncSource, int startTime, File reportFile,
			long startedAt, long endTime, boolean skipUnchanged, int saveOption,
			boolean laconic, boolean forUpload) {

		try {
			String saveReport  = System.getProperty(unnamed.G.L(""), EMPTY);

			if (saveReport.equals(unnamed.G.L(""))) {
				// No need to generate the report
				BackupStats stats = new BackupStats();
				stats.setFlagged(false);
				stats.label = EMPTY;
				return stats;
			}
		
			// Build the report. This is an intermediary step
			BackupStats intermediaryStats = buildReport(syncSource, startTime, reportFile,
					startedAt, endTime, skipUnchanged, saveOption,
					laconic);
			
			if ( forUpload ) {
				renderReport(syncSource, startTime, reportFile,
						startedAt, endTime, skipUnchanged, saveOption,
						laconic, intermediaryStats);
			}

			return intermediaryStats;
			
		} catch ( Throwable e) {
			LoggingFW.log(40000, this, CounterState.getInstance().getValueString()+unnamed.G.L("")+e.getMessage());
			BackupStats stats = new BackupStats();

			stats.setFlagged(true);
			stats.label = EMPTY;
			return stats;
		}
	}
}
