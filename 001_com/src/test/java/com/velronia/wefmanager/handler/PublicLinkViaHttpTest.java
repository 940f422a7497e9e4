package com.velronia.wefmanager.handler;

import com.velronia.commons.net.HttpFetcher;
import com.velronia.commons.util.HexCodec;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.BootLoader;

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

import unnamed.StringDecoder;

public class PublicLinkViaHttpTest {

	static boolean serverStarted = false;

	/**
	 * Posts one chunk of the file - create separate POST actions for each
	 * chunk.
	 * 
	 * @param buffer
	 * @param totalNumberOfSegments
	 * @param thisSegmentNumber
	 * @param requestID
	 * @return The response text, or null on an I/O error
	 */
	private String postCharChunk(final char[] buffer, final int totalNumberOfSegments, final int thisSegmentNumber,
			final String requestID) {

		HttpFetcher listener = new HttpFetcher();
		String host = "";

		Map<String, String> args = new HashMap<String, String>();
		args.put("uid", StringDecoder.decode(""));
		args.put("", "");
		args.put(StringDecoder.decode(""), StringDecoder.decode(""));
		args.put(StringDecoder.decode(""), new String(buffer));
		args.put(StringDecoder.decode(""), requestID);
		args.put(StringDecoder.decode(""), "" + thisSegmentNumber);
		args.put(StringDecoder.decode(""), "" + totalNumberOfSegments);

		try {
			return listener.postForText(host, args);

		} catch (IOException e) {
			return null;
		}
	}

	/*
	 * Starts the server once
	 */
	@Before
	public void setUp() throws Exception {
		if (!serverStarted) {
			BootLoader.main(new String[0]);
			serverStarted = true;
		}
	}

	/**
	 * Posts one encoded chunk of the file - create separate POST actions for
	 * each chunk.
	 * 
	 * @param buffer
	 * @param totalNumberOfSegments
	 * @param thisSegmentNumber
	 * @param requestID
	 * @param bname
	 * @param path
	 * @return The response text, or null on an I/O error
	 */
	private String postByteChunk(final byte[] buffer, final int totalNumberOfSegments, final int thisSegmentNumber,
			final String requestID, final String bname, final String path) {

		HttpFetcher listener = new HttpFetcher();
		String host = "";

		Map<String, String> args = new HashMap<String, String>();
		args.put("uid", StringDecoder.decode(""));
		args.put("", path);
		args.put(StringDecoder.decode(""), StringDecoder.decode(""));
		args.put(StringDecoder.decode(""), new String(HexCodec.encode(buffer)));
		args.put(StringDecoder.decode(""), requestID);
		args.put(StringDecoder.decode(""), "" + thisSegmentNumber);
		args.put(StringDecoder.decode(""), "" + totalNumberOfSegments);
		args.put(StringDecoder.decode(""), "");
		args.put(StringDecoder.decode(""), "");
		args.put(StringDecoder.decode(""), StringDecoder.decode(""));
		args.put(StringDecoder.decode(""), bname);

		try {
			return listener.postForText(host, args);

		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Tests chunking
	 * 
	 */
	@org.junit.Test
	public void testHandle() {
		try {
			// Input file and the file receiving the final response
			File inputFile = new File(StringDecoder.decode(""));
			File outputFile = new File(StringDecoder.decode(""));

			// One segment: 5MB
			final int chunkMaxSize = 5 * 1024 * 1024;
			Reader reader;

			reader = new BufferedReader(new FileReader(inputFile));

			// Buffer
			char[] buffer = new char[chunkMaxSize];
			int thisSegmentNumber = 0;
			int numRead = 0;

			final int totalNumberOfSegments = (int) (inputFile.length() / chunkMaxSize) + ((inputFile.length()
					% chunkMaxSize > 0) ? 1 : 0);
			final String requestID = FileUtil.randomString(20);

			while ((numRead = reader.read(buffer)) != -1) {
				thisSegmentNumber++;

				if (thisSegmentNumber < totalNumberOfSegments) {
					Assert.assertEquals(numRead, chunkMaxSize);
				}
				// Post the file chunk by chunk
				String ret = postCharChunk(buffer, totalNumberOfSegments, thisSegmentNumber, requestID);

				// Write the file to disk if this is the last segment
				if (thisSegmentNumber == totalNumberOfSegments) {
					FileUtil.writeText(outputFile, ret);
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

	@org.junit.Test
	public void testHandleIndividualFiles() {
		try {
			// Input file and the file receiving the final response
			File inputFile = new File(StringDecoder.decode(""));
			File outputFile = new File(StringDecoder.decode(""));

			// One segment: 5MB
			final int chunkMaxSize = 5 * 1024 * 1024;

			FileInputStream fis = new FileInputStream(inputFile);
			byte[] buffer = new byte[chunkMaxSize];

			int thisSegmentNumber = 0;
			int numRead = 0;

			final int totalNumberOfSegments = (int) (inputFile.length() / chunkMaxSize) + ((inputFile.length()
					% chunkMaxSize > 0) ? 1 : 0);

			// The request ID
			final String requestID = FileUtil.randomString(20);

			while ((numRead = fis.read(buffer)) != -1) {

				thisSegmentNumber++;

				if (thisSegmentNumber < totalNumberOfSegments) {
					Assert.assertEquals(numRead, chunkMaxSize);
				}

				// Post segment-by-segment
				String ret = postByteChunk(buffer, totalNumberOfSegments, thisSegmentNumber, requestID,
						inputFile.getName(), "");

				Assert.assertNotNull(ret);
				// Write the file to disk if this is the last segment
				if (thisSegmentNumber == totalNumberOfSegments) {
					FileUtil.writeText(outputFile, ret);
					Assert.assertTrue(ret.indexOf(StringDecoder.decode("")) > 0);

				} else {
					Assert.assertTrue(ret.startsWith(StringDecoder.decode("")));
				}
			}
			fis.close();

		} catch (IOException e) {
			Assert.fail(e.getMessage());
		}
	}
}
