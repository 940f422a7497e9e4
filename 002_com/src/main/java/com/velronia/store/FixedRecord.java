/*
 * Serializes an id, a name, a title, a count and a one-character deleted flag to a
 * RandomAccessFile in a fixed layout. read takes the fields back in the same order that write puts
 * them. write pads or truncates name and title to 30 characters so that each record keeps the same
 * size.
 */
package com.velronia.store;

import com.velronia.util.FileUtils;

import java.io.IOException;
import java.io.RandomAccessFile;

import unnamed.StringDecoder;

/**
 * Fixed-length record with an id, a name, a title and a count
 */
public class FixedRecord implements Record2 {

	private int id;
	private String name;
	private String title;
	private int count;
	private char deleted;

	/**
	 * This form leaves deleted as the zero char, which isDeleted reads as not deleted.
	 */
	FixedRecord() {
		id = -1;
		name = "";
		title = "";
		count = -1;
		// deleted is initially empty
	}

	@Override
	public int getRecordSize() {
		return 74;
	}

	FixedRecord(int id, String name, String title, int count) {
		super();
		this.id = id;
		this.name = name;
		this.title = title;
		this.count = count;
		deleted = 'N';
	}

	public void setId(int id) {
		this.id = id;
	}

	@Override
	public int getId() {
		return id;
	}

	public int getCount() {
		return count;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getIdentifier() {
		return id;
	}

	@Override
	public boolean isDeleted() {
		if (deleted == 'Y') {
			return true;
		}
		return false;
	}

	@Override
	public void read(RandomAccessFile file) throws IOException {
		id = file.readInt();
		name = file.readUTF();
		title = file.readUTF();
		count = file.readInt();
		deleted = file.readChar();
	}

	@Override
	public void setDeleted(boolean deleted) {
		if (deleted == true) {
			this.deleted = 'Y';
		} else {
			this.deleted = 'N';
		}
	}

	@Override
	public String toString() {
		return StringDecoder.decode("") + id + StringDecoder.decode("") + name + StringDecoder.decode("") + title + StringDecoder.decode("") + count;
	}

	@Override
	public boolean matches(Record2 queryParameters, int recordType) {
		return false;
	}

	@Override
	public void write(RandomAccessFile file) throws IOException {
		// The name and title fields keep their padded values after writing, and read returns them
		// with the padding still in place.
		if (name.length() > 30) {
			name = name.substring(0, 30);
		} else {
			name = FileUtils.pad(name, 30, ' ');
		}
		if (title.length() > 30) {
			title = title.substring(0, 30);
		} else {
			title = FileUtils.pad(title, 30, ' ');
		}
		file.writeInt(id);
		file.writeUTF(name);
		file.writeUTF(title);
		file.writeInt(count);
		file.writeChar(deleted);
	}

}
