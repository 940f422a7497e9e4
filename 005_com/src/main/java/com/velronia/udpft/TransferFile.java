package com.velronia.udpft;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.synamerge.DeltaMerger;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Information related to a file completely received or being received.
 */
public class TransferFile {

	byte mode;

	long position;

	/**
	 * Used to track when this instance was created.
	 */
	long createdAt;

	public static final byte VERSION_1 = 1;

	/**
	 * Raw blocks of data to be used to reconstruct the file.
	 */
	byte[][] chunks;

	int count;

	/**
	 * The offset in the base directory of the sender where this file is located.
	 */
	String subdir;

	private static final String EMPTY = "";

	/**
	 * Name of the file at the time of processing.
	 */
	String fileName;

	/**
	 * The directory where the file exists in the source.
	 */
	String directory;

	/**
	 * The timestamp of the file at the time of processing.
	 */
	long lastModified;

	long crc;

	/**
	 * Length of the file at the time of processing. This length is used to validate
	 * the file before its timestamp is restored.
	 */
	long fileLength;

	/**
	 * Handle to an open file for reading.
	 */
	ChunkedFileReader reader;

	/**
	 * The last chunk read from the reader, already decoded.
	 */
	byte[] cachedData;

	/**
	 * The block number of the cached data.
	 */
	long cachedIndex = -1;

	/**
	 * Mode in which no cache ID and row ID are sent; the directory, subdir and
	 * file name are sent instead.
	 */
	public static final byte VERSION_2 = 2;

	/**
	 * The cache ID used to identify a file on the client side.
	 */
	int cacheId;

	/**
	 * The row ID used to identify a file on the client side.
	 */
	long rowId;

	File file;

	long limit;

	byte[] spare;

	/**
	 * Default constructor. Does nothing.
	 */
	public TransferFile() {

	}

	public TransferFile(BufferedInputStream bis, int operation) throws VelroniaException, IOException {

		// Determine the mode to be used to parse the data
		if (operation == 2 || operation == 4) {
			this.mode = VERSION_1;
		} else if (operation == 3) {
			this.mode = VERSION_2;
		} else {
			throw new VelroniaException(StringDecoder.decode(""));
		}

		createdAt = System.currentTimeMillis();

		if (mode == VERSION_1) {
			if (operation == 2) {
				// Read cacheId and read rowId.
				cacheId = new DeltaMerger().readInt(bis);
				rowId = new DeltaMerger().readLong64(bis);
			} else {
				// There is no cache ID nor row ID here.
				// Instead the directory and subdir are passed.

				int chunkSize;
				if ((chunkSize = new DeltaMerger().readInt(bis)) < 0 || chunkSize > 1000000) {
					throw new VelroniaException(StringDecoder.decode("") + chunkSize);
				}
				byte[] data = new byte[chunkSize];
				bis.read(data);
				data = new CodecHelper().encode(data);

				TokenHolder df = new TokenHolder(new String(data, StandardCharsets.UTF_8), "");
				if (df.getTokenCount() < 2) {
					throw new VelroniaException(StringDecoder.decode("") + df.getTokenCount());
				}

				// The directory and file names are checked by whoever uses these values.
				this.directory = df.getTokenAt(0);
				this.subdir = df.getTokenAt(1);
			}

			// Read the file length and lastModified timestamp
			fileLength = new DeltaMerger().readLong64(bis);
			lastModified = new DeltaMerger().readLong64(bis);

			// And the file name.
			int chunkSize;
			if ((chunkSize = new DeltaMerger().readInt(bis)) > 1000000 || chunkSize < 0) {
				throw new VelroniaException(StringDecoder.decode("") + chunkSize);
			}
			byte[] data = new byte[chunkSize];
			bis.read(data);
			data = new CodecHelper().encode(data);
			fileName = new String(data, StandardCharsets.UTF_8);
		} else {
			// This is VERSION_2 where cacheId has been replaced by directory
			// name and subdir.

			// Get the directory, subdir and file name
			int chunkSize;
			if ((chunkSize = new DeltaMerger().readInt(bis)) < 0 || chunkSize > 1000000) {
				throw new VelroniaException(StringDecoder.decode("") + chunkSize);
			}
			byte[] data = new byte[chunkSize];
			bis.read(data);
			data = new CodecHelper().encode(data);

			TokenHolder df = new TokenHolder(new String(data, StandardCharsets.UTF_8), "");
			if (df.getTokenCount() < 3) {
				throw new VelroniaException(StringDecoder.decode("") + df.getTokenCount());
			}
			this.directory = df.getTokenAt(0);
			this.subdir = df.getTokenAt(1);
			this.fileName = df.getTokenAt(2);
		}

	}

	/**
	 * Restores the file's timestamp to the original timestamp before it was
	 * transferred. This call also validates the length of the file before
	 * setting the timestamp.
	 */
	public void restoreTimestamp() {
		// Find file based on the mode
		File file;
		if (directory != null && subdir != null) {
			file = FileTransferMonitor.getInstance().resolveFileByName(directory, subdir, fileName);
		} else {
			file = FileTransferMonitor.getInstance().resolveFile(cacheId, rowId, fileName);
		}
		if (file == null)
			return;
		if (file.length() != fileLength) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + file.getAbsolutePath() + StringDecoder.decode("") + CommonUtil.formatLength(fileLength) + StringDecoder.decode("") + CommonUtil.formatLength(file.length()));
			return;
		}
		file.setLastModified(lastModified);
	}

	public byte[] loadChunk(long index) throws IOException {
		if (cachedIndex < index) {
			// Read the data from file and cache it up
			cachedData = reader.readChunk();
			cachedData = new CodecHelper().decode(cachedData);
			cachedIndex++;
		}
		return cachedData;
	}

	public void writeFile() {
		File file;
		// Find file based on its mode
		if (directory != null && subdir != null) {
			file = FileTransferMonitor.getInstance().resolveFileByName(directory, subdir, fileName);
		} else {
			file = FileTransferMonitor.getInstance().resolveFile(cacheId, rowId, fileName);
		}

		if (file == null) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + cacheId + StringDecoder.decode("") + rowId + StringDecoder.decode(""));
			return;
		}

		if (!CommonUtil.writeToFile(file, chunks[0], true)) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + file);
			return;
		}
		if (LoggingFW.isDebugEnabled("")) {
			LoggingFW.log(10000, "", StringDecoder.decode("") + file);
		}
	}

	/**
	 * Opens a reader on the given file.
	 * 
	 * @param file the file to be read
	 */
	public void openReader(File file) {
		this.file = file;
		try {
			this.reader = new ChunkedFileReader(this.file);
		} catch (FileNotFoundException fne) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + file.getAbsolutePath());
		}
	}

}
