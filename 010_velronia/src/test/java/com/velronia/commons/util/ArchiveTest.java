/*
 * JUnit 3 tests for ZipArchiver covering entry listing, extracting one named file, zipping a
 * single file, and a deflate and inflate round trip. Before each test, setUp builds an archive
 * from the files that match a pattern, and tearDown deletes a file afterwards. The tests
 * themselves call ZipArchiver's static methods and open their input archives by path.
 */
package com.velronia.commons.util;

import static unnamed.StringDecoder.decode;

import com.velronia.commons.exception.VelroniaException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

import junit.framework.TestCase;

public class ArchiveTest extends TestCase {

	/**
	 * Built again in setUp before every test and cleared in tearDown.
	 */
	private ZipArchiver archive = null;



	/**
	 * Tests that the number of entries found in the archive matches the number of matching files in the folder,
	 * then prints the entries of other archives
	 */
	public void testListing () {

		File jarFile = new File( decode( "" ), decode( "" ) );
		int ln = 0;

		// ln counts the files in the folder whose names end with the given suffix. The assertion
		// below expects the archive to list exactly that many entries.
		File[] dirFiles = new File( decode( "" ) ).listFiles();
		try {
			for ( File f : dirFiles ) {
				if ( f.getName().endsWith( decode( "" ) ) ) {
					ln++;
				}
			}

			BufferedInputStream fis = new BufferedInputStream( new FileInputStream( jarFile ) );
			assertEquals( ln, ZipArchiver.listArchiveEntries( fis ).size() );
			fis.close();

			// The remaining listings only print the entries of other archives with no assertions,
			// so only a thrown error can make them fail.
			System.out.println( decode( "" ) );
			for ( ArchiveEntryInfo info : ZipArchiver.listArchiveEntries( new BufferedInputStream( new FileInputStream(
					new File( decode( "" ), decode( "" ) ) ) ) ) ) {
				System.out.println( info );
			}

			System.out.println( decode( "" ) );
			for ( ArchiveEntryInfo info : ZipArchiver.listArchiveEntries( new BufferedInputStream( new FileInputStream(
					new File( decode( "" ), decode( "" ) ) ) ) ) ) {
				System.out.println( info );
			}

			System.out.println( decode( "" ) );
			for ( ArchiveEntryInfo info : ZipArchiver.listArchiveEntries( new BufferedInputStream( new FileInputStream(
					new File( decode( "" ), decode( "" ) ) ) ) ) ) {
				System.out.println( info );
			}

			System.out.println( decode( "" ) );
			for ( ArchiveEntryInfo info : ZipArchiver.listCompressedEntries( new BufferedInputStream( new FileInputStream(
					new File( decode( "" ), decode( "" ) ) ) ) ) ) {
				System.out.println( info );
			}

			System.out.println( decode( "" ) );
			// The seven-zip listing takes a File instead of a stream.
			for ( ArchiveEntryInfo info : ZipArchiver.listSevenZipEntries( new File( decode( "" ),
					decode( "" ) ) ) ) {
				System.out.println( info );
			}

		} catch ( Throwable e ) {
			// Catching Throwable also catches the AssertionFailedError from the count check, which
			// is reported again through fail with its message.
			fail( e.getMessage() );
		}
	}





	public void testCompareFiles () throws VelroniaException {
		String zipFileName = decode( "" );
		String destinationFolder = decode( "" );
		String fileInsideTheZip = decode( "" );
		int count = 1;
		// Exactly one file, the one named, is expected to come out of the zip.
		assertEquals( decode( "" ), count, ZipArchiver.extractZipFileNamed( zipFileName, destinationFolder, fileInsideTheZip ) );
		File f1 = new File( decode( "" ), fileInsideTheZip );
		File f2 = new File( destinationFolder, fileInsideTheZip );
		// Equal hashes for the source file and the extracted copy show that extraction reproduced
		// it byte for byte.
		assertEquals( HashUtil.hashFileWithLog(  f1 ), HashUtil.hashFileWithLog( f2 ) );
	}



	@Override
	protected void tearDown () throws Exception {
		archive = null;
		super.tearDown();
		// The file is deleted after super.tearDown, once per test.
		new File( decode( "" ) ).delete();
	}



	@Override
	protected void setUp () throws Exception {
		super.setUp();
		archive = new ZipArchiver( decode( "" ), true );
		archive.setRelativePaths( false );
		archive.addFilesMatching( decode( "" ), decode( "" ) );
		// finishArchive completes the archive before any test runs.
		archive.finishArchive();
	}





	public void testCopy () {
		File jarFile = new File( decode( "" ), decode( "" ) );
		File f = TempFileManager.getInstance().createDefaultTempFile();
		try {
			// Zips one file into an empty temporary file, then checks that the named entry is
			// present.
			ZipArchiver.zipSingleFile( jarFile, f );
			assertTrue( ZipArchiver.containsJarEntry( f, decode( "" ) ) );
		} catch ( VelroniaException e ) {
			fail( e.getMessage() );
		} catch ( IOException e ) {
			fail( e.getMessage() );
		}
	}



	public void testCompression () {
		File jarFile = new File( decode( "" ), decode( "" ) );
		try {
			byte[] ba = ByteCodec.readFile( jarFile );
			byte[] zipped = ZipArchiver.deflate( ba );
			// The deflated bytes must be shorter than the input, so this needs a compressible
			// file. Inflating them must then give back the exact original bytes.
			assertTrue( ba.length > zipped.length );
			byte[] unzipped = ZipArchiver.inflate( zipped );
			assertTrue( Arrays.equals( unzipped, ba ) );
		} catch ( Exception e ) {
			fail( e.getMessage() );
		}
	}
}
