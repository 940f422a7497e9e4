package com.velronia.sradef.settings;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The upload and image list pages describe an uploaded image by its width, height and size, read from
 * the file's header; a file that is gone reports the not-found status.
 */
public class ImageFileInfoTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsDimensionsOfUploadedImage() throws Exception {
		File png = tmp.newFile("logo.png");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);

		ImageFileInfo info = new ImageFileInfo(png.getAbsolutePath());
		Assert.assertEquals(40, info.getWidth());
		Assert.assertEquals(30, info.getHeight());
		Assert.assertEquals(png.length(), info.getFileSize());

		ImageFileInfo gone = new ImageFileInfo(new File(tmp.getRoot(), "gone.png").getAbsolutePath());
		Assert.assertEquals(ImageFileInfo.STATUS_NOT_FOUND, gone.getWidth());
	}
}
