/*
 * Runnable that stops the Derby server through DerbyServerControl, then calls testConnection on
 * DerbyServerManager, then writes a log entry; each singleton is skipped when getInstance returns
 * null.
 */
package com.velronia.wefmanager;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.DerbyServerControl;
import com.velronia.wefmanager.db.DerbyServerManager;

import unnamed.StringDecoder;

public class Shutdown implements Runnable {
	@Override
	public void run() {
		DerbyServerControl c = DerbyServerControl.getInstance();
		if ( c != null ) { c.shutdown(); }
		DerbyServerManager s = DerbyServerManager.getInstance();
		if ( s != null ) { s.testConnection(); }
		LoggingFW.log ( 20000, this, StringDecoder.decode("") );
	}
}
