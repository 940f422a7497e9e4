package com.velronia.syncrify.bean;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.HashUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.db.ExDELRET;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

import unnamed.StringDecoder;

/**
 * This class is used for recording when a file/folder was deleted from the live directories
 * and for how many days it is retained.
 * 
 * 
 */
public class DeletionDataHolder {
	private int numberOfDaysToRetain;
	private long lastModified;
	private long insertionDate;
	private String absolutePath;
	private long fileSize;
	
	
	
	/**
	 * Constructor 
	 * 
	 * @param numDaysToRetain Default number of days to retain the record in the table.
	 * @param lastModified
	 * @param absolutePath
	 */
	public DeletionDataHolder (int numDaysToRetain, long lastModified, String absolutePath) {
		this.insertionDate = System.currentTimeMillis();
		this.numberOfDaysToRetain = numDaysToRetain;
		this.lastModified = lastModified;
		this.absolutePath = absolutePath;
	}
	
	public int getNumberOfDaysToRetain() {
		return numberOfDaysToRetain;
	}
	
	/**
	 * 
	 * Calculate the file size. If the object is a directory, the size is stored as a negative
	 * value, computed by walking down the file system tree only when requested.
	 * 
	 * @param valueToComputeTotalFolderSize 
	 */
	public void computerFileSize (boolean valueToComputeTotalFolderSize) {
		File f =new File (getAbsolutePath());
		if (f.isDirectory()) {
			if (valueToComputeTotalFolderSize) {
				// 			Instructed to compute the total size
				this.setFileSize(-1*FileUtils.getTotalSize(f, null));
			} else { 
				// Folder size is not computed; -1 only marks a directory
				this.setFileSize(-1);	
			}
		} else {
			this.setFileSize(f.length());
		}
	}
	
	public void setNumberOfDaysToRetain(int numberOfDaysToRetain) {
		this.numberOfDaysToRetain = numberOfDaysToRetain;
	}
	public String getAbsolutePath() {
		return absolutePath;
	}
	
	public String getAbsolutePathTrimed(String sustring) {
		if (absolutePath ==null) {
			return null;
		}
		int index = absolutePath.indexOf(sustring);
		if (index >0 && (absolutePath.length() > index+sustring.length()+1)) {
			return absolutePath.substring (index+sustring.length()+1);
		} else {
			return absolutePath;
		}
	}
	
	public long getLastModified() {
		return lastModified;
	}
	public void setAbsolutePath(String absolutePath) {
		this.absolutePath = absolutePath;
	}
	public void setInsertionDate(long insertionDate) {
		this.insertionDate = insertionDate;
	}


	public long getFileSize() {
		return fileSize;
	}
	
	public boolean isDirectory () {
		return fileSize <0;
	}
	
	
	/**
	 * Write the content of this object to an output stream
	 *  
	 * @param out
	 */
	public void writeToStream (PrintWriter out) {
		out.println (new StringBuilder ().append(this.insertionDate).append("")
				.append(this.numberOfDaysToRetain).append("")
				.append(this.lastModified).append("")
				.append(this.absolutePath).toString());
	}
	
	public void readFromTable (ExDELRET drt) {
		this.absolutePath=drt.getABSPATH();
		if (drt.getINSERTIONDATE() != null) {
			this.insertionDate=drt.getINSERTIONDATE().getTime();
		} else {
			this.insertionDate=0;
		}
		this.numberOfDaysToRetain=drt.getNUMDAYSTORETAIN();
		if (drt.getLASTMODIFIED() != null) {
			this.lastModified=drt.getLASTMODIFIED().getTime();
		} else {
			this.lastModified=0;
		}
	}
	
	/**
	 * Format of a line
	 * 
	 * <insertion date> SEPARATOR <number of days to retain> SEPARATOR <last modified date> SEPARATOR <Absolute path of the file/folder>
	 * 
	 * @param s
	 * @throws InvalidInputException when there are not enough tokens in the line or a number cannot be parsed
	 */
	public void readFromLine (final String s) throws InvalidInputException {
		CommandLine cl = new CommandLine(s, "");
		
		if (cl.getTokenCount() < 4) {
			throw new InvalidInputException (StringDecoder.decode(""));
		}
		try {
			this.insertionDate= Long.parseLong(cl.getToken(0));
			this.numberOfDaysToRetain = Integer.parseInt (cl.getToken(1));
			this.lastModified = Long.parseLong(cl.getToken(2));
			this.absolutePath = cl.getTokensAfter(2);
		} catch (NumberFormatException nfe) {
			throw new InvalidInputException (new StringBuilder (StringDecoder.decode("")).append(s).append (StringDecoder.decode("")).toString());
		}
	}
	
	public long getInsertionDate() {
		return insertionDate;
	}
	
	public String getFileSizeAsString () {
		if (fileSize <0) {
			return new StringBuilder().append(FileUtil.formatBytes(-1*fileSize)).append(StringDecoder.decode("")).append(FileUtil.formatNumber(-1*fileSize)).append(StringDecoder.decode("")).toString();
		}else {
			return new StringBuilder().append(FileUtil.formatBytes(fileSize)).append(StringDecoder.decode("")).append(FileUtil.formatNumber(fileSize)).append(StringDecoder.decode("")).toString();
		}
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public String getDeletionDateAsString () {
		// 86400000 ms = one day
		return FileUtil.formatDate(this.insertionDate+(86400000L*this.numberOfDaysToRetain));
	}
	
	public DeletionDataHolder () {
		
	}

	/**
	 * This method writes the current file object to the deletion retention table
	 * 
	 * @param con
	 */
	public void writeToTable(Connection con ) {
		ExDELRET drt = new ExDELRET(con);
		try {
			if (drt.fetchByPk(this.absolutePath)) {
				drt.setLASTMODIFIED(new Timestamp(this.lastModified));
				drt.post();
			} else {
				drt.insert(this.absolutePath, new Timestamp(this.insertionDate), this.numberOfDaysToRetain, new Timestamp (this.lastModified));
			}
		} catch (SQLException se) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(se.getMessage()).toString());
		}
		
	}
	
	public String getUniqueIdentifier () {
		if (absolutePath ==null) {
			return "";
		} else {
			return new StringBuilder().append(HashUtil.toHexString(HashUtil.digestText(this.absolutePath.toString())))
				.append ("")
				.append(this.absolutePath.hashCode()).toString();
		}
	}
	
}
