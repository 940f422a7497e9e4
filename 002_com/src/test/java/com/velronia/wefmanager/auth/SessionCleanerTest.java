/*
 * Checks that ending a session through DefaultSessionListener deletes the temp files whose names
 * start with that session's ID and leaves other files alone.
 */
package com.velronia.wefmanager.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velronia.relay.mock.MockHttpSession;
import com.velronia.sradef.util.DefaultSessionListener;

import java.io.File;

import javax.servlet.http.HttpSessionEvent;

import org.junit.Test;

public class SessionCleanerTest {

	/** A session that ends through the web application's listener takes its persisted files along, no others. */
	@Test
	public void endedSessionLosesItsFiles() throws Exception {
		// The cleaner singleton is obtained before the session ends, so it exists when the
		// listener's sessionDestroyed runs.
		SessionCleaner.getInstance();
		MockHttpSession session = new MockHttpSession();
		// createTempFile puts the prefix at the start of the name, so this file's name begins with
		// the session ID and the other file's name does not.
		File own = File.createTempFile(session.getId(), ".part");
		File other = File.createTempFile("other", ".part");
		try {
			new DefaultSessionListener().sessionDestroyed(new HttpSessionEvent(session));
			assertFalse(own.exists());
			assertTrue(other.exists());
		} finally {
			// Both files are deleted here too, so nothing is left behind when an assertion fails.
			own.delete();
			other.delete();
		}
	}
}
