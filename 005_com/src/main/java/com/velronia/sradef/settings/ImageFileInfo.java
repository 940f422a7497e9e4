package com.velronia.sradef.settings;

import com.velronia.commons.util.ImageInfoReader;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import unnamed.StringDecoder;

/**
 * Information about one image file: width, height, file name, file size, 
 * label and format. Width, height and size are read lazily from the file; 
 * negative values are status codes.
 */
public class ImageFileInfo {

	/**
	 * Status when file could not be found
	 */
	public static final int	STATUS_NOT_FOUND	= -3;
	/**
	 * Status when an exception occurred
	 */
	public static final int	STATUS_ERROR		= -1;
	/**
	 * Status when file type is not supported
	 */
	public static final int	STATUS_UNSUPPORTED	= -4;
	/**
	 * Status when data has not been read yet
	 */
	public static final int	STATUS_NOT_LOADED	= -2;

	private String			path;
	private int				width				= STATUS_NOT_LOADED;
	private int				height				= STATUS_NOT_LOADED;
	private long			fileSize			= STATUS_NOT_LOADED;
	private String			label;
	private String			format;

	/**
	 * Construct the {@link ImageFileInfo} object for the specified image file.
	 * 
	 * @param path
	 *               Path to the file for which to retrieve the information
	 */
	public ImageFileInfo(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	/**
	 * Read width, height and file size of the image file. Missing, unsupported 
	 * or unreadable files set the corresponding status codes.
	 */
	private void readImageInfo() {
		File f = new File(path);
		if (f.exists() == false) {
			width = STATUS_NOT_FOUND;
			height = STATUS_NOT_FOUND;
			fileSize = STATUS_NOT_FOUND;
		}
		else if (f.getName().toLowerCase().endsWith(StringDecoder.xorDecode("")) ||
				f.getName().toLowerCase().endsWith(StringDecoder.xorDecode("")) ||
				f.getName().toLowerCase().endsWith(StringDecoder.xorDecode("")) ||
				f.getName().toLowerCase().endsWith(StringDecoder.xorDecode("")) ||
				f.getName().toLowerCase().endsWith(StringDecoder.xorDecode(""))) {

			ImageInfoReader ul = new ImageInfoReader();
			FileInputStream fis;
			try {
				fis = new FileInputStream(f);
				ul.setInput(fis);
				if (ul.check()) {
					width = ul.getWidth();
					height = ul.getHeight();
					fileSize = f.length();
				}
				fis.close();
			}
			catch (FileNotFoundException e) {
				LoggingFW.log(30000, this, StringDecoder.xorDecode("") + path + StringDecoder.xorDecode("") + e.getMessage());
				width = -1;
				height = -1;
				fileSize = -1;
			}
			catch (Exception e) {
				LoggingFW.log(40000, this, StringDecoder.xorDecode("") + path + StringDecoder.xorDecode("") + e.getMessage());
				width = -1;
				height = -1;
				fileSize = -1;
			}
		}
		else {
			width = STATUS_UNSUPPORTED;
			height = STATUS_UNSUPPORTED;
			fileSize = f.length();
		}
	}

	/**
	 * Get the file size.  In case the file size has not been read from the 
	 * specified file yet, the information is read as part of this call.
	 * 
	 * @return File size in bytes or one of the status codes
	 */
	public long getFileSize() {
		if (fileSize == STATUS_NOT_LOADED) {
			readImageInfo();
		}
		return fileSize;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Get the display dimensions string using the specified maximum 
	 * number of pixels. The image is scaled down if total number of pixels 
	 * exceeds this value, keeping the same aspect ratio.
	 * 
	 * @param maxPixels
	 *            Maximum number of pixels in the scaled image
	 * @return String scaled dimensions, or an empty string if the size is unknown
	 */
	public String getScaledDimensions(int maxPixels) {
		int fullW;
		int fullH;
		double mfactor;
		String s;
		s = "";
		fullW = getWidth();
		fullH = getHeight();
		if (fullW > 0 && fullH > 0) {
			s = StringDecoder.xorDecode("") + fullW + StringDecoder.xorDecode("") + fullH + StringDecoder.xorDecode("");
			if (maxPixels <= 0) {
				return s;
			}
			if (fullW * fullH < maxPixels) {
				return s;
			}
			mfactor = (double) (fullW * fullH) / maxPixels;
			s = StringDecoder.xorDecode("") + (int) (fullW / mfactor) + StringDecoder.xorDecode("") + (int) (fullH / mfactor) + StringDecoder.xorDecode("");
		}
		return s;
	}

	/**
	 * Get the width text. If the file could not be read, the method would 
	 * return appropriate text based on the status.
	 */
	public String getWidthText() {
		int w = getWidth();
		String s;
		if (w == STATUS_UNSUPPORTED || w == STATUS_NOT_FOUND || w == STATUS_NOT_LOADED) {
			s = StringDecoder.xorDecode("");
		}
		else if (w == STATUS_ERROR) {
			s = StringDecoder.xorDecode("");
		}
		else {
			s = w + StringDecoder.xorDecode("");
		}
		return s;
	}

	/**
	 * Get the image height. In case the image has not been read yet the 
	 * method will read it from the disk.
	 * 
	 * @return Image height in pixel, or one of the status codes
	 */
	public int getHeight() {
		if (height == STATUS_NOT_LOADED) {
			readImageInfo();
		}
		return height;
	}

	/**
	 * Get the height text.
	 * 
	 * @return Image height as string
	 */
	public String getHeightText() {
		int h = getHeight();
		String s;
		if (h == STATUS_UNSUPPORTED || h == STATUS_NOT_FOUND || h == STATUS_NOT_LOADED) {
			s = StringDecoder.xorDecode("");
		}
		else if (h == STATUS_ERROR) {
			s = StringDecoder.xorDecode("");
		}
		else {
			s = h + StringDecoder.xorDecode("");
		}
		return s;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	/**
	 * Get the file name from the path set for the file
	 * 
	 * @return File name extracted from the path
	 */
	public String getFileName() {
		return new File(path).getName();
	}

	/**
	 * Get width of the image. In case the image has not been read yet, it 
	 * will read it from the disk and then return the width. 
	 * 
	 * @return Width of the image in pixel, or one of the status codes
	 */
	public int getWidth() {
		if (width == STATUS_NOT_LOADED) {
			readImageInfo();
		}
		return width;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Gets the text form of the file size. If the file size is not known 
	 * yet, the image properties are read from the disk.
	 * 
	 * @return File size text
	 */
	public String getFileSizeText() {
		String s;
		if (fileSize == STATUS_NOT_LOADED) {
			readImageInfo();
		}
		if (fileSize == STATUS_UNSUPPORTED || fileSize == STATUS_NOT_FOUND || fileSize == STATUS_NOT_LOADED) {
			s = StringDecoder.xorDecode("");
		}
		else if (fileSize == STATUS_ERROR) {
			s = StringDecoder.xorDecode("");
		}
		else {
			s = CommonUtil.formatBytes(fileSize);
		}
		return s;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getLabel() {
		return label;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getFormat() {
		return format;
	}
}
