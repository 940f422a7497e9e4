/*
 * Exercises the CifsManager singleton against the default configuration file. It reads a stored
 * entry and checks that a stored command line replaces the built one. It then adds, saves and
 * reloads a new entry, builds and runs its mount command, and removes it without unmounting. It
 * depends on the file holding an entry named MyFirst with the asserted values, and on a working
 * directory in which the relative default path resolves.
 */
package com.velronia.commons.cifs;

import com.velronia.commons.util.TGlob;

import junit.framework.TestCase;

public class CifsManagerTest extends TestCase {
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	public void testRead() {
		
		// Passing null keeps the default config path. The instance is created once per JVM, so a
		// manager built earlier keeps its own path.
		CifsManager.getInstance(null);
		CifsInfoHolder holder = CifsManager.getInstance().getHolder("MyFirst");
		assertNotNull(holder);
		assertEquals(holder.getActualCommand(), "Actual Command");
		assertEquals(holder.getFriendlyName(), "MyFirst");
		assertEquals(holder.getHostName(), "\\\\azure.microsoft.com\\SharedPath");
		assertEquals(holder.getMountToPath(), "Y:");
		assertEquals(holder.getUserID(), "asdf");
		assertEquals(holder.getPassword(), "password");
		
		String[] commands = CifsManager.getInstance().createMountCommands("MyFirst");
		assertNotNull(commands);
		assertEquals(2, commands.length);
		assertEquals("Actual", commands[0]);
		assertEquals("Command", commands[1]);
		
		// Now add a holder and test if it gets created correctly
		CifsManager.getInstance().addCifs("MySecond", "\\\\s3.amazon.com\\MySharedPath", "myuser", "drowssap", "Q:");
		holder = CifsManager.getInstance().getHolder("MySecond");
		assertNotNull(holder);
		
		holder.setFileSystemType("cifs");

		CifsManager.getInstance().save();
		CifsManager.getInstance().reload();

		// holder still refers to the object fetched before reload, so these checks read that
		// object rather than the entry read back from the file.
		assertEquals(holder.getFriendlyName(), "MySecond");
		assertEquals(holder.getHostName(), "\\\\s3.amazon.com\\MySharedPath");
		assertEquals(holder.getMountToPath(), "Q:");
		assertEquals(holder.getUserID(), "myuser");
		assertEquals(holder.getPassword(), "drowssap");
		assertEquals(holder.getFileSystemType(), "cifs");
		
		commands = CifsManager.getInstance().createMountCommands("MySecond");
		final String actual = TGlob.arrayToStr(commands, " ");	
		final String expected = "net use Q: \\\\s3.amazon.com\\MySharedPath /u:myuser drowssap";
		assertEquals(expected, actual);

		final StringBuffer stdoutString = new StringBuffer();
		final StringBuffer stderrString = new StringBuffer();
		final int retCode = CifsManager.getInstance().mount("MySecond", stdoutString, stderrString, new StringBuffer());
		System.out.println("RetCode: " + retCode);
		System.out.println("StdOut : " + stdoutString.toString());
		System.out.println("StdErr : " + stderrString.toString());
		assertTrue(CifsManager.getInstance().removeHolder("MySecond", false)); // Don't unmount.
		holder = CifsManager.getInstance().getHolder("MySecond");
		assertNull(holder);
		
	}
}
