/*
 * Keeps a mailbox as two files: a data file holding message bytes back to back, and an index file
 * of fixed 32-byte entries, each giving flags, data offset (uid), timestamp, length and sequence
 * value. An append writes the bytes at the data file's end and then adds an index entry. A read
 * turns a one-based position into an index byte offset, reads the entry, then seeks the data file
 * to its uid. A flag change rewrites one entry in place, while compact and removeDuplicates
 * rebuild both files into temp files and swap them in. File handles are instance fields opened and
 * closed around each operation; data writes are guarded by dataLock and index reads by indexLock.
 */
package com.velronia.xeams.util;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TempFileManager2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.imap.server.EntryDescriptor;
import com.velronia.commons.util.net.imap.server.MessageData;
import com.velronia.commons.util.net.imap.server.MessageEntry;
import com.velronia.commons.storage.FileBackup;
import com.velronia.commons.storage.SortedIntList;
import com.velronia.commons.net.mail.MailMessage2;
import com.velronia.xeams.imap.MessageSetEntry;
import com.velronia.xeams.users.DataFolderCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.mail.internet.InternetHeaders;

import unnamed.StringDecoder;

public class MessageStore {
	public static final String EMPTY = "";
	protected File indexFile;
	protected File dataFile;
	/**
	 * Shared handle used by readAt(offset) and the sequential scans. openIndexReader replaces it;
	 * closeIndexReader closes it but keeps the reference, so a sequential read needs
	 * openIndexReader first.
	 */
	public RandomAccessFile indexReader;
	protected RandomAccessFile dataReader;
	protected RandomAccessFile dataWriter;
	/**
	 * Handle that writeAt(-1) appends through. It must be opened by openIndexAppender before the
	 * append, as appendMessage does, and after closeIndexAppender it stays non-null but closed.
	 */
	public RandomAccessFile indexAppender = null;
	/**
	 * The flag bits are distinct powers of two, so they combine with OR: SEEN | DELETED = 9.
	 */
	public static final int SEEN_FLAG = 1;
	public static final int ANSWERED_FLAG = 2;
	public static final int DELETED_FLAG = 8;
	public static final int FLAGGED_FLAG = 4;
	public static final int DRAFT_FLAG = 16;
	public static final int EXPUNGED_FLAG = 32;
	/**
	 * Appends, writeAt, compact and removeDuplicates synchronize on dataLock; index reads and
	 * readEntryBytes synchronize on indexLock. removeDuplicates takes dataLock before indexLock.
	 */
	public Long dataLock;
	public Long indexLock;
	private static final String PREFIX = "";
	/**
	 * While false, appendMessage returns null and writeAt returns -1 without writing.
	 */
	public boolean open; 
	/**
	 * Chooses how IndexEntry moves bytes. When true, each entry goes through a 32-byte buffer in a
	 * single call; otherwise it goes field by field on the RandomAccessFile. Both paths use the
	 * same field order and encoding, so the bytes on disk match.
	 */
	public static final boolean bufferedEntryIo = System.getProperty(EMPTY, StringDecoder.decode("")).equals(StringDecoder.decode(""));
	public static final String EMPTY_TEXT = "";
	/**
	 * Stays -1 until the first append through this instance, then counts appends.
	 */
	protected long appendCounter;
	protected long pendingCount;
	
	/**
	 * Builds both file paths under fParent and creates the folder and empty files when they are
	 * absent. An IOException while creating them is logged, not thrown, so construction still
	 * completes.
	 */
	public MessageStore(String sName, File fParent, boolean markOpen) {
		appendCounter	= -1;
		indexLock		= 0l;
		dataLock		= 1l;

		indexFile	= new File(fParent, sName + ""); 
		dataFile	= new File(fParent, sName + "");
		
		if (!fParent.exists()) {
			fParent.mkdirs();
		}
		
		try {
			if (!indexFile.exists()) {
				indexFile.createNewFile();
			}
			if (!dataFile.exists()) {
				dataFile.createNewFile();
			}
		} catch (IOException err) {
			LoggingFW.log(40000, this,	StringDecoder.decode("") + err.getMessage());
		}
		markOpened(markOpen);
	}
	
	/**
	 * Uses the file's name as the base name and its parent folder as the location.
	 */
	public MessageStore(File fDataFile, boolean isOpen) {
		this(fDataFile.getName(), fDataFile.getParentFile(), isOpen);
	}
	
	/** Appends the message bytes to the data file and records a new index entry for them.
	 * 
	 * @param ba, the binary data for the message
	 * @param iFlag, value stored as the entry's sequence
	 * @return MessageSetEntry for the appended message
	 * @throws IOException
	 */
	public MessageSetEntry appendMessage(byte[] ba, int iFlag)	throws IOException {
		return appendMessage(ba, iFlag, null, -1);
	}

	/**
	 * Returns null without writing when the store is not open. The bytes go at the data file's
	 * current end, and that old length becomes the entry's uid, so uid is a byte offset into the
	 * data file. Data is written before the index entry, so an entry is only added once its bytes
	 * are in place. Both handles are closed in finally, even on failure.
	 */
	public MessageSetEntry appendMessage(byte[] ba, int iFlag, MessageSetEntry origin, long clockbias)	throws IOException {
		if (!open) {
			return null;
		}
		IndexEntry mse = new IndexEntry();
		synchronized (dataLock) {
			// Read inside dataLock so two appends can't take the same offset. A 500-byte data file
			// gives uid 500, and the next message starts at 500 + ba.length.
			long offset = dataFile.length(); 
			openDataWriter();
			openIndexAppender();
			try {
				// Open device for writing
				dataWriter.seek(offset);

				// Write data
				dataWriter.write(ba);
				
				// Initial flags of the entry
				if (clockbias > 0) {
					// A positive clockbias becomes the initial flags value; zero or negative
					// leaves flags at 0.
					mse.flags 	= clockbias;
				} else {
					mse.flags 	= 0;
				}
				// The iFlag argument is stored as the entry's sequence value, not as flag bits.
				mse.sequence	= iFlag;
				mse.length 		= ba.length;
				mse.uid			= offset;
				
				// The flags of an origin entry, when given, replace whatever clockbias set.
				if (origin != null) {
					mse.flags = origin.flags;
				}
				
				// writeAt(-1) appends through the already open indexAppender and returns the entry
				// count afterwards, which is also the new entry's one-based position. An index of
				// 96 bytes (3 entries) grows to 128 bytes and returns 4.
				long position = mse.writeAt(-1);	//-1 appends the entry
				if (appendCounter == -1) {
					appendCounter	= 1;
				} else {
					appendCounter++;
				}
				
				// The mark is an int, so a count past Integer.MAX_VALUE is only logged, and the
				// mark stays -1.
				if (position > Integer.MAX_VALUE) {
					LoggingFW.log(30000, this, StringDecoder.decode("") + dataFile + StringDecoder.decode(""));
				} else {
					mse.setMark((int) position);
				}
			} finally {
				closeDataWriter();
				closeIndexAppender();
			}
		}			
		return mse;
	}
	
