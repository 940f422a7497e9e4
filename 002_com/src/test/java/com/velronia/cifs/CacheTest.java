/*
 * Runs one JUnit 3 test against the CifsManager singleton, which is initialised with null. The
 * test checks a found holder's fields and its two mount arguments, then adds or updates a holder,
 * saves and reloads the config, and checks the fields and the joined mount command again. Next it
 * runs a command and prints its return code and output. Finally it removes the holder and checks
 * that it can no longer be found. Every step works on the singleton's shared state, so the steps
 * must stay in this order.
 */
package com.velronia.cifs;

import com.velronia.util.FileUtils;

import junit.framework.TestCase;

public class CacheTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	public void testCache() {
		CifsManager.initInstance(null);
		CifsHolder h = CifsManager.getInstance().findHolder(unnamed.b.g(""));
		assertNotNull(h);
		assertEquals(h.getActualCommand(), unnamed.b.g(""));
		assertEquals(h.getFriendlyName(), unnamed.b.g(""));
		assertEquals(h.getHostName(), unnamed.b.g(""));
		assertEquals(h.getMountToPath(), unnamed.b.g(""));
		assertEquals(h.getUserId(), unnamed.b.g(""));
		assertEquals(h.getPassword(), "");
		
		String Args[] = CifsManager.getInstance().buildMountArgs(unnamed.b.g(""));
		assertNotNull(Args);
		// buildMountArgs must return exactly two arguments for this name.
		assertEquals(2, Args.length);
		assertEquals(unnamed.b.g(""), Args[0]);
		assertEquals(unnamed.b.g(""), Args[1]);
		
		CifsManager.getInstance().addOrUpdateHolder(unnamed.b.g(""), unnamed.b.g(""), unnamed.b.g(""), unnamed.b.g(""), unnamed.b.g(""));

		h = CifsManager.getInstance().findHolder(unnamed.b.g(""));
		assertNotNull(h);
		// The file system type is set on the found holder before saveConfig, and is checked again
		// after reload.
		h.setFileSystemType(unnamed.b.g(""));
		// save
		CifsManager.getInstance().saveConfig();
		CifsManager.getInstance().reload();
		
		// These checks read h, the holder fetched before reload, not a holder looked up after it.
		assertEquals(h.getFriendlyName(), unnamed.b.g(""));
		assertEquals(h.getHostName(), unnamed.b.g(""));
		assertEquals(h.getMountToPath(), unnamed.b.g(""));
		assertEquals(h.getUserId(), unnamed.b.g(""));
		assertEquals(h.getPassword(), unnamed.b.g(""));
		assertEquals(h.getFileSystemType(), unnamed.b.g(""));
		
		Args = CifsManager.getInstance().buildMountArgs(unnamed.b.g(""));
		String CommandString = FileUtils.join(Args, unnamed.b.g(""));
		assertEquals(unnamed.b.g(""), CommandString); 
		
		StringBuffer OutputString = new StringBuffer(); 
		StringBuffer ErrorString = new StringBuffer(); 
		// execute fills the output and error buffers. Its return code is only printed, not
		// asserted, and the fourth buffer is not kept.
		int rc = CifsManager.getInstance().execute(unnamed.b.g(""), OutputString, ErrorString, new StringBuffer());
		System.out.println(unnamed.b.g("") + rc);
		System.out.println(unnamed.b.g("") + OutputString.toString());
		System.out.println(unnamed.b.g("") + ErrorString.toString());
		
		boolean removed = CifsManager.getInstance().removeHolder(unnamed.b.g(""), false);
		assertTrue(removed);
		
		h = CifsManager.getInstance().findHolder(unnamed.b.g(""));
		// After a successful removal, findHolder must return null for the same name.
		assertNull(h);
		
	}
}
