package com.velronia.v.extract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Test;

/**
 * The text extractor's first check: a file that is not there fails as FILE_NOT_FOUND. (Past it the job stops on
 * hidden strings: the temp folder's property name and the names of the entries it reads.)
 */
public class TextExtractorTest {

	@Test
	public void missingFileFailsAsNotFound() {
		ExtractionResult result = new MultiFileExtractor().extract(new File("no-such-file.zip"));

		assertFalse(result.isSuccess());
		assertEquals(ErrorKind.FILE_NOT_FOUND, result.getErrorKind());
	}
}
