/*
 * Describes one file on disk by its path, with a title and caption set by callers, and reads its
 * byte size and, for a fixed set of image name endings, its pixel width and height only when first
 * asked. The width, height and size fields start at UNKNOWN. Each of their getters runs
 * loadFileInfo while its own field still holds UNKNOWN, and that one read fills all three.
 * Negative codes mark a missing file, an unsupported type or a read error, and the text getters
 * turn those codes into fixed decoded messages instead of numbers.
 */
package com.velronia.sradef.site;

import com.velronia.util.FileUtils;
import com.velronia.common.util.ImageDimensionReader;
import com.velronia.commons.util.logging.LoggingFW;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import strings.StringDecoder;

public class FileInfo {
	private String filePath;
	private int width = -2;
	private int height = -2;
	private long fileSize = -2;
	private String title;
	private String caption;
	/**
	 * Every status code is negative, so any value above zero is a real measurement; UNKNOWN means
	 * not read yet and is the only code that makes a getter load the file.
	 */
	public static final int UNKNOWN = -2;
	public static final int NOT_FOUND = -3;
	public static final int UNSUPPORTED = -4;
	public static final int ERROR = -1;

	/**
	 * Joins width and height with decoded text, unchanged when maxArea is zero or less or the area
	 * is below it; otherwise each side is divided by the ratio of area to maxArea. Example: 400 by
	 * 300 with maxArea 60000 gives scale 2.0 and so 200 by 150. Missing, unsupported or unreadable
	 * dimensions give an empty string.
	 */
	public String formatDimensions(int maxArea) {
		int w = getWidth();
		int h = getHeight();
		if (w > 0 && h > 0) {
			String Default = new StringBuilder().append(StringDecoder.decode("")).append(w).append(StringDecoder.decode("")).append(h).append(StringDecoder.decode("")).toString();
			if (maxArea <= 0) {		// MaxArea, if given, must be a value greater than 0
				return Default;
			} else if (w * h < maxArea) {
				return Default;
			}

			double scale = (double) (w * h) / maxArea;
			return new StringBuilder().append(StringDecoder.decode("")).append((int) (w / scale)).append(StringDecoder.decode("")).append((int) (h / scale)).append(StringDecoder.decode("")).toString();
		} else {
			return "";
		}
	}

	public String getFileName() {
		// Only the last name segment of filePath is returned; the file is not touched.
		return (new File(filePath)).getName();
	}

	public int getHeight() {
		if (height == -2) {
			loadFileInfo();
		}
		return height;
	}

	/**
	 * Presetting a value other than UNKNOWN stops this getter from reading the file, but a load
	 * started by another getter overwrites all three fields.
	 */
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public long getFileSize() {
		if (this.fileSize == -2) {
			loadFileInfo();
		}
		return this.fileSize;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * Stores the path only; nothing is read until a size or dimension getter needs it.
	 */
	public FileInfo(String filePath) {
		this.filePath = filePath;
	}

	public String getFileSizeText() {
		if (this.fileSize == -2) {
			loadFileInfo();
		}
		// UNKNOWN can still hold here after the load, when the image reader rejected the file.
		if (this.fileSize == UNSUPPORTED || this.fileSize == NOT_FOUND || fileSize == UNKNOWN) {
			return StringDecoder.decode("");
		} else if (fileSize == -1) {
			return StringDecoder.decode("");
		} else {
			return FileUtils.formatSize(fileSize);
		}
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public String getTitle() {
		return title;
	}

	public String getWidthText() {
		// getWidth() must be the first operand so the field is loaded before the later comparisons
		// read width directly.
		if (this.getWidth() == UNSUPPORTED || width == NOT_FOUND || width == UNKNOWN) {
			return StringDecoder.decode("");
		} else if (width == -1) {
			return StringDecoder.decode("");
		} else {
			return new StringBuilder().append(width).append(StringDecoder.decode("")).toString();
		}
	}

	public String getHeightText() {
		if (this.getHeight() == UNSUPPORTED || height == NOT_FOUND || height == UNKNOWN) {
			return StringDecoder.decode("");
		} else if (height == -1) {
			return StringDecoder.decode("");
		} else {
			return new StringBuilder().append(height).append(StringDecoder.decode("")).toString();
		}
	}

	public String getCaption() {
		return caption;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/*
	 * Reads the physical file and sets its size and dimensions
	 */
	private void loadFileInfo() {
		File file = new File(filePath);
		// A path that does not exist marks all three fields NOT_FOUND without opening anything.
		if (!file.exists()) {
			width = NOT_FOUND;
			height = NOT_FOUND;
			fileSize = NOT_FOUND;
			return;
		} else if (file.getName().toLowerCase().endsWith(StringDecoder.decode("")) || file.getName().toLowerCase().endsWith(StringDecoder.decode(""))
				|| file.getName().toLowerCase().endsWith(StringDecoder.decode("")) || file.getName().toLowerCase().endsWith(StringDecoder.decode(""))
				|| file.getName().toLowerCase().endsWith(StringDecoder.decode(""))) {
			ImageDimensionReader jhi = new ImageDimensionReader();
			try {
				FileInputStream in = new FileInputStream(file);
				jhi.read(in);
				// When the reader reports the content invalid, all three fields stay UNKNOWN, so
				// every later getter call opens and reads the file again.
				if (jhi.isValid()) {
					width = jhi.getWidth();
					height = jhi.getHeight();
					fileSize = file.length();
				}
				in.close();
				return;
			} catch (FileNotFoundException e) {
				// An open failure is logged at level 30000 and any other failure at 40000; both
				// mark all three fields ERROR.
				LoggingFW.log(30000, this, new StringBuilder().append(StringDecoder.decode("")).append(filePath).append(StringDecoder.decode("")).append(e.getMessage()).toString());
				width = ERROR;
				height = ERROR;
				fileSize = ERROR;
			} catch (Exception e) {
				LoggingFW.log(40000, this, new StringBuilder().append(StringDecoder.decode("")).append(filePath).append(StringDecoder.decode("")).append(e.getMessage()).toString());
				width = ERROR;
				height = ERROR;
				fileSize = ERROR;
			}
		} else {
			// dimensions are only read for the supported image types
			width = UNSUPPORTED;
			height = UNSUPPORTED;
			// Size is still measured here, so getFileSizeText gives a real size for any existing
			// file.
			fileSize = file.length();
			return;
		}
	}

	public int getWidth() {
		if (width == -2) {
			loadFileInfo();
		}
		return width;
	}
}
