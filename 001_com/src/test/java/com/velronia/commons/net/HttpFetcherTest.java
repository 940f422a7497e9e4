/*
 * Exercises HttpFetcher against URLs from StringDecoder: byte fetches over a URL and a local file
 * URI, text reads with custom headers, and downloads into a temporary file deleted afterwards. Two
 * cases expect a FileNotFoundException, which HttpURLConnection.getInputStream throws for a 404 or
 * 410 reply.
 */
package com.velronia.commons.net;

import com.velronia.commons.util.TempFiles;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class HttpFetcherTest extends TestCase {
	
	/**
	 * An IOException is only printed, so an unreachable URL does not fail this test.
	 */
	public void testFetchBytes() {

		byte[] bytes = null;
		try {
			String urlstr = StringDecoder.decode(""); //$NON-NLS-1$
			assertTrue(  (bytes = new HttpFetcher().fetchBytes(urlstr)) != null );
			String msg= StringDecoder.decode("")+bytes.length+StringDecoder.decode("");  //$NON-NLS-1$//$NON-NLS-2$
			System.out.println(msg);
			
			
			File futureInput = new File(StringDecoder.decode("")); //$NON-NLS-1$
			urlstr = futureInput.toURI().toString();
			
			assertTrue( (bytes = new HttpFetcher().fetchBytes(urlstr)) != null);
			msg = StringDecoder.decode("")+bytes.length+StringDecoder.decode("");   //$NON-NLS-1$//$NON-NLS-2$
			System.out.println(msg);
			
			urlstr = StringDecoder.decode(""); //$NON-NLS-1$
			assertTrue( bytes != null);
			msg = StringDecoder.decode("")+bytes.length+StringDecoder.decode("");   //$NON-NLS-1$//$NON-NLS-2$
			System.out.println(msg);
			
		} catch (IOException e){
			e.printStackTrace();
		}

	}

	
	public void testReadText() {
		try {
			String url= StringDecoder.decode(""); //$NON-NLS-1$

			HttpFetcher httpFetcher = new HttpFetcher ();
			httpFetcher.addHeader (StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
			
			httpFetcher.addHeader (StringDecoder.decode(""), ""); //$NON-NLS-1$ //$NON-NLS-2$
			httpFetcher.addHeader (StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
			httpFetcher.addHeader (StringDecoder.decode(""),  //$NON-NLS-1$
					StringDecoder.decode(""));  //$NON-NLS-1$ //$NON-NLS-2$
			// The custom headers apply only to this fetcher; the later reads use fresh instances
			// without them.
			assertTrue ( (httpFetcher.readTextWithTimeout(url, 30000).length() > 0));
			
			url =StringDecoder.decode(""); //$NON-NLS-1$
			String content = new HttpFetcher().readText(url);
			System.out.println(content);

			// This read must throw FileNotFoundException. fail throws an AssertionFailedError,
			// which neither catch block takes, so reaching it fails the test; other IOExceptions
			// are only printed.
			content = new HttpFetcher().readText(StringDecoder.decode(""));            //$NON-NLS-1$
			fail (StringDecoder.decode("")); //$NON-NLS-1$
		} catch (FileNotFoundException ex ){
		}catch (IOException e) {
			System.out.println(StringDecoder.decode("")+e.getMessage()); //$NON-NLS-1$
		}

	}
	
	
	public void testDownloadTo() {
		File downloadTo = TempFiles.getInstance().getFile();
		try {
			String url = StringDecoder.decode(""); //$NON-NLS-1$
			
			// The first download must be complete with a 2xx status; the second URL must instead
			// throw FileNotFoundException from the connection.
			assertTrue ( new HttpFetcher().downloadTo(downloadTo, url) );
			
			url = StringDecoder.decode(""); //$NON-NLS-1$
			try {
				new HttpFetcher().downloadTo(downloadTo, url);
				fail (StringDecoder.decode("")); //$NON-NLS-1$
			} catch (FileNotFoundException e){				
			}
 		} catch (IOException e){
			fail (StringDecoder.decode("")+e.getMessage()); //$NON-NLS-1$
 		}
		finally
		{
			downloadTo.delete();
		}
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	protected void setUp() throws Exception {
		super.setUp();
	}
}
