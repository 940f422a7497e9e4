package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;

import java.io.File;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * Unit test for {@link Zipper} class. Make sure to run this class as JUnit test, not as an 
 * application.
 */
public class TestZipper extends TestCase {
	private Zipper zipper = null;

	protected void setUp() throws Exception {
		super.setUp();
		
		// Create the zipped file
		zipper = new Zipper("/TEMP/AllSdf.zip", true);
		zipper.setPreserveDirectories(false);
		// Builds a flat archive of every .sdf file in /TEMP, so entry names are bare file names.
		zipper.add("/TEMP/", "*.sdf");
		zipper.save();
	}

	protected void tearDown() throws Exception {
		zipper = null;

		// Delete the zipped file
		super.tearDown();
		File zippedFile = new File("/TEMP/AllSdf.zip");
		// Only the archive is deleted. Files extracted to /TEMP/SDF/ remain.
		zippedFile.delete();
	}

	public void testExtractZipFile() throws VelroniaException {
        String zippedFileName = "/TEMP/AllSdf.zip";
        String targetFolderName = "/TEMP/SDF/";
        String fileNameToExtract = "FirstName.sdf";
        // Expects exactly one entry named FirstName.sdf, compared without regard to case.
        int expectedReturn = 1;

        // Extract only one out
        int actualReturn = Zipper.extractZipFile(zippedFileName, targetFolderName, fileNameToExtract);
        Assert.assertEquals("return value", expectedReturn, actualReturn);
	}
}
