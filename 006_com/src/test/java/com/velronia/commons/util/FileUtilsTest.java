/*
 * Exercises archive and compression helpers against files on disk named by decoded strings. setUp
 * builds a fresh archive with absolute paths before each test, and tearDown deletes a decoded path
 * afterwards, so every test method starts from a newly written archive. The tests compare entry
 * counts, round-trip deflate and inflate, checksum an extracted file against its source, and check
 * that a zipped copy contains an expected entry.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class 
FileUtilsTest extends TestCase 
{
	private ZipUtils archive = null;
	
	@Override
	protected void 
	setUp() 
		throws Exception 
	{
		super.setUp();
		// Entries are added with absolute paths, then finishArchive completes the archive before
		// any test body runs.
		this.archive	= new ZipUtils(StringDecoder.decode(""), 
									   true);
		archive.setUseRelativePaths(false);
		archive.addDirectoryMatching(StringDecoder.decode(""), 
									 StringDecoder.decode(""));
		archive.finishArchive();
	}
	
	public void 
	verifyListFiles() 
	{
		final File   	dummy   		= new File(StringDecoder.decode(""),
                                                   StringDecoder.decode(""));
        final File[] 	filesInDir  	= new File (StringDecoder.decode("")).listFiles();
        int 			matchingCount 	= 0;
		try {
            // Counts directory files whose names end in the decoded suffix; the archive read from
            // dummy must hold exactly that many entries. A null listing from listFiles makes this
            // loop throw, which the catch turns into a failure.
            for (File file : filesInDir)
            	if (file.getName().endsWith(StringDecoder.decode("")))
            		matchingCount++;
            
            final BufferedInputStream bis  	= new BufferedInputStream(new FileInputStream(dummy));
            final List <FileEntry> filesInArchive  	= ZipUtils.listArchiveEntries(bis);
            assertEquals (matchingCount, filesInArchive.size());
            bis.close();
            
            // The remaining listings only print entries for inspection; they assert nothing beyond
            // completing without an exception.
            System.out.println(StringDecoder.decode(""));
            for(FileEntry s: ZipUtils.listArchiveEntries(
            		new BufferedInputStream(new FileInputStream(new File(
            		StringDecoder.decode(""),
            		StringDecoder.decode("")))))){
            	System.out.println(s);
            }
            System.out.println(StringDecoder.decode(""));
            for(FileEntry s: ZipUtils.listArchiveEntries(new BufferedInputStream(new FileInputStream(new File(
            		StringDecoder.decode(""),
    				StringDecoder.decode("")))))){
            	System.out.println(s);
            }
            System.out.println(StringDecoder.decode(""));
            for(FileEntry s : ZipUtils.listArchiveEntries(new BufferedInputStream(new FileInputStream(new File(
            		StringDecoder.decode(""),
            		StringDecoder.decode("")))))){
            	System.out.println(s);
            }
            System.out.println(StringDecoder.decode(""));
            for(FileEntry s : ZipUtils.listCompressedEntries(new BufferedInputStream(
            		new FileInputStream(new File(StringDecoder.decode(""),
                    								StringDecoder.decode("")))))){
            	System.out.println(s);
            }
            
            System.out.println(StringDecoder.decode(""));
            for(FileEntry s : ZipUtils.listSevenZipEntries(new File(StringDecoder.decode(""),
            		StringDecoder.decode("")))){
                System.out.println(s);
            }
            
		} catch (Throwable te) {
			fail(te.getMessage());
		}
	}
	
	public void
	verifyCompressRoundTrip()
	{
		final File	dummy   		= new File(StringDecoder.decode(""),
    										   StringDecoder.decode(""));
		try {
			final byte[] bytes 	= FileUtils.readFileBytes(dummy);
			final byte[] round 	= ZipUtils.deflateBytes(bytes);
			// Requires strict shrinkage, so input that deflate cannot compress fails the test even
			// if inflate restores it exactly.
			assertTrue(bytes.length > round.length);
			assertTrue(Arrays.equals(ZipUtils.inflateBytes(round),bytes));
		} catch (final Exception e) {
			fail(e.getMessage());
		}
	}
	
	public void
	verifyFileChecksum()
	    throws VelroniaException
	{
        final String 	zipName   			= StringDecoder.decode("");
        final String	extractLocation   	= StringDecoder.decode("");
        final String	filterPattern 		= StringDecoder.decode("");
		final int   	extractOutcome  	= ZipUtils.extractByName(zipName, extractLocation, filterPattern);
        // The extraction call must return exactly 1; the filter pattern doubles as the file name
        // for both the source and the extracted copy whose checksums are compared.
        assertEquals(StringDecoder.decode(""), 1, extractOutcome);
        final File   original    	=	new File(StringDecoder.decode(""), filterPattern);
        final File   extracted    	=	new File(extractLocation, filterPattern);
        assertEquals(FileChecksum.compute(original), FileChecksum.compute(extracted));
	}

	public void
	verifyCopyFile()
	{
        final File   original    	=	new File(StringDecoder.decode(""), 
        										 StringDecoder.decode(""));
	    final File 	copy    		=	TempFileManager.getInstance().createDefaultTempFile();
		try {
			// Zips the source into a fresh temp file and passes only if the archive holds the
			// decoded entry name.
			ZipUtils.zipFile(original,copy);
			assertTrue(ZipUtils.containsEntry(copy, StringDecoder.decode("")));
		} catch (VelroniaException e) {
			fail(e.getMessage());
		} catch (IOException ie) {
			fail(ie.getMessage());
		}
	}
	
	@Override
	protected void 
	tearDown() 
		throws Exception 
	{
		this.archive = null;
		super.tearDown();
		// Runs after super.tearDown and removes a decoded path; File.delete returns false rather
		// than throwing when it fails.
		final File test = new File(StringDecoder.decode(""));
		test.delete();
	}
}
