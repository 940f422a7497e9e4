/*
 * Manages the CSV data file behind a mail-merge entry, stored as MailMergeData/<id>.csv under the
 * working directory, with the id coming from the inherited getId. The readers return the header
 * row, all rows or a record count; on failure they log and return null rather than throw. validate
 * rewrites the file in place. It copies the header and each acceptable row to a temporary file
 * beside the original and writes each rejected row with a reason to a separate error file. It then
 * swaps the temporary file in for the original and returns the counts in a
 * MailMergeDataValidationBean.
 */
package com.velronia.xeams.bean;

import com.velronia.util.csv.CsvWriter;
import com.velronia.util.csv.CsvReader;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TempFileManager2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.obcampaign.UnsubscribeList;
import com.velronia.xeams.plugin.PluginDataHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import unnamed.StringDecoder;

public class MailMergeBean extends PluginDataHolder {

	public final static String MAILMERGE_DATA_FOLDER = "MailMergeData";

	public int getRecordCount() {

		// -1 signals that no data file exists yet, as distinct from an empty file's 0.
		int count = -1;

		File dataFile = getDataFileName();
		if (!dataFile.exists()) {
			return count;
		}

		// Example: a header plus 10 rows is 11 lines, giving 10; an empty file stays at 0.
		count = TGlob.getLineCountFromFile(dataFile);
		if (count >= 1) { // Subtract 1 for header column
			count--;
		}
		return count;
	}

	public static File getMailMergeFolder(boolean createIfNecessary) {
		// Resolved against the process working directory; this is the same folder name as
		// MAILMERGE_DATA_FOLDER.
		File mailmergeData = new File("MailMergeData");

		if(createIfNecessary && mailmergeData.exists() == false) {
			mailmergeData.mkdirs();
		}
		return mailmergeData;
	}

	public String[] getHeaderLine() {

		String[] headerLine = null;

		Reader r = null;
		CsvReader csvr = null;
		try {

			// Read as UTF-8 so that non-ASCII text in the data survives.
			r = new InputStreamReader(new FileInputStream(getDataFileName()), "UTF-8");

			// Get the header line
			csvr = new CsvReader(r);
			// Only the first record is read, so a large file is not loaded in full.
			headerLine = csvr.readNext();

			csvr.close();
			r.close();

		} catch (IOException ioe) {

			LoggingFW.log(40000, this,
					new StringBuilder(StringDecoder.decode("")).append(getDataFileName())
							.append(StringDecoder.decode("")).append(
							ioe.getMessage()).toString());
		}
		// Null when the file cannot be opened or read.
		return headerLine;
	}

	public File getDataFileName() {

		// Example: id 42 gives MailMergeData/42.csv.
		return new File(MAILMERGE_DATA_FOLDER, new StringBuilder(String
				.valueOf(getId())).append(".csv").toString());
	}

	public List<String[]> getDataLines() {

		List<String[]> dataLines = null;

		Reader r = null;
		CsvReader csvr = null;
		try {

			r = new InputStreamReader(new FileInputStream(getDataFileName()), "UTF-8");

			csvr = new CsvReader(r);
			// Loads every record from the start of the file into memory at once.
			dataLines = csvr.readAll();

			csvr.close();
			r.close();

		} catch (IOException ioe) {

			LoggingFW.log(40000, this,
					new StringBuilder(StringDecoder.decode("")).append(getDataFileName())
							.append(StringDecoder.decode("")).append(
							ioe.getMessage()).toString());
		}
		// Null on read failure, after the failure is logged.
		return dataLines;
	}

