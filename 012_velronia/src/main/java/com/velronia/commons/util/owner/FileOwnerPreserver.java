package com.velronia.commons.util.owner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.UserPrincipal;

/** Remembers the owner of a file (without following symbolic links) and
 * restores it on the same file later. */
public final class FileOwnerPreserver implements OwnerPreserver {
	private UserPrincipal owner = null;
	private File f = null;
	
	@Override
	public final boolean saveOwner(File f) throws IOException {
		Path p = f.toPath();
		// With NOFOLLOW_LINKS, a symbolic link's own owner is read, not its target's.
		owner = Files.getOwner(p, LinkOption.NOFOLLOW_LINKS);
		this.f = f;
		return true;
	}

	@Override
	public final boolean restoreOwner(File f) throws IOException {
		// Only the file given to the most recent saveOwner is restored; any other file returns
		// false and is left alone.
		if (!this.f.equals(f)) {
			return false;
		}
		
		if (owner != null) {
			Path p = f.toPath();
			Files.setOwner(p, owner);
			return true;
		}
		return false;
	}

}
