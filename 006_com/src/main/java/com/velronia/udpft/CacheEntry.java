package com.velronia.udpft;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.synamerge.DeltaMerger;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A CacheEntry object describes a file that is registered in the FileCache
 * for sending or receiving. The file is identified either by a group and item
 * key or by an owner id and stamp.
 */
public class CacheEntry {
	public static final byte KIND_TWO = 2;
	public static final byte KIND_ONE = 1;

	private static final String EMPTY = "";
	long chunksRead = -1;
	long storedLength;
	/**
	 * Time used by the FileCache to decide when this entry expires, in
	 * milliseconds.
	 */
	long lastUsed;
	/**
	 * The last time this entry was fetched from the FileCache, in
	 * milliseconds.
	 */
	long lastAccess;
	String name;
	String groupKey = null;
	String itemKey = null;
	long lastModified = 0;
	long length = 0;
	long created;
	int ownerId;
	long ownerStamp;
	byte kind;
	byte[] payload;
	byte[][] chunks;
	byte[] content;
	int sequence;
	/**
	 * The file opened by openFile.
	 * 
	 * @see #openFile(File)
	 */
	File file;
	ChunkedFileReader reader;

	/**
	 * Returns the encoded content of the requested chunk. The next chunk is
	 * read from the file only if the given index is beyond the chunks already
	 * read.
	 * 
	 * @throws IOException
	 * @return byte array that contains the encoded chunk.
	 */
	public byte[] loadContent(long chunkIndex) throws IOException {
		if (chunksRead >= chunkIndex) {
			return content;
		} else {
			content = reader.readChunk();
			content = new PayloadCodec().encodeBytes(content);
			chunksRead++;
		}
		return content;
	}

	/**
	 * Constructor designed to receive fields data from an Input Stream. The
	 * parameter declares what kind of fields is there in the object.
	 * 
	 * @param bis
	 * @param kind
	 *            2 (owner id and stamp) or 4 (group and item keys) for
	 *            KIND_ONE, 3 for KIND_TWO
	 * @throws VelroniaException
	 * @throws IOException
	 */

	public CacheEntry(BufferedInputStream bis, int kind) throws VelroniaException, IOException {
		if (kind == 2 || kind == 4) {
			this.kind = CacheEntry.KIND_ONE;
		} else if (kind == 3) {
			this.kind = CacheEntry.KIND_TWO;
		} else {
			throw new VelroniaException(unnamed.I.d(""));
		}
		created = System.currentTimeMillis();
		if (this.kind == CacheEntry.KIND_ONE) {
			if (kind == CacheEntry.KIND_TWO) {
				ownerId = new DeltaMerger().readInt(bis);
				ownerStamp = new DeltaMerger().readLong64(bis);
			} else {
				int filename_length = new DeltaMerger().readInt(bis);
				if (filename_length < 0 || filename_length > 1000000) {
					throw new VelroniaException(unnamed.I.d("") + filename_length);
				}
				byte[] payload = new byte[filename_length];
				bis.read(payload);
				byte[] decoded = new PayloadCodec().decodeBytes(payload);
				Tokenizer t1 = new Tokenizer(new String(decoded, StandardCharsets.UTF_8), "");
				if (t1.count() < 2) {
					throw new VelroniaException(unnamed.I.d("") + t1.count());
				}
				groupKey = t1.get(0);
				itemKey = t1.get(1);
			}
			length = new DeltaMerger().readLong64(bis);
			lastModified = new DeltaMerger().readLong64(bis);
			int str_length = new DeltaMerger().readInt(bis);
			if (str_length < 0 || str_length > 1000000) {
				throw new VelroniaException(unnamed.I.d("") + str_length);
			}
			byte[] payload = new byte[str_length];
			bis.read(payload);
			byte[] decoded = new PayloadCodec().decodeBytes(payload);
			name = new String(decoded, StandardCharsets.UTF_8);
		} else {
			int filename_length = new DeltaMerger().readInt(bis);
			if (filename_length < 0 || filename_length > 1000000) {
				throw new VelroniaException(unnamed.I.d("") + filename_length);
			}
			byte[] payload = new byte[filename_length];
			bis.read(payload);
			byte[] decoded = new PayloadCodec().decodeBytes(payload);
			Tokenizer t1 = new Tokenizer(new String(decoded, StandardCharsets.UTF_8), "");
			if (t1.count() < 3) {
				throw new VelroniaException(unnamed.I.d("") + t1.count());
			}
			groupKey = t1.get(0);
			itemKey = t1.get(1);
			name = t1.get(2);
		}
	}

	/**
	 * Constructs a new (empty) CacheEntry object. The caller must set most of
	 * the members individually.
	 */
	public CacheEntry() {
	}

	/**
	 * Remembers the given file and opens a chunked reader on it.
	 */
	public void openFile(File f) {
		file = f;
		try {
			reader = new ChunkedFileReader(f);
		} catch (FileNotFoundException e) {
			LoggingFW.log(40000, this, unnamed.I.d("") + f.getAbsolutePath());
		}
	}

	/**
	 * Sets the last modified time of the received file to the transmitted
	 * value, if the file size matches the transmitted length.
	 */
	public void restoreLastModified() {
		File p, f = null;

		if (groupKey != null && itemKey != null) {
			p = f = FileCache.getInstance().getFileByKeys(groupKey, itemKey, name);
		} else {
			p = f = FileCache.getInstance().getFileByIdStamp(ownerId, ownerStamp, name);
		}

		if (f == null) {
			return;
		}
		if (p.length() != length) {
			LoggingFW.log(30000, this, unnamed.I.d("") + p.getAbsolutePath() + unnamed.I.d("") + FileUtil.formatSize(length) + unnamed.I.d("") + FileUtil.formatSize(p.length()));
			return;
		}
		p.setLastModified(lastModified);
	}

	/**
	 * Writes the first element of chunks to the file that the FileCache
	 * returns for this entry.
	 */
	public void writeFile() {
		File p, f = null;

		if (groupKey != null && itemKey != null) {
			// Keys take precedence over the id and stamp
			p = f = FileCache.getInstance().getFileByKeys(groupKey, itemKey, name);
		} else {
			p = f = FileCache.getInstance().getFileByIdStamp(ownerId, ownerStamp, name);
		}

		if (f == null) {
			LoggingFW.log(30000, this, unnamed.I.d("") + ownerId + unnamed.I.d("") + ownerStamp + unnamed.I.d(""));
			return;
		}

		if (!CommonUtil.writeBytes(p, chunks[0], true)) {
			LoggingFW.log(40000, this, unnamed.I.d("") + p);
		} else {
			if (LoggingFW.isDebugEnabled(EMPTY)) {
				LoggingFW.log(10000, EMPTY, unnamed.I.d("") + p);
			}
		}
	}

}
