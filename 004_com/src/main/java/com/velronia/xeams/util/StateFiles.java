package com.velronia.xeams.util;

import com.velronia.xeams.config.AppConfig;
import unnamed.StringDecoder;

/**
 * The server's state file, which a diagnostic command deletes before it restarts the server (written from
 * {@code diagnostics.CommandHandler}'s calls). The file lies in the config folder; its name is a hidden string.
 */
public class StateFiles {

	public static String getStateFilePath() {
		return AppConfig.getConfigPath() + StringDecoder.decode("");
	}
}
