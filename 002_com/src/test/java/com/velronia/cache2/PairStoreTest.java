package com.velronia.cache2;

import com.velronia.crypto.AppCheckedException;
import com.velronia.util.FileUtils;
import com.velronia.fileops.FileInspector;

import java.io.File;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class PairStoreTest extends TestCase {


	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testPersistence(){
		//Create a new repository and store it
		String path = StringDecoder.decode("") ;
		File file = new File(path, StringDecoder.decode(""));
		
		try {
			FileUtils.deleteDirectory(new File(StringDecoder.decode("")));
			PairStore pairs = new PairStore(file);
			int originalSize = pairs.size();
			assertTrue( originalSize > 0);
			System.out.println(StringDecoder.decode("") + originalSize);
			
			FileUtils.deleteDirectory(new File(StringDecoder.decode("")));
			for (String exp : pairs.listValues(StringDecoder.decode(""))){
				System.out.println(exp);
			}
			
			//SAVE 
			pairs.save();
		
			System.out.println(StringDecoder.decode(""));
			
			//Set a system property and store the repository again
			System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			pairs.save();
			
			//Load it again from disk
			pairs = new PairStore(file);
			assertEquals(originalSize, pairs.size());
			
			//Create a backup
			File backupFile = pairs.getBackupFile(file);
			FileInspector.createFileOperations().copyTo(file, backupFile);
			
			//Make sure a new repository loaded from disk is the same
			pairs = new PairStore(file);
			assertEquals(originalSize, pairs.size());
		} catch (AppCheckedException e) {
			AppCheckedException ex = e;
			fail(ex.getMessage());
		}
		
	}
}
