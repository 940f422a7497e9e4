package com.velronia.syncrify.client;

import org.junit.Assert;
import org.junit.Test;

/**
 * The progress the client reports to the tray monitor: the share of the finished stages plus the
 * current stage's share of files, and -1 for clients too old to report or while reporting is off.
 */
public class ClientStatusManagerTest {

	@Test
	public void progressSpansStages() {
		ClientStatusManager m = ClientStatusManager.getInstance();
		m.setClientVersion(565);
		m.activate(true, false);
		m.setStageCount(3);
		m.setCurrentStage(2);
		m.setTotalCount(80);
		m.setCompletedCount(20);
		Assert.assertEquals(25, m.computeProgress(true));
		Assert.assertEquals(41, m.computeProgress(false));

		m.setClientVersion(500);
		Assert.assertEquals(-1, m.computeProgress(false));
	}
}
