package com.velronia.commons.util.owner;

import java.io.File;

/** No-op implementation that neither saves nor restores the owner. */
public final class NoOpOwnerPreserver implements OwnerPreserver {

	@Override
	public final boolean saveOwner(File f) {
		// Always false, so callers can tell that no owner was saved.
		return false;
	}

	@Override
	public final boolean restoreOwner(File f) {
		// Always false: nothing was saved, so nothing is restored.
		return false;
	}

}
