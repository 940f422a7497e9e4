/*
 * JUnit 3 tests for the worker that FileIOFactory picks. One checks that isWritableAbsolute leaves
 * the modification time of TestData/SampleDoc.docx unchanged. Another recreates
 * TestData/permFile.txt, expects checkIfFullPermissionIsAvailable to give 2 before and 1 after
 * setPermissionsToReadWriteOnWindows while printing the ACL around the change, and then deletes
 * the file. A disabled method times listFiles for both implementations on one folder.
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

public class FileIOFactoryTest extends TestCase {

	/**
	 * @see junit.framework.TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}

	/**
	 * @see junit.framework.TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Verify that the isWritableAbsolute() function does not update the time stamp.
	 */
	public void testIsWritableAbsolute() {
		FileIO worker = FileIOFactory.createFileIO();
		File candidate = new File ("TestData", "SampleDoc.docx");
		// Any write the check makes to the file would show up as a changed lastModified between
		// these two reads.
		long lmdBefore = candidate.lastModified();
		assertTrue(worker.isWritableAbsolute(candidate));
		long lmdAfter = candidate.lastModified();
		assertEquals(lmdAfter,lmdBefore);
	}
	public void testSetPermissionsToReadWriteOnWindows () {
		FileIO worker = FileIOFactory.createFileIO();
		File candidate = new File ("TestData", "permFile.txt");
		// Deleting first means a freshly created file, so permissions left by an earlier run
		// cannot affect the 2 expected next.
		candidate.delete();
		TGlob.saveToFile(candidate, "Hello World");
			
		// Check that full permission is not available
		assertEquals(2, worker.checkIfFullPermissionIsAvailable(candidate, "Everyone"));
		
		System.out.println("============== BEFORE =============");
		printPermissions(candidate);
		
		assertTrue(worker.setPermissionsToReadWriteOnWindows(candidate, "Everyone"));
		System.out.println("============== AFTER  =============");
		printPermissions(candidate);
		
		// Check that full permission is available
		assertEquals(1, worker.checkIfFullPermissionIsAvailable(candidate, "Everyone"));
		candidate.delete();
		
	}
	
	private void printPermissions (File candidate) {
		Path file = candidate.toPath();
		// ACL views exist on file systems with access control lists such as NTFS; elsewhere this
		// view is null.
		AclFileAttributeView aclAttr = Files.getFileAttributeView(file,AclFileAttributeView.class);
		try {
			System.out.println(aclAttr.getOwner());
			for (AclEntry aclEntry : aclAttr.getAcl()) {
				System.out.println(aclEntry);
			}
			System.out.println();
			
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
		
	}
	
	/**
	 * Compare performance between the Jdk 6 and 7 implementations to see which one is faster 
	 */
	public void xxtestCreateFileIO() {
		// The xx prefix keeps JUnit 3 from running this method, since it runs only public methods
		// whose names start with test; when run by hand, it waits for Enter before timing.
		TGlob.prompt("Hit Enter to Start", "asdf");
		
		File folder = new File("J:\\backups\\jdoe@mail.example\\Jdoe\\LotsOfFiles");
		folder = new File("C:\\Temp\\LotsOfFiles");
		
		if ( ! folder.exists()) {
			fail (folder + " does not exist." );
		}
		
		FileIO worker = new FileIOForJDK16();
		// Both workers get the same glob, so the two list sizes printed at the end can be compared
		// along with the times.
		String globRules = "testfile009.txt.*_synver";
		
		long start  = System.currentTimeMillis ();
		List<File> files1 = worker.listFiles(folder, globRules);
		// Elapsed wall-clock milliseconds, so a listing faster than the clock tick can show 0.
		long time1 = System.currentTimeMillis()  - start ;
		
		worker = new FileIOForJDK17();
		start  = System.currentTimeMillis ();
		
		List<File> files2 = worker.listFiles(folder, globRules);
		long time2 = System.currentTimeMillis() - start ;
		
		System.out.println("Time for JDK6: "+time1+", JDK7: "+time2+", Size JDK6: "+files1.size()+", JDK7: "+files2.size());
		 
	}
}
