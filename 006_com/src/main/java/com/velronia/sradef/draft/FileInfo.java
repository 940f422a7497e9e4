/*
 * Describes one file by its path and measures it lazily: width, height and size start at
 * NOT_LOADED, and the first getter that sees that value calls load, which sets all three at once.
 * load records one of four outcomes, each as sentinels or real values: a missing file, a name
 * without an accepted image suffix, an image measured by ImageInfo, or a read failure. The text
 * getters turn those values into display text. Nothing touches the disk until a getter runs, and
 * the setters can preset a value so that its getter skips load.
 */
package com.velronia.sradef.draft;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.ImageInfo;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import unnamed.StringDecoder;

public class FileInfo {
	/**
	 * Negative sentinels share the fields with measured values; the getters and text methods
	 * compare against them to tell an unmeasured, failed, missing or non-image file apart from
	 * real numbers.
	 */
	public static final int NOT_LOADED = -2;
	public static final int ERROR = -1;
	public static final int MISSING = -3;
	public static final int UNSUPPORTED = -4;
	private String fullPath; // Full path for the file
	private String name;
	private String groupName;
	private int height = NOT_LOADED;
	private int width = NOT_LOADED;
	private long fileSize = NOT_LOADED;
	
	public FileInfo(String fullFilePath) {
		super();
		
		this.fullPath = fullFilePath;
	}
	
	public String getFullPath() {
		return fullPath;
	}
	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public String getName() {
		return name;
	}
	
	
	public long getFileSize() {
		if (fileSize == NOT_LOADED) {
			load();
		}
		return fileSize;
	}
	
	public String getHeightText() {
		if ( getHeight() == UNSUPPORTED || height == MISSING || height == NOT_LOADED) {
			return StringDecoder.decode("");
		} else if ( height == ERROR ) {
			return StringDecoder.decode("");
		} else
		return height + StringDecoder.decode("");
	}
	
	public int getHeight() {
		if (height == NOT_LOADED){
			load();
		}
		return height;
	}
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	
	//-------------------
	// Get width
	//-------------------
	public int getWidth () {
		if (width == NOT_LOADED) {
			load();
		}
		return width;
	}

	// Scales the dimensions down so that width * height does not exceed the threshold
	public String getResolution(int scaleThreshold) {
		int lWidth = getWidth();
		int lheight = getHeight();
		// Every sentinel is negative, so missing, unsupported or failed files, as well as a zero
		// dimension, all give an empty string.
		if ( lWidth <=  0 || lheight <= 0 ) {
			return "";
		}
		String resolution = new StringBuilder(StringDecoder.decode("")).append(lWidth).append(StringDecoder.decode("")).append(lheight).append(StringDecoder.decode("")).toString();
		// Example: a 400x300 image with threshold 60000 has product 120000, so ratio is 2.0 and
		// the scaled text uses 200 and 150; a threshold of zero or less, or a product below it,
		// returns the unscaled text.
		if ( scaleThreshold <= 0 || lWidth * lheight < scaleThreshold) {
			return resolution;
		}
		
		double ratio = (lWidth * lheight)  / (double) scaleThreshold;
		int w = (int) (lWidth / ratio);
		int h = (int) (lheight / ratio);
		return new StringBuilder(StringDecoder.decode("")).append(w).append(StringDecoder.decode("")).append(h).append(StringDecoder.decode("")).toString();
		
	}
	
	private void load() {
		File jpegFile = new File(fullPath);
		if ( !jpegFile.exists() ) {
			this.width = MISSING;
			this.height = MISSING;
			this.fileSize = MISSING;
			return;
		}

		// Compares the lowercased name with five accepted suffixes; a file matching none keeps its
		// real byte length, but both dimensions become UNSUPPORTED.
		if ( !jpegFile.getName().toLowerCase().endsWith(StringDecoder.decode("")) && 
			 !jpegFile.getName().toLowerCase().endsWith(StringDecoder.decode("")) &&
			 !jpegFile.getName().toLowerCase().endsWith(StringDecoder.decode("")) &&
			 !jpegFile.getName().toLowerCase().endsWith(StringDecoder.decode("")) &&
			 !jpegFile.getName().toLowerCase().endsWith(StringDecoder.decode(""))
				){
			this.width = UNSUPPORTED;
			this.height = UNSUPPORTED;
			this.fileSize = jpegFile.length();
			return;
		} 
		ImageInfo ijpeg = new ImageInfo();
		try {
			FileInputStream fis = new FileInputStream(jpegFile);
			ijpeg.read(fis);
			// When ImageInfo does not report loaded, all three fields keep NOT_LOADED, so the next
			// getter calls load again.
			if ( ijpeg.isLoaded() ) {
				this.width = ijpeg.getWidth();
				this.height = ijpeg.getHeight();
				this.fileSize = jpegFile.length();
			}
			fis.close();
			return;
		} catch (FileNotFoundException e) {
			// A file that passed the exists check but cannot be opened lands here and is logged
			// with 30000; any other failure, such as one from ImageInfo.read, is logged with 40000
			// below.
			LoggingFW.log(30000, this, new StringBuilder(StringDecoder.decode("")).append(fullPath).append(StringDecoder.decode("")).append(e.getMessage()).toString());
			this.width = ERROR;
			this.height = ERROR;
			// The size becomes -1, which equals ERROR, so getFileSizeText reports it the same way
			// as a failed read.
			this.fileSize = -1;
			return;
		} catch (Exception e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(fullPath).append(StringDecoder.decode("")).append(e.getMessage()).toString());
			this.width = ERROR;
			this.height = ERROR;
			this.fileSize = -1;
			return;
		}
	}
	
	public String getFileSizeText() {
		// Calls load directly rather than through a getter. MISSING, UNSUPPORTED or a
		// still-unloaded size map to one message, ERROR maps to another, and a real byte count
		// goes through FileUtils.formatSize.
		if (fileSize == NOT_LOADED) {
			load();
		}
		if ( fileSize == UNSUPPORTED || fileSize == MISSING || fileSize == NOT_LOADED) {
			return StringDecoder.decode("");
		} else if ( fileSize == ERROR ) {
			return StringDecoder.decode("");
		} else {
			return FileUtils.formatSize(fileSize);
		}
		
	}
	
	public String getFileName() {
		File jpegFile = new File(fullPath);
		return jpegFile.getName();
	}
	
	public String getWidthText() {
		if ( getWidth() == UNSUPPORTED || width == MISSING || width == NOT_LOADED) {
			return StringDecoder.decode("");
		} else if ( width == ERROR ) {
			return StringDecoder.decode("");
		} else
		return width + StringDecoder.decode("");
	}

	public String getGroupName() {
		return this.groupName;
	}
	
}
