/*
 * Checks ShareSyncState as one share's upload log, kept per folder and file name. The test starts
 * the state, records updates, lists them by folder, reads the snapshot file and removes a record.
 * The finally block then undoes everything, even when an assertion fails.
 */
package com.velronia.syncrify.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import com.velronia.commons.util.FileUtils;

public class ShareSyncStateTest {

	@Test
	public void recordsUploadsPerFolderAndWritesSnapshot() throws Exception {
		// System.nanoTime makes the share name differ on each run, so a database folder left by an
		// earlier run is not picked up.
		ShareSyncState state = new ShareSyncState("test-share-" + System.nanoTime());
		File db = state.getDatabaseFolder();
		try {
			assertTrue(state.start());
			state.updateRecord("/a", "x.txt", ShareSyncState.FileActions.New, 10L, 3L, null);
			// Same folder and name as the line above, so the test expects this update to replace
			// that record, not add a second one.
			state.updateRecord("/a", "x.txt", ShareSyncState.FileActions.Updated, 20L, 4L, null);
			state.updateRecord("/b", "x.txt", ShareSyncState.FileActions.New, 30L, 5L, null);

			List<ExCFILES> a = state.listRecords("/a");
			assertEquals(1, a.size());
			assertEquals(Long.valueOf(20L), a.get(0).getLMD());
			assertEquals(Long.valueOf(4L), a.get(0).getSIZE());
			assertEquals("Updated", a.get(0).getACTION());
			assertTrue(state.listRecords("/none").isEmpty());

			File snapshot = state.getSnapshotFile();
			// Three updates touched two folder-and-name pairs, so the test expects two lines.
			assertEquals(2, Files.readAllLines(snapshot.toPath()).size());
			snapshot.delete();

			state.removeRecord("/a", "x.txt");
			assertTrue(state.listRecords("/a").isEmpty());
			assertEquals(1, state.listRecords("/b").size());
		} finally {
			// cleanup runs before the database folder is deleted. The parent is then removed only
			// if nothing else is left in it, since File.delete does not remove a folder that still
			// has files.
			state.cleanup();
			FileUtils.deleteRecursively(db);
			db.getParentFile().delete();
		}
	}
}
