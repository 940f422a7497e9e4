package com.velronia.commons.records;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.TreeMap;

/**
 * A file of fixed-size records that its factory creates, one slot per record (slots count from 1), with an index
 * file of key and slot pairs that is read on open and written on close. A deleted record stays in its slot, marked.
 */
public class RecordFile {

	private final RandomAccessFile data;
	private final File indexFile;
	private final RecordFactory factory;
	private final TreeMap<Integer, Integer> index = new TreeMap<Integer, Integer>();
	private final int slotSize;
	private int slots;

	public RecordFile(String dataFile, String indexFile, RecordFactory factory) throws IOException {
		this.data = new RandomAccessFile(dataFile, "rw");
		this.indexFile = new File(indexFile);
		this.factory = factory;
		this.slotSize = factory.create().recordSize();
		this.slots = (int) (data.length() / slotSize);
		if (this.indexFile.exists()) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(this.indexFile)));
			try {
				for (int n = in.readInt(); n > 0; n--) {
					index.put(in.readInt(), in.readInt());
				}
			} finally {
				in.close();
			}
		}
	}

	/** Adds the record in a new slot; one of the same key is replaced when replace is set, else kept. */
	public synchronized void insert(Record rec, boolean replace) throws IOException {
		Integer slot = index.get(rec.getKey());
		if (slot != null && !replace) {
			return;
		}
		if (slot == null) {
			slot = ++slots;
			index.put(rec.getKey(), slot);
		}
		writeSlot(slot, rec);
	}

	/** Marks the record of the record's key deleted. */
	public synchronized void delete(Record rec) throws IOException {
		Integer slot = index.get(rec.getKey());
		if (slot != null) {
			rec.setMarked(true);
			writeSlot(slot, rec);
		}
	}

	/** Writes the record over the one of its key, or adds it. */
	public void update(Record rec) throws IOException {
		insert(rec, true);
	}

	/** The record in a slot (from 1); IOException past the last one. */
	public synchronized Record get(int slot) throws IOException {
		if (slot < 1 || slot > slots) {
			throw new IOException("No record at " + slot + " of " + slots);
		}
		data.seek((long) (slot - 1) * slotSize);
		Record rec = factory.create();
		rec.read(data);
		return rec;
	}

	/** The slot of the record of a key, -1 when there is none. */
	public synchronized int indexOf(int key) {
		Integer slot = index.get(key);
		return slot == null ? -1 : slot;
	}

	/** The number of records not marked deleted. */
	public synchronized int count() throws IOException {
		int n = 0;
		for (int slot = 1; slot <= slots; slot++) {
			if (!get(slot).isMarked()) {
				n++;
			}
		}
		return n;
	}

	/** The number of slots, deleted records included. */
	public int size() {
		return slots;
	}

	public synchronized void close() throws IOException {
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(indexFile)));
		try {
			out.writeInt(index.size());
			for (Map.Entry<Integer, Integer> e : index.entrySet()) {
				out.writeInt(e.getKey());
				out.writeInt(e.getValue());
			}
		} finally {
			out.close();
			data.close();
		}
	}

	private void writeSlot(int slot, Record rec) throws IOException {
		data.seek((long) (slot - 1) * slotSize);
		rec.write(data);
	}
}
