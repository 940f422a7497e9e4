package com.velronia.sradef.newsite;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.ImageHeaderReader;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import unnamed.StringDecoder;

public class ImageFile {

	public static final int ERROR = -1;
	public static final int UNKNOWN = -2;
	public static final int NOT_FOUND = -3;
	public static final int NOT_APPLICABLE = -4;
	private String filePath;
	private int width = UNKNOWN;
	private int height = UNKNOWN;
	private long size = UNKNOWN;
	private String caption;
	private String note;

	/**
	 * @return the caption
	 */
	public String getCaption() {

		return this.caption;
	}

	public String scaledDimensions(int imagePixelLimitInThousands) {

		int w = getWidth();
		int h = getHeight();
		if (w > 0 && h > 0) {
			String s = StringDecoder.decode("") + w + StringDecoder.decode("") + h + StringDecoder.decode("");
			if (imagePixelLimitInThousands <= 0) { // Zero or negative limits means return the actual dimension of the image
				return s;
			}

			if (w * h < imagePixelLimitInThousands) { // No resize needed
				return s;
			}

			double ratio = w * h / (1.0 * imagePixelLimitInThousands);
			return StringDecoder.decode("") + (int) (w / ratio) + StringDecoder.decode("") + (int) (h / ratio)
					+ StringDecoder.decode("");

		} else {
			return "";
		}
	}

	/**
	 * @param note the note to set
	 */
	public void setNote(final String note) {

		this.note = note;
	}

	/**
	 * @return the filePath
	 */
	public String getFilePath() {

		return this.filePath;
	}

	/**
	 * @param size the size to set
	 */
	public void setSize(final long size) {

		this.size = size;
	}

	/**
	 * @return the note
	 */
	public String getNote() {

		return this.note;
	}

	/**
	 * Returns the width in text format.
	 *
	 * @return
	 */
	public String widthText() {

		if (!(getWidth() == NOT_APPLICABLE || this.width == NOT_FOUND || this.width == UNKNOWN)) {
			if (this.width == ERROR) {
				return StringDecoder.decode("");
			} else {
				return this.width + StringDecoder.decode("");
			}
		} else {
			return StringDecoder.decode("");
		}
	}

	/**
	 * Returns the file size in text format
	 *
	 * @return
	 */
	public String sizeText() {

		if (this.size == UNKNOWN) {
			loadMetadata();
		}
		if (!(this.size == NOT_APPLICABLE || this.size == NOT_FOUND || this.size == UNKNOWN)) {
			if (this.size == ERROR) {
				return StringDecoder.decode("");
			} else {
				return FileUtil.formatSizeShort(this.size);
			}
		} else {
			return StringDecoder.decode("");
		}
	}

	/**
	 * @return the height
	 */
	public int getHeight() {

		if (this.height == UNKNOWN) {
			loadMetadata();
		}
		return this.height;
	}

	/**
	 * @param height the height to set
	 */
	public void setHeight(int height) {

		this.height = height;
	}

	/**
	 * @param width the width to set
	 */
	public void setWidth(int width) {

		this.width = width;
	}

	/**
	 * Builds a new instance of this object
	 *
	 * @param _filePath
	 */
	public ImageFile(final String _filePath) {

		this.filePath = _filePath;
	}

	/**
	 * @param filePath the filePath to set
	 */
	public void setFilePath(final String filePath) {

		this.filePath = filePath;
	}

	/**
	 * Returns the height in text format
	 *
	 * @return
	 */
	public String heightText() {

		if (!(getHeight() == NOT_APPLICABLE || this.height == NOT_FOUND || this.height == UNKNOWN)) {
			if (this.height == ERROR) {
				return StringDecoder.decode("");
			} else {
				return this.height + StringDecoder.decode("");
			}
		} else {
			return StringDecoder.decode("");
		}
	}

	/**
	 * @param caption the caption to set
	 */
	public void setCaption(String caption) {

		this.caption = caption;
	}

	/**
	 * @return the width
	 */
	public int getWidth() {

		if (this.width == UNKNOWN) {
			loadMetadata();
		}
		return this.width;
	}

	/**
	 * @return the name of the file, without its directory
	 */
	public String getFileName() {

		return new File(this.filePath).getName();
	}

	/**
	 * Reads the size of the file and, for image files, its width and height.
	 */
	private void loadMetadata() {

		File f = new File(this.filePath);
		if (!f.exists()) {
			this.width = NOT_FOUND;
			this.height = NOT_FOUND;
			this.size = NOT_FOUND;
		} else if (!(f.getName().toLowerCase().endsWith(StringDecoder.decode("")))
				&& !(f.getName().toLowerCase().endsWith(StringDecoder.decode("")))
				&& !(f.getName().toLowerCase().endsWith(StringDecoder.decode("")))
				&& !(f.getName().toLowerCase().endsWith(StringDecoder.decode("")))
				&& !(f.getName().toLowerCase().endsWith(StringDecoder.decode("")))) {
			this.width = NOT_APPLICABLE;
			this.height = NOT_APPLICABLE;
			this.size = f.length();
		} else {
			ImageHeaderReader reader = new ImageHeaderReader();
			try {
				FileInputStream fis = new FileInputStream(f);
				reader.setInput(fis);
				if (reader.check()) {
					this.width = reader.getWidth();
					this.height = reader.getHeight();
					this.size = f.length();

				}
				fis.close();
			} catch (FileNotFoundException e) {
				LoggingFW.log(30000, this, StringDecoder.decode("") + this.filePath + StringDecoder.decode("") + e.getMessage());
				this.width = ERROR;
				this.height = ERROR;
				this.size = ERROR;
				
			} catch (Exception e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + this.filePath + StringDecoder.decode("") + e.getMessage());
				this.width = ERROR;
				this.height = ERROR;
				this.size = ERROR;
			}
		}
	}

	/**
	 * @return the size
	 */
	public long getSize() {

		if (this.size == UNKNOWN) {
			loadMetadata();
		}
		return this.size;
	}
}
