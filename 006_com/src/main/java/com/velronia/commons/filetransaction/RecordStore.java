package com.velronia.commons.filetransaction;

import com.velronia.commons.exception.VelroniaException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Set;
import java.util.TreeSet;

/**
 * A file of fixed-size records (Storable, made by a RecordFactory), numbered from 1 in the order they
 * were added. The index holds each record's key (its getOffset) in record order and is kept in its own
 * file; a removed record keeps its place until compact() rewrites the file without it.
 */
public class RecordStore {

	private final RandomAccessFile data;
	private final File indexFile;
	private final RecordFactory factory;
	private final int recordSize;
	private SortedIntList index = new SortedIntList();
	private final Set<Integer> removed = new TreeSet<Integer>();

	public RecordStore(String dataFileName, String indexFileName, RecordFactory factory) throws IOException {
		this.factory = factory;
		this.recordSize = factory.createRecord().getSize();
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
			for (int n = 1; n <= data.length() / recordSize; n++)
				index.add(getRecord(n).getOffset());
		}
	}

	public void add(Storable record) throws IOException {
		add(record, true);
	}

	/**
	 * Appends the record; with write false it is written on commit.
	 */
	public synchronized void add(Storable record, boolean write) throws IOException {
		index.add(record.getOffset());
		if (write)
			writeAt(index.size(), record);
		else
			record.setDirty(true);
	}

	/**
	 * Writes the record into its place (found by its key) and marks it persisted.
	 */
	public synchronized void commit(Storable record) throws IOException {
		int n = find(record.getOffset());
		if (n < 1)
			throw new IOException("No record with key " + record.getOffset());
		record.setDirty(false);
		writeAt(n, record);
	}

	private void writeAt(int n, Storable record) throws IOException {
		data.seek((long) (n - 1) * recordSize);
		record.writeTo(data);
	}

	public synchronized Storable getRecord(int n) throws IOException {
		if (n < 1 || (long) n * recordSize > data.length())
			throw new IOException("No record " + n + " of " + size());
		Storable record = factory.createRecord();
		data.seek((long) (n - 1) * recordSize);
		record.readFrom(data);
		return record;
	}

	/**
	 * The number (from 1) of the record with this key, -1 when none.
	 */
	public synchronized int find(int key) {
		int pos = index.search(key, false);
		return pos < 0 || removed.contains(pos + 1) ? -1 : pos + 1;
	}

	/** Records in the file, removed ones included until compact(). */
	public int size() {
		return index.size();
	}

	/** Bytes in the data file. */
	public long getSize() throws IOException {
		return data.length();
	}

	public synchronized SortedIntList getIndex(boolean sorted) {
		SortedIntList copy = new SortedIntList();
		for (int i = 0; i < index.size(); i++)
			if (!removed.contains(i + 1))
				copy.add(index.get(i));
		if (sorted)
			copy.sort();
		return copy;
	}

	public synchronized void remove(int n) {
		if (n >= 1 && n <= index.size())
			removed.add(n);
	}

	/**
	 * Rewrites the file without the removed records.
	 */
	public synchronized void compact() throws VelroniaException {
		try {
			SortedIntList kept = new SortedIntList();
			int to = 1;
			for (int n = 1; n <= index.size(); n++) {
				if (removed.contains(n))
					continue;
				if (to != n)
					writeAt(to, getRecord(n));
				kept.add(index.get(n - 1));
				to++;
			}
			data.setLength((long) (to - 1) * recordSize);
			index = kept;
			removed.clear();
			flush();
		} catch (IOException e) {
			throw new VelroniaException(e.getMessage());
		}
	}

	/** Saves the index. */
	public synchronized void flush() throws IOException {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(indexFile));
		try {
			for (int i = 0; i < index.size(); i++)
				out.writeInt(index.get(i));
		} finally {
			out.close();
		}
	}

	public synchronized void close() throws IOException {
		flush();
		data.close();
	}
}
