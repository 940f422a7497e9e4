package com.velronia.commons.storage;

import com.velronia.commons.exception.VelroniaException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A file of fixed-length items: a {@link RecordHeader} followed by the items, each as long as the
 * factory's item says ({@link StorableItem#getId()}), at positions 1, 2, ... An item is deleted by
 * marking it; {@link #compact()} (or {@link #rebuild()}) drops the marked ones. Items are looked up
 * by their key ({@link StorableItem#getLength()}) with {@link #find(int)} when the store is kept in
 * key order ({@link #insert(StorableItem)}).
 * <p>
 * As everywhere in this package, {@link StorableItem#readFrom(RandomAccessFile)} writes the item to
 * the file and {@link StorableItem#writeTo(RandomAccessFile)} reads it from the file.
 */
public class ItemStore {

	private static final int HEADER_LENGTH = 74;

	private final File file;
	private final ItemFactory factory;
	private final int recordLength;
	private RandomAccessFile raf;
	private final Map<StorableItem, Integer> positions = new WeakHashMap<>();
	private int lastSearchSteps;
	private String errorDetails = "";

	public ItemStore(String path, String prefix, ItemFactory factory) throws IOException {
		this.file = new File(path + prefix);
		this.factory = factory;
		this.recordLength = factory.createItem().getId();
		this.raf = new RandomAccessFile(file, "rw");
		if (raf.length() < HEADER_LENGTH) {
			raf.setLength(0);
			writeHeader();
		}
	}

	private void writeHeader() throws IOException {
		RecordHeader header = new RecordHeader(getCount(), file.getName(), "", recordLength);
		raf.seek(0);
		header.readFrom(raf);
	}

	private long offset(int position) {
		return HEADER_LENGTH + (long) (position - 1) * recordLength;
	}

	/** The number of items in the file, the deleted ones included. */
	public int getCount() {
		try {
			return (int) Math.max(0, (raf.length() - HEADER_LENGTH) / recordLength);
		} catch (IOException e) {
			return 0;
		}
	}

	public int getRecordCount() {
		return getCount();
	}

	public int getActiveCount() {
		return getCount();
	}

	/** Reads the item at the position (1 for the first). */
	public StorableItem readItem(int position) throws IOException {
		if (position < 1 || position > getCount()) {
			throw new IOException("no item at " + position + " of " + file);
		}
		StorableItem item = factory.createItem();
		raf.seek(offset(position));
		item.writeTo(raf);
		item.matches(item, position);
		positions.put(item, position);
		return item;
	}

	public StorableItem getItem(int position) throws IOException {
		return readItem(position);
	}

	public StorableItem getRecord(int position) throws IOException {
		return readItem(position);
	}

	private void writeAt(StorableItem item, int position) throws IOException {
		boolean grows = position > getCount();
		raf.seek(offset(position));
		item.readFrom(raf);
		positions.put(item, position);
		if (grows) {
			writeHeader();
		}
	}

	/** Appends the item; with sync the header is written anew at once. */
	public int add(StorableItem item, boolean sync) throws IOException {
		int position = getCount() + 1;
		writeAt(item, position);
		if (sync) {
			save();
		}
		return position;
	}

	public int addItem(StorableItem item, boolean sync) throws IOException {
		return add(item, sync);
	}

	public int append(StorableItem item) throws IOException {
		return add(item, false);
	}

	/** Inserts the item at its place in key order, moving the items after it up by one. */
	public int insert(StorableItem item) throws IOException {
		int count = getCount();
		int low = 1;
		int high = count;
		while (low <= high) {
			int mid = (low + high) >>> 1;
			if (readItem(mid).getLength() < item.getLength()) {
				low = mid + 1;
			} else {
				high = mid - 1;
			}
		}
		for (int p = count; p >= low; p--) {
			writeAt(readItem(p), p + 1);
		}
		writeAt(item, low);
		return low;
	}

	/** Writes back an item read from or added to this store. */
	public void update(StorableItem item) throws IOException {
		Integer position = positions.get(item);
		if (position == null) {
			int found = find(item.getLength());
			if (found < 1) {
				throw new IOException("item not in " + file);
			}
			position = found;
		}
		writeAt(item, position);
	}

	public void update(StorableItem item, boolean sync) throws IOException {
		update(item);
		if (sync) {
			save();
		}
	}

	public void updateItem(StorableItem item) throws IOException {
		update(item);
	}

	/** Binary search by key in a store kept in key order: the position, or -1. */
	public int find(int key) throws IOException {
		lastSearchSteps = 0;
		int low = 1;
		int high = getCount();
		while (low <= high) {
			lastSearchSteps++;
			int mid = (low + high) >>> 1;
			StorableItem item = readItem(mid);
			if (item.getLength() == key) {
				return item.isDeleted() ? -1 : mid;
			}
			if (item.getLength() < key) {
				low = mid + 1;
			} else {
				high = mid - 1;
			}
		}
		return -1;
	}

	public int getLastSearchSteps() {
		return lastSearchSteps;
	}

	/** The position of the live item holding the file number, or -1. */
	public int findByFileNumber(int fileNumber) throws IOException {
		for (int p = 1, count = getCount(); p <= count; p++) {
			StorableItem item = readItem(p);
			if (!item.isDeleted() && item.getFileNumber() == fileNumber) {
				return p;
			}
		}
		return -1;
	}

	/** Marks the item at the position deleted; true if it was live. */
	public boolean remove(int position) throws IOException {
		if (position < 1 || position > getCount()) {
			return false;
		}
		StorableItem item = readItem(position);
		if (item.isDeleted()) {
			return false;
		}
		item.setDeleted(true);
		writeAt(item, position);
		return true;
	}

	public void markDeleted(int position) throws IOException {
		remove(position);
	}

	public void deleteAtPosition(int position) throws IOException {
		remove(position);
	}

	/** Deletes the item at the index (0 for the first). */
	public void deleteItem(int index) throws IOException {
		remove(index + 1);
	}

	/** The position of the live item at the index (0 for the first), or -1. */
	public int getAbsolutePosition(int index) throws IOException {
		if (index < 0 || index >= getCount()) {
			return -1;
		}
		return readItem(index + 1).isDeleted() ? -1 : index + 1;
	}

	/** Reads and writes back the items from one position to another. */
	public void touchItems(int from, int to) throws IOException {
		for (int p = Math.max(1, from); p <= Math.min(to, getCount()); p++) {
			writeAt(readItem(p), p);
		}
	}

	/** The positions of the items, the deleted ones only if asked. */
	public SortedIntList buildIndex(boolean includeDeleted) throws IOException {
		SortedIntList index = new SortedIntList();
		for (int p = 1, count = getCount(); p <= count; p++) {
			if (includeDeleted || !readItem(p).isDeleted()) {
				index.add(p);
			}
		}
		return index;
	}

	public SortedIntList loadIndex(boolean includeDeleted) throws IOException {
		return buildIndex(includeDeleted);
	}

	/** Drops the deleted items, moving the live ones down. */
	public void compact() throws IOException, VelroniaException {
		int count = getCount();
		int target = 0;
		for (int p = 1; p <= count; p++) {
			StorableItem item = readItem(p);
			if (!item.isDeleted()) {
				target++;
				if (target != p) {
					writeAt(item, target);
				}
			}
		}
		raf.setLength(offset(target + 1));
		positions.clear();
		save();
	}

	public void rebuild() throws IOException, VelroniaException {
		compact();
	}

	/**
	 * Checks the file: its length must hold whole items and the header must count them.
	 * stats gets the live items (first) and the deleted ones (second).
	 * @return 0 if sound, 1 if a partial item ends the file, 2 if the header's count differs, 3 if unreadable
	 */
	public int checkIntegrity(LongPair stats) {
		StringBuilder details = new StringBuilder();
		int status = 0;
		try {
			long body = raf.length() - HEADER_LENGTH;
			if (body % recordLength != 0) {
				status = 1;
				details.append(file).append(": ").append(body % recordLength).append(" bytes after the last item\n");
			}
			RecordHeader header = new RecordHeader();
			raf.seek(0);
			header.writeTo(raf);
			if (status == 0 && header.getNumber() != getCount()) {
				status = 2;
				details.append(file).append(": header counts ").append(header.getNumber()).append(" items, file holds ")
						.append(getCount()).append('\n');
			}
			long live = 0;
			long deleted = 0;
			for (int p = 1, count = getCount(); p <= count; p++) {
				if (readItem(p).isDeleted()) {
					deleted++;
				} else {
					live++;
				}
			}
			stats.setFirst(live);
			stats.setSecond(deleted);
		} catch (IOException e) {
			status = 3;
			details.append(file).append(": ").append(e.getMessage()).append('\n');
		}
		errorDetails = details.toString();
		return status;
	}

	public int check(LongPair stats) {
		return checkIntegrity(stats);
	}

	public String getErrorDetails() {
		return errorDetails;
	}

	public String getReport() {
		return errorDetails;
	}

	/** Cuts a partial item off the end of the file and writes the header anew. */
	public void repairIndex() throws VelroniaException {
		try {
			raf.setLength(offset(getCount() + 1));
			save();
		} catch (IOException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	public void save() throws IOException {
		writeHeader();
	}

	public void close() throws IOException {
		if (raf != null) {
			save();
			raf.close();
			raf = null;
		}
	}
}
