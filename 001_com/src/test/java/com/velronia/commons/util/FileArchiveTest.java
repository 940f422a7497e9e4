/*
 * Exercises ZipUtil. Before each test, setUp builds an archive through a ZipUtil instance, and
 * tearDown deletes a file afterwards. The tests use the static helpers to compress a file and look
 * for an entry, count and print the entries of several archives, extract an archive and compare
 * its hash with a reference file, and round-trip bytes through deflate and inflate. Every path and
 * name comes from StringDecoder.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class FileArchiveTest extends TestCase {

	/**
	 * Holds the archive only while setUp builds it; tearDown clears it.
	 */
	private ZipUtil archive = null;

	public void testArchive() {
		File source = new File(StringDecoder.decode(""), StringDecoder.decode(""));		
		// The target is a fresh temporary file from the application environment, so the test needs
		// no fixed output path.
		File target = AppEnvironment.getEnvironment().newTempFile(); 
		try {
			ZipUtil.compressFile(source, target);
			assertTrue(ZipUtil.containsJarEntry(target,StringDecoder.decode("")));		
		} catch (VelroniaException e) {
			fail(e.getMessage());
		} catch (IOException e) {
			fail(e.getMessage());
		}
	}

	/* (non-Javadoc)
	 * @see junit.framework.TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		this.archive = null;
		super.tearDown();		
		(new File(StringDecoder.decode(""))).delete();
	}

	/* (non-Javadoc)
	 * @see junit.framework.TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		this.archive = new ZipUtil(StringDecoder.decode(""), true);
		// The relative-path setting is applied before addFilesMatching, so the added entries are
		// stored under it.
		this.archive.setUseRelativePaths(false);
		this.archive.addFilesMatching(StringDecoder.decode(""), StringDecoder.decode(""));
		this.archive.finishZip();
	} //  setUp

	public void testReadIndexes() {
		File zipFile = new File(StringDecoder.decode(""), StringDecoder.decode(""));	

		File test =  new File(StringDecoder.decode(""));
		
		int count=0;
		
		try {
			// Counts the files in the folder whose names end with a given suffix. The archive's
			// entry count must equal that number, so the folder and the archive have to be kept in
			// step.
			for (File file: test.listFiles()) {
				if (file.getName().endsWith(StringDecoder.decode(""))) {										
					count++;
				}
			}
			
			BufferedInputStream input = new BufferedInputStream(new FileInputStream(zipFile));
			// listArchiveEntries reads from a stream, so each archive below is opened anew as a
			// BufferedInputStream.
			int actual = ZipUtil.listArchiveEntries(input).size();
			assertEquals(count,actual);
			input.close();

			System.out.println(StringDecoder.decode(""));
			input = new BufferedInputStream(new FileInputStream(new File(StringDecoder.decode(""), StringDecoder.decode(""))));
			for (FileEntry fa : ZipUtil.listArchiveEntries(input)) {
				System.out.println(fa);
			}
			
			System.out.println(StringDecoder.decode(""));			
			input = new BufferedInputStream(new FileInputStream(new File(StringDecoder.decode(""), StringDecoder.decode(""))));
			for (FileEntry fa : ZipUtil.listArchiveEntries(input)) {
				System.out.println(fa);
			}			
			
			System.out.println(StringDecoder.decode(""));			
			input = new BufferedInputStream(new FileInputStream(new File(StringDecoder.decode(""), StringDecoder.decode(""))));
			for (FileEntry fa : ZipUtil.listArchiveEntries(input)) {
				System.out.println(fa);
			}
			
			// List compressed entries
			System.out.println(StringDecoder.decode(""));			
			input = new BufferedInputStream(new FileInputStream(new File(StringDecoder.decode(""), StringDecoder.decode(""))));
			// listCompressedEntries takes a stream, while listSevenZipEntries below takes a File.
			for (FileEntry fa : ZipUtil.listCompressedEntries(input)) {
				System.out.println(fa);
			}
			
			System.out.println(StringDecoder.decode(""));							
			for (FileEntry fa : ZipUtil.listSevenZipEntries(new File(StringDecoder.decode(""), StringDecoder.decode("")))) {
				System.out.println(fa);
			}
			
			
		} catch (Throwable e) {
			// Any error, runtime ones included, becomes a test failure with its message.
			fail(e.getMessage());
		}
	}
	
	/**
	 * Extracts a zip file and compares the extracted file with the expected one.
	 * @throws VelroniaException 
	 * 
	 */
	public void testCompareFiles() throws VelroniaException {
		String baseFolder = StringDecoder.decode("");
		String extractFolder = StringDecoder.decode("");
		String zipFolder = StringDecoder.decode("");
		final int expected = 1;
		// extractZip must report exactly one extracted item before the extracted file's hash is
		// compared with the expected copy.
		int actual = ZipUtil.extractZip(baseFolder, extractFolder, zipFolder);
		assertEquals(StringDecoder.decode(""), expected, actual);

		File expect = new File(StringDecoder.decode(""), zipFolder);
		File actual_ = new File(extractFolder, zipFolder);

		assertEquals(Digests.hashFile(expect), Digests.hashFile(actual_));

	}
	
	public void testCompression() {				
		File file = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		byte[] plaintext = null;
		try {
			plaintext = FileUtil.readAllBytes(file);
			
			byte[] savedPlaintext = plaintext;
			
			byte[] deflated = ZipUtil.deflate(plaintext);
			
			// deflate must shrink the sample file, so the file needs to be compressible; inflate
			// must then return the same bytes.
			assertTrue(plaintext.length > deflated.length);
			
			byte[] encoded =  deflated; 
			byte[] decoded = ZipUtil.inflate(encoded);
			
			assertTrue(Arrays.equals(decoded, savedPlaintext));		
		} catch (Exception e) {
			fail(e.getMessage());			
		}
		
		
	}

}
