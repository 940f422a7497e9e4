package com.velronia.commons.io;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.fileio.FileCopier;
import unnamed.StringDecoder;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

public class FileMaskTest extends TestCase {

	/**
	 * @see TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	/**
	 * This is the guts of the test cases.  It takes the given source file, makes a duplicate; and then
	 * does a mask / then an unmask.  It then compares the results.
	 * 
	 * @param newSourceFile - the new source file
	 * @param oldSourceFile - the original source
	 * @param fileMasked - the masked version of the file
	 * @param bByteCompression - flag determines if compression is expected
	 */
	private void verifyMask (File newSourceFile, File oldSourceFile, File fileMasked, boolean bByteCompression){
		if ( newSourceFile.exists() == false ){
			FileCopier.getInstance().copyFile(oldSourceFile,newSourceFile);
		}
		
		// set a known last modified time so that we can compare it after an unmask		
		Calendar c = new GregorianCalendar(2021, Calendar.FEBRUARY, 1, 12, 15);
		long lastModified = c.getTimeInMillis();
		
		newSourceFile.setLastModified(lastModified);
		
		// remove the masked file if it exists from previous iterations...
		if( fileMasked.exists()){
			fileMasked.delete();
		}

		FileMasker fm = new FileMasker(); 
		String s = "";
		// now do the mask and compare the mask file to that expected
		try {
			s = fm.createHeader(newSourceFile, null, bByteCompression);
			fm.maskFile(newSourceFile, null, fileMasked, bByteCompression);
			
		} catch (VelroniaException e) {
			fail(e.getMessage());
		}
		
		assertTrue (fileMasked.exists());
		if ( bByteCompression == false ){
			assertEquals( s.length() + newSourceFile.length(), fileMasked.length());
		}
				
		newSourceFile.delete(); // remove the source temp file to demonstrate the unmask process
		
		try {			
			fm.unmask(fileMasked);
		} catch (VelroniaException e) {
			fail(e.getMessage());
		}
		
		assertTrue (newSourceFile.exists());
		
		assertEquals (lastModified, newSourceFile.lastModified());
		
		// done with this test case, so delete masked file
		fileMasked.delete();
	}
	

	/**
	 * @see TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	/**
	 * test the mask read and write on several test files, with and without compression.
	 */
	public void testMaskFiles(){
		// this is where we put the test sources
		File folder = new File(StringDecoder.decode(""));
		
		FileMasker fm = new FileMasker();	
		
		// set the working location for our test files...
		File newSourceFile = new File (folder, StringDecoder.decode(""));
		File oldSourceFile = new File (folder, StringDecoder.decode(""));
		File fileMasked = new File (folder, fm.createFileName(newSourceFile));
		
		verifyMask(newSourceFile, oldSourceFile, fileMasked, true);
		
		newSourceFile = new File (folder, StringDecoder.decode(""));
		oldSourceFile = new File (folder, StringDecoder.decode(""));
		fileMasked = new File (folder,fm.createFileName(newSourceFile));
		verifyMask(newSourceFile, oldSourceFile, fileMasked, false);
		verifyMask(newSourceFile, oldSourceFile, fileMasked, true);

		newSourceFile = new File (folder,StringDecoder.decode(""));
		oldSourceFile = new File (folder,StringDecoder.decode(""));
		fileMasked = new File (folder,fm.createFileName(newSourceFile));
		verifyMask(newSourceFile, oldSourceFile, fileMasked, true);
		verifyMask(newSourceFile, oldSourceFile, fileMasked, false);
		verifyMask(newSourceFile, oldSourceFile, fileMasked, true);
		verifyMask(newSourceFile, oldSourceFile, fileMasked, false);

		newSourceFile = new File (folder,StringDecoder.decode(""));
		oldSourceFile = new File (folder,StringDecoder.decode(""));
		fileMasked = new File (folder,fm.createFileName(newSourceFile));
		verifyMask(newSourceFile, oldSourceFile, fileMasked, true);
		verifyMask(newSourceFile, oldSourceFile, fileMasked,false);
		
		newSourceFile = new File (folder,StringDecoder.decode(""));
		oldSourceFile = new File (folder,StringDecoder.decode(""));
		fileMasked = new File (folder,fm.createFileName(newSourceFile));
		verifyMask(newSourceFile, oldSourceFile, fileMasked, false);
		verifyMask(newSourceFile, oldSourceFile, fileMasked, true);

	}

	/**
	 * Test mask with map. Verify the mask functionality works with passed in attributes.
	 */
	public void testMaskWithMap(){
		// set the working location for our test files...
		File folder = new File(StringDecoder.decode(""));
		File inFile = new File (folder, StringDecoder.decode(""));

		Map<String, String> props = new HashMap<String, String>();
		String fileSize = StringDecoder.decode("");
		props.put( StringDecoder.decode(""), fileSize);
		props.put( StringDecoder.decode(""), fileSize.length()+"");

		FileMasker fm = new FileMasker();
		String s = null;
		s = fm.createHeader(inFile, props, false);
		assertNotNull(s);
		assertTrue (s.length() > 0);

	}
}
