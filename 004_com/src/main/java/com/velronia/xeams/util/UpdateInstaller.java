package com.velronia.xeams.util;

import com.velronia.xeams.ServerStarter;

/**
 * Installs a downloaded update (written from its caller, the reports manager's automatic update). UpdateManager
 * downloads the update into the patches folder, and the starter copies what stands there into place before it
 * launches the server; so installing is restarting the server.
 */
public class UpdateInstaller {
	private static UpdateInstaller instance = null;

	public static synchronized UpdateInstaller getInstance() {
		if (instance == null) {
			instance = new UpdateInstaller();
		}
		return instance;
	}

	/** Restarts the server with the given pass, as the restart command does. */
	public void install(String pass) {
		ServerStarter.getInstance().restartServer(pass);
	}
}
