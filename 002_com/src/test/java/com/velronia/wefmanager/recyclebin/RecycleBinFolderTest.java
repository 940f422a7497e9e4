/*
 * Exercises the RecycleBin singleton end to end. It recycles two files, finds them by original
 * path and restores them. It then builds a folder holding three copies, one of them in a
 * sub-folder, and recycles and restores that folder as a whole. After each restore the bin count
 * must return to beforeCount, the count read at the start.
 */
package com.velronia.wefmanager.recyclebin;

import com.velronia.util.ActiveId;
import com.velronia.util.FileChecksum;
import com.velronia.fileops.FileInspector;
import com.velronia.wefmanager.web.ListMode;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.junit.Assert;

import unnamed.StringDecoder;

// ============================================================================
public class RecycleBinFolderTest{
	@org.junit.After
	public void tearDown() throws Exception{
	}
	
	
	@org.junit.Before
	public void setUp() throws Exception{
	}
	
	
	@org.junit.Test
	public void testFolderRestore(){
		System.setProperty( "", StringDecoder.decode( ""));
		String user = StringDecoder.decode( "");
		String origin = "";
		// The bin is shared and may already hold entries, so every count is checked relative to
		// this value.
		int beforeCount = RecycleBin.getInstance().count();

		File parent = new File( StringDecoder.decode( ""));
		File file1 = new File( parent, StringDecoder.decode( ""));
		File file2 = new File( parent, StringDecoder.decode( ""));

		// --- 1. Recycle two files ---
		long size1 = file1.length();
		// Passing true is expected to report exactly one file, with a total size equal to the
		// length read before the call.
		ActiveId aid1 = RecycleBin.getInstance().recycle( user, origin, file1, true);
		Assert.assertEquals( size1, aid1.getTotalSize());
		Assert.assertEquals( 1l, aid1.getFileCount());
		
		long size2 = file2.length();
		ActiveId aid2 = RecycleBin.getInstance().recycle( user, origin, file2, true);
		Assert.assertEquals( size2, aid2.getTotalSize());
		Assert.assertEquals( 1l, aid2.getFileCount());		

		Assert.assertEquals( beforeCount + 2, RecycleBin.getInstance().count());

		// Restore both entries by original path
		List<RecycleEntry> allEntries = RecycleBin.getInstance().listAll( ListMode.DEFAULT);
		Iterator<RecycleEntry> it = allEntries.iterator();
		// Only entries whose original path matches one of the two files are restored. Unrelated
		// entries already in the bin stay untouched.
		while( it.hasNext()){
			RecycleEntry e = it.next();
			if( e.getOriginalPath().equals( file1.getAbsolutePath()) || 
				e.getOriginalPath().equals( file2.getAbsolutePath())){
				// The following count and exists assertions expect removeArtifact both to drop the
				// entry and to bring the file back.
				RecycleBin.getInstance().removeArtifact( e);
			}
		}
		Assert.assertEquals( beforeCount, RecycleBin.getInstance().count());

		Assert.assertTrue( file1.exists());
		Assert.assertTrue( file2.exists());

		// --- 2. Create a sub-folder in the parent containing both files ---
		File folder = new File( parent, StringDecoder.decode( ""));
		// A folder left over from an earlier run is deleted first, so that the file count of three
		// holds.
		if( folder.exists()){
			if( !FileChecksum.deleteRecursively( folder)){
				Assert.fail( StringDecoder.decode( ""));
			}
		}
		folder.mkdirs();
		File f1InFolder = new File( folder, file1.getName());
		File f2InFolder = new File( folder, file2.getName());
		FileInspector.createFileOperations().copy( file1, f1InFolder);
		FileInspector.createFileOperations().copy( file2, f2InFolder);
		
		// Also put file1 inside a sub-sub folder
		File subFolder = new File( folder, StringDecoder.decode( ""));
		subFolder.mkdirs();
		File f1InSub = new File( subFolder, file1.getName());
		FileInspector.createFileOperations().copy( file1, f1InSub);
		
		// Two copies sit directly in the folder and one in the sub-folder, so summarize must count
		// recursively to reach three.
		Assert.assertEquals( 3l, FileChecksum.summarize( folder, null).getFileCount());
		
		// --- 3. Recycle the folder ---
		RecycleBin.getInstance().moveToBin( user, origin, folder, true);
		Assert.assertFalse( folder.exists());

		// Restore the single stored entry for the folder
		List<RecycleEntry> stored = RecycleBin.getInstance().listByOriginalName( ListMode.DEFAULT, folder.getName());
		// Exactly one entry is expected, because the whole folder is stored as a single artifact
		// found by its name.
		Assert.assertEquals( 1, stored.size());
		RecycleBin.getInstance().removeArtifact( stored.get(  0));

		Assert.assertEquals( beforeCount, RecycleBin.getInstance().count());
		Assert.assertTrue( folder.exists());
		// The nested copy is part of the three, so the restore must also recreate the sub-folder.
		Assert.assertEquals( 3l, FileChecksum.summarize( folder, null).getFileCount());
	}
}
