/*
 * Maps an integer type code to a newly created plugin through one shared factory that getInstance
 * creates on first use. The codes are 1 SqlServerPlugin, 2 PrePostPlugin, 3 MysqlDumpPlugin, 4
 * ExchangeBackupPlugin and 5 BareMetalPlugin.
 */
package com.velronia.syncrify.client.plugin;

import com.velronia.syncrify.client.plugin.baremetal.BareMetalPlugin;
import com.velronia.syncrify.client.plugin.exchange.ExchangeBackupPlugin;
import com.velronia.syncrify.client.plugin.mysql.MysqlDumpPlugin;
import com.velronia.syncrify.client.plugin.prepost.PrePostPlugin;
import com.velronia.syncrify.client.plugin.sqlserver.SqlServerPlugin;

public class PluginFactory {
	private static PluginFactory instance = null;
	
	public static PluginFactory getInstance() {
		if (instance == null) {
			instance = new PluginFactory();
		}
		return instance;
	}

	private PluginFactory() {
	}
	public BackupPlugin createPlugin(int type) {
		if (type == 1) {
			return new SqlServerPlugin();
		} else if (type == 2) {
			return new PrePostPlugin();
		} else if (type == 3) {
			return new MysqlDumpPlugin();
		} else if (type == 4) {
			return new ExchangeBackupPlugin();
		} else if (type == 5) {
			return new BareMetalPlugin();
		} else {
			// Any other code, including 0 and negative values, yields null, so callers have to
			// check the result.
			return null;
		}
	}
}
