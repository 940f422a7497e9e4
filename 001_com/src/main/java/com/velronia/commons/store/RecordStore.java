package com.velronia.commons.store;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A file of fixed-size records (made by a RecordFactory), numbered from 1 in the order they were
 * added. The index holds the key (getRecordOffset) of each indexed record in record order and is
 * kept in its own file; findSlot looks a key up in it.
 */
public class RecordStore {

	private final RandomAccessFile data;
	private final File indexFile;
	private final RecordFactory factory;
	private final int recordSize;
	private final SortedIntList index = new SortedIntList();
	private long lastSearchMillis;

	public RecordStore(String dataFileName, String indexFileName, RecordFactory factory) throws IOException {
		this.factory = factory;
		this.recordSize = factory.create().getRecordSize();
		this.indexFile = new File(indexFileName);
		this.data = new RandomAccessFile(dataFileName, "rw");
		if (indexFile.exists()) {
			DataInputStream in = new DataInputStream(new FileInputStream(indexFile));
			try {
				while (true)
					index.add(in.readInt());
			} catch (EOFException e) {
				// all keys read
			} finally {
				in.close();
			}
		} else {
			for (int n = 1; n <= getRecordCount(); n++)
				index.add(get(n).getRecordOffset());
		}
	}

	/**
	 * Appends the record to the data file; with write set the file is forced to disk at once.
	 */
	public synchronized void add(Record2 record, boolean write) throws IOException {
		data.seek((long) getRecordCount() * recordSize);
		record.writeTo(data);
		if (write)
			data.getFD().sync();
	}

	/** Puts the record's key into the index, at the record's place. */
	public synchronized void updateIndex(Record2 record) {
		index.add(record.getRecordOffset());
	}

	/** Appends the record and indexes it. */
	public synchronized void insert(Record2 record) throws IOException {
		add(record, true);
		updateIndex(record);
	}

	public synchronized int getRecordCount() throws IOException {
		return (int) (data.length() / recordSize);
	}

	/** The record numbered n (from 1). */
	public synchronized Record2 get(int n) throws IOException {
		if (n < 1 || n > getRecordCount())
			throw new IOException("No record " + n + " of " + getRecordCount());
		Record2 record = factory.create();
		data.seek((long) (n - 1) * recordSize);
		record.readFrom(data);
		return record;
	}

	/**
	 * The number (from 1) of the record whose key is given, -1 when none is indexed.
	 */
	public synchronized int findSlot(int key) {
		long start = System.currentTimeMillis();
		int pos = index.search(key, false);
		lastSearchMillis = System.currentTimeMillis() - start;
		return pos < 0 ? -1 : pos + 1;
	}

	/** How long the last findSlot took, over how many keys. */
	public synchronized String getSearchStats() {
		return lastSearchMillis + " ms, " + index.size() + " keys";
	}

	/** Saves the index and closes the data file. */
	public synchronized void close() throws IOException {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(indexFile));
		try {
			for (int i = 0; i < index.size(); i++)
				out.writeInt(index.get(i));
		} finally {
			out.close();
		}
		data.close();
	}
}
