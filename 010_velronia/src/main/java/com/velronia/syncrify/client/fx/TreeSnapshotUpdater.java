/*
 * Refreshes the snapshot view for one tree item whose value is a FileNode2 with an entry; other
 * items are ignored. With rescan, the controller builds a snapshot from the item and list and
 * stores it on the node; otherwise an empty snapshot marked changed is shown.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.FolderSnapshot;

import java.util.List;

import javafx.scene.control.TreeItem;

class TreeSnapshotUpdater implements Runnable {
    private final boolean rescan;
    private final TreeItem item;
    private final List items;

    final MainController owner;

    TreeSnapshotUpdater(MainController oa, TreeItem item, boolean rescan, List items) {
        this.owner = oa;
        this.item = item;
        this.rescan = rescan;
        this.items = items;
    }

    public @Override void run() {
        if (this.item.getValue() == null) {
            return;
        }
        if ((((FileNode2)this.item.getValue()).getEntry()) == null) {
            return;
        }
        FolderSnapshot fsp;
        if (this.rescan) {
            fsp = this.owner.buildSnapshot(this.item, this.items);
            ((FileNode2)this.item.getValue()).setSnapshot(fsp);
        } else {
            // This placeholder is not stored on the node, so the node keeps its previous snapshot.
            fsp = new FolderSnapshot(null, null, false);
            fsp.changed = true;
        }

        this.owner.showSnapshot(fsp, ((FileNode2)this.item.getValue()).getLocation());
    }
}
