/*
 * Checks that an upload client returns the expected response each time it sends the same file
 * list. It sets a fresh token once and reuses it for both sends, then compares each trimmed
 * response with a fixed string.
 */
package com.velronia.commons.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import unnamed.StringTable;

public class QuotedPrintableTest extends TestCase {

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Uploads the same file list twice and checks each response.
	 */
	public void uploadFilesTwice() {
		
		MultipartUploader uploader = new MultipartUploader();
				
		List<File> filesToUpload = new ArrayList<File>();
		File uploadFile;
		// The file joins the list only when it exists on disk, so a missing file leaves the list
		// empty and both uploads still run.
		if ( (uploadFile = new File(StringTable.decode(""), 
									StringTable.decode(""))).exists())					
			filesToUpload.add(uploadFile);

		// first upload
		uploader.token = FileUtil.generateToken();
		// The token set just above stays unchanged, so this send and the second one share it.
		String response1 = uploader.uploadFiles(
				StringTable.decode(""), 
				StringTable.decode(""), 
				StringTable.decode(""),			
				StringTable.decode(""),
				StringTable.decode(""),			
				StringTable.decode(""),
				true,
				true,
				filesToUpload);	
		// Trimming makes the check ignore leading or trailing whitespace in the response.
		assertEquals(StringTable.decode(""), response1.trim());
		
		// second upload
		String response2 = uploader.uploadFiles(
				StringTable.decode(""), 
				StringTable.decode(""), 
				StringTable.decode(""),			
				StringTable.decode(""),
				StringTable.decode(""),			
				StringTable.decode(""),
				true,
				true,
				filesToUpload);
		assertEquals(StringTable.decode(""), response2.trim());

	}


	/* (non-Javadoc)
	 * @see junit.framework.TestCase#setUp()
	 */
    @Override
	protected void setUp() throws Exception {
		super.setUp();
	}

}
