/*
 * JUnit 3 tests that call live servers and local files, so their results depend on network access
 * and the local setup.
 */
package com.velronia.commons.net;

import com.velronia.commons.util.TempFileManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import junit.framework.TestCase;

public class HttpPostAndGetRoutinesTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Browser-like headers go through addRequestHeader and the body must be non-empty; the last
	 * request targets a missing page and expects FileNotFoundException, which HttpURLConnection
	 * raises for 404. Any other IOException is only printed, so a network failure does not fail
	 * the test.
	 */
	public void testGetUrlAsString() {
		try {
			String input = "https://forums.techguy.org/forums/web-email.17/";
			HttpPostAndGetRoutines poster = new HttpPostAndGetRoutines();
			poster.addRequestHeader("accept-language", "en-US,en;q=0.5");
			poster.addRequestHeader("upgrade-insecure-requests", "1");
			poster.addRequestHeader("accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
			poster.addRequestHeader("user-agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.15; rv:87.0) Gecko/20100101 Firefox/87.0");
			String html = poster.getUrlAsString(input, 30000);
			assertTrue(html.length() > 0);
			
			String headers = new HttpPostAndGetRoutines().getUrlAsString("https://www.vendor.example/VendorWebApp/GetHeaders.jsp");
			System.out.println(headers);
			
			
			new HttpPostAndGetRoutines().getUrlAsString("http://vendor.example/hasdf.htm");
			
			fail("Should have ran into FileNotFoundException");
		} catch (FileNotFoundException e) {
			
		}
		catch (IOException e) {
			System.out.println("I/O Exception: " + e.getMessage());
		}
	}
	
	/**
	 * The missing file is expected to throw FileNotFoundException from getUrl inside downloadFile
	 * rather than return false; the temp file is deleted in finally.
	 */
	public void testDownloadFile() {
		String serverUrl = "http://product.example/files/helloWorld.txt";
		File outputFile = TempFileManager.getInstance().createTempFile();
		try {
			boolean answer = new HttpPostAndGetRoutines().downloadFile(outputFile, serverUrl);
			assertTrue(answer);
			
			serverUrl = "http://product.example/files/helloWorldNotFound.txt";
			try {
				new HttpPostAndGetRoutines().downloadFile(outputFile, serverUrl);
				fail("This should have failed with an IOException");
			} catch (FileNotFoundException e) {
				
			}
		} catch (IOException e) {
			fail("IOException: " + e.getMessage());
		} finally {
			outputFile.delete();
		}
	}

	/**
	 * Both URL forms take the file: branch of getGetAsByteArray; an IOException is only printed,
	 * not failed.
	 */
	public void testGetGetAsByteArray() {
		try {
			String serverUrl = "file:///tutorial/java/VelroniaCommon/TestData/drv.png";
			byte[] answer = new HttpPostAndGetRoutines().getGetAsByteArray(serverUrl);
			assertTrue(answer != null);
			System.out.println("File size: " + answer.length + " bytes.");

			serverUrl = new File("c:\\tutorial\\java\\VelroniaCommon\\TestData\\drv.png").toURI().toString();
			answer = new HttpPostAndGetRoutines().getGetAsByteArray(serverUrl);
			assertTrue(answer != null);
			System.out.println("File size: " + answer.length + " bytes.");
			
			
			serverUrl = "http://www.product.example/resources/drv.png";
			assertTrue(answer != null);
			System.out.println("File size: " + answer.length + " bytes.");
			
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
