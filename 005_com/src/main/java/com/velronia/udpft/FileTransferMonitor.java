/*
 * Keeps two fixed tables of in-progress file transfers, one for sends and one for receives, where
 * a slot index identifies each transfer. beginSend and beginReceive first resolve the local file,
 * through a TransferFileLocator if one is set and otherwise in the temp directory. They then purge
 * expired entries of that table and claim the first free slot. Lookups stamp an entry's crc with
 * the current time, and touch calls stamp its limit; purgeExpired uses both stamps to time entries
 * out. getInstance lazily creates one shared instance.
 */
package com.velronia.udpft;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.AppEnvironment;
import com.velronia.commons.util.CommonUtil;
import unnamed.StringDecoder;

import java.io.File;

/**
 * Manages the list of files being received or transferred.
 */
public class FileTransferMonitor {
	private static final String LOG_NAME = "FileTransferMonitor";
	/**
	 * Created on the first getInstance call; later calls return the same object.
	 */
	private static FileTransferMonitor instance = null;

	/**
	 * Only gates new slot registration; entries already in the tables are left as they are.
	 */
	private boolean enabled; // Is File Transfer enabled?

	// There can be max 32767 send/receive transactions in progress.
	TransferFile[] sendSlots = new TransferFile[32767];
	/**
	 * A null element is a free slot; the index returned by the add methods is what callers pass to
	 * the get and touch methods.
	 */
	TransferFile[] receiveSlots = new TransferFile[32767];

	/**
	 * When null, file paths fall back to names built in the application temp directory.
	 */
	TransferFileLocator resolver;

	public FileTransferMonitor() {
		this.enabled = true;
	}

	public static FileTransferMonitor getInstance() {
		if (instance == null)
			instance = new FileTransferMonitor();
		return instance;
	}

	public void setResolver(TransferFileLocator resolver) {
		this.resolver = resolver;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean toThis) {
		this.enabled = toThis;
	}

