package com.velronia.common.util;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/** Reads an image from a stream and tells its width and height (valid once an image was read). Written from its caller. */
public class ImageDimensionReader {

	private int width = -1;
	private int height = -1;
	private boolean lenient;

	/** Lenient: {@link #load} takes the size from the image's header alone, so a truncated image still gives it. */
	public void setLenient(boolean lenient) {
		this.lenient = lenient;
	}

	/** Reads the image's size; an image that can't be read leaves this reader invalid instead of throwing. */
	public void load(InputStream in) {
		width = -1;
		height = -1;
		try {
			if (!lenient) {
				read(in);
				return;
			}
			ImageInputStream iis = ImageIO.createImageInputStream(in);
			Iterator<ImageReader> readers = iis == null ? null : ImageIO.getImageReaders(iis);
			if (readers != null && readers.hasNext()) {
				ImageReader reader = readers.next();
				reader.setInput(iis);
				width = reader.getWidth(0);
				height = reader.getHeight(0);
				reader.dispose();
			}
		} catch (IOException | RuntimeException e) {
			width = -1;
			height = -1;
		}
	}

	public void read(InputStream in) throws IOException {
		BufferedImage image = ImageIO.read(in);
		width = image == null ? -1 : image.getWidth();
		height = image == null ? -1 : image.getHeight();
	}

	public boolean isValid() {
		return width >= 0 && height >= 0;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
