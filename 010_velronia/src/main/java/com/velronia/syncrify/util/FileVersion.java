package com.velronia.syncrify.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.regex.RegexUtils;
import com.velronia.syncrify.client.Localizer;
import unnamed.StringDecoder;

import java.io.File;

/**
 * Identifies a backed-up version of a file. The revision, timestamp and type of the version
 * are encoded in the name of the versioned file.
 */
public class FileVersion implements Comparable<FileVersion> {

	protected int revision;
	public static String extension = "";
	protected long timestamp;
	protected long size;
	protected int type;



	
	public FileVersion() {
		revision = -1;
		timestamp = -1;
		type = -1;
	}


	public long getTimestamp() {
		return timestamp;
	}


	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}


	public void setSize(long size) {
		this.size = size;
	}


	public void setRevision(int revision) {
		this.revision = revision;
	}

	public void setType(int type) {
		this.type = type;
	}

	
	/**
	 * Constructor
	 * @param versionedFile Name of the versioned file (name is not stripped off its version)
	 * @throws InvalidInputException
	 */
	public FileVersion(String versionedFile) throws InvalidInputException {

		if ( RegexUtils.containsMatchIgnoreCase( versionedFile, getVersionPattern()) == false) {
			throw new InvalidInputException(versionedFile + StringDecoder.decode(""));
		}

		// Find the last occurrence of dot.. thats where the extension starts
		int is = versionedFile.lastIndexOf('.');

		if ( is == -1){
			throw new InvalidInputException(versionedFile + StringDecoder.decode(""));
		}
		
		// Fetch the information after the last index of the dot.
		String tmp = versionedFile.substring( is + 1);
		
		CommandLine cl = new CommandLine( tmp, "");
		try {
			this.revision  = Integer.parseInt(cl.getToken(0));
			this.timestamp = Long.parseLong(cl.getToken(1));
			this.type = Integer.parseInt(cl.getToken(2));
		} catch (Exception ex){
			throw new InvalidInputException( versionedFile + StringDecoder.decode("") + ex.getMessage());
		}
	}



	/** 
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(FileVersion o) {
		if (o.revision < this.revision) return -1;
		else if (o.revision > this.revision) return 1; 
		else return 0;
	}


	/**
	 * Tells whether the given name matches the versioned file pattern.
	 */
	static public boolean isVersionName(String s) {
		return RegexUtils.containsMatchIgnoreCase( s, getVersionPattern());
	}



	/**
	 * Forms the versioned file for the given file from the revision, the length of the file and the type.
	 * 
	 * @param fileName Plain file name
	 * @param revision Revision number
	 * @param type Version type; 1 marks a full backup
	 *  
	 * @return New file
	 */
	static public File buildVersionedFile(File fileName, int revision, int type) {
		return new File( fileName.getParentFile(), new StringBuilder().append(fileName.getName()).append(StringDecoder.decode("")).append(revision)
				.append("").append(fileName.length()).append("").append(type)
				.append(extension).toString());
	}



	/**
	 * Returns the size of this version for display, followed by the revision if one is set.
	 */
	public String toDisplayName() {
		if ( revision == -1) {
			return FileUtil.formatSize(size) + StringDecoder.decode("") + Localizer.getInstance().getMessage(StringDecoder.decode(""));
		} else {
			return FileUtil.formatSize(size) + StringDecoder.decode("") + Localizer.getInstance().getMessage(StringDecoder.decode("")) + " " + revision;
		}
	}

	/**
	 * @return Pattern that marks the files as versioned files
	 */
	static public String getVersionPattern() {
		return new StringBuilder().append(StringDecoder.decode("")).append(extension).toString();
	}



	public long projectedSize(int l) {
		return size + l;
	}


	public static String stripExtension(String s) {
		if (s.endsWith(extension) == false) {
			return s;
		}
		int u = s.lastIndexOf('.');
		if ( u > 0) {
			return s.substring(0, u);
		}

		return s;
	}


	@Override
	public String toString() {
		return new StringBuilder().append(revision)
				.append("").append(timestamp)
				.append("").append(size)
				.toString();
	}


	public int getType() {
		return type;
	}
	
	
	/**
	 * Returns the versioned file for the given file, named after this version.
	 * 
	 * @return File to be used for its attributes. 
	 */
	public File tagFile(File f) {
		return new File(f.getParentFile(), f.getName() + StringDecoder.decode("") + 
				revision +  "" + 
				timestamp + "" +
				type +  extension);
	}
	
	
	public int getRevision() {
		return revision;
	}


	public boolean isFull() {
		if (type == 1) return true;
		else return false;
	}
	

	
}
