/*
 * Turns a numeric plugin type code into a new plugin object, through a single factory instance
 * created on first use.
 */
package com.velronia.syncrify.client.plugin;

import com.velronia.syncrify.client.plugin.baremetal.BareMetalPlugin;
import com.velronia.syncrify.client.plugin.exchange.ExchangeSyncPlugin;
import com.velronia.syncrify.client.plugin.mysql.MysqlBackupPlugin;
import com.velronia.syncrify.client.plugin.prepost.PrePostPlugin;
import com.velronia.syncrify.client.plugin.sqlserver.SqlServerPlugin;

public class PluginFactory {

	private static PluginFactory instance = null;
		
 	/**
 	 * Creates the instance on the first call and returns the same one afterwards.
 	 */
 	public static PluginFactory getInstance() { 
 		if (instance == null ) {
 			instance = new PluginFactory ();
 		}
 		return instance;
 	}
 	/**
 	 * Codes 1 to 5 each give a new instance of one plugin class, e.g. 3 gives a MysqlBackupPlugin;
 	 * any other code returns null, so callers must check the result.
 	 */
 	public BackupPlugin createPlugin( int pluginType) {
 		BackupPlugin plugin = null;

		if (pluginType == 1 ) {
			plugin = new SqlServerPlugin();
		} else if ( pluginType == 2) {
			plugin = new PrePostPlugin();
 		} else if ( pluginType == 3 ) {
 			plugin = new MysqlBackupPlugin();
		} else if ( pluginType == 4) {
			plugin = new ExchangeSyncPlugin();
		} else if ( pluginType == 5 ) {			 
			plugin = new BareMetalPlugin();
		}
		return plugin;
 	}
 	/**
 	 * Private so that getInstance is the only way to obtain a factory.
 	 */
 	private PluginFactory() {		
 	}
 }
