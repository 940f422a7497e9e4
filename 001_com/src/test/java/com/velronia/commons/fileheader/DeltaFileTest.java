package com.velronia.commons.fileheader;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.fileio.FileInspector;

import java.io.File;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class DeltaFileTest extends TestCase {

	/*
	 * @see TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/*
	 * @see TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testDeltas() {
		File dirTemp = new File(StringDecoder.decode(""));
		FileHeaderCodec fhw = new FileHeaderCodec();

		File source = new File(dirTemp, StringDecoder.decode(""));
		File delta = new File(dirTemp , StringDecoder.decode(""));
		File headerInProdcedFile = new File(dirTemp, fhw.getEntryName(source));

		verifyRoundTrip(source, delta, headerInProdcedFile, true);

		source = new File(dirTemp, StringDecoder.decode(""));
		delta = new File(dirTemp, StringDecoder.decode(""));
		headerInProdcedFile = new File(dirTemp, fhw.getEntryName(source));
		verifyRoundTrip(source, delta, headerInProdcedFile, false);
		verifyRoundTrip(source, delta, headerInProdcedFile, true);

		source = new File(dirTemp, StringDecoder.decode(""));
		delta = new File(dirTemp, StringDecoder.decode(""));
		headerInProdcedFile = new File(dirTemp, fhw.getEntryName(source));
		verifyRoundTrip(source, delta, headerInProdcedFile, true);
		verifyRoundTrip(source, delta, headerInProdcedFile, false);
		verifyRoundTrip(source, delta, headerInProdcedFile, true);
		verifyRoundTrip(source, delta, headerInProdcedFile, false);

		source = new File(dirTemp, StringDecoder.decode(""));
		delta = new File(dirTemp, StringDecoder.decode(""));
		headerInProdcedFile = new File(dirTemp, fhw.getEntryName(source));
		verifyRoundTrip(source, delta, headerInProdcedFile, true);
		verifyRoundTrip(source, delta, headerInProdcedFile, false);

		source = new File(dirTemp, StringDecoder.decode(""));
		delta = new File(dirTemp, StringDecoder.decode(""));
		headerInProdcedFile = new File(dirTemp, fhw.getEntryName(source));
		verifyRoundTrip(source, delta, headerInProdcedFile, false);
		verifyRoundTrip(source, delta, headerInProdcedFile, true);
	}

	/**
	 * JUnit test case for building the header text with a Map as one of the
	 * arguments.
	 * 
	*/
	public void testEncodeWithMap() {
		File dirTemp = new File(StringDecoder.decode(""));
		File source = new File(dirTemp, StringDecoder.decode(""));

		Map userMap = new HashMap();
		String valueStr = StringDecoder.decode("");
		userMap.put(StringDecoder.decode(""), valueStr);
		/* Also add the length of the value */
		userMap.put(StringDecoder.decode(""), "" + valueStr.length());

		FileHeaderCodec fhw = new FileHeaderCodec();
		String s = null;
		assertNotNull(s = fhw.buildHeaderText(source, userMap, false));
		assertTrue(s.length() > 0);
	}

	/**
	 * Writes the source into the produced file, deletes the source, restores
	 * it from the produced file and checks the result.
	 * 
	 * @param source
	 * @param delta
	 * @param headerInProducedFile
	 */
	private void verifyRoundTrip(File source, File delta,
			File headerInProducedFile, boolean applyCompression) {
		
		if (!source.exists()) {
			FileInspector fi = FileInspector.createFileSystem();
			fi.copyFile(delta, source);
		}
		
		// First we make sure that the lastModified information is known
		long lastTime = (new GregorianCalendar(2021,
				GregorianCalendar.FEBRUARY, 1, 12, 15).getTimeInMillis());
		source.setLastModified(lastTime);

		FileHeaderCodec fhw = new FileHeaderCodec();

		if (headerInProducedFile.exists()) {
			headerInProducedFile.delete();
		}

		String headerText = "";

		try {
			headerText = fhw.buildHeaderText(source, null, applyCompression);
			fhw.compressFile(source, null, headerInProducedFile, applyCompression);
		} catch (VelroniaException se) {
			fail(se.getMessage());
		}

		assertTrue(headerInProducedFile.exists());

		// If the compression flag is not set, then make sure the size is equal
		// to size of the source file plus the header text size
		if (!applyCompression) {
			long er = headerText.length() + source.length();
			long ar = headerInProducedFile.length();

			assertEquals(er, ar);
		}

		// Now... we reverse and create the source file and check to make sure
		// it is INDEED the source file
		source.delete();
		// Read the headers back using file header codec
		try {
			fhw.readHeaders(headerInProducedFile);
		} catch (VelroniaException me) {
			fail(me.getMessage());
		}
		assertTrue(source.exists());
		assertEquals(lastTime, source.lastModified());

		headerInProducedFile.delete();
	}

}
