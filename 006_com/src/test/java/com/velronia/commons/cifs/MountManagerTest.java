/*
 * Walks the MountManager singleton through one lifecycle. Steps: initialise, read an entry
 * expected to exist already, split a command, add an entry under the same name, write and reload,
 * run a command, then remove the entry. Every step shares the singleton's state, so the order
 * inside the method matters.
 */
package com.velronia.commons.cifs;

import com.velronia.commons.util.FileUtils;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class MountManagerTest extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}


	public void testMountOperations() {
		final String frName = StringDecoder.decode("");
		final String hostname = StringDecoder.decode("");
		final String mountToPath = StringDecoder.decode("");
		final String userId = StringDecoder.decode("");
		final String password = StringDecoder.decode("");
		final String fsType = StringDecoder.decode("");
		String cmdToExecute = StringDecoder.decode("");
		
		// Initialize and get the singleton instance
		MountManager.initialize(null);
		// Expects an entry for frName straight after initialize(null), before addMountConfig is
		// called.
		MountConfig mc = MountManager.getInstance().getMountConfig(frName);
		
		assertNotNull( mc );
		assertEquals( mc.getActualCommand(), StringDecoder.decode("") );
		assertEquals( mc.getFriendlyName() , StringDecoder.decode("") );
		assertEquals( mc.getHostName()     , StringDecoder.decode("") );
		assertEquals( mc.getMountToPath()  , StringDecoder.decode("") );
		assertEquals( mc.getUserID()       , StringDecoder.decode("") );
		assertEquals( mc.getPassword()     , "" );
		
		// The resolved command must come back as exactly two parts.
		String [] cmdRet = MountManager.getInstance().resolveCommand(StringDecoder.decode(""));
		assertNotNull(cmdRet);
		assertEquals(2, cmdRet.length);
		assertEquals(StringDecoder.decode(""), cmdRet[0]);
		assertEquals(StringDecoder.decode(""), cmdRet[1]);
		
		// Add a configuration 
		MountManager.getInstance().addMountConfig(frName, hostname, mountToPath, userId, password);
		
		// Fetched again after the add; the checks after the reload use this same reference, not a
		// freshly fetched one.
		mc = MountManager.getInstance().getMountConfig( frName);
		assertNotNull( mc );
		
		// Set the config related to fsType 
		mc.setFileSystemType( fsType);
		
		
		// Write the config to a file and read it back
		MountManager.getInstance().writeMountConfigs();
		MountManager.getInstance().loadMountConfigs();
		
		assertEquals( mc.getFriendlyName() , frName   );
		assertEquals( mc.getHostName()     , hostname );
		assertEquals( mc.getMountToPath()  , mountToPath );
		assertEquals( mc.getUserID()       , userId   );
		assertEquals( mc.getPassword()     , password );
		assertEquals( mc.getFileSystemType() , fsType );
		
		cmdRet = MountManager.getInstance().resolveCommand(cmdToExecute);
		// Joining the resolved parts must give back the original command text.
		assertEquals(cmdToExecute, FileUtils.join(cmdRet, StringDecoder.decode("")));
		
		StringBuffer sbStdout = new StringBuffer();
		StringBuffer sbStderr = new StringBuffer();
		StringBuffer sbCommand = new StringBuffer();
		int iRet;
		cmdToExecute = StringDecoder.decode("");
		// Fills the three buffers and returns an int. The test only prints the result and asserts
		// nothing about it.
		iRet = MountManager.getInstance().executeCommand(cmdToExecute, sbStdout, sbStderr, sbCommand);
		System.out.println(StringDecoder.decode("")+iRet);
		System.out.println(StringDecoder.decode("")+sbStdout.toString());
		System.out.println(StringDecoder.decode("")+sbStderr.toString());

		// Removal must report true, and afterwards the name must no longer resolve to a config.
		assertTrue( MountManager.getInstance().removeMountConfig(frName, false) );
		mc   = MountManager.getInstance().getMountConfig(frName);
		assertNull( mc );
		
	}


}
