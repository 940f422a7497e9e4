package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

import unnamed.StringCodeFW;

/**
 * Unit test cases.
 * 
 *
 */
public class CompressionTest extends TestCase {

	private ArchiveUtils compressor = null;

	
	/**
	 * Extracts a file from an archive and compares the hashes of two files
	 * with the extracted name.
	 * @throws VelroniaException
	 */
	public void testVerify() throws VelroniaException {
		String zipFile = StringCodeFW.getAsciiString("");
		String dest = StringCodeFW.getAsciiString("");
		String accessDB = StringCodeFW.getAsciiString("");
		int expectedStatus = 1;
		int actualStatus = ArchiveUtils.unzipFile(zipFile, dest, accessDB);		
		assertEquals(StringCodeFW.getAsciiString(""), expectedStatus, actualStatus);
		File extracted = new File(StringCodeFW.getAsciiString(""), accessDB);
		File original = new File(dest, accessDB);
		assertEquals(
				DigestUtil.hashFile(extracted), 
				DigestUtil.hashFile(original));
	}
	
	@Override
	protected void tearDown() throws Exception {
		this.compressor = null;
		super.tearDown();
		File act = new File(StringCodeFW.getAsciiString(""));
		act.delete();
	}

	
	public void testFileCopy() {
		File dir = new File(StringCodeFW.getAsciiString(""), StringCodeFW.getAsciiString(""));
		File dest = AppEnvironment.getInstance().createDefaultTempFile();
       try {
          ArchiveUtils.zipSingleFile(dir, dest);
          assertTrue(ArchiveUtils.containsEntry(dest, StringCodeFW.getAsciiString("")));
       } catch (VelroniaException e) {
          fail(e.getMessage());
       } catch (IOException e) {
          fail(e.getMessage());
       }
	}
	
	public void testCompression() {
		File file = new File(StringCodeFW.getAsciiString(""), StringCodeFW.getAsciiString(""));
		try {
			byte [] source = CommonUtil.readAllBytes(file);
			byte [] data = source;
			data = ArchiveUtils.deflateBytes(data);
			assertTrue(source.length > data.length);
			data = ArchiveUtils.inflateBytes(data);
			assertTrue(Arrays.equals(data, source));
		} catch (Exception e) {
			fail(e.getMessage());
		}
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		compressor = new ArchiveUtils(StringCodeFW.getAsciiString(""), true);
		compressor.setRelativePaths(false);
		compressor.addFilesMatching(StringCodeFW.getAsciiString(""), StringCodeFW.getAsciiString(""));
		compressor.finishArchive();		
	}
	
	public void testReadEntries() {
		File zip = new File(StringCodeFW.getAsciiString(""), StringCodeFW.getAsciiString(""));
		File[] dir =  new File(StringCodeFW.getAsciiString("")).listFiles();
		int count = 0;
		try {
			
			for(File iterator: dir) {
				if(iterator.getName().endsWith(StringCodeFW.getAsciiString(""))) {
					count++;
				}
			}
			
			
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(zip));
			assertEquals(count, ArchiveUtils.listArchiveEntries(bis).size());
			bis.close();
			
			
			System.out.println(StringCodeFW.getAsciiString(""));
			zip = new File(StringCodeFW.getAsciiString(""), StringCodeFW.getAsciiString(""));
			List<ArchiveEntry2> list = ArchiveUtils.listArchiveEntries(new BufferedInputStream(new FileInputStream(zip)));
			for(ArchiveEntry2 entry: list) {
				System.out.println(entry);
			}
			System.out.println(StringCodeFW.getAsciiString(""));
			list = ArchiveUtils.listArchiveEntries(new BufferedInputStream(new FileInputStream(new File(StringCodeFW.getAsciiString(""), StringCodeFW.getAsciiString(""))))); 
			for(ArchiveEntry2 entry: list) {
				System.out.println(entry);
			}
			System.out.println(StringCodeFW.getAsciiString(""));
			list = ArchiveUtils.listArchiveEntries(new BufferedInputStream(new FileInputStream(new File(StringCodeFW.getAsciiString(""), StringCodeFW.getAsciiString("")))));
			for(ArchiveEntry2 entry: list) {
				System.out.println(entry);
			}
			System.out.println(StringCodeFW.getAsciiString(""));
			list = ArchiveUtils.listCompressedEntries(new BufferedInputStream(new FileInputStream(new File(StringCodeFW.getAsciiString(""), StringCodeFW.getAsciiString(""))))); 
			for(ArchiveEntry2 entry: list) {
				System.out.println(entry);
			}
			System.out.println(StringCodeFW.getAsciiString(""));
			list = ArchiveUtils.listSevenZipEntries(new File(StringCodeFW.getAsciiString(""), StringCodeFW.getAsciiString(""))); 
			for(ArchiveEntry2 entry: list) {
				System.out.println(entry);
			}
		} catch (Throwable e) {
			fail(e.getMessage());
		} 
	}
}
