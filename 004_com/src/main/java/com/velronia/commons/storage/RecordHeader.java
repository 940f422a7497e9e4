package com.velronia.commons.storage;

import com.velronia.commons.util.TGlob;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Defines information at the header of a storable file.
 */

public class RecordHeader implements StorableItem {
	/**
	 * Record number
	 */
	private int number;
	/**
	 * Version of the file
	 */
	private int version;
	/**
	 * Label for this record type
	 */
	private String label;
	/**
	 * Comment about the file
	 */
	private String comment;
	/**
	 * Stating if the record is deleted, or not
	 */
	private char deleted;
	
	RecordHeader () {
		this.number=-1;
		this.label = "";
		this.comment = "";
		this.version = -1;
	}
	/**
	 * Sets the version number
	 * @param newVersion	new version number
	 */
	public void setVersion(int newVersion) {
		this.version = newVersion;
	}
	/**
	 * Return the type id of this item
	 * @return int	type id
	 */
	public int getId() {
		return 74;
	}
	/**
	 * @return String
	 */
	public String getComment() {
		return comment;
	}
	/**
	 * @param label
	 */
	public void setLabel(String label) {
		this.label = label;
	}
	/**
	 * Writes this header to the given random access file. Label and comment are 
	 * 		cut or padded to 30 characters first.
	 * @param randomFile	random access file to write to
	 * @throws IOException	if some error occurs while writing to the file
	 * @see com.velronia.commons.storage.StorableItem#writeTo(RandomAccessFile)
	 */
	public void readFrom(RandomAccessFile randomFile)
		throws IOException {
			
		if(label.length() > 30)
			label = label.substring(0,30);
		else {
			label = TGlob.padString(label, 30, ' ');
		}
		if(comment.length() > 30) {
			comment = comment.substring(0,30);
		} else {
			comment = TGlob.padString(comment, 30, ' ');
		}

		randomFile.writeInt(number);
		randomFile.writeUTF(label);
		randomFile.writeUTF(comment);
		randomFile.writeInt(version);
		randomFile.writeChar(deleted);
	}
	/**Return the record number
	 * @return int		record number
	 * @see com.velronia.commons.storage.StorableItem#getLength()
	 */
	public int getLength() {
		return number;
	}
	/**
	 * Set the deleted state of the record
	 * @see com.velronia.commons.storage.StorableItem#setDeleted(boolean)
	 */
	public void setDeleted(boolean isDeleted) {
		deleted = isDeleted?'Y':'N';
	}
	/**
	 * @param comment
	 */
	public void setComment(String comment) {
		this.comment = comment;
	}
	/**
	 * Reads this header from the given random access file
	 * @param randomFile	random access file to read from
	 * @throws IOException		if some error occurs while reading from the file
	 * @see com.velronia.commons.storage.StorableItem#readFrom(RandomAccessFile)
	 */
	public void writeTo(RandomAccessFile randomFile)
		throws IOException {
		number = randomFile.readInt();
		label = randomFile.readUTF();
		comment = randomFile.readUTF();
		version = randomFile.readInt();
		deleted = randomFile.readChar();
	}
	/**
	 * @return String
	 */
	public String getLabel() {
		return label;
	}
	/**
	 * Returns stringified value of the given header
	 * @return string representing the header
	 */
	public String toString() {
		return new StringBuilder(unnamed.h.k("")).append(number).append(unnamed.h.k("")).append(label).append(unnamed.h.k("")).append(comment).append(unnamed.h.k("")).append(version).toString();	
	}
	/**
	 * Check if the record is deleted, or not.
	 * @return boolean		true if deleted, false otherwise
	 * @see com.velronia.commons.storage.StorableItem#isDeleted()
	 */
	public boolean isDeleted() {
		if(deleted == 'Y')
			return true;
		return false;
	}
	/**
	 * Set the record number
	 * @param n	new record number
	 */
	public void setNumber(int n) {
		number = n;
	}
	/**
	 * A record header never matches another item
	 * @param rh	item to compare
	 * @param i		index of the item
	 * @return boolean		always false
	 */
	public boolean matches(StorableItem rh, int i) {
		return false;
	}
	/**
	 * @return int
	 */
	public int getVersion() {
		return version;
	}
	/**
	 * Creates a record header
	 */
	RecordHeader(int number, String label, String comment, int version) {
		this.number = number;
		this.label = label;
		this.comment = comment;
		this.version = version;
		deleted = 'N';
	}
	public int getNumber() {
		return number;	
	}
}
