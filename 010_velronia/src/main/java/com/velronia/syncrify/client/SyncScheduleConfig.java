/*
 * Loads sync schedule settings from an XML configuration file and copies them onto a
 * ScheduleEntry. The constructor reads the file and records whether that worked. applySchedule
 * copies the four integer settings, so callers should check isConfigLoaded first.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.config.XmlConfigFile;

import unnamed.StringDecoder;

/**
 * Reads the sync schedule settings from a configuration file.
 *
 */
public class SyncScheduleConfig extends XmlConfigFile {

    private boolean configLoaded = false;

    private static final String DAYS_KEY        = "sync_days";
    private static final String SCHED_TYPE_KEY  = "sync_schedType";
    private static final String HOUR_KEY        = "sync_hour";
    private static final String MINUTE_KEY      = "sync_minute";

    boolean isConfigLoaded() {
        return configLoaded;
    }

    SyncScheduleConfig(String configPath) {
        // A null or empty path leaves configLoaded false without attempting a read or logging.
        if (configPath == null || configPath.length() == 0) {
            return;
        }
        // The path is resolved through FileUtil first. A failed read is logged and leaves the
        // object unloaded.
        if (! readConfig(FileUtil.resolvePath(configPath))) {
        	LoggingFW.log(40000, this, StringDecoder.decode(""));
        	return;
        }
        configLoaded = true;
    }

    /**
     * Apply configuration to the given schedule entry
     * @param scheduleEntry
     */
    public void applySchedule(ScheduleEntry scheduleEntry) {
    	// applySchedule does not consult configLoaded. The same fallback argument 0 is passed for
    	// all four keys.
    	scheduleEntry.setScheduleType (getEmbeddedNodeValueInt(SCHED_TYPE_KEY, 0));
        scheduleEntry.setHour         (getEmbeddedNodeValueInt(HOUR_KEY      , 0));
        scheduleEntry.setMinute       (getEmbeddedNodeValueInt(MINUTE_KEY    , 0));
        scheduleEntry.setDays         (getEmbeddedNodeValueInt(DAYS_KEY      , 0));
    }
}
