/*
 * Tests ZipUtil. Before each test, setUp builds an archive from the files that match a pattern,
 * and tearDown deletes a file afterwards. The tests check a deflate and inflate round trip,
 * pattern extraction compared by file hash, that a single-file archive holds its entry, and the
 * listing of entries from several archives.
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

/**
 * <b>Class description</b>
 * <p>
 * Class <code>ArchiveTest</code> tests the archive functions of <code>ZipUtil</code>.
 * 
 */
public class ArchiveTest extends TestCase
{

    /* (non-Javadoc)
     * @see junit.framework.TestCase#setUp()
     */
    @Override
    protected void setUp() throws Exception
    {
       // setUp runs before every test, so the archive is rebuilt each time.
       super.setUp();
	   archive = new ZipUtil(StringDecoder.decode(""), true); 
	   archive.setRelativePaths(false);
	   archive.addMatchingFiles(StringDecoder.decode(""), StringDecoder.decode(""));
	   archive.finish();
    }
    
    /**
     * 
     */
    public void testCompressionRoundTrip()
    {
    	File f = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		try 
		{
			byte[] data = TGlob.readFileToBytes(f);
			byte[] data1 = data;
	    	byte[] data2 = ZipUtil.deflate(data);
	    	// The compressed data must be strictly shorter than the input, so an incompressible or
	    	// empty test file fails here.
	    	assertTrue(data1.length > data2.length);
	    	
	    	// Now inflate (so that roundtrip)
	    	byte[] data3 = ZipUtil.inflate(data2);
	    	// data1 refers to the same array that was read from disk, so the inflated bytes are
	    	// compared with the original content.
	    	assertTrue(Arrays.equals(data3, data1));
		}
		catch (Exception e) 
		{
			// Any exception is turned into a test failure with its message.
			fail(e.getMessage());
		}
    }
    
    /**
     * Extracts the matching entries of a zip file and compares
     * the extracted file with the original one.
     */
    public void testMatchCount() throws VelroniaException
    {
    	String zipName = StringDecoder.decode(""), tempDir = StringDecoder.decode(""), pattern = StringDecoder.decode("");
    	int exp = 1;		// The expected number of matches
    	// extractZip returns how many entries matched, and exactly one must match.
    	int act = ZipUtil.extractZip(zipName, tempDir, pattern);
    	assertEquals(StringDecoder.decode(""), exp, act);
    	File f1 = new File(StringDecoder.decode(""), pattern);
    	File f2 = new File(tempDir, pattern);
		// Equal hashes require the extracted copy to reproduce the source file byte for byte.
		assertEquals(Hashes.hashFile(f1), Hashes.hashFile(f2));
    }
    
    /**
     * Zips a single file and checks that the archive contains the entry
     */
    public void testExtractArchive()
    {
    	File f = new File(StringDecoder.decode(""), StringDecoder.decode(""));
    	File tempFile = TempFileManager2.getInstance().createTempFile();

    	try
		{
			ZipUtil.zipSingleFile(f, tempFile);
			// Passes only if the new archive contains the named entry.
			assertTrue(ZipUtil.jarContainsEntry(tempFile, StringDecoder.decode("")));
		}
		catch (VelroniaException e)
		{
			fail(e.getMessage());
		} 
		catch (IOException e)
		{
			fail(e.getMessage());
		}
    }

	/**
	 * Lists the entries of several archives
	 */
	public void testReadEntries()
	{
		// Find out how many files are actually present
		int fileCount = 0;
		File f1 = new File(StringDecoder.decode(""),
		        StringDecoder.decode(""));

		// listFiles returns null if the path is not a directory. The loop then throws a
		// NullPointerException, which the Throwable catch reports as a failure.
		File[] listFiles = new File(StringDecoder.decode("")).listFiles();
		try
		{
			for (File f : listFiles)
			{
				// Counts the files with the given suffix. The archive below must hold exactly that
				// many entries.
				if (f.getName().endsWith(StringDecoder.decode("")))
					fileCount++;
			}

			BufferedInputStream bis1 = new BufferedInputStream(
			        new FileInputStream(f1));
			assertEquals(fileCount, ZipUtil.listArchiveEntries(bis1).size());
			bis1.close();
			
			System.out.println(StringDecoder.decode(""));
			BufferedInputStream bis2 = new BufferedInputStream(new FileInputStream(new File(StringDecoder.decode(""), StringDecoder.decode(""))));
			for (FileEntry fe : ZipUtil.listArchiveEntries(bis2))
			{
				System.out.println(fe);
			}
	
			System.out.println(StringDecoder.decode(""));
			BufferedInputStream bis3 = new BufferedInputStream(new FileInputStream(new File(StringDecoder.decode(""), StringDecoder.decode(""))));
			for (FileEntry fe : ZipUtil.listArchiveEntries(bis3))
			{
				System.out.println(fe);
			}
	
			System.out.println(StringDecoder.decode(""));
			BufferedInputStream bis4 = new BufferedInputStream(new FileInputStream(new File(StringDecoder.decode(""), StringDecoder.decode(""))));
			for (FileEntry fe : ZipUtil.listArchiveEntries(bis4))
			{
				System.out.println(fe);
			}
	
			System.out.println(StringDecoder.decode(""));
			// Test with compressed entries
			BufferedInputStream bis5 = new BufferedInputStream(new FileInputStream(new File(StringDecoder.decode(""), StringDecoder.decode(""))));
			// Lists entries through the compressed-entry reader instead of the plain listing.
			List<FileEntry> res = ZipUtil.listCompressedEntries(bis5);
			for (FileEntry e : res)
				System.out.println(e);
			
			System.out.println(StringDecoder.decode(""));
			for (FileEntry e : ZipUtil.listSevenZipEntries(new File(StringDecoder.decode(""), StringDecoder.decode(""))))
			{
				System.out.println(e);
			}
		}
		catch (Throwable t)
		{
			// Any error, including assertion errors raised inside the try, ends as a failure
			// carrying only its message.
			fail(t.getMessage());
		}

	}
	
    /* (non-Javadoc)
     * @see junit.framework.TestCase#tearDown()
     */
	@Override
	protected void tearDown() throws Exception
	{
		archive = null;
		super.tearDown();
		// Runs after the fixture reference is cleared and after the superclass teardown.
		new File(StringDecoder.decode("")).delete();
	}

	private ZipUtil archive = null;
}
