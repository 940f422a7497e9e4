/*
 * Describes a file at a path and loads its size and, for some name endings, its dimensions from
 * the file header through ImageDimensionReader. The type, bits and size getters load lazily: while
 * their field is UNKNOWN they call loadFileInfo, which fills all three at once with real values or
 * a negative status code. The type field holds the image width and bits the height. Text getters
 * map the status codes to display strings.
 */
package com.velronia.sradef.menu;

import com.velronia.commons.util.FileUtil;
import com.velronia.common.util.ImageDimensionReader;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import unnamed.StringDecoder;

public class FileInfo {
	/**
	 * All codes are negative, so getScaledDimensions' checks for w <= 0 or h <= 0 treat any status
	 * as having no dimension.
	 */
	public static final int UNKNOWN = -2;
	public static final int ERROR = -1;
	public static final int NOT_SUPPORTED = -4;
	public static final int MISSING = -3;
	private String path;
	private int type = UNKNOWN;
	private String alias;
	private int bits = UNKNOWN;
	private long size = UNKNOWN;
	private String description;

	public String getAlias() {
		return alias;
	}

	public FileInfo(String path1) {
		this.path = path1;
	}

	/**
	 * @return value of the size
	 */
	public long getSize() {
		// If loadFileInfo leaves size UNKNOWN, as with an invalid header, a later call reads the
		// file again.
		if (size == UNKNOWN) {
			loadFileInfo();
		}
		return size;
	}

	/**
	 * Set the type of the file
	 */
	public void setType(int type2) {
		this.type = type2;
	}

	/**
	 * @return value of the type
	 */
	public String getTypeText() {
		if ((getType() == NOT_SUPPORTED) || (type == MISSING)
				|| (type == UNKNOWN))
			return (StringDecoder.decode(""));
		if (type == ERROR)
			return (StringDecoder.decode(""));

		return (type + StringDecoder.decode(""));
	}

	public void setPath(String path1) {
		this.path = path1;
	}

	public String getFileName() {
		return new File(this.path).getName();
	}

	/**
	 * A missing file gives MISSING everywhere. A lowercase name ending in none of the five decoded
	 * suffixes gives NOT_SUPPORTED with the real length. Otherwise only a valid header stores
	 * width, height and length; an invalid one leaves all three fields unchanged.
	 */
	private void loadFileInfo() {
		File file = new File(this.path);
		if (!file.exists()) {
			this.type = MISSING;
			this.bits = MISSING;
			this.size = MISSING;
		} else {
			if (!file.getName().toLowerCase().endsWith(StringDecoder.decode(""))
					&& !file.getName().toLowerCase()
							.endsWith(StringDecoder.decode(""))
					&& !file.getName().toLowerCase()
							.endsWith(StringDecoder.decode(""))
					&& !file.getName().toLowerCase()
							.endsWith(StringDecoder.decode(""))
					&& !file.getName().toLowerCase()
							.endsWith(StringDecoder.decode(""))) {
				this.type = NOT_SUPPORTED;
				this.bits = NOT_SUPPORTED;
				this.size = file.length();
			} else {
				ImageDimensionReader header = new ImageDimensionReader();
				FileInputStream fin;
				try {
					fin = new FileInputStream(file);
					header.read(fin);
					if (header.isValid()) {
						this.type = header.getWidth();
						this.bits = header.getHeight();
						this.size = file.length();
					}
					fin.close();
				} catch (FileNotFoundException e) {
					// ERROR differs from UNKNOWN, so the getters do not retry after this failure.
					LoggingFW
							.log(30000,
									this,
									StringDecoder.decode("")
											+ this.path
											+ StringDecoder
													.decode("")
											+ e.getMessage());
					this.type = ERROR;
					this.bits = ERROR;
					this.size = ERROR;
				} catch (Exception e) {
					// Any other exception, including one thrown by the header read, is logged at
					// level 40000 with the same ERROR result.
					LoggingFW
							.log(40000,
									this,
									StringDecoder.decode("")
											+ this.path
											+ StringDecoder
													.decode("")
											+ e.getMessage());
					this.type = ERROR;
					this.bits = ERROR;
					this.size = ERROR;
				}
			}
		}
	}

	public void setSize(long size2) {
		this.size = size2;
	}

	/**
	 * @return description of the file's size for display
	 */
	public String getSizeText() {
		if (this.size == UNKNOWN) {
			loadFileInfo();
		}
		if ((this.size == NOT_SUPPORTED) || (this.size == MISSING)
				|| (this.size == UNKNOWN))
			return (StringDecoder.decode(""));
		if (this.size == ERROR)
			return (StringDecoder.decode(""));
		// Reached for any size other than the four status codes.
		return (FileUtil.formatBytes(this.size));
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return this.description;
	}

	public void setBits(int bits) {
		this.bits = bits;
	}

	/**
	 * @param description
	 *            the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * When pixels is positive and the area w*h is at least pixels, each side is divided by ratio =
	 * area / pixels. For example, 400 by 300 with pixels 60000 gives ratio 2, so the result is 200
	 * by 150.
	 */
	public String getScaledDimensions(int pixels) {
		int w = getType();
		int h = getBits();
		if ((w <= 0) || (h <= 0)) {
			return "";
		}

		String ret = StringDecoder.decode("") + w + StringDecoder.decode("")
				+ h + StringDecoder.decode("");
		if (pixels <= 0)
			return ret;
		if (w * h < pixels)
			return ret;

		// There is a scale needed
		double ratio = (w * h) / (double) pixels;
		w = (int) (w / ratio);
		h = (int) (h / ratio);
		ret = StringDecoder.decode("") + w + StringDecoder.decode("") + h
				+ StringDecoder.decode("");
		return ret;
	}

	/**
	 * Returns the path of the file
	 */
	public String getPath() {
		return this.path;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * Loading overwrites type and size too, including values set earlier through their setters.
	 */
	public int getBits() {
		if (this.bits == UNKNOWN) {
			loadFileInfo();
		}
		return bits;
	}

	/**
	 * @return value of the type
	 */
	public int getType() {
		if (this.type == UNKNOWN) {
			loadFileInfo();
		}
		return type;
	}

	/**
	 * @return value of the bits
	 */
	public String getBitsText() {
		if ((getBits() == NOT_SUPPORTED) || (bits == MISSING)
				|| (bits == UNKNOWN))
			return (StringDecoder.decode(""));
		if (bits == ERROR)
			return (StringDecoder.decode(""));

		return (this.bits + StringDecoder.decode(""));
	}
}