	public MailMergeDataValidationBean validate() {

		MailMergeDataValidationBean validationBean = new MailMergeDataValidationBean();

		File dataFile = getDataFileName();
		// Cleaned rows go to a sibling file at the data file's path plus a suffix, so the rename
		// below stays in the same folder.
		File tempDataFile = new File(getDataFileName().getAbsolutePath()
				+ StringDecoder
						.decode(""));
		 
		// With no data file, the bean reports fileFound false and zero counts, and no error file
		// is created.
		if(dataFile.exists() == false) {
			return validationBean;
		}
		validationBean.setFileFound(true);

		try {
			// Rejected rows are collected in a temp file, which is handed to the bean even if it
			// is deleted later.
			File errorFile = TempFileManager2.getInstance().createTempFile();
			validationBean.setErrorFile(errorFile);
			FileWriter fw = new FileWriter(errorFile);

			boolean isError = false;

			Reader r1 = new InputStreamReader(new FileInputStream(getDataFileName()), "UTF-8");

			OutputStreamWriter editedFile = new OutputStreamWriter(new FileOutputStream(tempDataFile), "UTF-8");

			CsvReader csvr = new CsvReader(r1);
			CsvWriter transformer = new CsvWriter(editedFile);
			boolean firstLine = true;
			String[] line = null;

			UnsubscribeList ul = new UnsubscribeList();

			// Holds the lowercased addresses already accepted, used to drop repeats within this
			// file.
			Set<String> emailAllReady = new HashSet<String>();

			while ((line = csvr.readNext()) != null) {

				if (firstLine) { // Header line
					firstLine = false;

					boolean hErr = false;
					for (String column : line) {
						// Each header column must pass TGlob.isValidRegexWithEscape, and each
						// failing column adds an error entry.
						if (TGlob.isValidRegexWithEscape(column) == false) {

							isError = true;
							hErr = true;
							fw.write(TGlob.arrayToStr(line, ""));
							fw.write("\r\n");
							fw.write(StringDecoder
									.decode(""));
						}
					}

					if (hErr) {
						// A bad header ends the scan before any data row is read, and the header
						// is not copied to the cleaned file.
						break;
					} else {
						transformer.writeNext(line);
						// The header's width becomes the required column count for every later
						// row.
						validationBean.setTotalColumns(line.length);
						continue;
					}
				}

				// Empty records are skipped without being counted.
				if (line.length < 1) {
					continue;
				}
				// Counted before any check, so totalRecords includes rows rejected below.
				validationBean.incTotalRecords();

				// Example: with 4 header columns, a row of 3 or 5 fields is rejected.
				if (line.length != validationBean.getTotalColumns()) {

					isError = true;
					validationBean.incTotalInvalidRecords();
					fw.write(TGlob.arrayToStr(line, "")
						+ StringDecoder
								.decode(""));
					fw.write("\r\n");
					continue;
				}

				// The first column must hold the recipient address.
				String emailStr = line[0];
				try {
					InternetAddress internetAddress = new InternetAddress(emailStr);
					// validate applies stricter syntax checks and throws AddressException on
					// failure, which the catch below records as an invalid row.
					internetAddress.validate();
					
					
					// ------------------------------------------
					// Is the email unsubscribed
					// ------------------------------------------
					String cleanEmail = internetAddress.getAddress().toLowerCase();

					// Unsubscribed recipients are rejected and left out of the cleaned file.
					if(ul.isUnsubscribed(emailStr.toLowerCase(), true)) {
						
						isError = true;
						validationBean.incTotalInvalidRecords();
						fw.write(TGlob.arrayToStr(line, "") + StringDecoder.decode(""));
						fw.write("\r\n");
						continue;
					}
					
					// ------------------------------------------
					// Have we seen this address before?
					// ------------------------------------------
					if(emailAllReady.contains(cleanEmail)) {
						
						isError = true;
						validationBean.incTotalInvalidRecords();
						fw.write(TGlob.arrayToStr(line, "") + StringDecoder.decode(""));
						fw.write("\r\n");
						continue;
					}		
					// Recorded only after the unsubscribe check passes, so a rejected row does not
					// block a later row with the same address.
					emailAllReady.add(cleanEmail);
					
					
					// ------------------------------------------
					// Copy to the clean file
					// ------------------------------------------
					transformer.writeNext(line);

				} catch (AddressException ae) {

					isError = true;
					validationBean.incTotalInvalidRecords();
					fw.write(TGlob.arrayToStr(line, "") + StringDecoder
									.decode(""));
					fw.write("\r\n");
					continue;

				} catch (Throwable th) {

					// Any other failure while checking a row rejects that row instead of aborting
					// the whole validation.
					isError = true;
					validationBean.incTotalInvalidRecords();
					fw.write(TGlob.arrayToStr(line, "") + StringDecoder
									.decode(""));
					fw.write("\r\n");
					continue;
				}
			}
			fw.close();
			csvr.close();
			r1.close();

			transformer.close();

			// The original is deleted before the rename because File.renameTo can fail when the
			// target exists on some platforms; each failure here is only logged.
			if (dataFile.delete()) {
				if (tempDataFile.renameTo(dataFile) == false) {
					LoggingFW
							.log(
									40000,
									this,
									StringDecoder
											.decode(""));
				}
			} else {
				LoggingFW
						.log(
								40000,
								this,
								StringDecoder
										.decode(""));
			}

			if (isError == false) {
				// With no rejected rows, the error file is removed, but the bean still holds its
				// File reference.
				errorFile.delete();
			}

		} catch (IOException ioe) {
			// An I/O failure is reported through the bean's error text, not thrown, and the counts
			// gathered so far remain.
			validationBean.setError(new StringBuilder(StringDecoder.decode("")).append(ioe.getMessage()).toString());
		}

		return validationBean;
	}

}
