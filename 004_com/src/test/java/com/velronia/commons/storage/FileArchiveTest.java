/*
 * Exercises FileBackup, which replaces target files with source files and keeps backups of the
 * targets until deleteBackups removes them. The test files come from createFile. An input stream
 * left open on one file makes a replacement fail. The checks then show that the failure rolls back
 * every earlier replacement done by the same FileBackup, so files and names are as before and no
 * backups remain.
 */
package com.velronia.commons.storage;

import com.velronia.commons.util.TGlob;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import junit.framework.TestCase;

public class FileArchiveTest extends TestCase {
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Test 1 file in, 1 file out
	 */
	public void testMoveSequence() {
		FileBackup backup;

		// copy simple file
		File f1 = createFile(unnamed.h.k(""));
		File f2 = createFile(unnamed.h.k(""));
		long length = f2.length();
		backup = new FileBackup();
		// After the call the source is gone and the target has the source's former length, so the
		// source content now sits under the target name.
		assertTrue(backup.backupAndReplace(f1, f2));
		assertFalse(f2.exists());
		assertEquals(f1.length(), length);
		// The target existed, so exactly one backup was kept, and deleteBackups reports it.
		assertEquals(1, backup.deleteBackups());
		
		f1.delete();

		// replace a file that does not exist yet
		f1 = new File (unnamed.h.k(""), unnamed.h.k(""));
		f2 = createFile(unnamed.h.k(""));
		backup = new FileBackup();
		assertTrue(backup.backupAndReplace(f1, f2));
		assertFalse(f2.exists());
		assertEquals(0, backup.deleteBackups());
		
		f1.delete();

		
		// copy complex file
		File f3 = createFile(unnamed.h.k(""));
		File f4 = createFile(unnamed.h.k(""));
		File f5 = createFile(unnamed.h.k(""));
		File f6 = createFile(unnamed.h.k(""));
		File f7 = createFile(unnamed.h.k(""));
		File f8 = createFile(unnamed.h.k(""));
		backup = new FileBackup();
		// Both replacements go through one FileBackup, so a later failure can roll both back.
		assertTrue(backup.backupAndReplace(f3, f4));
		assertTrue(backup.backupAndReplace(f7, f8));
		assertFalse(f4.exists());
		assertTrue(f3.exists());
		assertFalse(f8.exists());
		assertTrue(f7.exists());
		
		
		// Lock the file
		FileInputStream fis1 = null;
		try {
			// Reading one byte keeps the stream open on f5, and the next assertion expects this
			// open stream to make the replacement fail.
			fis1 = new FileInputStream(f5);
			fis1.read();
		}  catch (IOException ioe){
			fail (ioe.getMessage());
			return;
		} 
		
		// The failed call rolls back the earlier replacements too: f4 and f8 were moved away, and
		// f4 must exist again below.
		assertFalse(backup.backupAndReplace(f5, f6));
		assertTrue(f6.exists());
		assertTrue(f3.exists());
		assertTrue(f4.exists());
		assertTrue(f5.exists());		
		// The names are compared so that rolled-back files carry their own names again, not backup
		// names.
		assertEquals(unnamed.h.k(""), f3.getName());
		assertEquals(unnamed.h.k(""), f4.getName());
		// The rollback removed the backups, so none remain to delete.
		assertEquals(0, backup.deleteBackups());
		
		try {
			fis1.close();
		} catch (IOException ioe){
			fail (ioe.getMessage());
		}
		f3.delete();
		f4.delete();
		f5.delete();
		f6.delete();
		f7.delete();
		f8.delete();
	}
	
	/**
	 * A leftover file of the same name is deleted first. The content is the name plus 1 to 50
	 * random characters, so files differ.
	 */
	private File createFile (String fName){
		File f2 = new File(unnamed.h.k(""), fName);
		if (f2.exists()){
			f2.delete();
		}
		String content = unnamed.h.k("") + fName + unnamed.h.k("") 
			+ TGlob.getARandomString(TGlob.getARandomInt(1, 50));
		TGlob.saveToFile(f2, content);
		return f2;
	}
	
	public void testNameRoundTrip (){
		File f1 = new File(unnamed.h.k(""), unnamed.h.k(""));
		FileBackup fa = new FileBackup();

		// tempFileFor gives a longer name, and stripExtension on that name must give back the
		// original name.
		File renamed= fa.tempFileFor(f1);
		assertTrue(f1.getName().length()  < renamed.getName().length());
		File restored = new FileBackup().stripExtension(renamed);
		assertEquals(restored.getName(), f1.getName());
	}
	
	public void testMoveAll (){
		FileBackup backup;
		
		File f1 = createFile(unnamed.h.k(""));
		File f2 = createFile(unnamed.h.k(""));
		File f3 = createFile(unnamed.h.k(""));
		backup = new FileBackup();

		// With only a target, backupAndReplace moves that file away; each call keeps one backup,
		// so three are deleted.
		assertTrue(backup.backupAndReplace(f1));
		assertTrue(backup.backupAndReplace(f2));
		assertTrue(backup.backupAndReplace(f3));
		assertFalse(f1.exists());
		assertFalse(f2.exists());
		assertFalse(f3.exists());
		assertEquals(3, backup.deleteBackups());
		
		f1 = createFile(unnamed.h.k(""));
		f2 = createFile(unnamed.h.k(""));
		f3 = createFile(unnamed.h.k(""));
		
		// Lock the file
		FileInputStream fis1=null;
		try {
			fis1 = new FileInputStream(f2);
			fis1.read();
		}  catch (IOException ioe){
			fail (ioe.getMessage());
			return;
		} 
		
		backup = new FileBackup();
		assertTrue(backup.backupAndReplace(f1));
		// The open stream on f2 makes this call fail, which rolls back f1 as well, so all three
		// files exist and no backup is left.
		assertFalse(backup.backupAndReplace(f2));
		assertTrue(f1.exists());
		assertTrue(f2.exists());
		assertTrue(f3.exists());		
		assertEquals(0, backup.deleteBackups());
		
		try {
			fis1.close();
		} catch (IOException ioe){
			fail (ioe.getMessage());
		}
		f1.delete();
		f2.delete();
		f3.delete();
	}
}
