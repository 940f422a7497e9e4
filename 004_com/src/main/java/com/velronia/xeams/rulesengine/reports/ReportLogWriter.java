/*
 * Appends one line per message to a daily log file under ReportsManager's base directory, and
 * reads those files back for reports. logEntry checks whether the date has changed and, if so,
 * rotates to a file named after the current date before writing. getInstance lazily creates the
 * single instance, whose constructor opens the first file. collectCatalog and writeRecordsToStream
 * expand a date range into file names with TGlob.getDatesInBetween and scan each existing file
 * with CsvReader, applying the same filter, type and direction tests. collectCatalog sums counts
 * and sizes per address into MessageCatalogBean objects sorted by address. writeRecordsToStream
 * copies matching lines to a stream, each prefixed by its file name.
 */
package com.velronia.xeams.rulesengine.reports;

import com.velronia.util.csv.CsvReader;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.bean.MessageCatalogBean;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class ReportLogWriter {

	/**
	 * Created on the first getInstance call.
	 */
	private static ReportLogWriter instance = null;

	private static final int SIZE_FIELD_INDEX = 5;
	private static final int COUNT_FIELD_INDEX = 4;
	private static final String EMPTY_SEPARATOR = "";
	private static final String EMPTY_TEXT = "";
	/**
	 * Date string of the file logWriter currently appends to; every logEntry compares it with
	 * today's stamp to detect a new day.
	 */
	private String currentDateStamp;
	/**
	 * Type codes 0 spam, 1 good and 2 possible spam select which MessageCatalogBean counter a
	 * record increments.
	 */
	private static final int POSSIBLE_SPAM = 2;
	private static final int GOOD = 1;
	/**
	 * Records need LAST_FIELD_INDEX + 1 = 9 tokens; shorter lines are skipped by both readers.
	 */
	private static final int LAST_FIELD_INDEX = 8;
	private FileWriter logWriter;
	private static final int SEVENTH_FIELD_INDEX = 7;
	private static final int FILTER_FIELD_INDEX = 3;
	private File logFile;
	private static final int TYPE_FIELD_INDEX = 6;
	private static final int SPAM = 0;

	/**
	 * The same stamp is used as the file name and for the day-change check in logEntry.
	 */
	private String buildDateStamp(){
		return TGlob.calculateDateString()+EMPTY_TEXT;
	}

	/**
	 * One Hashtable collects entries across all dates, so an address seen on several days gets a
	 * single bean summed over the whole range. Keys are sorted in case-sensitive String order. An
	 * empty range, or no existing files, gives an empty list.
	 */
	public List<MessageCatalogBean> collectCatalog(final String startDate, final String endDate, final int type, final String filter, final int direction) {

		final List<String> dates = TGlob.getDatesInBetween(startDate, endDate);

		final Hashtable<String, MessageCatalogBean> catalog = new Hashtable<String, MessageCatalogBean>();
		for (String file : dates) {
			accumulateCounts(file, type, filter, catalog, direction);
		}

		final List<String> sortedAddresses = new ArrayList<String>();
		sortedAddresses.addAll(catalog.keySet());
		Collections.sort(sortedAddresses);

		final List<MessageCatalogBean> sortedRecords = new ArrayList<MessageCatalogBean>();
		for (String value : sortedAddresses) {
			sortedRecords.add(catalog.get(value));
		}

		return sortedRecords;
	}

	/**
	 * Records are written in date order as found, with no sorting. The stream is neither flushed
	 * nor closed here; the caller owns it.
	 */
	public void writeRecordsToStream(final String startDate, final String endDate, final int type, final String filter, final int direction, final OutputStream out) {
		final List<String> dates = TGlob.getDatesInBetween(startDate, endDate);

		for (String file : dates) {
			writeMatchingRecords(file, type, filter, direction, out);
		}
	}

	public void logEntry(String sender, String recipient, final int ruleId, final int deliveryOption,
			 final int size, final int incoming, final int category, final int type, final int direction) {
		try {

			// Different date, log a new file ?
			if (!currentDateStamp.equals(buildDateStamp())){
				rotateLogFile();
			}

			// A null sender or recipient becomes EMPTY_TEXT so the toLowerCase calls below do not
			// throw.
			if (sender == null) {
				sender = EMPTY_TEXT;
			}
			if (recipient == null) {
				recipient = EMPTY_TEXT;
			}

			// The sender variable is reused to hold the whole line, in this order: sender,
			// recipient, ruleId, deliveryOption, size, incoming, category, type, direction. That
			// is nine fields. Addresses are lowercased and trimmed; filter matching in the readers
			// is case-sensitive.
			sender = sender.toLowerCase().trim()+EMPTY_SEPARATOR+ recipient.toLowerCase().trim()
					+ EMPTY_SEPARATOR+ruleId
					+ EMPTY_SEPARATOR +deliveryOption
					+ EMPTY_SEPARATOR +size
					+ EMPTY_SEPARATOR +incoming
					+ EMPTY_SEPARATOR+category
					+ EMPTY_SEPARATOR+type
					+ EMPTY_SEPARATOR+direction;

			if (logWriter != null){
				try {
					logWriter.write(sender+TGlob.LINE_SEP);
					// Flushing after each line puts it in the file before the method returns.
					logWriter.flush();

				} catch (IOException e) {
					LoggingFW.log(10000, EMPTY_TEXT, unnamed.StringDecoder.decode("")+currentDateStamp);
				}
			} else {
				// logWriter is null when rotateLogFile could not open the file; the entry is
				// dropped and only a log message records it.
				LoggingFW.log(30000, this, unnamed.StringDecoder.decode("")+buildDateStamp()+unnamed.StringDecoder.decode(""));
			}
		} catch (Throwable e) {
			// Any failure is logged here, so no exception from logEntry reaches the caller.
			LoggingFW.log(40000, this, unnamed.StringDecoder.decode("")+e.getMessage());
		}

	}

	public static ReportLogWriter getInstance(){
		if (instance == null){
			// The first call creates the instance, and its constructor opens today's file.
			instance = new ReportLogWriter();
		}

		return instance;
	}

	private ReportLogWriter() {
		rotateLogFile();
	}

	private void accumulateCounts(final String fileName, final int type, final String filter,
			final Hashtable<String, MessageCatalogBean> catalog, final int direction) {
		// A date with no file is skipped, so gaps in the range are allowed.
		final File logFile = new File(ReportsManager.getBaseDirectory(), fileName+EMPTY_TEXT);

		if (!logFile.exists()){
			return ;
		}

		try {
			FileReader fr = new FileReader(logFile);
			CsvReader csv = new CsvReader(fr);
			String[] tokens = null;
			while ((tokens = csv.readNext()) != null) {
				if (tokens.length < LAST_FIELD_INDEX + 1) {
					continue;
				}

				try {
					final String from = tokens[0];
					final String to = tokens[1];
					// A null or empty filter matches every line; otherwise the filter must appear
					// as a substring of either address.
					if ((filter == null) || (filter.length() <= 0) || (from.indexOf(filter) != -1)
							|| (to.indexOf(filter) != -1)){
						final int recordedType = Integer.parseInt(tokens[2]);
						// A type of -1 matches every type code.
						if ((type == -1) || (recordedType == type)) {
							if (Integer.parseInt(tokens[3]) == direction) {
								// Direction code 1 adds to the outbound size and count, and 2 to
								// the inbound ones. Any other code still counts the type but adds
								// no size. For example, with tokens[8]=1, tokens[1]="b@x",
								// tokens[2]=1 and tokens[5]=300, the bean for b@x gets good +1,
								// outbound size +300 and outbound count +1.
								final int recordedDirection = Integer.parseInt(tokens[LAST_FIELD_INDEX]);
								// Outbound entries are grouped by recipient, all others by sender
								String key = recordedDirection == 1 ? to : from;

								MessageCatalogBean bean = catalog.get(key);
								if (bean == null) {
									bean = new MessageCatalogBean(key);
									catalog.put(key, bean);
								}

								// A type code other than 0, 1 or 2 still creates the bean but
								// increments no type counter.
								if (recordedType == GOOD) {
									bean.incGoodCount();
								} else if (recordedType == POSSIBLE_SPAM) {
									bean.incPossibleSpamCount();
								} else if (recordedType == SPAM) {
									bean.incSpamCount();
								}

								final long size = Long.parseLong(tokens[SIZE_FIELD_INDEX]);
								if (recordedDirection == 1) {
									bean.addToSizeOutbound(size);
									bean.incOutboundCount();
								} else if (recordedDirection == 2) {
									bean.addToSizeInbound(size);
									bean.incInboundCount();
								}
							} // direction
						} // type
					} // filters
				} catch (Throwable e) {
					// A bad line, such as one with a non-numeric field, is logged and skipped, and
					// the scan continues with the next line.
					LoggingFW.log(40000, this, unnamed.StringDecoder.decode("")+fileName+unnamed.StringDecoder.decode("")+tokens+unnamed.StringDecoder.decode("")+e.getMessage());
				}
			}
			csv.close();
			fr.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.StringDecoder.decode("")+logFile+unnamed.StringDecoder.decode("")+e.getMessage());
		}
	}

	/**
	 * Synchronized, so two rotations cannot interleave the close and the reopen.
	 */
	private synchronized void rotateLogFile(){
		try{
			if (logWriter != null){
				logWriter.close();
			}

			// Cleared before reopening so that, if opening fails, logEntry sees null instead of a
			// closed writer.
			logWriter = null;

			currentDateStamp = buildDateStamp();
			logFile = new File(ReportsManager.getBaseDirectory(), currentDateStamp);

			// Append mode keeps the lines already written when the file for the same day is
			// reopened, for example after a restart.
			logWriter = new FileWriter(logFile, true);

		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.StringDecoder.decode("")+e.getMessage());
		}
	}
	/**
	 * Applies the same filter, type and direction tests as accumulateCounts. Each output line is
	 * fileName, then EMPTY_TEXT, then the tokens joined with EMPTY_TEXT, ending in CRLF, encoded
	 * with the platform default charset. A write IOException falls into the per-line catch, so it
	 * is logged and the scan goes on.
	 */
	private void writeMatchingRecords(final String fileName, final int type, final String filter,
			final int direction, final OutputStream outputStream) {
		final File logFile = new File(ReportsManager.getBaseDirectory(), fileName+EMPTY_TEXT);

		if (!logFile.exists()){
			return ;
		}

		try {
			FileReader fr = new FileReader(logFile);
			CsvReader csv = new CsvReader(fr);
			String[] tokens = null;
			while ((tokens = csv.readNext()) != null) {
				if (tokens.length < LAST_FIELD_INDEX + 1) {
					continue;
				}

				try {
					final String from = tokens[0];
					final String to = tokens[1];
					if ((filter == null) || (filter.length() <= 0) || (from.indexOf(filter) != -1)
							|| (to.indexOf(filter) != -1)){
						final int recordedType = Integer.parseInt(tokens[2]);
						if ((type == -1) || (recordedType == type)) {
							if (Integer.parseInt(tokens[3]) == direction) {
								outputStream.write((fileName+EMPTY_TEXT+
										TGlob.arrayToStr(tokens, EMPTY_TEXT)+"\r\n").getBytes());
							} // direction
						} // type
					} // filters
				} catch (Throwable e) {
					LoggingFW.log(40000, this, unnamed.StringDecoder.decode("")+fileName+unnamed.StringDecoder.decode("")+tokens+unnamed.StringDecoder.decode("")+e.getMessage());
				}
			}
			csv.close();
			fr.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.StringDecoder.decode("")+logFile+unnamed.StringDecoder.decode("")+e.getMessage());
		}
	}
}
