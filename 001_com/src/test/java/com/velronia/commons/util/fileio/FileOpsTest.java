/*
 * Exercises file system helpers from FileInspector, LocalFileSystem and NioFileOperations against
 * files on disk, as a JUnit 3 TestCase. Each test builds its own FileSystemApi, so the tests share
 * no state. ACL contents are printed for a person to read, not asserted.
 */
package com.velronia.commons.util.fileio;

import com.velronia.commons.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclFileAttributeView;
import java.util.List;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class FileOpsTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	/**
	 * Prints the owner and then each ACL entry on its own line. An IOException while reading them
	 * goes to standard error and does not fail the test.
	 */
	private void printAcl(File path) {
		Path filePath = path.toPath();
		AclFileAttributeView fView = Files.getFileAttributeView(filePath, AclFileAttributeView.class);
		try {
			System.out.println(fView.getOwner());
			for (AclEntry entry : fView.getAcl())
				System.out.println(entry);
			System.out.println();
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
	}

	/**
	 * Times the same listing with two file system implementations and prints the durations and result sizes.
	 */
	public void benchmarkListing() {
		FileUtil.copyFile(StringDecoder.decode(""), StringDecoder.decode(""));
		new File(StringDecoder.decode(""));
		File dir = new File(StringDecoder.decode(""));
		if (!dir.exists()) {
			fail(dir + StringDecoder.decode(""));
		}
		FileSystemApi fs = new LocalFileSystem();
		String pattern = StringDecoder.decode("");
		// Both runs use the same directory and pattern, so the printed sizes show whether the two
		// implementations agree.
		long ms1 = System.currentTimeMillis();
		List<?> res1 = fs.listFilesMatching(dir, pattern);
		long t1 = (System.currentTimeMillis() - ms1);
		fs = new NioFileOperations();
		long ms2 = System.currentTimeMillis();
		List<?> res2 = fs.listFilesMatching(dir, pattern);
		long t2 = (System.currentTimeMillis() - ms2);
		System.out.println(new StringBuilder(StringDecoder.decode("")).append(t1).append(StringDecoder.decode("")).append(t2).append(StringDecoder.decode("")).append(res1.size()).append(StringDecoder.decode("")).append(res2.size()).toString());
	}
	
	public void testModificationTime() {
		FileSystemApi fs = FileInspector.createFileSystem();
		File s = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		// The time is read before isAccessible and compared after it, so the test fails if that
		// check changes the file's modification time.
		long t1 = s.lastModified();
		assertTrue(fs.isAccessible(s));
		assertEquals(s.lastModified(), t1);
	}


	public void testCountAfterRemove() {
		FileSystemApi fs = FileInspector.createFileSystem();
		File s = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		// Deleting first makes the write start from a fresh file, whatever an earlier run left
		// behind. The final delete removes it again.
		s.delete();
		FileUtil.writeStringToFile(s, StringDecoder.decode(""));
		assertEquals(2, fs.indexOfPattern(s, StringDecoder.decode("")));
		System.out.println(StringDecoder.decode(""));
		// The ACL is printed before and after matchesWildcard so the two outputs can be compared
		// by eye.
		printAcl(s);
		assertTrue(fs.matchesWildcard(s, StringDecoder.decode("")));
		System.out.println(StringDecoder.decode(""));
		printAcl(s);
		// indexOfPattern is expected to return 1 here, where it returned 2 before matchesWildcard
		// ran.
		assertEquals(1, fs.indexOfPattern(s, StringDecoder.decode("")));
		s.delete();
	}

}
