/*
 * Checks BackupManager.archiveOld using an anonymous subclass that fixes the base directory and
 * accepts file names ending in either of two suffixes. The test writes a file into that directory,
 * calls archiveOld, and expects success while the written file still exists.
 */
package com.velronia.commons.util;

import java.io.File;
import java.io.FilenameFilter;

import unnamed.StringTable;

import junit.framework.TestCase;

public class FileFilterTest2 extends TestCase {

    public void testFilter() {
    	BackupManager backupManager = new BackupManager() {
    		@Override
    		protected File getBaseDirectory() {
    			File basePath = new File(StringTable.decode(""));
    			return basePath;
    		}
    		
    		@Override
    		protected FilenameFilter getFilter() {
    			return new FilenameFilter() {
    				@Override
    				public boolean accept(File dir, String name) {
    					// Either suffix is enough for a name to be accepted; names matching
    					// neither are rejected.
    					if (name.endsWith(StringTable.decode(""))) {
    						return true;
    					} else if (name.endsWith(StringTable.decode(""))) {
    						return true;
    					}
    					return false;
    				}
    			};
    		}
    		
    	};

    	File f = new File(backupManager.getBaseDirectory(), StringTable.decode(""));
    	FileUtil.writeText(f, StringTable.decode(""));
    	boolean successful = backupManager.archiveOld(StringTable.decode(""), true);
    	assertTrue(successful);
    	assertTrue(f.exists());
    }

    /*
     * @see TestCase#setUp()
     */
    protected void setUp() throws Exception {
        super.setUp();
    }

    /*
     * @see TestCase#tearDown()
     */
    protected void tearDown() throws Exception {
        super.tearDown();
    }

}
