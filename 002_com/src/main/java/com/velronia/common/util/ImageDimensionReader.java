package com.velronia.common.util;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/** Reads an image from a stream and tells its width and height (valid once an image was read). Written from its caller. */
public class ImageDimensionReader {

	private int width = -1;
	private int height = -1;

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
