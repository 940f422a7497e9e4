package com.velronia.wefmanager.auth;

import com.velronia.sradef.util.SessionListenerRegistry;
import com.velronia.wefmanager.session.SessionPaths;

import java.io.File;
import java.io.FilenameFilter;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * This implements HttpSessionListener and will be registered for SessionCreated and SessionDestroyed events.
 * 
 * whenever a session is destroyed, we shall delete all persisted files belonging to that session.
 */
public class SessionCleaner implements HttpSessionListener {

	private static SessionCleaner instance = null;

	private SessionCleaner() {
		SessionListenerRegistry.getInstance().addListener(this);
	}
	
	private void delFilesForSession(HttpSessionEvent evt) {
		final String sessionId = evt.getSession().getId();
		File dir = new File(SessionPaths.PERSISTED_FILES_DIR);
		if (! (dir.exists() && dir.isDirectory())) {
			return;
		}

		// files of a session start with its id
		File[] children = dir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File _dir, String _name) {
				if (_name != null && _name.startsWith(sessionId)) {
					return true;
				}
				return false;
			}
		});
		
		if (children == null) {
			return;
		}
		
		for (int i = 0; i < children.length; i++) {
			children[i].delete();
		}
	}

	@Override
	public void sessionCreated(HttpSessionEvent arg0) {
		// not required
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent evt) {
		delFilesForSession(evt);
	}

	public static SessionCleaner getInstance() {
		if (instance == null) {
			instance = new SessionCleaner();
		}
		return instance;
	}
}
