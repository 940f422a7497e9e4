/*
 * JUnit test for PrefixFilter objects built by PrefixFilterFactory. It makes three subfolders
 * under a parent folder, then creates several filters, each from a string and a number (3, 2, 1,
 * or none), and checks accept results for a fixed series of directory and name pairs. After
 * cleaning those folders it builds a nested tree with mkdirs and checks three more filters against
 * folder4. Each group of asserts uses one filter instance in the written order, so moving or
 * removing a call may change what later calls in that group return.
 */
package com.velronia.commons.util;

import java.io.File;

import junit.framework.TestCase;

public class FileCountFilterTest extends TestCase {
	/*
	 * @see TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testCountFilter() {
		File parent = new File(unnamed.StringDecoder.decode(""));  //$NON-NLS-1$
		
		File folder1 = new File(parent, unnamed.StringDecoder.decode(""));  //$NON-NLS-1$
		// mkdir returns false when the folder already exists from an earlier run; the result is
		// ignored, so the test goes on with the existing folder.
		folder1.mkdir();
		
		File folder2 = new File(parent, unnamed.StringDecoder.decode(""));  //$NON-NLS-1$
		folder2.mkdir();		
		
		File folder3 = new File(parent, unnamed.StringDecoder.decode(""));  //$NON-NLS-1$
		folder3.mkdir();		
		
		PrefixFilterFactory factory = new PrefixFilterFactory();
		PrefixFilter filter;
		
		filter = factory.createFilter(unnamed.StringDecoder.decode(""),3);  //$NON-NLS-1$
		assertFalse (filter.accept(parent, unnamed.StringDecoder.decode("")));  //$NON-NLS-1$
		assertTrue (filter.accept(parent, unnamed.StringDecoder.decode("")));  //$NON-NLS-1$
		assertTrue (filter.accept(parent, unnamed.StringDecoder.decode("")));  //$NON-NLS-1$
		assertFalse (filter.accept(parent, unnamed.StringDecoder.decode("")));  //$NON-NLS-1$

		filter = factory.createFilter(unnamed.StringDecoder.decode(""),3);  //$NON-NLS-1$
		assertTrue (filter.accept(parent, unnamed.StringDecoder.decode("")));  //$NON-NLS-1$
		assertFalse (filter.accept(parent, unnamed.StringDecoder.decode("")));  //$NON-NLS-1$
		assertFalse (filter.accept(parent, unnamed.StringDecoder.decode("")));  //$NON-NLS-1$
		assertTrue (filter.accept(parent, unnamed.StringDecoder.decode("")));  //$NON-NLS-1$

		filter = factory.createFilter(unnamed.StringDecoder.decode(""),3);  //$NON-NLS-1$
		assertTrue (filter.accept(parent, unnamed.StringDecoder.decode("")));  //$NON-NLS-1$
		assertTrue (!filter.accept(parent, unnamed.StringDecoder.decode("")));  //$NON-NLS-1$
		assertTrue (filter.accept(parent, unnamed.StringDecoder.decode("")));  //$NON-NLS-1$
		assertTrue (!filter.accept(parent, unnamed.StringDecoder.decode("")));  //$NON-NLS-1$
		assertTrue (!filter.accept(parent, unnamed.StringDecoder.decode("")));  //$NON-NLS-1$
		assertTrue (!filter.accept(parent, unnamed.StringDecoder.decode("")));  //$NON-NLS-1$
		assertTrue (filter.accept(parent, unnamed.StringDecoder.decode("")));  //$NON-NLS-1$
		assertTrue (filter.accept(parent, unnamed.StringDecoder.decode("")));  //$NON-NLS-1$
		// The same filter is now asked with folder2 as the directory rather than parent.
		assertTrue (filter.accept(folder2, unnamed.StringDecoder.decode("")));  //$NON-NLS-1$

		filter = factory.createFilter(unnamed.StringDecoder.decode(""),2);  //$NON-NLS-1$
		assertTrue (!filter.accept(parent, unnamed.StringDecoder.decode("")));  //$NON-NLS-1$
		assertTrue (filter.accept(parent, unnamed.StringDecoder.decode("")));  //$NON-NLS-1$
		assertTrue (!filter.accept(parent, unnamed.StringDecoder.decode("")));  //$NON-NLS-1$
		assertTrue (!filter.accept(parent, unnamed.StringDecoder.decode("")));  //$NON-NLS-1$
		assertTrue (filter.accept(parent, unnamed.StringDecoder.decode("")));  //$NON-NLS-1$
		// Here the name is passed as a plain literal rather than through StringDecoder, with
		// folder1 as the directory.
		assertTrue (filter.accept(folder1, ""));  //$NON-NLS-1$
		
		filter = factory.createFilter(unnamed.StringDecoder.decode(""),3);  //$NON-NLS-1$
		assertTrue (filter.accept(parent, unnamed.StringDecoder.decode("")));  //$NON-NLS-1$
		assertTrue (!filter.accept(parent, unnamed.StringDecoder.decode("")));  //$NON-NLS-1$
		assertTrue (!filter.accept(parent, unnamed.StringDecoder.decode("")));  //$NON-NLS-1$
		// A separate filter is created inline with count 2 and queried once; it does not share the
		// state of the filter held in the variable.
		assertFalse (factory.createFilter(unnamed.StringDecoder.decode(""),2).accept(parent, unnamed.StringDecoder.decode("")));  //$NON-NLS-1$ //$NON-NLS-2$
		
		// Cleanup runs only when every assertion above passes; a failing assert throws and leaves
		// the three folders in place for the next run.
		FolderCleaner.clean(folder1);
		FolderCleaner.clean(folder2);
		FolderCleaner.clean(folder3);
		
		File folder4 = new File(unnamed.StringDecoder.decode(""));  //$NON-NLS-1$
		// mkdirs also creates any missing parent folders of each path, unlike the mkdir calls
		// above.
		new File(unnamed.StringDecoder.decode("")).mkdirs();  //$NON-NLS-1$
		new File(unnamed.StringDecoder.decode("")).mkdirs();  //$NON-NLS-1$
		new File(unnamed.StringDecoder.decode("")).mkdirs();  //$NON-NLS-1$
		
		filter = factory.createFilter(unnamed.StringDecoder.decode(""),2);  //$NON-NLS-1$
		assertFalse (filter.accept(folder4, unnamed.StringDecoder.decode("")));  //$NON-NLS-1$
		assertFalse (filter.accept(folder4, unnamed.StringDecoder.decode("")));  //$NON-NLS-1$
		assertTrue (filter.accept(folder4, unnamed.StringDecoder.decode("")));  //$NON-NLS-1$
		
		// This overload takes only the string, with no count argument.
		filter = factory.createFilter(unnamed.StringDecoder.decode(""));  //$NON-NLS-1$
		assertFalse (filter.accept(folder4, unnamed.StringDecoder.decode("")));  //$NON-NLS-1$
		assertTrue (filter.accept(folder4, unnamed.StringDecoder.decode("")));  //$NON-NLS-1$
		assertTrue (filter.accept(folder4, unnamed.StringDecoder.decode("")));  //$NON-NLS-1$

		filter = factory.createFilter(unnamed.StringDecoder.decode(""),1);  //$NON-NLS-1$
		assertFalse (filter.accept(folder4, unnamed.StringDecoder.decode("")));  //$NON-NLS-1$
		assertTrue (filter.accept(folder4, unnamed.StringDecoder.decode("")));  //$NON-NLS-1$
	}

	/*
	 * @see TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		// tearDown does nothing beyond the superclass, so any cleanup has to happen inside the
		// test method itself.
		super.tearDown();
	}

}