	public void touchSendEntry(short slot) {
		try {
			// Stamping limit starts the expiry countdown that purgeExpired checks; an empty slot
			// makes this assignment throw, and the exception is only logged.
			sendSlots[slot].limit = System.currentTimeMillis();
		} catch (Exception ex) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + ex.getMessage());
		}
	}

	public void touchReceiveEntry(short slot) {
		try {
			receiveSlots[slot].limit = System.currentTimeMillis();
		} catch (Exception ex) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + ex.getMessage());
		}
	}

	public TransferFile getSendEntry(short slot) {
		if (slot < 0)
			return null;

		TransferFile file;
		// Reading an entry records the access time in crc, which keeps purgeExpired from timing
		// out an untouched entry for another hour.
		if ((file = sendSlots[slot]) != null)
			file.crc = System.currentTimeMillis();
		return file;
	}

	public TransferFile getReceiveEntry(short slot) {
		if (slot < 0)
			return null; // Negative slot: nothing registered.

		TransferFile file;
		if ((file = receiveSlots[slot]) != null)
			file.crc = System.currentTimeMillis();
		return file;
	}

	int addSendSlot(TransferFile tf) {
		if (!enabled)
			return -2;

		int i;
		// The scan and the store happen under one lock, so two callers cannot claim the same free
		// slot; the first null index counting from 0 wins.
		synchronized (sendLock) {
			for (i = 0; i < sendSlots.length; i++) {
				if (sendSlots[i] == null) {
					sendSlots[i] = tf;
					if (LoggingFW.isDebugEnabled(LOG_NAME))
						LoggingFW.log(10000, LOG_NAME, StringDecoder.xorDecode("") + i + StringDecoder.xorDecode(""));
					return i;
				}
			}
			return -2;
		}
	}

	/**
	 * Built with new String so each lock is its own object, letting send and receive registrations
	 * proceed independently of each other.
	 */
	private final String sendLock = new String(StringDecoder.xorDecode(""));

	private final String receiveLock = new String(StringDecoder.xorDecode(""));

	/**
	 * Adds the transfer file to the receive-list.
	 * 
	 * @return The slot in which the file was added or -2 if disabled or no slot is free.
	 */
	int addReceiveSlot(TransferFile inFile) {
		if (!enabled)
			return -2;

		int i;
		synchronized (receiveLock) {
			for (i = 0; i < receiveSlots.length; i++) {
				if (receiveSlots[i] == null) {
					if (LoggingFW.isDebugEnabled(LOG_NAME))
						LoggingFW.log(10000, LOG_NAME, StringDecoder.xorDecode("") + i + StringDecoder.xorDecode(""));
					receiveSlots[i] = inFile;
					return i;
				}
			}
			return -2;
		}
	}

	public File resolveFile(int cacheId, long rowId, String fileName) {
		if (resolver == null) {
			// Without a resolver, the file is named from cacheId and rowId in the temp directory,
			// and its absolute path is published as a system property.
			File file = new File(AppEnvironment.getInstance().getTempDir(),
					StringDecoder.xorDecode("") + cacheId + "" + rowId + StringDecoder.xorDecode(""));
			System.setProperty(StringDecoder.xorDecode(""), file.getAbsolutePath());
			// Removed when the JVM exits
			file.deleteOnExit();
			return file;
		} else {
			File file = resolver.getBlockFile(cacheId, rowId, fileName);
			// Missing parent directories are created so the caller can write the file straight
			// away.
			if (file != null && file.getParentFile() != null && !file.getParentFile().exists()) {
				LoggingFW.log(10000, LOG_NAME, StringDecoder.xorDecode("") + file.getAbsolutePath());
				file.getParentFile().mkdirs();
			}
			return file;

		}
	}

	public File resolveFileByName(String callerDir, String reportDate, String fileName) {
		if (resolver == null) {
			// Same fallback as resolveFile, but the name is built from callerDir and reportDate.
			File file = new File(AppEnvironment.getInstance().getTempDir(), StringDecoder.xorDecode("") + callerDir + "" + reportDate + StringDecoder.xorDecode(""));
			System.setProperty(StringDecoder.xorDecode(""), file.getAbsolutePath());
			// Removed when the JVM exits
			file.deleteOnExit();
			return file;
		} else {
			File file = resolver.getTempFile(callerDir, reportDate, fileName);
			if (file != null && file.getParentFile() != null && !file.getParentFile().exists()) {
				LoggingFW.log(10000, LOG_NAME, StringDecoder.xorDecode("") + file.getAbsolutePath());
				file.getParentFile().mkdirs();
			}
			return file;

		}
	}

	public File lookupFile(String cacheId, String rowId, String fileName) {
		if (resolver == null) {
			// Without a resolver, one particular cacheId yields null; otherwise the file name
			// comes from a system property with a default.
			if (cacheId.equals(StringDecoder.xorDecode("")))
				return null;
			String jvmDefinedFile = System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			return new File(StringDecoder.xorDecode(""), jvmDefinedFile);
		} else
			return resolver.getOutputFile(cacheId, rowId, fileName);
	}

	/**
	 * Opens the file for reading and registers it in a free receive slot.
	 * 
	 * @return The slot, -2 if none is available or -3 if the file could not be resolved.
	 */
	public int beginReceive(TransferFile toThis) {
		File file;
		if ((file = lookupFile(toThis.directory, toThis.subdir, toThis.fileName)) == null) {
			LoggingFW.log(30000, this, StringDecoder.xorDecode("") + toThis.directory + StringDecoder.xorDecode("") + toThis.fileName);
			return -3;
		}
		// A missing file is only logged, and registration still goes ahead.
		if (!file.exists()) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + toThis.fileName);
		}

		int count;
		// Purging first frees the slots of timed-out transfers so that this registration can reuse
		// them.
		if ((count = purgeExpired(false)) > 0) {
			LoggingFW.log(10000, LOG_NAME, count + StringDecoder.xorDecode(""));
		}
		// The reader is opened before the entry becomes visible in a slot.
		toThis.openReader(file);
		int slot = addReceiveSlot(toThis);
		LoggingFW.log(10000, LOG_NAME, StringDecoder.xorDecode("") + file.getName() + StringDecoder.xorDecode("") + slot);
		return slot;
	}

	/**
	 * Deletes any existing copy of the target file and registers the transfer in a free send slot.
	 * 
	 * @return The slot, -2 if none is available or -3 if the file could not be resolved.
	 */
	public int beginSend(TransferFile toThis) {
		File file;
		File tempFile;
		// Name-based resolution is chosen only when both directory and subdir are set; otherwise
		// cacheId and rowId select the file.
		if (toThis.directory != null && toThis.subdir != null)
			tempFile = file = resolveFileByName(toThis.directory, toThis.subdir, toThis.fileName);
		else
			tempFile = file = resolveFile(toThis.cacheId, toThis.rowId, toThis.fileName);

		if (file == null) {
			if (LoggingFW.isDebugEnabled(LOG_NAME)) {
				if (toThis.directory != null && toThis.subdir != null)
					LoggingFW.log(10000, LOG_NAME, StringDecoder.xorDecode("") + toThis.directory + StringDecoder.xorDecode("") + toThis.fileName);
				else
					LoggingFW.log(10000, LOG_NAME, StringDecoder.xorDecode("") + toThis.cacheId + StringDecoder.xorDecode("") + toThis.rowId);
			}
			return -3;
		}
		// Any existing copy is deleted so the transfer does not start on top of old content.
		if (tempFile.exists()) {
			LoggingFW.log(10000, LOG_NAME, StringDecoder.xorDecode("") + tempFile.getAbsolutePath());
			tempFile.delete();
		}

		int count;
		if ((count = purgeExpired(true)) > 0) {
			LoggingFW.log(10000, LOG_NAME, count + StringDecoder.xorDecode(""));
		}

		int slot = addSendSlot(toThis);
		LoggingFW.log(10000, LOG_NAME, StringDecoder.xorDecode("") + tempFile.getName() + StringDecoder.xorDecode("") + slot);
		return slot;
	}

	/**
	 * Removes expired records and returns the number of entries removed.
	 * 
	 * @param inSend
	 *            indicates the direction: if false, the purging is of receiving files list; otherwise the
	 *            sending files list
	 */
	protected int purgeExpired(boolean inSend) {
		TransferFile[] arrayToPurge;
		int result = 0;

		if (inSend)
			arrayToPurge = sendSlots;
		else
			arrayToPurge = receiveSlots;

		String time = System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		// The expiry window in minutes is read from a system property, with 30 passed as the
		// fallback; 30 gives a cutoff of now minus 1,800,000 ms.
		int slotExpiryMins = CommonUtil.parseIntOrDefault(time, 30);
		long millis = 60000L * slotExpiryMins;
		long limit = System.currentTimeMillis() - millis;

		for (int i = 0; i < arrayToPurge.length; i++) {
			// An entry never touched (limit 0 or less) whose last lookup is over an hour old is
			// stamped now. It is not removed in this pass, because its new limit is after the
			// cutoff; a later purge removes it once the window has passed.
			if (arrayToPurge[i] != null && arrayToPurge[i].limit <= 0 && arrayToPurge[i].crc < (System.currentTimeMillis() - 3600000L)) {
				// Transfers not accessed for an hour are marked as timed out.
				arrayToPurge[i].limit = System.currentTimeMillis();
				LoggingFW.log(10000, LOG_NAME, StringDecoder.xorDecode("") + arrayToPurge[i].fileName);
			}

			// Touched entries stamped before the cutoff are freed; with 30 minutes, one touched 40
			// minutes ago is removed and one touched 20 minutes ago stays.
			if (arrayToPurge[i] != null && arrayToPurge[i].limit > 0 && arrayToPurge[i].limit < limit) {
				result++;
				arrayToPurge[i] = null;
			}
		}

		return result;
	}

	public void reportProgress(int number, int decile) {
		// Without a resolver, progress reports are dropped.
		if (resolver != null)
			resolver.onBlockTransferred(number, decile);
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		int i = 0;
		int j = 0;
		// Counts the occupied slots in each table for the summary text.
		for (TransferFile tf : sendSlots) {
			if (tf != null)
				i++;
		}
		for (TransferFile tf : receiveSlots) {
			if (tf != null)
				j++;
		}

		buf.append(StringDecoder.xorDecode(""));
		buf.append(i).append(StringDecoder.xorDecode(""))
						.append(j);
		return buf.toString();
	}
}
