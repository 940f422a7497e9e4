/*
 * Collects word-list updates for Bayesian databases on the cluster master. On each scheduler run,
 * it serializes every accumulated WordList and sends it to the slaves through MasterFacade.
 * recordUpdate feeds text into a PendingUpdate held per id and plain flag in a shared Hashtable.
 * runScheduledTask swaps in a fresh empty list before sending the old one. The single instance
 * registers itself with the TaskScheduler only when the configuration reports a master node.
 */
package com.velronia.xeams.rulesengine.bayesian;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.remote.MasterFacade;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import unnamed.StringDecoder;

/**
 * Called by the Master to keep track of updates to Bayesian databases and to
 * push the updates to the slave nodes.
 * 
 */
public class BayesianUpdateManager implements ScheduledTask {
	/**
	 * Keyed by keyFor(id, plain). Entries are added but never removed, so each key is sent again
	 * on every later run, even when no text arrived in between.
	 */
	private Hashtable pendingUpdates = new Hashtable();

	private static BayesianUpdateManager instance;

	/**
	 * @see com.velronia.commons.util.scheduler.ScheduledTask#getScheduledTaskName()
	 */
	@Override
	public String getScheduledTaskName() {
		return StringDecoder.decode("\u72a3\u229f\u67ee\u21bb");
	}

	/**
	 * @see com.velronia.commons.util.scheduler.ScheduledTask#runScheduledTask(boolean)
	 */
	@Override
	public void runScheduledTask(final boolean isPaused) {
		// While paused, nothing is sent and recorded text keeps accumulating in the current lists.
		if (isPaused) {
			return;
		}

		for (final Enumeration enu = pendingUpdates.elements(); enu.hasMoreElements();) {
			final PendingUpdate pup = (PendingUpdate) enu.nextElement();
			final WordList wl = pup.words;
			// wl still points at the old list, so the batch sent below is the one filled before
			// this call, and later recordUpdate calls land in the new list.
			pup.refresh();
			try {
				final byte[] bytes = TGlob.serializeObjectToBytes(true, wl);
				MasterFacade.getInstance().sendBayesianUpdateToSlaves(bytes, pup.id, pup.plain, -1, -1);
			} catch (final IOException e) {
				// the word list has already been reset, so this batch is dropped
			}
		}
	}

	private BayesianUpdateManager() {
		if (AppConfig.getInstance().isClusterMasterOld()) {
			TaskScheduler.getInstance().addTask(this);
		}
	}

	private String keyFor(final int id, final boolean plain) {
		return plain ? "" + id : StringDecoder.decode("\u5a73\ue360\u5bd8") + id;
	}

	public void recordUpdate(final int id, final boolean plain, final String text) {
		if (!AppConfig.getInstance().isClusterMasterOld()) {
			LoggingFW.log(40000, this, StringDecoder.decode("\u72af\u7609\u629e\u635a\u629a\u646d\u6501\u66ef\u64ac\u647f\u6373\u646b\u53e8\u30a1\u64e3\u6577\u733a\u68ea\u6369\u557a\ue081\u53e6\u6519\u6562\u651e\u63e3\u691f\u7821\u6ba8\u4f7a\ue317"));
			return;
		}
		PendingUpdate pup = (PendingUpdate) pendingUpdates.get(keyFor(id, plain));
		if (pup == null) {
			pup = new PendingUpdate(id, plain);
		}
		pup.words.updateDatabase(text);
		// Stores a newly created entry; for an existing one it puts back the same object.
		pendingUpdates.put(keyFor(id, plain), pup);
	}

	public static BayesianUpdateManager getInstance() {
		if (instance == null) {
			instance = new BayesianUpdateManager();
		}
		return instance;
	}

	private static class PendingUpdate {
		int id;
		boolean plain;
		WordList words;
		long timestamp;

		PendingUpdate(final int id, final boolean plain) {
			this.id = id;
			this.plain = plain;
			this.refresh();
		}

		void refresh() {
			words = new WordList(id, plain);
			this.timestamp = System.currentTimeMillis();
		}
	}
}
