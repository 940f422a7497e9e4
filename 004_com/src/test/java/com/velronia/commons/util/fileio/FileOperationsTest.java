/*
 * Tests file operations behind the FileOperations2 interface: counting and finding text in a saved
 * file, and checking that an empty-directory test keeps the modification time. It also holds a
 * timing comparison of two implementations' file listing. Files are created with TGlob.saveToFile,
 * their ACLs are printed between checks, and each file is deleted when its test ends.
 */
package com.velronia.commons.util.fileio;

import com.velronia.commons.util.TGlob;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclFileAttributeView;
import java.util.List;

import junit.framework.TestCase;

import unnamed.StringDecoder;

/**
 * JUnits Tests related to the class DefaultFileOperations
 */
public class FileOperationsTest extends TestCase {

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	/**
	 * Prints the permission information
	 * @param arg_file
	 */
	private void printAcl (File arg_file) {
		// Prints the owner, then each ACL entry, then a blank line; an IOException goes to
		// standard error and does not fail the test.
		Path l_path = arg_file.toPath();
		AclFileAttributeView l_aclFileAttributeView = Files.getFileAttributeView(l_path, AclFileAttributeView.class );

		try {
			System.out.println(l_aclFileAttributeView.getOwner());
			for(AclEntry l_aclEntry:l_aclFileAttributeView.getAcl()) {
				System.out.println(l_aclEntry);
			}
			System.out.println();
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	/**
	 * Times listFilesMatching for DefaultFileOperations and for FileOperations on the same
	 * directory and pattern, and prints both times and both result sizes.
	 */
	public void comparePerformance () {
		
		// TGlob.prompt runs before any timing, so its wait does not count toward either time.
		TGlob.prompt(StringDecoder.decode(""), StringDecoder.decode(""));
		File l_rootDirectory = new File(StringDecoder.decode(""));
		
		File l_directoryToCheck = new File(StringDecoder.decode(""));
		// A missing directory fails at once, before either listing runs.
		if (l_directoryToCheck.exists() == false) {
			fail(l_directoryToCheck + StringDecoder.decode(""));
		}
		
		FileOperations2 l_tool1 = new DefaultFileOperations();		

		String l_pattern = StringDecoder.decode("");
		// Wall-clock milliseconds are used, so each time includes any file system caching left by
		// the run before it.
		long l_startTime = System.currentTimeMillis();
		List<File> l_list1 = l_tool1.listFilesMatching(l_directoryToCheck, l_pattern);
		long l_tool1Time = System.currentTimeMillis() - l_startTime;

		FileOperations2 l_tool2 = new FileOperations();
		l_startTime = System.currentTimeMillis();
		List<File> l_list2 = l_tool2.listFilesMatching(l_directoryToCheck, l_pattern);
		long l_tool2Time = System.currentTimeMillis() - l_startTime;
		
		System.out.println(StringDecoder.decode("") + l_tool1Time + StringDecoder.decode("") + l_tool2Time + StringDecoder.decode("") + l_list1.size() + StringDecoder.decode("") + l_list2.size());
	}

	/**
	 * Saves a new file and checks counting and searching text in it
	 */
	public void testSaveAndCount () {
		FileOperations2 l_tool = FileInfoTool.createDefault();
		File l_file = new File (StringDecoder.decode(""),  StringDecoder.decode(""));
		// Any leftover file is deleted first, so the counts see only the text written next.
		l_file.delete();
		TGlob.saveToFile(l_file, StringDecoder.decode(""));
		
		// The searched text must occur exactly twice in the saved content.
		assertEquals(2, l_tool.countMatches(l_file, StringDecoder.decode("")));
		
		System.out.println(StringDecoder.decode(""));
		// The ACL is printed after each check, so any permission change a check makes shows in the
		// output.
		printAcl(l_file);
		
		assertTrue(l_tool.containsText(l_file, StringDecoder.decode("")));
		
		System.out.println(StringDecoder.decode(""));
		printAcl(l_file);
		
		// A different search text that occurs exactly once in the same content.
		assertEquals(1, l_tool.countMatches(l_file, StringDecoder.decode("")));
		
		// Cleanup
		l_file.delete();
	}

	/**
	 * Makes sure that the check does not change the last modified time of the file.
	 */
	public void testTimestampPreserved () {
		FileOperations2 l_tool = FileInfoTool.createDefault();
		File l_file = new File (StringDecoder.decode(""), StringDecoder.decode(""));
		// The time is read before the check so it can be compared after isEmptyDirectory has run.
		long l_lastModified = l_file.lastModified();
		assertTrue(l_tool.isEmptyDirectory(l_file));
		assertEquals(l_file.lastModified(), l_lastModified);
	}

}
