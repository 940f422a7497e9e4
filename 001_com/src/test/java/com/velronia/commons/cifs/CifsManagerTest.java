/*
 * Exercises the CifsManager singleton against the default config file: it checks a preloaded
 * holder and its built arguments, adds a holder, saves and reloads, checks the joined command,
 * runs the mount and removes the holder. It needs that config file with a matching entry and a
 * runnable mount command, so the outcome depends on the machine.
 */
package com.velronia.commons.cifs;

import com.velronia.commons.util.FileUtil;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class CifsManagerTest extends TestCase {

	/**
	 * @see junit.framework.TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * @see junit.framework.TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testHolderLifecycle() {
		
		// A null path keeps the default config path. Only the first initialize in this JVM creates
		// the instance.
		CifsManager.initialize( null );
		CifsHolder sharedHolder = CifsManager.getInstance().findHolder( StringDecoder.decode("") ); //$NON-NLS-1$
		assertNotNull( sharedHolder );
		assertEquals( sharedHolder.getActualCommand(), StringDecoder.decode("") ); //$NON-NLS-1$
		assertEquals( sharedHolder.getFriendlyName(), StringDecoder.decode("") ); //$NON-NLS-1$
		assertEquals( sharedHolder.getHostName(), StringDecoder.decode("") ); //$NON-NLS-1$
		assertEquals( sharedHolder.getMountToPath(), StringDecoder.decode("") ); //$NON-NLS-1$
		assertEquals( sharedHolder.getUserID(), StringDecoder.decode("") ); //$NON-NLS-1$
		assertEquals( sharedHolder.getPassword(), "" ); //$NON-NLS-1$
				
		String[] args = null;
		assertNotNull( args = CifsManager.getInstance().buildMountArgs( StringDecoder.decode("") ) ); //$NON-NLS-1$
		// The expected count depends on whether the config entry has an actualCommand, which is
		// tokenized, or falls through to the platform builder.
		assertEquals( 2, args.length );
		assertEquals( StringDecoder.decode("") , args[0] ); //$NON-NLS-1$
		assertEquals( StringDecoder.decode("") , args[1] ); //$NON-NLS-1$

		// Create a new CifsHolder and load it, only set the required attributes
		CifsManager.getInstance().addOrUpdateHolder( 
			StringDecoder.decode(""), //$NON-NLS-1$
			StringDecoder.decode(""), //$NON-NLS-1$
			StringDecoder.decode(""), //$NON-NLS-1$
			StringDecoder.decode(""), //$NON-NLS-1$
			StringDecoder.decode("") //$NON-NLS-1$
			);
		
		// set the file system type
		CifsHolder holder = CifsManager.getInstance().findHolder( StringDecoder.decode("") ); //$NON-NLS-1$
		// findHolder returns the stored reference, so setting the file system type below changes
		// the manager's own entry; addOrUpdateHolder has already saved once.
		assertNotNull( holder );
		holder.setFileSystemType( StringDecoder.decode("") ); //$NON-NLS-1$

		// store and reload
		CifsManager.getInstance().saveConfig();
		// reload clears the list and creates new holder objects, so the assertions below read the
		// earlier holder instance.
		CifsManager.getInstance().reload();

		assertEquals( holder.getFriendlyName(), StringDecoder.decode("") ); //$NON-NLS-1$
		assertEquals( holder.getHostName(), StringDecoder.decode("") ); //$NON-NLS-1$
		assertEquals( holder.getMountToPath(), StringDecoder.decode("") ); //$NON-NLS-1$
		assertEquals( holder.getUserID(), StringDecoder.decode("") ); //$NON-NLS-1$
		assertEquals( holder.getPassword(), StringDecoder.decode("") ); //$NON-NLS-1$
		assertEquals( holder.getFileSystemType(), StringDecoder.decode("") ); //$NON-NLS-1$
		
		args = CifsManager.getInstance().buildMountArgs( StringDecoder.decode("") ); //$NON-NLS-1$
		
		String cmd = FileUtil.join( args, StringDecoder.decode("") ); //$NON-NLS-1$
		assertEquals( StringDecoder.decode("") , cmd ); //$NON-NLS-1$

		StringBuffer buffOut = new StringBuffer();
		StringBuffer buffErr = new StringBuffer();
		
		// This launches the real external command. Its exit code and output are only printed, so a
		// failed mount does not fail the test.
		int n = CifsManager.getInstance().runMount( StringDecoder.decode("") , buffOut, buffErr, new StringBuffer() ); //$NON-NLS-1$
		
		System.out.println( new StringBuilder( StringDecoder.decode("") ).append( n ).toString() ); //$NON-NLS-1$
		System.out.println( new StringBuilder( StringDecoder.decode("") ).append( buffOut.toString() ).toString() ); //$NON-NLS-1$
		System.out.println( new StringBuilder( StringDecoder.decode("") ).append( buffErr.toString() ).toString() ); //$NON-NLS-1$
				
		// remove		
		assertTrue( CifsManager.getInstance().removeHolder( StringDecoder.decode("") , false ) ); //$NON-NLS-1$
		// With false, removeHolder skips the command branch; afterwards findHolder must no longer
		// find the name.
		assertNull( holder = CifsManager.getInstance().findHolder( StringDecoder.decode("") ) ); //$NON-NLS-1$
		
	}
}
