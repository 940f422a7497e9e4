package com.velronia.syncrify.client.syncribox;

import com.velronia.syncrify.client.BackupProfile;

/**
 * Looks up the saved backup profiles of this client by name. Written from its caller (SyncBoxUploader).
 */
public class ProfileRegistry {

	/** @return the saved profile of that name, loaded, or null when there is none */
	public static BackupProfile getProfile(String name) {
		if (name == null || !BackupProfile.profileExists(name)) {
			return null;
		}
		final BackupProfile profile = new BackupProfile(name);
		return profile.load() ? profile : null;
	}
}
