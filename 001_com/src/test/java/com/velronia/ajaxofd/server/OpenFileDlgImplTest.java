/*
 * Builds a temporary folder with two subfolders and three files and lists it through
 * OpenFileDlgImpl. It then installs a permission manager on the FolderManager singleton that
 * refuses that folder, and checks that both listings turn null. The singleton is shared, so the
 * default manager is put back in finally whatever happens.
 */
package com.velronia.ajaxofd.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Lists a folder through the open-file dialog's RPC service, as the GWT servlet "openfiledlg" does
 * for a remote client.
 */
public class OpenFileDlgImplTest {

	@Test
	public void listsFoldersAndFilesOfAFolderUnlessThePermissionManagerRefuses() throws Exception {
		File dir = Files.createTempDirectory("ofd").toFile();
		new File(dir, "beta").mkdir();
		new File(dir, "Alpha").mkdir();
		Files.write(new File(dir, "notes.txt").toPath(), "x".getBytes("UTF-8"));
		Files.write(new File(dir, "B.log").toPath(), "y".getBytes("UTF-8"));
		Files.write(new File(dir, "a.txt").toPath(), "z".getBytes("UTF-8"));

		OpenFileDlgImpl service = new OpenFileDlgImpl();
		// Names come back sorted without regard to case ("Alpha" before "beta", "a.txt" before
		// "B.log"), and each listing holds only its own kind of entry.
		assertArrayEquals(new String[] {"Alpha", "beta"}, service.getFolderNames(dir.getPath()));
		assertArrayEquals(new String[] {"a.txt", "B.log", "notes.txt"}, service.getFileNames(dir.getPath(), null));
		// A null pattern lists every file, while the pattern is a regular expression matched
		// against the name, so the txt pattern drops B.log.
		assertArrayEquals(new String[] {"a.txt", "notes.txt"}, service.getFileNames(dir.getPath(), ".*\\.txt"));
		// A path that does not exist yields null rather than an empty array.
		assertNull(service.getFolderNames(new File(dir, "missing").getPath()));

		// The lambda refuses only the temporary folder itself, compared as a path string.
		FolderManager.getInstance().setPermissionManager((request, folder) -> !folder.equals(dir.getPath()));
		try {
			assertNull(service.getFolderNames(dir.getPath()));
			assertNull(service.getFileNames(dir.getPath(), null));
		} finally {
			FolderManager.getInstance().setPermissionManager(new DefaultPermissionManager());
		}
	}
}
