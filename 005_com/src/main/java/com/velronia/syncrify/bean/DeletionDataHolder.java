package com.velronia.syncrify.bean;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.DigestUtil;
import com.velronia.commons.util.CommonUtil;
import com.velronia.syncrify.db.ExDELRET;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

import unnamed.StringDecoder;

/**
 * Holds information about a deleted file or folder and how long it should be retained.
 */
public class DeletionDataHolder {

	/** Time at which this record was created */
	private long insertionDate;

	/** The deletion date is the insertion date plus this many days */
	private int numberOfDaysToRetain;

	private long lastModified;

	/** Absolute full path to this file */
	private String absolutePath;

	/**
	 * Size of this file; negative for a directory.
	 */
	private long fileSize;

	/**
	 * Default constructor
	 */
	public DeletionDataHolder() {
	}

	/**
	 * Constructor to use when recording a new deleted file or folder
	 * @param numDaysToRetain
	 * @param lastModified
	 * @param absolutPath
	 */
	public DeletionDataHolder(int numDaysToRetain, long lastModified, String absolutPath) {
		insertionDate = System.currentTimeMillis();
		this.numberOfDaysToRetain = numDaysToRetain;
		this.lastModified = lastModified;
		absolutePath = absolutPath;
	}

	/** Writes the content of this object as a single line */
	public void writeToStream(PrintWriter pw) {
		pw.println(insertionDate + "" + numberOfDaysToRetain + "" + lastModified + "" + absolutePath);
	}

	/** Reads the content of the bean from a line written by {@link #writeToStream(PrintWriter)} */
	public void readFromLine(String line) throws InvalidInputException {
		TokenHolder fields = new TokenHolder(line, "");
		if (fields.getTokenCount() < 4) {
			throw new InvalidInputException(StringDecoder.decode(""));
		}
		try {
			insertionDate = Long.parseLong(fields.getTokenAt(0));
			numberOfDaysToRetain = Integer.parseInt(fields.getTokenAt(1));
			lastModified = Long.parseLong(fields.getTokenAt(2));
			absolutePath = fields.getRemainingDataAfter(2);
		} catch (NumberFormatException ex) {
			throw new InvalidInputException(StringDecoder.decode("") + line + StringDecoder.decode(""));
		}
	}

	/**
	 * Helper method used to compute the size of a file or the sum total of the size of a folder and all of its files recursively.
	 * The value of this computation is stored within the bean. For a folder the value is stored negated, or as -1 when not recursive.
	 * 
	 * @param recursive -- to include all sub-folders and files
	 */
	public void computerFileSize(boolean recursive) {
		File f = new File(this.getAbsolutePath());
		if (f.isDirectory()) {
			if (recursive) {
				setFileSize(-1L * FileUtils.totalSize(f, null));
			} else {
				setFileSize(-1);
			}
		} else {
			setFileSize(f.length());
		}
	}

	public String getUniqueIdentifier() {
		if (absolutePath == null) {
			return "";
		}
		StringBuilder buff = new StringBuilder();
		buff.append(DigestUtil.toHex(DigestUtil.digestString(absolutePath.toString())));
		buff.append("");
		buff.append(absolutePath.hashCode());
		return buff.toString();
	}

	public String getAbsolutePathTrimed(String prefix) {
		if (absolutePath == null) {
			return null;
		}
		int idx = absolutePath.indexOf(prefix);
		if (idx > 0 && absolutePath.length() > idx + prefix.length() + 1) {
			return absolutePath.substring(idx + prefix.length() + 1);
		}
		return absolutePath;
	}

	public boolean isDirectory() {
		if (fileSize < 0) {
			return true;
		}
		return false;
	}

	/*
	 * GETTER & SETTERS
	 */

	public int getNumberOfDaysToRetain() {
		return numberOfDaysToRetain;
	}

	public void setNumberOfDaysToRetain(int numberOfDaysToRetain) {
		this.numberOfDaysToRetain = numberOfDaysToRetain;
	}

	public String getAbsolutePath() {
		return absolutePath;
	}

	public void setAbsolutePath(String absolutePath) {
		this.absolutePath = absolutePath;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public long getInsertionDate() {
		return insertionDate;
	}

	public void setInsertionDate(long insertionDate) {
		this.insertionDate = insertionDate;
	}

	/** Returns the date upon which this file or folder will be deleted */
	public String getDeletionDateAsString() {
		return CommonUtil.formatDate(insertionDate + 24L * 60 * 60 * 1000 * numberOfDaysToRetain);
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public long getFileSize() {
		return fileSize;
	}

	public String getFileSizeAsString() {
		if (fileSize < 0) {
			// We have a folder
			return CommonUtil.formatNumber(-1 * fileSize) + StringDecoder.decode("") + CommonUtil.formatBytes(-1 * fileSize) + StringDecoder.decode("");
		}
		return CommonUtil.formatNumber(fileSize) + StringDecoder.decode("") + CommonUtil.formatBytes(fileSize) + StringDecoder.decode("");
	}

	/**
	 * Copies the content of a table row into this bean
	 * @param row
	 */
	public void readFromTable(ExDELRET row) {
		absolutePath = row.getABSPATH();
		insertionDate = (row.getINSERTIONDATE() != null) ? row.getINSERTIONDATE().getTime() : 0;
		numberOfDaysToRetain = row.getNUMDAYSTORETAIN();
		lastModified = (row.getLASTMODIFIED() != null) ? row.getLASTMODIFIED().getTime() : 0;
	}

	/** Updates the last modified time of an existing row, or inserts a new one */
	public void writeToTable(Connection con) {
		ExDELRET row = new ExDELRET(con);
		try {
			if (row.fetchByPk(absolutePath)) {
				row.setLASTMODIFIED(new Timestamp(lastModified));
				row.post();
			} else {
				row.insert(absolutePath, new Timestamp(insertionDate), Integer.valueOf(numberOfDaysToRetain), new Timestamp(lastModified));
			}
		} catch (SQLException ex) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage());
		}
	}

}
