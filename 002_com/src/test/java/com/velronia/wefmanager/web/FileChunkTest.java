package com.velronia.wefmanager.web;

import com.velronia.http.HttpClient;
import com.velronia.util.Base64Files;
import com.velronia.util.FileUtils;
import com.velronia.sradef.ServerLauncher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

/**
 * Tests sending a file to the server in several chunks, one request per
 * chunk.
 */
public class FileChunkTest {

	static boolean initialized = false;

	@Before
	public void setUp() throws Exception {
		if (!initialized) {
			String[] args = {};
			ServerLauncher.main(args);
			initialized = true;
		}
	}

	/**
	 * Sends one chunk of a file to the server, together with its position in
	 * the sequence of chunks.
	 * 
	 * @param fileChunk
	 *            The text of this chunk.
	 * @param totalClicks
	 *            The total number of chunks.
	 * @param clickNo
	 *            The serial number of this chunk, starting at 1.
	 * @param encryptionKey
	 *            The random key shared by all chunks of the file.
	 * 
	 * @return The response from the server, or null on an I/O error.
	 */
	private String encryptChunk(char[] fileChunk, int totalClicks, int clickNo,
			String encryptionKey) {
		HttpClient ch = new HttpClient();
		String urlStr = "";
		Map<String, String> params = null;
		params = new HashMap<String, String>();
		params.put("uid", StringDecoder.decode(""));
		params.put("", "");
		params.put(StringDecoder.decode(""),
				StringDecoder.decode(""));
		params.put(StringDecoder.decode(""),
				new String(fileChunk));
		params.put(StringDecoder.decode(""), encryptionKey);
		params.put(StringDecoder.decode(""), new StringBuilder()
				.append(clickNo).toString());
		params.put(StringDecoder.decode(""), new StringBuilder()
				.append(totalClicks).toString());
		try {
			String response = ch.fetchTextWithHeaders(urlStr, params);
			return response;
		} catch (IOException e) {
		}
		return null;
	}

	private String encryptChunk(byte[] fileChunk, int totalClicks, int clickNo,
			String encryptionKey, String fileName, String tempId) {
		HttpClient ch = new HttpClient();
		String urlStr = "";
		Map<String, String> params = null;
		params = new HashMap<String, String>();
		params.put("uid", StringDecoder.decode(""));
		params.put("", tempId);
		params.put(StringDecoder.decode(""),
				StringDecoder.decode(""));
		params.put(StringDecoder.decode(""), new String(
				Base64Files.encodeBase64(fileChunk)));
		params.put(StringDecoder.decode(""), encryptionKey);
		params.put(StringDecoder.decode(""), new StringBuilder()
				.append(clickNo).toString());
		params.put(StringDecoder.decode(""), new StringBuilder()
				.append(totalClicks).toString());
		params.put(StringDecoder.decode(""), "");
		params.put(StringDecoder.decode(""), "");
		params.put(StringDecoder.decode(""), 
				StringDecoder.decode(""));
		params.put(StringDecoder.decode(""), fileName);
		try {
			String response = ch.fetchTextWithHeaders(urlStr, params);
			return response;
		} catch (IOException e) {
		}
		return null;
	}
	
	@Test
	public void testEncryptText() {
		try {
			File testFile = new File(StringDecoder.decode(""));
			File encriptedFile = new File(StringDecoder.decode(""));

			// The file is sent in parts rather than in a single request.

			// Each chunk is 5 MB.
			int chunkSize = 5 * 1024 * 1024;

			// Read one chunk at a time instead of loading the whole file.
			Reader reader = null;
			reader = new BufferedReader(new FileReader(testFile));
			char[] buffer = new char[chunkSize];

			// Number of requests: file size divided by chunk size, rounded up.
			int clicks = (int) (testFile.length() / chunkSize);
			if (testFile.length() % chunkSize > 0) {
				clicks++;
			}

			// A random key shared by all chunks of this file.
			String timestamp = FileUtils.randomString(20);

			int readBytes = 0;
			int count = 0;
			while ((readBytes = reader.read(buffer)) != -1) {
				count++;
				// Every chunk but the last must be full.
				if (count < clicks) {
					Assert.assertEquals(readBytes, chunkSize);
				}

				// Send this chunk in a separate call.
				String ret = encryptChunk(buffer, clicks, count, timestamp);

				// The response to the last chunk is written to the output file.
				if (count == clicks) {
					FileUtils.writeText(encriptedFile, ret);
				}
			}
			reader.close();

		} catch (IOException e) {
			Assert.fail(e.getMessage());
		}
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testEncryptBinary() {
		try {
			File testFile = new File(StringDecoder.decode(""));
			File encriptedFile = new File(StringDecoder.decode(""));

			// The file is sent base64 encoded, in parts rather than in a
			// single request.

			// Each chunk is 5 MB.
			int chunkSize = 5 * 1024 * 1024;

			// Read one chunk at a time instead of loading the whole file.
			FileInputStream reader = null;
			reader = new FileInputStream(testFile);
			byte[] buffer = new byte[chunkSize];

			// Number of requests: file size divided by chunk size, rounded up.
			int clicks = (int) (testFile.length() / chunkSize);

			if (testFile.length() % chunkSize > 0) {
				clicks++;
			}

			// A random key shared by all chunks of this file.
			String timestamp = FileUtils.randomString(20);

			int readBytes = 0;
			int count = 0;
			while ((readBytes = reader.read(buffer)) != -1) {
				count++;
				// Every chunk but the last must be full.
				if (count < clicks) {
					Assert.assertEquals(readBytes, chunkSize);
				}

				// Send this chunk in a separate call.
				String ret = encryptChunk(buffer, clicks, count, timestamp,
						testFile.getName(), "");
				Assert.assertNotNull(ret);
				// The response to the last chunk is written to the output
				// file; the others only acknowledge the chunk.
				if (count == clicks) {
					FileUtils.writeText(encriptedFile, ret);
					int pos = ret.indexOf(StringDecoder
							.decode(""));
					Assert.assertTrue(pos > 0);
				} else {
					Assert.assertTrue(ret
							.startsWith(StringDecoder.decode("")));
				}

			}
			reader.close();

		} catch (IOException e) {
			Assert.fail(e.getMessage());
		}
	}
}
