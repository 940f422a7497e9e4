/*
 * Exercises HttpClient against live URLs and local files: byte fetching, file download with a
 * missing-resource case, and text fetching with custom request properties. Most results are
 * checked only loosely (non-null or non-empty), and several outcomes are only printed.
 */
package com.velronia.http;

import com.velronia.util.TempFileManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class HttpClientTest extends TestCase {
	
	public void testFetchBytes(){

		try {
			String uri = StringDecoder.decode((""));
			byte[] b = new HttpClient().fetchBytes(uri);
			assertTrue(b != null);
			System.out.println(StringDecoder.decode((""))+b.length+StringDecoder.decode(("")));

			// File.toURI gives a file: scheme URI, so this fetch reads a local path rather than a
			// web host.
			String uri2 = new File(StringDecoder.decode((""))).toURI().toString();
			byte[] b2 = new HttpClient().fetchBytes(uri2);
			assertTrue(b2 != null);
			System.out.println(StringDecoder.decode((""))+b2.length+StringDecoder.decode(("")));
			
			String uri3 = StringDecoder.decode((""));
			byte[] b3 = b2;
			assertTrue(b3 != null);
			System.out.println(StringDecoder.decode((""))+b3.length+StringDecoder.decode(("")));
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	protected void setUp() throws Exception {
		super.setUp();
	}
	
	public void testDownloadFile(){
		String file = StringDecoder.decode((""));
		File f = TempFileManager.getInstance().createTempFileDefault();
		try {
			String file2;
			// downloadFile follows up to ten 301/302/307 redirects and returns true only for a 2xx
			// response whose byte count matches any known content length.
			assertTrue(new HttpClient().downloadFile(f, file));
			File f2 = f;

			try { //  Try a file that does not exist
				file2 = StringDecoder.decode((""));
				// HttpURLConnection throws FileNotFoundException from getInputStream for a missing
				// resource, so the fail call below runs only if this download succeeds.
				new HttpClient().downloadFile(f2, file2);
				fail(StringDecoder.decode((""))); 
			} catch (FileNotFoundException e) {}

		} catch (IOException ex) {
			fail(StringDecoder.decode((""))+ex.getMessage());
		} finally {
			f.delete();
		}
	}
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testFetchText(){
		try {
			
			String uri = StringDecoder.decode((""));
			HttpClient httpClient = new HttpClient(); 
			// Stored properties are applied last in createConnection, after the built-in headers,
			// so each one can override them on every connection this client opens.
			httpClient.setRequestProperty(StringDecoder.decode((""))
					, StringDecoder.decode((""))); 
			httpClient.setRequestProperty(StringDecoder.decode((""))
					, ""); 
			httpClient.setRequestProperty(StringDecoder.decode((""))
					, StringDecoder.decode((""))); 
			httpClient.setRequestProperty(StringDecoder.decode((""))
					, StringDecoder.decode((""))); 
			// The read timeout here is 30 seconds, instead of the two hours that fetchText uses.
			assertTrue(httpClient.fetchTextWithTimeout(uri, 30 * 1000).length() > 0);
		
		
			String page;
			page = new HttpClient().fetchText(StringDecoder.decode((""))); 
			System.out.println(page);
			
			new HttpClient().fetchText(StringDecoder.decode(("")));
			// This line is reached only if the previous fetch succeeds; FileNotFoundException
			// passes quietly, while other IOExceptions are only printed.
			fail(StringDecoder.decode(("")));
		} catch (FileNotFoundException e) {
			// we do want to catch this exception
		} catch (IOException e) {
			System.out.println(StringDecoder.decode((""))+e.getMessage());
		}
	}
}
