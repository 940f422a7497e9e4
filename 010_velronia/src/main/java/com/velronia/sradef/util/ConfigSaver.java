/*
 * Writes two fixed entries into the shared AppConfig singleton and then persists it, reporting the
 * outcome as the Persistable boolean.
 */
package com.velronia.sradef.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.sradef.config.AppConfig;

import unnamed.StringDecoder;

public class ConfigSaver implements Persistable { 

	public boolean save() {
		try {
			AppConfig.getInstance().setConfigValue( "", "" ); //$NON-NLS-1$
			AppConfig.getInstance().setConfigValue( StringDecoder.L(""), ""); //$NON-NLS-1$
			AppConfig.getInstance().saveConfig();
			return true;
			} 
		catch (InvalidInputException e) { return false; }
		}
	}
