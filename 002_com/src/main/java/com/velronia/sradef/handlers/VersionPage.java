/*
 * Forwards using the installer's current version, converted to a string, as the target.
 */
package com.velronia.sradef.handlers;

import com.velronia.sradef.auth.RequestHandler;
import com.velronia.sradef.backup.ArchiveInstaller;

/**
 * This reports the current version.
 */
public class VersionPage extends RequestHandler {

	@Override
	public boolean process() {
		forwardTo(""+ ArchiveInstaller.getInstance().getCurrentVersion());
		return true;
	}

}
