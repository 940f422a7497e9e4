/*
 * Acts as a lifecycle hook whose only work is in reset. When a boolean flag in the shared
 * AppConfig is true, it writes a configuration value and persists the configuration. Afterwards,
 * if the BackupManager singleton reports a license, it asks it to mirror its data directory. The
 * start, stop, flush and timeout callbacks do nothing.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.interfaces.Lifecycle;
import com.velronia.syncrify.backup.BackupManager;
import unnamed.StringDecoder;

/**
 * On reset, updates a configuration value when a flag is set and lets the
 * backup manager mirror its data directory when licensed.
 */
public class ConfigUpgradeListener implements Lifecycle {

    @Override
    public void flush() {
        // do Nothing
    }

    @Override
    public void stop() {
        // do Nothing
    }

    @Override
    public void start() {
        // do Nothing
    }

    @Override
    public void reset() {
        LoggingFW.log(20000, this, StringDecoder.xorDecode(""));
        
        if (AppConfig.getInstance().getBooleanValue(StringDecoder.xorDecode(""))) {
            try {
                LoggingFW.log(20000, this, StringDecoder.xorDecode(""));
                // A false result from setConfigValue is treated as the key not existing yet, so
                // the value is added with type code 4 instead; saveConfig runs in both cases.
                if (!AppConfig.getInstance().setConfigValue(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""))) {
                    AppConfig.getInstance().addConfigValue(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), (short) 4);
                }
                AppConfig.getInstance().saveConfig();
            } catch (InvalidInputException e) {
                LoggingFW.log(40000, this, e.getMessage());
            }
        }
        
        if (BackupManager.getInstance().isLicensed()) {
            BackupManager.getInstance().mirrorDataDirectory2();
        }
    }

    @Override
    public void setTimeout(int timeoutInMinutes) {
        // Do Nothing
    }
}
