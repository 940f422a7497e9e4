/*
 * JUnit tests for FileTransaction covering the round trip between a file name and its temporary
 * name, deletes that are committed or rolled back, and renames onto missing, existing and blocked
 * targets. Each test builds small files under TestData through createADummyFile and checks which
 * files exist after each step. The count returned by commit shows how many temporary files were
 * still present, and each test deletes its files at the end.
 */
package com.velronia.commons.fileutils;

import com.velronia.commons.util.TGlob;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import junit.framework.TestCase;

public class FileTransactionTest extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testCreateOldFileFromTemp() {
		File oldFile = new File("TestData", "OneFile.txt");
		// The temporary name adds a dot and 8 random characters, e.g. OneFile.txt becomes
		// OneFile.txt.<8 chars>; createOldFileFromTemp cuts at the last dot and gives back
		// OneFile.txt.
		File tempFile = (new FileTransaction()).createTempFile(oldFile);
		assertTrue(oldFile.getName().length() < tempFile.getName().length());
		File another = (new FileTransaction()).createOldFileFromTemp(tempFile);
		assertEquals(another.getName(), oldFile.getName());
	}

	public void testDeleteFile() {
		File oldFile1 = createADummyFile("anOldFile1.txt");
		File oldFile2 = createADummyFile("anOldFile2.txt");
		File oldFile3 = createADummyFile("anOldFile3.txt");
		FileTransaction fTran = new FileTransaction();
		assertTrue(fTran.deleteFile(oldFile1));
		assertTrue(fTran.deleteFile(oldFile2));
		assertTrue(fTran.deleteFile(oldFile3));
		assertFalse(oldFile1.exists());
		assertFalse(oldFile2.exists());
		assertFalse(oldFile3.exists());
		// Each successful delete left one temporary file behind, so commit removes three.
		int totalSuccessful = fTran.commit();
		assertEquals(3, totalSuccessful);

		// try now delete undeletable
		oldFile1 = createADummyFile("aDeleteFile1.txt");
		oldFile2 = createADummyFile("aDeleteFile2.txt");
		oldFile3 = createADummyFile("aDeleteFile3.txt");
		// Holding oldFile2 open is meant to make its rename fail; this holds only on platforms
		// that refuse to rename a file that is open for reading.
		FileInputStream inputS = null;
		try {
			inputS = new FileInputStream(oldFile2);
			inputS.read();
		} catch (IOException e) {
			fail(e.getMessage());
			return;
		}
		fTran = new FileTransaction();
		assertTrue(fTran.deleteFile(oldFile1));
		// The failed delete rolls back the whole transaction and renames oldFile1's temporary file
		// back, so oldFile1 exists again and commit finds no temporary file, returning 0; oldFile3
		// was never touched.
		assertFalse(fTran.deleteFile(oldFile2));
		assertTrue(oldFile1.exists());
		assertTrue(oldFile2.exists());
		assertTrue(oldFile3.exists());
		totalSuccessful = fTran.commit();
		assertEquals(0, totalSuccessful);
		try {
			inputS.close();
		} catch (IOException e) {
			fail(e.getMessage());
		}
		oldFile1.delete();
		oldFile2.delete();
		oldFile3.delete();
	}

	public void testRenameFile() {
		File oldFile = createADummyFile("anOldFile.txt");
		File newFile = createADummyFile("aNewFile.txt");
		long newLength = newFile.length();
		FileTransaction fTran = new FileTransaction();
		// oldFile exists, so it is moved to a temporary name and newFile takes its name; equal
		// lengths show that oldFile now holds newFile's content, and commit deletes the one
		// temporary file.
		assertTrue(fTran.renameFile(oldFile, newFile));
		assertFalse(newFile.exists());
		assertEquals(oldFile.length(), newLength);
		int totalSuccessful = fTran.commit();
		assertEquals(1, totalSuccessful);
		oldFile.delete();

		// renaming a file that does not exist.
		oldFile = new File("TestData", "anOldFile.txt");
		// oldFile was deleted just above, so renameFile only moves newFile onto it and records
		// nothing, which leaves commit returning 0.
		newFile = createADummyFile("aNewFile.txt");
		fTran = new FileTransaction();
		assertTrue(fTran.renameFile(oldFile, newFile));
		assertFalse(newFile.exists());
		totalSuccessful = fTran.commit();
		assertEquals(0, totalSuccessful);
		oldFile.delete();

		// now rename some un-renameable files
		oldFile = createADummyFile("anOldFile.txt");
		newFile = createADummyFile("aNewFile.txt");
		File oldFile2 = createADummyFile("anOldFile2.txt");
		File newFile2 = createADummyFile("aNewFile2.txt");
		File oldFile3 = createADummyFile("anOldFile3.txt");
		File newFile3 = createADummyFile("aNewFile3.txt");
		fTran = new FileTransaction();
		assertTrue(fTran.renameFile(oldFile, newFile));
		assertTrue(fTran.renameFile(oldFile3, newFile3));
		assertFalse(newFile.exists());
		assertTrue(oldFile.exists());
		assertFalse(newFile3.exists());
		assertTrue(oldFile3.exists());
		FileInputStream inputS = null;
		try {
			inputS = new FileInputStream(oldFile2);
			inputS.read();
		} catch (IOException e) {
			fail(e.getMessage());
			return;
		}
		// oldFile2's first rename fails, so no holder is added for it, and rollback undoes both
		// earlier renames: each oldFile goes back to its newFile name and each temporary file back
		// to its oldFile name. All six files are left in place and commit has nothing to delete.
		assertFalse(fTran.renameFile(oldFile2, newFile2));
		assertTrue(newFile2.exists());
		assertTrue(oldFile.exists());
		assertTrue(newFile.exists());
		assertTrue(oldFile2.exists());
		assertEquals("anOldFile.txt", oldFile.getName());
		assertEquals("aNewFile.txt", newFile.getName());
		totalSuccessful = fTran.commit();
		assertEquals(0, totalSuccessful);
		try {
			inputS.close();
		} catch (IOException e) {
			fail(e.getMessage());
		}
		oldFile.delete();
		newFile.delete();
		oldFile2.delete();
		newFile2.delete();
		oldFile3.delete();
		newFile3.delete();
	}

	/**
	 * Any existing file of that name is removed first, and the content ends with a random string
	 * of random length, so the files usually differ in size.
	 */
	private File createADummyFile(String name) {
		File candidate = new File("TestData", name);
		if (candidate.exists()) {
			candidate.delete();
		}
		String content = "A dummy file - " + name + ". " + TGlob.getARandomString(TGlob.getARandomInt(1, 50));
		TGlob.saveToFile(candidate, content);
		return candidate;
	}

}
