package com.velronia.commons.util;

import junit.framework.TestCase;

public class ServerPropertiesEditorTest extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Depends on config/server.properties setting skip.downloading.cloud.jars to true, since load
	 * must overwrite the value set beforehand. reload returns false because the file is unchanged
	 * since load.
	 */
	public void testReload() {
		ServerPropertiesEditor sp = new ServerPropertiesEditor();
		System.setProperty("skip.downloading.cloud.jars", "ABCD");
		
		sp.load();
		
		System.setProperty("missing.in.action", "one");
		assertFalse(sp.reload());
		
		assertEquals("one", System.getProperty("missing.in.action"));
		assertEquals("true", System.getProperty("skip.downloading.cloud.jars"));
		System.out.println("Last read: " + sp.getLastRead());
	}

	/**
	 * setProperty writes to the real config file, so "Jordan" stays in it afterwards. The last
	 * check expects that file to define mail.smtp.localhost.
	 */
	public void testGetProperty() {
		ServerPropertiesEditor sEditor = new ServerPropertiesEditor();
		sEditor.load();
		
		// Get a value for non existing property. Should return null
		String answer = sEditor.getProperty("InvalidProperty");
		assertNull(answer);
		
		// First set a property, then read it back 
		sEditor.setProperty("Jordan", "Blake", true);
		
		answer = sEditor.getProperty("Jordan");
		assertEquals("Blake", answer);
		
		// Read a value that was already set in the file
		answer = System.getProperty("mail.smtp.localhost");
		assertEquals("mailhost.example", answer);
	}
}
