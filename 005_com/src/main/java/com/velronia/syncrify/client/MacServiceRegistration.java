package com.velronia.syncrify.client;

/**
 * The second launchd agent of the client on a Mac, the one that runs the scheduled backups of the shell's profiles.
 * Written from its callers (the main window's service menu).
 */
public class MacServiceRegistration extends ConfirmDialog {

	@Override
	protected String getLabel() {
		return unnamed.StringDecoder.xorDecode("");
	}

	/** Installs the agent, or removes it */
	public void updateRegistration(boolean remove) {
		configureService(remove);
	}
}
