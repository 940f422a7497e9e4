/*
 * Exercises the chunked upload endpoint end to end. setUp boots the server once through a static
 * flag. Each test then reads a local file in 5 MB pieces, posts every piece as form fields that
 * share one random key, and writes the reply to the last piece to a file. testHandle sends raw
 * characters, while testHandleIndividualFiles sends Base64-encoded bytes with extra fields and
 * checks the shape of every reply.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.net.HttpClient;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.Base64Codec;
import com.velronia.sradef.BootLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class PublicLinkViaHttpTest {

	/**
	 * Static so that BootLoader.main runs only once across test instances, because JUnit creates a
	 * new instance for each test method.
	 */
	static boolean bootLoaded = false;
	
	private String uploadChunkText (char[] data, int chunkCount, int chunkIndex, String key) {

		HttpClient client = new HttpClient();

		String url 				= "";
		String userName 		= StringDecoder.decode("");
		String password			= "";
		String localPath		= StringDecoder.decode("");
		String fileBytes 		= new String(data);
		String externalKey		= key;
		String partNumber		= "" + chunkIndex;
		String partCount		= "" + chunkCount;
		
		Map<String, String> args = new HashMap<String, String> ();
		args.put("uid", userName);
		args.put("", password);
		args.put(StringDecoder.decode(""), localPath);
		args.put(StringDecoder.decode(""), fileBytes);
		args.put(StringDecoder.decode(""), externalKey);
		args.put(StringDecoder.decode(""), partNumber);
		args.put(StringDecoder.decode(""), partCount);		
		
		String results;
		try {
			results = client.postFormText(url, args);
			return results;
			
		} catch (IOException e) {
			// An IOException yields null; testHandleIndividualFiles asserts against this,
			// testHandle does not.
			return null;
		}        	
	}

	
	@After
	public void tearDown() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
		
		if (!bootLoaded) {
			BootLoader.main(new String[]{});			
			bootLoaded = true;
		}
	}

	@Test
	public void testHandle() {
		try {
			
			File file 			= new File(StringDecoder.decode(""));
			File partInfoFile 	= new File(StringDecoder.decode(""));
			int CHUNK_SIZE 		= 5*1024*1024; // 5 MB
			FileReader frt		= new FileReader(file);
			char[] chunk 		= new char[CHUNK_SIZE];
			BufferedReader brt	= new BufferedReader (frt);
			// chunkCount is the ceiling of length over CHUNK_SIZE, e.g. a 12 MB file gives 2 full
			// pieces plus a remainder, so 3.
			int chunkCount 		= (int) (file.length() / CHUNK_SIZE);
			
			if ((file.length() % CHUNK_SIZE) > 0)
				chunkCount++;
			
			int sizeRead;
			int chunkIndex		= 1;
			String key			= FileUtils.randomString(20);
			
			while ((sizeRead = brt.read(chunk)) != -1) {

				// Every piece except the last must fill the buffer; only the last may be short.
				if (chunkIndex < chunkCount) {					
					Assert.assertEquals(sizeRead, CHUNK_SIZE);									
				}
		
				String linkContent = uploadChunkText (chunk, chunkCount, chunkIndex, key);
				
				// Only the reply to the last piece is kept, written to partInfoFile.
				if (chunkIndex == chunkCount) {					
					FileUtils.writeText(partInfoFile, linkContent);
				}
				
				chunkIndex++;
			}
			
			brt.close();
			
		} catch (IOException e) {
			Assert.fail(e.getMessage());
		}
	}

	
	/**
	 * Posts one Base64-encoded piece with the given file name as localPath, and returns the reply
	 * text or null on IOException.
	 */
	private String uploadChunkBytes (byte[] data, int chunkCount, int chunkIndex, String key, String localPath, String password) {

		HttpClient client 		= new HttpClient();
		String url 				= "";				
		String userName 		= StringDecoder.decode("");
		String fileBytes 		= new String(Base64Codec.encode(data));
		String externalKey		= key;
		String partNumber		= "" + chunkIndex;
		String partCount		= "" + chunkCount;
		
		Map<String, String> args = new HashMap<String, String> ();
		args.put("uid", userName);
		args.put("", password);
		args.put(StringDecoder.decode(""), StringDecoder.decode(""));
		args.put(StringDecoder.decode(""), fileBytes);
		args.put(StringDecoder.decode(""), externalKey);
		args.put(StringDecoder.decode(""), partNumber);
		args.put(StringDecoder.decode(""), partCount);		
		args.put(StringDecoder.decode(""), "");
		args.put(StringDecoder.decode(""), "");
		args.put(StringDecoder.decode(""), StringDecoder.decode(""));
		args.put(StringDecoder.decode(""), localPath);

		String results;
		try {
			results = client.postFormText(url, args);
			return results;
			
		} catch (IOException e) {
			return null;
		}        	
	}

	
	@Test
	public void testHandleIndividualFiles() {
		try {
			
			File file 			= new File(StringDecoder.decode(""));
			File partInfoFile 	= new File(StringDecoder.decode(""));			
			int CHUNK_SIZE 		= 5*1024*1024; // 5 MB
			FileInputStream frt	= new FileInputStream(file);
			byte[] chunk 		= new byte[CHUNK_SIZE];
			int chunkCount 		= (int) (file.length() / CHUNK_SIZE);
			
			if ((file.length() % CHUNK_SIZE) > 0)
				chunkCount++;
			
			int sizeRead;
			int chunkIndex		= 1;
			String key			= FileUtils.randomString(20);
			
			while ((sizeRead = frt.read(chunk)) != -1) {

				if (chunkIndex < chunkCount) {					
					Assert.assertEquals(sizeRead, CHUNK_SIZE);									
				}
		
				String linkContent = uploadChunkBytes (chunk, chunkCount, chunkIndex, key, file.getName(), "");				
				Assert.assertNotNull(linkContent);
				
				if (chunkIndex == chunkCount) {					
					FileUtils.writeText(partInfoFile, linkContent);
					// The final reply must contain the expected text past its first character,
					// while every earlier reply must begin with the acknowledgement text.
					Assert.assertTrue(linkContent.indexOf(StringDecoder.decode("")) > 0);
				} else {
					Assert.assertTrue(linkContent.startsWith(StringDecoder.decode("")));
				}
				
				chunkIndex++;
			}
			
			frt.close();
			
		} catch (IOException e) {
			Assert.fail(e.getMessage());
		}
	}
}