	public MessageSetEntry appendMessage(byte[] ba, int flag, long clockbias) throws IOException {
		return appendMessage(ba, flag, null, clockbias);
	}
	
	/**
	 * Scans every entry through its own RandomAccessFile and sums entry lengths. When negate is
	 * true, entries for which hasFlag is true count; otherwise entries for which it is false
	 * count. Returns -1 if the index can't be read.
	 */
	public long sumSizeWithFlag(int flag, boolean negate){
		try {
			long sum = 0;
			RandomAccessFile raf = new RandomAccessFile(indexFile, "");
			long entryCount	= countEntries();
			
			IndexEntry entry = new IndexEntry();
			int i =1;
			for ( ; i <= entryCount; i++) {
				// Offset -2 is negative but not -1, so readAt neither throws nor seeks; it reads
				// the next 32 bytes. A fresh handle starts at byte 0, so pass i reads entry i.
				entry.readAt(-2, raf);
				if (negate) {
					if (entry.hasFlag(flag)) {
						sum += entry.length;
					}
				} else {
					if (entry.lacksFlag(flag)) {
						sum += entry.length;
					}
				}
			}
			raf.close();
			return sum;
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + indexFile + StringDecoder.decode("") + e.getMessage());
		}
		return -1;
	}
	
	public String formatSumSizeWithFlag(int flag, boolean negate) {
		return (TGlob.formatFileSize(sumSizeWithFlag(flag,negate)));
	}
	
	/**
	 * Sums the lengths of all entries without the EXPUNGED bit.
	 */
	public String formatActiveSize() {
		return formatSumSizeWithFlag(EXPUNGED_FLAG, false);
	}
	
	/**
	 * Rewrites the data and index files without expunged or empty entries.
	 * 
	 * @return the number of entries left out
	 */
	public long compact() {
		// Counts the entries left out, both expunged ones and zero-length ones.
		long y = 0;
		long nbPositions = countEntries();
		// Both temp files are created in the same folders as the live files they later replace.
		File fTempDataFile = TempFileManager2.getInstance().createTempFileIn(dataFile.getParentFile());
		File fTempIndexFile = TempFileManager2.getInstance().createTempFileIn(indexFile.getParentFile());
		long msStart 		= System.currentTimeMillis();
		// Kept for the closing log line, which reports the data size before and after.
		long data_size_b4 	= dataFile.length();
		
		synchronized(dataLock) {
			try {
				RandomAccessFile dataAppender = new RandomAccessFile(fTempDataFile, "");
				RandomAccessFile indexAppender = new RandomAccessFile(fTempIndexFile, "");
				RandomAccessFile rafIndex = new RandomAccessFile(indexFile, "");
				MessageSetEntry bp = null;
				// Where the next kept message starts in the new data file; it becomes that entry's
				// uid. Kept lengths 200 and 300 get uids 0 and 200, whatever their old offsets
				// were.
				long newoffset = 0;
				int i= 1;
				for ( ; i <= nbPositions; i++) {
					// Entries are read in order through rafIndex. readMessage(i) opens its own
					// index and data handles, so it does not move rafIndex.
					bp = readEntryAt(i, rafIndex);
					if ((bp.flags & MessageStore.EXPUNGED_FLAG) == MessageStore.EXPUNGED_FLAG) {
						y++;
					} else if (bp.length == 0) {
						y++;
					} else {
						byte[] ba = readMessage(i);
						// A null result means the bytes could not be read. The entry is logged and
						// left out of the new files, but it is not counted in y.
						if (ba!= null) {
							dataAppender.write(ba);
							// Only the uid changes. Flags, timestamp, length and sequence are
							// copied, so positions shift down while entry contents stay the same.
							bp.uid = newoffset;
							newoffset += ba.length;
							bp.writeEntry(indexAppender);
						} else {
							LoggingFW.log(10000, EMPTY, StringDecoder.decode("") + i );
						}
					}
				}
				dataAppender.close();
				indexAppender.close();
				rafIndex.close();
				// The shared handles are closed so none still refers to the old files when they
				// are replaced.
				closeAll();

				// A system property picks between FileBackup.backupAndReplace and a plain delete
				// followed by a rename. In both branches the index is only replaced after the data
				// file was, so a failed data step leaves both old files in place.
				if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""))) {
					FileBackup oFileBackup = new FileBackup();
					if (oFileBackup.backupAndReplace(dataFile, fTempDataFile)) {
						if (!oFileBackup.backupAndReplace(indexFile, fTempIndexFile)) {
							LoggingFW.log(40000, this, StringDecoder.decode("")
									+ indexFile + StringDecoder.decode(""));
						}
					} else {
						LoggingFW.log(40000, this,
								StringDecoder.decode("") + dataFile	+ StringDecoder.decode(""));
					}
					oFileBackup.deleteBackups();
				} else {
					if (dataFile.delete()) {
						fTempDataFile.renameTo(dataFile);
						if (indexFile.delete()) {
							fTempIndexFile.renameTo(indexFile);
						} else {
							LoggingFW.log(40000, this,
									StringDecoder.decode("") + indexFile); 
						}					
					} else {
						LoggingFW.log(40000, this,
								StringDecoder.decode("") + dataFile	+ StringDecoder.decode("")); 
					}
				}
				// Runs after the swap even when a replace step only logged a failure.
				markOpened(true);
			} catch (IOException e) {
				LoggingFW.log(40000, this,
						StringDecoder.decode("") + dataFile	+ StringDecoder.decode("") +  e.getMessage());
			}
		}
		long msTaken = System.currentTimeMillis() - msStart;
		LoggingFW.log(10000, EMPTY,
				StringDecoder.decode("") + TGlob.formatTimeWithUnits(msTaken)
				+ StringDecoder.decode("") + dataFile 
				+ StringDecoder.decode("") + TGlob.formatNumber(data_size_b4) 
				+ StringDecoder.decode("") + TGlob.formatNumber(dataFile.length()) 
				+ StringDecoder.decode("") + y + StringDecoder.decode("")
		); 
		return y;
	}
	
	/**
	 * Converts a one-based position to a byte offset (position 3 becomes 64) and reads through a
	 * freshly opened indexReader, which readAt closes again. A read failure is logged and gives
	 * null. The returned entry's mark is still -1, so callers that write it back, like
	 * setFlag(int, int, boolean), set it first.
	 */
	public MessageSetEntry readEntry(long position) {
		IndexEntry entry = new IndexEntry();
		try {
			entry.readAt(entry.offsetOf(position)); 
			return entry;
		} catch (IOException err) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + err.getMessage());
		}
		return null;
	}
	
	/**
	 * Same as readEntry, but the caller's handle is seeked to the entry and read, so a loop can
	 * reuse one open file.
	 */
	public MessageSetEntry readEntryAt(long position, RandomAccessFile raf) {
		IndexEntry entry = new IndexEntry();
		try {
			entry.readAt(entry.offsetOf(position), raf); 
			return entry;
		} catch (IOException err) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + err.getMessage());
		}
		return null;
	}
	
	/** Sets or toggles flag bits of an entry and writes the entry back to its index position
	 * 
	 * @param mse the MessageSetEntry to apply the flags
	 * @param flag are the flags to be passed
	 * @param plus is true to add the flags; false toggles them
	 * @return true unless writing the entry failed
	 */
	public synchronized boolean setFlag(MessageSetEntry mse, int flag, boolean plus) {

		// plus ORs the bits in. Otherwise XOR flips each given bit, so SEEN on flags 3 gives 2,
		// and a second call gives 3 again.
		if (plus) {
			mse.flags |= flag;
		} else {
			mse.flags = mse.flags ^ flag;
		}
		try {
			// The entry is written back at its mark, taken as a one-based position. A mark of -1
			// gives byte offset -64, which writeAt treats as an append, so the mark must be set
			// beforehand.
			mse.seekEntry(mse.getMark());
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e);
			return false;
		}
		return true;
	}
	
	/**
	 * Reads the entry at iPosition and marks it with that same position so the write goes back to
	 * the same slot. Returns false if the entry could not be read.
	 */
	public boolean setFlag(int iPosition, int flag, boolean plus) {
		MessageSetEntry mse = readEntry(iPosition);
		if (mse == null) {
			return false;
		} else {
			mse.setMark(iPosition);
			return setFlag(mse, flag, plus);
		}
	}

	/**
	 * Accepts only positions 1 through the entry count. An index of 320 bytes holds 10 entries, so
	 * 0 and 11 are logged and give null.
	 */
	public byte[] readMessage(long oneBasedPosition) {
		if (oneBasedPosition > 0 && oneBasedPosition <= (indexFile.length() / IndexEntry.ENTRY_SIZE)) {
			return readEntryBytes(readEntry(oneBasedPosition));
		} 
		LoggingFW.log(40000, this, StringDecoder.decode("") + indexFile.getAbsolutePath() + StringDecoder.decode("") + oneBasedPosition);	
		return null;
	}

	/**
	 * Same bounds as readMessage, but returns a stream over the entry's bytes instead of loading
	 * them.
	 */
	public InputStream openMessageStream(long oneBasedPosition) {
		if (oneBasedPosition > 0 && oneBasedPosition <= (indexFile.length() / IndexEntry.ENTRY_SIZE)) {
			return openStream(readEntry(oneBasedPosition));
		} 
		LoggingFW.log(40000, this, StringDecoder.decode("") + indexFile.getAbsolutePath()	+ StringDecoder.decode("") + oneBasedPosition);
		return null;
	}
	
	/**
	 * Loads the whole message, takes its header block via MailMessage2 and parses it into
	 * InternetHeaders. Any exception is logged and gives null.
	 */
	public InternetHeaders readHeadersAt(long oneBasedPosition) {
		byte[] baBody = readMessage(oneBasedPosition);
		MailMessage2 mm = new MailMessage2(baBody);
		try {
			return new InternetHeaders(TGlob.strToInputStream(mm.getHeaderBlock()));
		} catch (Exception xpc) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + oneBasedPosition + StringDecoder.decode("") + dataFile);
		}
		return null;
	}
	
	/**
	 * Same as readHeadersAt, but starts from an entry already read.
	 */
	public InternetHeaders readHeaders(MessageSetEntry mse) {
		byte[] baBody = readEntryBytes(mse);
		MailMessage2 mm = new MailMessage2(baBody);
		try {
			return new InternetHeaders(TGlob.strToInputStream(mm.getHeaderBlock()));
		} catch (Exception xpc) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + dataFile);
		}
		return null;
	}

	/**
	 * Returns null for a null entry, for a uid past the end of the data file, for a negative
	 * length, and when the data file can't be opened. Otherwise it seeks the data reader to uid
	 * and reads length bytes, and the reader is closed before the method returns.
	 */
	public byte[] readEntryBytes(MessageSetEntry mse) {
		if (mse == null) {
			return null;
		}
		try {
			synchronized(indexLock) {
				// A 1000-byte data file rejects uid 1001, but lets uid 1000 with length 0 through.
				if (mse.uid > dataFile.length() || mse.length < 0) {
					LoggingFW.log(20000, this,	StringDecoder.decode("") + mse.toString() + StringDecoder.decode("") + dataFile + StringDecoder.decode("") + indexFile.length());
					return null;
				} else {
					if (openDataReader()) {
						try {
							dataReader.seek(mse.uid);
							byte[] ba = new byte[mse.length];
							int iBytesRead;
							if ((iBytesRead = dataReader.read(ba)) != mse.length) {
								LoggingFW.log(30000, this,
										StringDecoder.decode("") + dataFile + StringDecoder.decode("")
										+ mse.length + StringDecoder.decode("") + iBytesRead + StringDecoder.decode("")
										+ dataReader.length() + StringDecoder.decode("")
										+ mse.uid
									);
							}
							return ba;
						} finally {
							closeDataReader();
						}
					}
				}
			}
		} catch (IOException err) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + err.getMessage());
		}
		return null;
	}
	
	public String formatSize() {
		return TGlob.formatFileSize(dataSize());
	}
	
	/**
	 * Covers the data file segment that starts at entry.uid and runs for entry.length bytes.
	 */
	public InputStream openStream(MessageSetEntry entry) {
		return new SegmentInputStream(dataFile, entry.uid, entry.length);
	}
	/**
	 * Replaces the dataReader field. False means the file could not be opened, and the failure was
	 * logged.
	 */
	private boolean openDataReader() {
		try {
			dataReader = new RandomAccessFile(dataFile, "");
		} catch (FileNotFoundException err) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + dataFile + StringDecoder.decode("") + err.getMessage());
			return false;
		}
		return true;
	}
	/**
	 * Clears the field after closing, so a second call does nothing.
	 */
	private void closeDataReader() {
		if (dataReader != null) {
			try {
				dataReader.close();
				dataReader = null;
			} catch (IOException err) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + err.getMessage());
			}
		}
	}
	private boolean openDataWriter() {
		try {
			dataWriter = new RandomAccessFile(dataFile, "");
		} catch (FileNotFoundException err) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + dataFile + StringDecoder.decode("") + err.getMessage());
			return false;
		}
		return true;
	}
	private void closeDataWriter() {
		if (dataWriter != null) {
			try {
				dataWriter.close();
				dataWriter = null;
			} catch (IOException err) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + err.getMessage());
			}
		}
	}

	
	/**
	 * Replaces indexAppender with a new handle on the index file. Returns false, after logging,
	 * when the file can't be opened.
	 */
	public final boolean openIndexAppender() {
		try {
			indexAppender = new RandomAccessFile(indexFile, "");
		} catch (FileNotFoundException err) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + indexFile + StringDecoder.decode("") + err.getMessage());
			return false;
		}
		return true;
	}	
	/**
	 * Closes the handle but keeps the reference, so the field is non-null yet unusable until
	 * openIndexAppender runs again.
	 */
	public final void closeIndexAppender() {
		if (indexAppender != null) {
			try {
				indexAppender.close();
			} catch (IOException err) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + err.getMessage());
			}
		}
	}
	
	public final boolean openIndexReader() {
		try {
			indexReader = new RandomAccessFile(indexFile, "");
		} catch (FileNotFoundException err) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + indexFile + StringDecoder.decode("") + err.getMessage());
			return false;
		}
		return true;
	}	
	/**
	 * Like closeIndexAppender, this keeps the closed handle in indexReader.
	 */
	public final void closeIndexReader() {
		if (indexReader != null) {
			try {
				indexReader.close();
			} catch (IOException err) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + err.getMessage());
			}
		}
	}
	
	/**
	 * One-based positions of the entries without the EXPUNGED bit.
	 */
	public SortedIntList collectVisiblePositions() {
		return collectPositions(true);
	}
	
	/** Collects the one-based positions of the index entries.
	 * 
	 * @param ignoreInvisible, if true leaves out entries flagged as expunged
	 * @return the list of entry positions
	 */
	public SortedIntList collectPositions(boolean ignoreInvisible)
	{
		SortedIntList sil = new SortedIntList();
		long nbPositions 	= countEntries();
		long pos= 0;
		try {
			synchronized(indexLock) {
				// A freshly opened indexReader starts at byte 0, so readAt(-1) reads the entries
				// in order, and loop index i maps to position i + 1.
				openIndexReader();
				try {
					IndexEntry bp = new IndexEntry();
					for (int i= 0; i < nbPositions; i++) {
						bp.readAt(-1);
						if (!ignoreInvisible || (bp.flags & MessageStore.EXPUNGED_FLAG) != MessageStore.EXPUNGED_FLAG) {
							sil.add(i +1);
							// Only records the reader's offset after the last kept entry, for the
							// error log.
							pos = indexReader.getFilePointer();
						}
					}
				} finally {
					closeIndexReader();
				}
			}
		} catch (IOException ioe) {
			LoggingFW.log(40000, this,
					StringDecoder.decode("")
					+ indexFile 
					+ StringDecoder.decode("") + pos
					+ StringDecoder.decode("") + indexFile.length()
					+ StringDecoder.decode("") + ioe.getMessage());
		}

		return (sil);
	}

	/** Renders one row per entry that is not expunged and appends totals to the summary.
	 * 
	 * @param summary receives the counts and the largest entry size
	 * @param linkPrefix text written before the entry position in each row
	 * @param linkSuffix text written after the entry position in each row
	 * @return the rendered rows
	 */
	public String formatEntryTable(StringBuffer summary, String linkPrefix, String linkSuffix) {
		StringBuffer sb = new StringBuffer();
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append("\r\n");
		long nbPositions	= countEntries();
		long pos			= 0;
		try {
			synchronized(indexLock) {
				openIndexReader();
				try {
					int expunged	= 0;
					long largest	= 0;
					int visible		= 0;
					IndexEntry entry = new IndexEntry();
					// Expunged entries are only counted. Each other entry produces one row with
					// its one-based position, flag string, date, size and a link built from
					// linkPrefix, the position and linkSuffix.
					for (int i = 0; i < nbPositions; i++) {
						entry.readAt(-1);
						if ((entry.flags & MessageStore.EXPUNGED_FLAG) == MessageStore.EXPUNGED_FLAG) {
							expunged++;
						} else {
							sb.append(StringDecoder.decode(""));
							sb.append(StringDecoder.decode("")).append(i + 1).append(StringDecoder.decode(""));
							sb.append(StringDecoder.decode("")).append(entry.getFlagString()).append(StringDecoder.decode(""));
							sb.append(StringDecoder.decode("")).append(TGlob.formatDate(entry.timestamp)).append(StringDecoder.decode(""));
							// entries above 10 MB get a different cell opening
							if (entry.length > 10485760L) {
								sb.append(StringDecoder.decode(""));
							} else {
								sb.append(StringDecoder.decode(""));
							}
							sb.append(TGlob.formatFileSize(entry.length)).append(StringDecoder.decode(""))
									.append(TGlob.formatNumber(entry.length)).append(StringDecoder.decode(""));
							sb.append(StringDecoder.decode("")).append(linkPrefix).append(i + 1).append(linkSuffix);
							sb.append(StringDecoder.decode(""));
							sb.append("\r\n");
							visible++;
							pos = indexReader.getFilePointer();
							if (entry.length > largest) {
								largest = entry.length;
							}
						}
					}
					// The summary is only appended after a full scan. An IOException skips it, and
					// the rows gathered so far are still returned.
					summary.append(StringDecoder.decode(""));
					summary.append(StringDecoder.decode("")).append(visible).append(StringDecoder.decode(""));
					summary.append(StringDecoder.decode("")).append(expunged).append(StringDecoder.decode(""));
					summary.append(StringDecoder.decode("")).append(TGlob.formatFileSize(largest))
							.append(StringDecoder.decode("")).append(TGlob.formatNumber(largest)).append(StringDecoder.decode(""));
					summary.append(StringDecoder.decode(""));
				} finally {
					closeIndexReader();
				}
			}
		} catch (IOException ioe) {
			LoggingFW.log(40000, this,
					StringDecoder.decode("") + indexFile
					+ StringDecoder.decode("") + pos
					+ StringDecoder.decode("") + indexFile.length()
					+ StringDecoder.decode("") + ioe.getMessage());
		}
		return sb.toString();
	}
	
	public long dataSize() {
		return dataFile.length();
	}	
	
	/**
	 * Counts whole entries in the index: a 100-byte file counts 3, and the trailing partial entry
	 * is ignored.
	 */
	public long countEntries() {
		return (indexFile.length() / IndexEntry.ENTRY_SIZE);
	}
	
	/**
	 * Counts entries that are not expunged and have DELETED set.
	 */
	public long countDeleted() {
		return countWithFlag(DELETED_FLAG, true);
	}
	
	public long countSeen() {
		return countWithFlag(SEEN_FLAG, true);
	}
	
	/**
	 * Expunged entries never count. A flag of 0 counts every other entry; otherwise plus counts
	 * entries with all bits of flag, and !plus counts those without. Flags 9 count for DELETED
	 * with plus, but not for SEEN | ANSWERED.
	 */
	public long countWithFlag(final int flag, final boolean plus) {
		final long nbPositions 	= countEntries();
		long sum 				= 0;
		IndexEntry mse 			= new IndexEntry();
		synchronized(indexLock) {
			try {
				openIndexReader();
				try {							
					for (int i= 1; i <= nbPositions; i++) {
						// Continues from the reader opened just above, one entry after another.
						mse.readAt(-1);
						if (!mse.hasFlag(MessageStore.EXPUNGED_FLAG)) {
							if (flag == 0) { // select all
								sum++;
							} else if (plus) {
								if (mse.hasFlag(flag)) {
									sum++;
								}
							} else {
								if (mse.lacksFlag(flag)) {
									sum++;
								}
							}
						}
					}
				} finally {
					closeIndexReader();
				}
			} catch (IOException err) {
				LoggingFW.log(40000, this,
						StringDecoder.decode("") + dataFile 
						+ StringDecoder.decode("") + err.getMessage(),
						err
					);
			}
		}		
		return sum;
	}

	public long countVisible() {
		return countWithFlag(0, true);
	}
	
	/**
	 * Entries match when uid, length and sequence are equal, as IndexEntry.equals and hashCode
	 * define. Each repeat after the first adds one, so three identical entries give 2.
	 */
	public int countDuplicates() {
		int y			= 0;
		long nbPositions= countEntries();
		HashSet<MessageSetEntry> set 	= new HashSet<MessageSetEntry>();
		RandomAccessFile raf= openIndexFile(false);
		
		int i= 1;
		for ( ; i <= nbPositions; i++) {
			MessageSetEntry mse = readEntryAt(i, raf);
			if (set.contains(mse)) {
				y++;
			} else {
				set.add(mse);
			}
		}
		try {
			raf.close();
		} catch (IOException eio) {			
		}
		return y;
	}
	
	/**
	 * Acts on each listed position whose entry has the EXPUNGED bit and whose sequence equals
	 * targetFlag, or any such entry when targetFlag is -1. It XOR-flips DELETED and EXPUNGED, so
	 * flags 40 become 0 and flags 32 become 8. Entries without EXPUNGED are left alone.
	 */
	public void toggleFlagsAt(SortedIntList sequenceNumbers, int targetFlag) {
		int				iPosition		= 0;
		MessageSetEntry mse				= null;
		RandomAccessFile raf 			= openIndexFile(true);
		int size = sequenceNumbers.size();
		try {
			for (int i = 0; i < size; i++) {
				iPosition = sequenceNumbers.get(i);
				mse = readEntryAt(iPosition, raf);
				// The mark must be the position so that setFlag writes back to this slot.
				mse.setMark(iPosition);
				if (mse.hasFlag(MessageStore.EXPUNGED_FLAG)) {
					if (targetFlag == -1 || mse.sequence == targetFlag) {
						setFlag(mse, MessageStore.DELETED_FLAG | MessageStore.EXPUNGED_FLAG, false);
					}
				}
			}
		} finally {
			try {
				raf.close();
			} catch (IOException ioe) {
			}
		}
	}
	
	/**
	 * Returns the pending count and resets it to zero.
	 */
	public long takePending() {
		long sum = pendingCount;
		pendingCount = 0;
		return (sum);
	}
	
	/**
	 * Returns a new handle on the index file, or null when the file can't be opened.
	 */
	public RandomAccessFile openIndexFile(boolean readWrite) {
		try {
			return new RandomAccessFile(indexFile, readWrite ? "" :  "");
		} catch (FileNotFoundException fnf) {
		}
		return null;
	}
	
	private void markOpened(boolean markOpened) {
		open = true;
	}

	/**
	 * Rebuilds both files, keeping only the first entry of each uid, length and sequence match,
	 * and returns how many were dropped. Kept entries get new uids packed from 0, and a length
	 * equal to the bytes actually read. An entry whose bytes can't be read is left out without
	 * being counted. readEntryBytes takes indexLock again inside this lock, which Java monitors
	 * allow on the same thread.
	 */
	public int removeDuplicates() throws IOException {
		long nbPositions	= countEntries();
		int y				= 0;
		HashSet<MessageSetEntry> set	= new HashSet<MessageSetEntry>();
		
		
		File fTempIndexFile	= TempFileManager2.getInstance().createTempFileIn(indexFile.getParentFile());
		File fTempDataFile	= TempFileManager2.getInstance().createTempFileIn(dataFile.getParentFile());
		
		RandomAccessFile indexAppender	= new RandomAccessFile(fTempIndexFile, "");
		RandomAccessFile dataWriter		= new RandomAccessFile(fTempDataFile, "");
		RandomAccessFile raf 			= new RandomAccessFile(indexFile, "");
		
		synchronized(dataLock) {		
			synchronized(indexLock) {
				long newoffset = 0;
				int i= 1;
				for ( ; i <= nbPositions; i++) {
					MessageSetEntry mse = readEntryAt(i, raf);
					if (set.contains(mse)) {
						y++;
					} else {
						set.add(mse);
						byte[] ba = readEntryBytes(mse);
						if (ba != null) {
							dataWriter.write(ba);
							mse.uid = newoffset;
							mse.length = ba.length;
							newoffset += ba.length;
							mse.writeEntry(indexAppender);
						}
					}
				}
				indexAppender.close();
				dataWriter.close();
				raf.close();
				closeAll();					
				// Only when both live files are deleted are the temp files renamed into their
				// places.
				if (indexFile.delete()) {
					if (dataFile.delete()) {
						fTempIndexFile.renameTo(indexFile);
						fTempDataFile.renameTo(dataFile);
					} else {
						LoggingFW.log(40000, this,
								StringDecoder.decode("") + dataFile + StringDecoder.decode("")
								+ fTempDataFile);
					}					
				} else {
					LoggingFW.log(40000, this,
							StringDecoder.decode("") + indexFile + StringDecoder.decode("")
							+ fTempIndexFile);
				}
				markOpened(true);
			}
		}
		return y;
	}
	
	/**
	 * Closes every shared handle. Closing an already closed RandomAccessFile has no effect, so
	 * this can follow the per-operation closes.
	 */
	public void closeAll()
	{
		closeDataWriter();
		closeIndexAppender();
		closeDataReader();
		closeIndexReader();
	}
	
	/* *******************************************************************
	 * 					     STATIC METHODS
	 * *******************************************************************/
	
	public static void main(String[] args) {
		// Runs an interactive console tool on a store folder. It lists the entries, offers to
		// remove duplicates, prints subjects, shows or saves single messages by position, and can
		// finally flip flags. The folder comes from the first argument or, without one, from a
		// prompt whose default is built from the first file in a fixed folder.
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		
		String sPath;
		
		if (args.length >= 1) {
			sPath= args[0];
		} else {
			sPath = StringDecoder.decode("");
			File flDir = new File(StringDecoder.decode(""));
			if (flDir.exists()) {
				File[] far =flDir.listFiles();
				if (far.length > 0) {
				    sPath = far[0].getPath() + StringDecoder.decode(""); 
				}
			}
			sPath = TGlob.prompt(StringDecoder.decode(""), sPath);			
		}
		File f;
		
		// Stops when the path is missing or is not a folder.
		if (!(f = new File(sPath)).exists()) {
			System.out.println(StringDecoder.decode("") + sPath + StringDecoder.decode(""));
			return;
		}
		
		if (!f.isDirectory()) {
			System.out.println(sPath + StringDecoder.decode(""));
			return;
		}

		// When true, expunged entries are left out of sil. The final flag step only runs when this
		// is false, that is, when sil includes expunged entries.
		boolean sortBySequenceNumber = true;
		
		String ol = TGlob.prompt(StringDecoder.decode(""), StringDecoder.decode(""));
		if (ol.equalsIgnoreCase(StringDecoder.decode(""))) {
			sortBySequenceNumber = false;	
		}
		
		// The folder itself is passed, so its name becomes the base name and its parent the
		// location.
		MessageStore ds		= new MessageStore(f, true);
		int			iPos	= 0;
		
		SortedIntList		sil 	= ds.collectPositions(sortBySequenceNumber);
		int size = sil.size();
		for (int i = 0; i < size; i++) {
			iPos	= sil.get(i);
			MessageSetEntry mse	= ds.readEntry(iPos);
			System.out.println((i+1) + StringDecoder.decode("") + iPos+ StringDecoder.decode("") + mse.sequence + StringDecoder.decode("") + mse.uid + StringDecoder.decode("")+ mse.length+ StringDecoder.decode("") + TGlob.listToCSV(mse.getFlagNames()));
		}
		int y = 0;
		if ((y =ds.countDuplicates()) > 0) {
			System.out.println(StringDecoder.decode(""));
			System.out.println(y + StringDecoder.decode(""));
			System.out.println(StringDecoder.decode(""));
			
			String ok = TGlob.prompt(StringDecoder.decode(""), StringDecoder.decode(""));
			if (ok.equalsIgnoreCase(StringDecoder.decode(""))) {
				try {
					y = ds.removeDuplicates();
					System.out.println(StringDecoder.decode("") + y + StringDecoder.decode(""));
				} catch (IOException ioe) {
					System.out.println(StringDecoder.decode("") + ioe.getMessage());
				}
			}
		}
		
		System.out.println(StringDecoder.decode(""));
		String ok = TGlob.prompt(StringDecoder.decode(""), StringDecoder.decode(""));
		if (ok.equalsIgnoreCase(StringDecoder.decode(""))) {
			
			// Each message is streamed and parsed by MessageData to print its subject. A failure
			// prints a stack trace, and the loop goes on.
			for (int i = 0; i < sil.size(); i++) {
				iPos	= sil.get(i);
				InputStream is = ds.openMessageStream(iPos);
				try {
					MessageData mds = new MessageData(null, is, System.currentTimeMillis());
					System.out.println((i+1) + StringDecoder.decode("") + iPos+ "" + mds.getSubjectLine());
					is.close();
				} catch (Exception xpc) {
					xpc.printStackTrace();
				}
			}
		}
		
		String template;
		// Repeats until the exit answer is given. A trailing marker character, stripped before
		// parsing, asks for the bytes to be saved to a temp file instead of printed.
		while(true) {
			template = TGlob.prompt(StringDecoder.decode(""), StringDecoder.decode("")); 
			if (template.equalsIgnoreCase(StringDecoder.decode(""))) {
				break;
			}
			boolean writeFile	= false;
			
			if (template.endsWith("")) {
				writeFile= true;
				template = template.substring(0, template.length()-1);
			}
			int position		= Integer.parseInt(template);
			MessageSetEntry mse	= ds.readEntry(position);
			byte[] ba = ds.readEntryBytes(mse);
			try {
				if (ba != null) {
					String sMessage = new String(ba, "");
					System.out.println(StringDecoder.decode(""));
					System.out.println(position + StringDecoder.decode("") + mse.sequence + StringDecoder.decode("") + mse.uid + StringDecoder.decode("")+ mse.length+ StringDecoder.decode("") + TGlob.listToCSV(mse.getFlagNames()));
					System.out.println(StringDecoder.decode(""));
					if (writeFile) {
						File file = TempFileManager2.getInstance().createTempFileWithSuffix(StringDecoder.decode(""), false, StringDecoder.decode(""));
						TGlob.saveBytesToFile(file, ba);
						System.out.println(StringDecoder.decode("") + file);
					}else {
						System.out.println(sMessage);	
					}
					System.out.println("");
				} else {
					System.out.println(StringDecoder.decode(""));
					System.out.println(StringDecoder.decode("") + position + StringDecoder.decode(""));
					System.out.println(StringDecoder.decode(""));
				}					
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		// The number typed is passed as targetFlag and matched against each listed entry's
		// sequence; 0 skips the step.
		if (!sortBySequenceNumber) {
			template = TGlob.prompt(StringDecoder.decode(""), StringDecoder.decode("")); 
			if (template.equalsIgnoreCase(StringDecoder.decode(""))) {
				template = TGlob.prompt(StringDecoder.decode(""), ""); 
				int newFlag = Integer.parseInt(template);
				if (newFlag != 0) {
					ds = new MessageStore(f, true);
					ds.toggleFlagsAt(sil, newFlag);
				}
			}
		}
	}
	
	/**
	 * Matches one name, ignoring case, to a single flag bit. Null, empty or unknown names give 0.
	 */
	public static int parseFlags(String sFlag) {
		if (sFlag == null || sFlag.length() == 0) {
			return 0;
		}
		
		if (sFlag.equalsIgnoreCase(StringDecoder.decode(""))) {
			return ANSWERED_FLAG;
		} 
		
		if (sFlag.equalsIgnoreCase(StringDecoder.decode(""))) {
			return DELETED_FLAG;
		}
		if (sFlag.equalsIgnoreCase("")) {
			return DRAFT_FLAG;
		}

		if (sFlag.equalsIgnoreCase("")) {
			return FLAGGED_FLAG;
		}
		if (sFlag.equalsIgnoreCase(StringDecoder.decode(""))) {
			return SEEN_FLAG;
		}
		return 0;
	}

	/**
	 * ORs the bits of all names. A list naming ANSWERED and SEEN gives 2 | 1 = 3, and unknown
	 * names add nothing.
	 */
	public static int parseFlagList(List<String> la) {
		int iFlag = 0;
		for(Iterator<String> i = la.iterator(); i.hasNext();) {
			iFlag |= parseFlags(i.next());
		}
		return iFlag;
	}

	/**
	 * Index entry bound to this store; each entry occupies ENTRY_SIZE bytes of the index file.
	 */
	private class IndexEntry extends MessageEntry {
		/**
		 * 8 bytes each for flags, uid and timestamp, plus 4 each for length and sequence: 8 + 8 +
		 * 8 + 4 + 4 = 32.
		 */
		public static final int ENTRY_SIZE = 32;
		/**
		 * One-based index position this entry is written back to; -1 until set.
		 */
		private int mark = -1;

		/**
		 * Packs the flag names, the entry itself, the user's bytes in the platform charset and the
		 * mark into a descriptor.
		 */
		public EntryDescriptor createPacket(String user) {
			EntryDescriptor descriptor = new EntryDescriptor();
			descriptor.setFlagNames(getFlagNames());
			descriptor.setEntry(this);
			descriptor.setOwner(user.getBytes());
			descriptor.setMark(mark);
			return descriptor;
		}

		public boolean lacksFlag(int flag) {
			if (hasFlag(flag)) {
				return false;
			}
			return true;
		}

		public int getSequence() {
			return sequence;
		}

		/**
		 * Appends one piece per set bit in the order SEEN, ANSWERED, DELETED, DRAFT, FLAGGED, so
		 * flags 9 give the SEEN piece followed by the DELETED piece.
		 */
		public String getFlagString() {
			StringBuffer sb = new StringBuffer();
			if ((flags & 1L) == 1L) {
				sb.append(StringDecoder.decode(""));
			}
			if ((flags & 2L) == 2L) {
				sb.append(StringDecoder.decode(""));
			}
			if ((flags & 8L) == 8L) {
				sb.append(StringDecoder.decode(""));
			}
			if ((flags & 16L) == 16L) {
				sb.append(StringDecoder.decode(""));
			}
			if ((flags & 4L) == 4L) {
				sb.append(StringDecoder.decode(""));
			}
			return sb.toString();
		}

		public long getTimestamp() {
			return timestamp;
		}

		public void writeEntry(RandomAccessFile raf) throws IOException {
			// Fills in the current time only when timestamp is 0, so a new entry gets its write
			// time and a copied entry keeps its own. The field order must match readFrom and
			// readDirect.
			if (timestamp == 0L) {
				timestamp = System.currentTimeMillis();
			}
			if (bufferedEntryIo) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				out.writeLong(flags);
				out.writeLong(uid);
				out.writeLong(timestamp);
				out.writeInt(length);
				out.writeInt(sequence);
				raf.write(bytes.toByteArray());
				out.close();
				return;
			}
			raf.writeLong(flags);
			raf.writeLong(uid);
			raf.writeLong(timestamp);
			raf.writeInt(length);
			raf.writeInt(sequence);
		}

		public void setMark(int mark) {
			this.mark = mark;
		}

		/** Writes the entry at the given byte position, or appends it through the open appender when negative.
		 * 
		 * @return the number of entries in the index file after writing
		 */
		public long writeAt(long position) throws IOException {
			// Logs and returns -1 without writing while the store is not open.
			if (!MessageStore.this.open) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				return -1L;
			}
			long count;
			synchronized (MessageStore.this.dataLock) {
				// A negative position appends through indexAppender as it stands, so the caller
				// must already have opened it. A position of 0 or more opens a new appender, seeks
				// there and closes it again in finally.
				if (position < 0L) {
					MessageStore.this.indexAppender.seek(MessageStore.this.indexAppender.length());
				} else {
					openIndexAppender();
					MessageStore.this.indexAppender.seek(position);
				}
				try {
					writeEntry(MessageStore.this.indexAppender);
					// For an in-place write this count is unchanged; for an append it is the new
					// entry's position.
					count = MessageStore.this.indexAppender.length() / ENTRY_SIZE;
				} finally {
					if (position >= 0L) {
						closeIndexAppender();
					}
				}
			}
			return count;
		}

		public long getFlags() {
			return flags;
		}

		/**
		 * Position 1 is byte 0 and position 4 is byte 96; 0 or negative positions are clamped to
		 * 1.
		 */
		public long offsetOf(long position) {
			if (position < 1L) {
				position = 1L;
			}
			return (position - 1L) * ENTRY_SIZE;
		}

		private void readDirect(RandomAccessFile raf) throws IOException {
			flags = raf.readLong();
			uid = raf.readLong();
			timestamp = raf.readLong();
			length = raf.readInt();
			sequence = raf.readInt();
		}

		public int getMark() {
			return mark;
		}

		/** Reads the entry through the store's index reader; a negative offset continues at the current position. */
		public void readAt(long offset) throws IOException {
			// A non-negative offset opens a fresh indexReader, seeks and closes it afterwards. A
			// negative one reads at the shared reader's current position and leaves it open for
			// the next call.
			synchronized (MessageStore.this.indexLock) {
				if (offset >= 0L) {
					openIndexReader();
					MessageStore.this.indexReader.seek(offset);
				}
				try {
					readFrom(MessageStore.this.indexReader);
				} finally {
					if (offset >= 0L) {
						closeIndexReader();
					}
				}
			}
		}

		public void setFlags(long flags) {
			this.flags = flags;
		}

		public void readAt(long offset, RandomAccessFile raf) throws IOException {
			// -1 is refused with a RuntimeException, while other negative offsets, such as -2,
			// read at the handle's current position.
			if (offset == -1L) {
				throw new RuntimeException(StringDecoder.decode(""));
			}
			if (offset >= 0L) {
				raf.seek(offset);
			}
			readFrom(raf);
		}

		@Override
		public int hashCode() {
			// Built from uid, length and sequence, the same fields equals compares, so equal
			// entries give equal hash codes.
			return (String.valueOf(uid) + "" + length + "" + sequence).hashCode();
		}

		@Override
		public byte[] readBytes(String user) {
			// Reads through the store that DataFolderCache returns for the user, not through the
			// enclosing store.
			return DataFolderCache.getInstance().getDataFolder(user).readEntryBytes(this);
		}

		/**
		 * Same bit order as getFlagString, one name per set bit.
		 */
		public List<String> getFlagNames() {
			List<String> names = new ArrayList<String>();
			if ((flags & 1L) == 1L) {
				names.add(StringDecoder.decode(""));
			}
			if ((flags & 2L) == 2L) {
				names.add(StringDecoder.decode(""));
			}
			if ((flags & 8L) == 8L) {
				names.add(StringDecoder.decode(""));
			}
			if ((flags & 16L) == 16L) {
				names.add(StringDecoder.decode(""));
			}
			if ((flags & 4L) == 4L) {
				names.add(StringDecoder.decode(""));
			}
			return names;
		}

		@Override
		public boolean equals(Object other) {
			// Compares uid, length and sequence against any MessageSetEntry. Flags and timestamp
			// are ignored, so an entry and a copy with other flags are equal.
			if (other instanceof MessageSetEntry) {
				MessageSetEntry entry = (MessageSetEntry) other;
				if (uid == entry.uid && length == entry.length && sequence == entry.sequence) {
					return true;
				}
				return false;
			}
			return false;
		}

		public boolean hasFlag(int flag) {
			// True only when every bit of flag is set: with flags 1, hasFlag(1) is true and
			// hasFlag(3) is false, and hasFlag(0) is always true.
			if ((flags & flag) == flag) {
				return true;
			}
			return false;
		}

		private void readFrom(RandomAccessFile raf) throws IOException {
			// In buffered mode, 32 bytes are read into a buffer and parsed in the order writeEntry
			// writes them.
			if (!bufferedEntryIo) {
				readDirect(raf);
				return;
			}
			byte[] buffer = new byte[ENTRY_SIZE];
			raf.read(buffer);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer));
			flags = in.readLong();
			uid = in.readLong();
			timestamp = in.readLong();
			length = in.readInt();
			sequence = in.readInt();
			in.close();
		}

		@Override
		public InputStream openStream(String user) {
			// Streams through the store that DataFolderCache returns for the user, as readBytes
			// does.
			return DataFolderCache.getInstance().getDataFolder(user).openStream(this);
		}

		public int getLength() {
			return length;
		}

		/** Writes the entry back at the given one-based index position. */
		public void seekEntry(long oneBasedPosition) throws IOException {
			// Position 3 becomes byte 64. A position below 1 gives a negative offset, which
			// writeAt turns into an append.
			writeAt((oneBasedPosition - 1L) * ENTRY_SIZE);
		}

		@Override
		public String toString() {
			return StringDecoder.decode("") + sequence
					+ StringDecoder.decode("") + uid
					+ StringDecoder.decode("") + length
					+ StringDecoder.decode("") + TGlob.formatDate(timestamp)
					+ StringDecoder.decode("") + flags;
		}
	}
}
