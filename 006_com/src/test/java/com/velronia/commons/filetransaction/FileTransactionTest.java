/*
 * JUnit 3 tests for FileTransaction that create small files, run backups and replacements, and
 * check which names exist afterwards and how many backups commit deletes. Failure is provoked by
 * keeping a file open for reading while the transaction tries to rename it, so the later steps
 * expect a full rollback.
 */
package com.velronia.commons.filetransaction;

import com.velronia.commons.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class FileTransactionTest extends TestCase {

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	public void testBackup() {
		
		File f1 = createFile(StringDecoder.decode(""));
		File f2 = createFile(StringDecoder.decode(""));
		File f3 = createFile(StringDecoder.decode(""));

		{
			FileTransaction t1, t2;
			// t1 and t2 name the same transaction, so committing through t2 deletes the three
			// backups made through t1.
			t1 = t2 = new FileTransaction();
			assertTrue(t1.backup(f1));
			assertTrue(t1.backup(f2));
			assertTrue(t1.backup(f3));
			
			assertFalse(f1.exists());
			assertFalse(f2.exists());
			assertFalse(f3.exists());
			assertEquals(3, t2.commit());
		}
		
		File f4 = createFile(StringDecoder.decode(""));
		File f5 = createFile(StringDecoder.decode(""));
		File f6 = createFile(StringDecoder.decode(""));
		FileInputStream fis = null;
		try {
			// Holding f5 open is how this block makes its rename fail; the stream is closed only
			// after the assertions.
			fis = new FileInputStream(f5);
			fis.read();
		} catch (IOException ie) {
			fail(ie.getMessage());
		}
		{
			FileTransaction t1;
			t1 = new FileTransaction();
			assertTrue(t1.backup(f4));
			assertFalse(t1.backup(f5)); // can't rename because f5 is in use
			// The failed rename rolled back f4's backup to its original name, so commit finds no
			// backup file left and returns 0.
			assertTrue(f4.exists());
			assertTrue(f5.exists());
			assertTrue(f6.exists());
			assertEquals(0, t1.commit());
		}
		
		try {
			fis.close();
		} catch (IOException ie) {
			fail(ie.getMessage());
		}
		
		f4.delete();
		f5.delete();
		f6.delete();
		
	}
	
	/**
	 * Deletes any leftover file of that name, then writes content holding its name and a random
	 * string of random length, so files differ in content.
	 */
	private File createFile(String fn) {
		File f = new File(StringDecoder.decode(""), fn);
		if (f.exists())
			f.delete();
		
		String data = new StringBuilder(StringDecoder.decode("")).append(fn)
				.append(StringDecoder.decode(""))
				.append(FileUtils.randomString(FileUtils.randomInt(1, 50))).toString();
		FileUtils.writeFile(f, data);
		return f;
	}

	public void testBackupNameRoundTrip() {
		File source = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		File backup = new FileTransaction().makeBackupFile(source);
		assertTrue(source.getName().length() < backup.getName().length());
		assertEquals(new FileTransaction().stripBackupSuffix(backup).getName(), source.getName());
	}
	
	public void testReplace() {
		
		{
			File source = createFile(StringDecoder.decode(""));
			File target = createFile(StringDecoder.decode(""));
			// The length is kept because after replace the source name should hold the target's
			// bytes.
			long len = target.length();
			
			// moves target to source
			FileTransaction t1 = new FileTransaction();
			assertTrue(t1.replace(source, target));
			assertFalse(target.exists());			
			assertEquals(source.length(), len);
			assertEquals(1, t1.commit());
			
			// cleanup
			source.delete();
		}
		
		{
			
			// This source is not created, so replace only moves target into place, records
			// nothing, and commit returns 0.
			File source = new File(StringDecoder.decode(""), StringDecoder.decode(""));
			File target = createFile(StringDecoder.decode(""));
	
			// moves target to source
			FileTransaction t2 = new FileTransaction();
			assertTrue(t2.replace(source, target));
			assertFalse(target.exists());
			assertEquals(0, t2.commit());
			
			// cleanup
			source.delete();
			
		}
		
		{
			File s1 = createFile(StringDecoder.decode(""));
			File t1 = createFile(StringDecoder.decode(""));
			File s2 = createFile(StringDecoder.decode(""));
			File t2 = createFile(StringDecoder.decode(""));	
			File s3 = createFile(StringDecoder.decode(""));
			File t3 = createFile(StringDecoder.decode(""));
			FileTransaction t = new FileTransaction();
			
			assertTrue(t.replace(s1, t1));
			assertTrue(t.replace(s3, t3));
			assertFalse(t1.exists());
			assertTrue(s1.exists());
			assertFalse(t3.exists());
			assertTrue(s3.exists());
			
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(s2);
				fis.read();
			} catch (IOException ie) {
				fail(ie.getMessage());
			}
			// The open s2 makes its backup rename fail, which rolls back both earlier
			// replacements: t1 and s1 get their own contents back, as do t3 and s3.
			assertFalse(t.replace(s2, t2));
			assertTrue(t2.exists());
			assertTrue(s1.exists());
			assertTrue(t1.exists());
			assertTrue(s2.exists());

			assertEquals(StringDecoder.decode(""), s1.getName());
			assertEquals(StringDecoder.decode(""), t1.getName());
			
			// Every backup was renamed back during rollback, so none remain to delete.
			assertEquals(0, t.commit());
			
			try {
				fis.close();
			} catch (IOException ie) {
				fail(ie.getMessage());
			}			

			// clean up
			s1.delete();
			t1.delete();
			s2.delete();
			t2.delete();
			s3.delete();
			t3.delete();
		}
		
	}

	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

}
