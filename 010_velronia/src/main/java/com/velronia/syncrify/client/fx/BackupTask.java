/*
 * Wraps one backup run as a Runnable: the constructor captures the controller, file, target,
 * source and two flags, and run hands them to the controller's runBackup. Any Throwable from the
 * run is logged with the counter state prefix instead of propagating, so the follow-up check still
 * runs.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.CounterState;
import com.velronia.syncrify.client.SyncSource;

import java.io.File;

import unnamed.StringDecoder;

class BackupTask implements Runnable {
    private final boolean keepExisting;
    private final boolean forceFull;
    private final File target;
    private final File file;
    private final SyncSource source;
    final MainController owner;

    @Override
    public void run() {
        // Start time taken before the backup so finishedSince can compare it with the source's
        // last run time afterwards.
        long millis = System.currentTimeMillis();
        try {
            this.owner.runBackup(this.file, this.target, this.keepExisting, this.source, this.forceFull);
        } catch (Throwable acee) {
            LoggingFW.log(40000, this, CounterState.getInstance().getValueString() + acee.getMessage(), acee);
        } 
        // The extra message needs a mode selector index above 0 and a source run finished since
        // millis; index 0 never logs it.
        if (this.owner.modeSelector.getSelectionModel().getSelectedIndex() > 0 && 
                SyncSource.finishedSince(millis, this.source.getLastRunTime())) {
            LoggingFW.log(20000, this, CounterState.getInstance().getValueString() + StringDecoder.decode(""));
        }
    }
    
    BackupTask(MainController oa, File file, File target, boolean keepExisting, SyncSource source, boolean forceFull) {
        this.owner = oa;
        this.file = file;
        this.target = target;
        this.keepExisting = keepExisting;
        this.source = source;
        this.forceFull = forceFull;
    }
}
