/*
 * Shows statistics for one tree item through its owning display. When the item is expanded, the
 * statistics are built from the given nodes and stored on the item's node. Otherwise a placeholder
 * is shown, and nothing is stored.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.SyncStats;

import java.util.List;

import javafx.scene.control.TreeItem;

class ErrorDisplayTreeUpdate implements Runnable {
	final ErrorDisplay owner;
	private final TreeItem item;
	private final boolean expand;
	private final List nodes;


	@Override
	public void run() {
		// This cast assumes that any non-null item value is a FileNode; an item without a value or
		// file is skipped silently.
		if (item.getValue() == null || ((FileNode)item.getValue()).getFile() == null) {
			// Nothing to show for this node
		} else {
			SyncStats newStats = null;
			if (expand) {
				newStats = owner.buildStats(item, nodes);
				((FileNode)item.getValue()).setStats(newStats);
			} else {
		    // The placeholder statistics are shown but never stored on the node, so collapsing
		    // keeps any earlier stats.
		    newStats = new SyncStats(null, null, false);
		    newStats.placeholder = true;
			}
			owner.showStats(newStats, ((FileNode)item.getValue()).getPath());
		}
	}
	
	ErrorDisplayTreeUpdate(ErrorDisplay _owner, TreeItem _item, boolean _expand, List _nodes) {
		owner   = _owner;
		item    = _item;
		expand  = _expand;
		nodes   = _nodes;
	}
}
