/*
 * JUnit 3 tests for FileRenamer: moving files, deleting files, and mapping a file name to its
 * renamed form and back. createTestFile writes each test file with text of random length. To force
 * a failure, a test keeps a FileInputStream open on one file. Each test then checks which files
 * still exist, the names, and getCompletedCount.
 */
package com.velronia.commons.store;

import com.velronia.commons.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import junit.framework.TestCase;

public class FileRenamerTest extends TestCase {
	
	public void testMoveFiles(){

		File source = createTestFile( unnamed.I.C("") );
		File target = createTestFile( unnamed.I.C("") );
		// len is the target's length before the move. The asserts expect the target to be gone
		// afterwards and the source to have that length, so the test treats the second argument as
		// the file that is moved onto the first.
		long len = target.length();
		
		FileRenamer ren = new FileRenamer();
		assertTrue( ren.move( source , target) );
		assertFalse( target.exists() );		
		
		assertEquals( source.length() , len );
		assertEquals( 1 , ren.getCompletedCount() );
		
		source.delete();

		// the source does not exist, so nothing is counted
		source = new File(unnamed.I.C("") , unnamed.I.C("") );
		target = createTestFile( unnamed.I.C("") );
		ren = new FileRenamer();
		
		assertTrue( ren.move( source , target) );
		assertFalse( target.exists() );
		assertEquals( 0 , ren.getCompletedCount() );

		source.delete();
		
		
		// Open file so that its locked and the rename will fail
		 source = createTestFile( unnamed.I.C("") );
		 target = createTestFile( unnamed.I.C("") );
		 File source2 = createTestFile( unnamed.I.C("") );
		 File target2 = createTestFile( unnamed.I.C("") );
		 File source3 = createTestFile( unnamed.I.C("") );
		 File target3 = createTestFile( unnamed.I.C("") );

		 // Two moves succeed before the failing one. After the failed move, the asserts expect the
		 // target of the first move to exist again and the completed count to be 0, so the failure
		 // undoes the earlier moves made by the same FileRenamer.
		 ren = new FileRenamer();
		assertTrue( ren.move( source , target) );
		assertTrue( ren.move( source3 ,target3 ) );
		assertFalse( target.exists() );
		assertTrue( source.exists() );
		assertFalse( target3.exists() );
		assertTrue( source3.exists() );
		
		// fis stays open across the failing move and is only closed after the asserts.
		FileInputStream fis = null;
		try {
		 fis = new FileInputStream(source2);
		 fis.read();
		} catch (IOException e) {
			fail( e.getMessage() );
			return;
		}
		
		assertFalse( ren.move( source2 , target2 ) );
		assertTrue( target2.exists() );
		assertTrue( source.exists() );
		assertTrue( target.exists() );
		assertTrue( source2.exists() );
		assertEquals( unnamed.I.C("") , source.getName() );
		assertEquals( unnamed.I.C("") , target.getName() );
		assertEquals( 0 , ren.getCompletedCount() );
		
		try {
			fis.close();
		} catch (IOException e) {
			fail( e.getMessage() );
		}
						
		source.delete();
		target.delete();
		source2.delete();
		target2.delete();
		source3.delete();
		target3.delete();

		
	}

	
	/**
	 * In the first half, three deletes succeed and count as 3. In the second half, the delete of
	 * the open source2 fails, and the test then expects source, which was deleted just before, to
	 * exist again and the count to be 0.
	 */
	public void testDeleteFiles(){
		
		File source = createTestFile( unnamed.I.C("") );
		File source2 = createTestFile( unnamed.I.C("") );
		File source3 = createTestFile( unnamed.I.C("") );

		FileRenamer ren = new FileRenamer();
		assertTrue( ren.delete( source ) );
		assertTrue( ren.delete( source2 ) );
		assertTrue( ren.delete( source3 ) );
		assertFalse( source.exists() );		
		assertFalse( source2.exists() );
		assertFalse( source3.exists() );
		assertEquals( 3 , ren.getCompletedCount() );
		
		// Open file so that its locked and the deletion will fail
		 source = createTestFile( unnamed.I.C("") );
		 source2 = createTestFile( unnamed.I.C("") );
		 source3 = createTestFile( unnamed.I.C("") );
		 
		 FileInputStream fis = null;
			try {
			 fis = new FileInputStream(source2);
			 fis.read();
			} catch (IOException e) {
				fail( e.getMessage() );
				return;
			}

			ren = new FileRenamer();
			assertTrue( ren.delete( source ) );
			assertFalse( ren.delete( source2 ) );
			assertTrue( source.exists() );
			assertTrue( source2.exists() );
			assertTrue( source3.exists() );
			assertEquals( 0 , ren.getCompletedCount() );

			try {
				fis.close();
			} catch (IOException e) {
				fail( e.getMessage() );
			}
							
			source.delete();
			source2.delete();
			source3.delete();

	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}
	
	
	/**
	 * Only names are compared, so neither file has to exist. The renamed name must be longer, and
	 * getOriginalFile must map it back to the source's name.
	 */
	public void testNameTransform(){
		
		File source = new File(unnamed.I.C("") , unnamed.I.C("") );
		
		File target = new FileRenamer().getRenamedFile(source);
		assertTrue( source.getName().length() < target.getName().length());
		
		assertEquals( new FileRenamer().getOriginalFile(target).getName() , source.getName() );
	}
	
	
	/**
	 * file is created with the caller's name before name is reassigned. The new value, which
	 * includes a random number of characters from FileUtil.randomInt(1, 50), is only written as
	 * content, so file sizes vary.
	 */
	private File createTestFile( String name ){
		File file;
		if( (file=new File(unnamed.I.C("") , name)).exists() ){
			file.delete();
		}
		name = unnamed.I.C("") + name + unnamed.I.C("") + FileUtil.randomString( FileUtil.randomInt(1, 50) );		
		FileUtil.writeToFile(file, name);
		return file;
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
}
