package com.velronia.commons.masking;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.fileio.FileInfoTool;

import java.io.File;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

public class FileMaskerTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testBuildHeader() {
		File dir = new File (unnamed.h.k(""));
		File inFile = new File (dir, unnamed.h.k(""));

		Map<String, String> map = new HashMap<String, String>();
		String d = unnamed.h.k("");
		map.put(unnamed.h.k(""), d);
		map.put(unnamed.h.k(""), d.length() + "");
		String h;
		assertNotNull (h = new FileMasker().buildHeader(inFile, map, false));
		assertTrue(h.length() > 0);
	}
	
	public void testMaskFiles() {

		File dir = new File (unnamed.h.k(""));
		FileMasker m = new FileMasker();

		// #1 Masking with compression
		File srcFile1 = new File (dir, unnamed.h.k(""));
		assertMaskRoundTrip(srcFile1, new File (dir, unnamed.h.k("")), new File (dir, m.createFileName(srcFile1)), true);
		
		// #2 Without, then with compression
		File srcFile2 = new File (dir, unnamed.h.k(""));
		File sampleFile2 = new File (dir, unnamed.h.k(""));
		File maskedFile2 = new File (dir, m.createFileName(srcFile2));
		
		assertMaskRoundTrip(srcFile2, sampleFile2, maskedFile2, false);
		assertMaskRoundTrip(srcFile2, sampleFile2,	maskedFile2, true);
		
		// #3 Alternating compression
		File srcFile3 = new File (dir, unnamed.h.k(""));
		File sampleFile3 = new File (dir, unnamed.h.k(""));
		File maskedFile3 = new File (dir, m.createFileName(srcFile3));
		assertMaskRoundTrip(srcFile3, sampleFile3,	maskedFile3, true);
		assertMaskRoundTrip(srcFile3, sampleFile3,	maskedFile3, false);
		assertMaskRoundTrip(srcFile3, sampleFile3,	maskedFile3, true);
		assertMaskRoundTrip(srcFile3, sampleFile3,	maskedFile3, false);
		
		// #4 With, then without compression
		File srcFile4 = new File (dir, unnamed.h.k(""));
		File sampleFile4 = new File (dir, unnamed.h.k(""));
		File maskedFile4 = new File (dir, m.createFileName(srcFile4));
		assertMaskRoundTrip(srcFile4, sampleFile4,	maskedFile4, true);
		assertMaskRoundTrip(srcFile4, sampleFile4,	maskedFile4, false);
		
		// #5 Without, then with compression
		File srcFile5 = new File (dir, unnamed.h.k(""));
		File sampleFile5 = new File (dir, unnamed.h.k(""));
		File maskedFile5 = new File (dir, m.createFileName(srcFile5));
		assertMaskRoundTrip(srcFile5, sampleFile5,	maskedFile5, false);
		assertMaskRoundTrip(srcFile5, sampleFile5,	maskedFile5, true);
	}

	/**
	 * Asserts round trips of a masked file.
	 * 
	 * @param srcFile file to mask and restore
	 * @param testSrc sample file copied to srcFile if srcFile does not exist
	 * @param maskedFile masked file to create
	 * @param compress whether to compress while masking
	 */
	private void assertMaskRoundTrip(File srcFile, File testSrc, File maskedFile, boolean compress) {
		
		// Create the source file from the sample file if it doesnt exist
		if (!srcFile.exists()) {
			FileInfoTool.createDefault().copyFile(testSrc, srcFile);
		}

		GregorianCalendar gc = new GregorianCalendar(2021, 1, 1, 12, 15);
		long aMackedDate = gc.getTimeInMillis();
		srcFile.setLastModified(aMackedDate);

		// Whether existing or newly created above, delete the masked
		// file since we are testing the masking.
		if (maskedFile.exists()) {
			maskedFile.delete();
		}

		// Now, begin testing 
		FileMasker m = new FileMasker();
		String h = "";
		
		try {
			h = m.buildHeader(srcFile, null, compress);
			m.maskFile(srcFile, null, maskedFile, compress);
		} catch (VelroniaException e) {
			fail  (e.getMessage());
		}

		assertTrue (maskedFile.exists());
		if (!compress) {
			assertEquals(h.length() + srcFile.length(), maskedFile.length());
		}

		///////////////////////////////////////
		//        Unmask
		///////////////////////////////////////
		// The source file must be deleted so that unmasking can restore it.
		srcFile.delete();
		try {
			m.unmask (maskedFile);
		} catch (VelroniaException e) {
			fail( e.getMessage() );
		}
		
		assertTrue (srcFile.exists());
		assertEquals (aMackedDate, srcFile.lastModified());
		
		// Now, we dont need the masked file anymore
		maskedFile.delete();
	}

	@Override
	protected void tearDown() throws Exception {
			super.tearDown();
	}

}
