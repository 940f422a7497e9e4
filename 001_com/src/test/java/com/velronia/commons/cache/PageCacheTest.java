/*
 * Checks that a PageCache keeps the same entry count through a save and reload round trip and
 * through a backup copy.
 */
package com.velronia.commons.cache;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.fileio.FileInspector;

import java.io.File;
import java.util.List;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class PageCacheTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testCacheFilePersistence() {
		File file = new File( StringDecoder.decode(""), 	StringDecoder.decode(""));
		try {
			FileUtil.cleanDirectory( StringDecoder.decode(""));
			PageCache cache = new PageCache( file);
			int initialSize = cache.size();
			// Requires the cache file to already hold at least one line with two tokens; otherwise
			// the load yields nothing and this fails.
			assertTrue(  initialSize > 0);
			System.out.println( StringDecoder.decode("") + initialSize);

			FileUtil.cleanDirectory( StringDecoder.decode(""));
			List<String> list = cache.getSortedValues( StringDecoder.decode(""));
			for( String s : list){
				System.out.println(s);
			}
			cache.save();
			System.out.println( StringDecoder.decode(""));
			System.setProperty( StringDecoder.decode(""), StringDecoder.decode(""));
			cache.save();

			PageCache cache2 = new PageCache( file);
			assertEquals( initialSize, cache2.size());

			File backupFile = cache2.backupFile( file);
			// With the backup the same length as the file, syncWithBackup in the next constructor
			// copies nothing, since it only restores when the original is missing or shorter.
			FileInspector.createFileSystem().copyFile( file, backupFile);

			PageCache cache3 = new PageCache( file);
			assertEquals( initialSize, cache3.size());

		} catch ( InvalidInputException e) {
			fail( e.getMessage());
		}

	}

}
