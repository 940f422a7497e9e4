/*
 * Tests FileHeaderHandler by building a header directly and by archiving files and restoring them.
 * verifyArchive creates the source from a copy if it is absent and pins its modified time. It
 * archives the source with compressFile, deletes it, and expects readHeaders to recreate it with
 * the same modified time. testArchiveRoundTrips repeats this for several sources, with and without
 * compression.
 */
package com.velronia.commons.datastream;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.fileio.FileInfoReport;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

public class FileHeaderHandlerTest extends TestCase {

	public FileHeaderHandlerTest() {
		super();
	}

	public void testBuildHeader() {
		File srcFile = new File(unnamed.I.d("")); 
		File srcFolder = new File(srcFile, unnamed.I.d(""));
		
		Map headers = new HashMap();
		String value = unnamed.I.d("");
		headers.put(unnamed.I.d(""), value);
		headers.put(unnamed.I.d(""), "" + value.length());
		
		String strTest = null;
		// buildHeader puts its four fixed headers into the passed map itself, so headers holds six
		// entries afterwards; the result is never empty because it always ends with a blank "\r\n"
		// line.
		assertNotNull(strTest = new FileHeaderHandler().buildHeader(srcFolder, headers, false));
		assertTrue(strTest.length()>0);
	}
	
	private void verifyArchive(File srcFile, File dirFile, File zipFileSrc, boolean isCompressed) {

		if (!srcFile.exists()) {
			FileInfoReport.createChecker().copyFile(dirFile, srcFile);			
		}
		// GregorianCalendar months are zero-based, so 1 means February, and the time is taken in
		// the default time zone.
		Calendar calOrig = new GregorianCalendar(2021, 1, 1, 12, 15);
		long tm = calOrig.getTimeInMillis();
		srcFile.setLastModified(tm);
		
		if (zipFileSrc.exists()) {
			zipFileSrc.delete();
		}
		
		FileHeaderHandler fhh = new FileHeaderHandler();
		String strHeader = "";
		try {
			// The header is built here only to learn its length; compressFile builds its own from
			// the same file data, so the lines may come in another order but the total length
			// matches.
			strHeader = fhh.buildHeader(srcFile, null, isCompressed);
			
			fhh.compressFile(srcFile, null, zipFileSrc, isCompressed);
			
		} catch (VelroniaException e) {
			fail(e.getMessage());
		}
			
		assertTrue(zipFileSrc.exists());
		// Only an uncompressed archive has a predictable size: header characters plus raw content,
		// whereas gzip output size depends on the data.
		if (!isCompressed) {
			assertEquals(strHeader.length() + srcFile.length(), zipFileSrc.length());
		}
		
		// readHeaders throws rather than overwrite a file at the stored path, so the source must
		// be gone first.
		srcFile.delete();
		
		try {
			fhh.readHeaders(zipFileSrc);
		} catch (VelroniaException e) {
			fail(e.getMessage());
		}
		
		assertTrue(srcFile.exists());
		assertEquals(tm, srcFile.lastModified());
		
		// Removing the archive lets the next call reuse the same archive name.
		zipFileSrc.delete();
		
	}
	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testArchiveRoundTrips() {
		File srcRootFolder = new File(unnamed.I.d(""));

		FileHeaderHandler fhh = new FileHeaderHandler();
		File copyOfOriginalFile = new File(srcRootFolder, unnamed.I.d(""));
		// getCompressedPath joins the handler's timestamp, five random alphanumerics and fileTag;
		// readHeaders rejects archives whose extension is not fileTag.
		verifyArchive(copyOfOriginalFile, new File(srcRootFolder, unnamed.I.d("")), 
				new File(srcRootFolder, fhh.getCompressedPath(copyOfOriginalFile)), true);
		
	
		File srcFolder = new File(srcRootFolder, unnamed.I.d(""));
		File dirFile = new File(srcRootFolder, unnamed.I.d(""));
		
		File dstZipFile = new File(srcRootFolder, fhh.getCompressedPath(srcFolder));
		
		// Each round restores the source, so the next round finds it present and skips the copy.
		verifyArchive(srcFolder, dirFile, dstZipFile, false);
		verifyArchive(srcFolder, dirFile, dstZipFile, true);

		File srcFolder1 = new File(srcRootFolder, unnamed.I.d(""));
		File dirFile1 = new File(srcRootFolder, unnamed.I.d(""));

		File dstZipFile1 = new File(srcRootFolder, fhh.getCompressedPath(srcFolder1));

		verifyArchive(srcFolder1, dirFile1, dstZipFile1, true);
		verifyArchive(srcFolder1, dirFile1, dstZipFile1, false);
		verifyArchive(srcFolder1, dirFile1, dstZipFile1, true);
		verifyArchive(srcFolder1, dirFile1, dstZipFile1, false);

		File srcFolder2 = new File(srcRootFolder, unnamed.I.d(""));
		File dirFile2 = new File(srcRootFolder, unnamed.I.d(""));
		File dstZipFile2 = new File(srcRootFolder, fhh.getCompressedPath(srcFolder2));

		verifyArchive(srcFolder2, dirFile2, dstZipFile2, true);
		verifyArchive(srcFolder2, dirFile2, dstZipFile2, false);

		File srcFolder3 = new File(srcRootFolder, unnamed.I.d(""));
		File dirFile3 = new File(srcRootFolder, unnamed.I.d(""));
		File dstZipFile3 = new File(srcRootFolder, fhh.getCompressedPath(srcFolder3));

		verifyArchive(srcFolder3, dirFile3, dstZipFile3, false);
		verifyArchive(srcFolder3, dirFile3, dstZipFile3, true);

	}
	
}
