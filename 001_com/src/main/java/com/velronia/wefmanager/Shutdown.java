/*
 * Runnable that tears down persistence: it shuts down the database server manager and calls
 * checkConnection on the embedded database, each only if its singleton exists, then logs.
 */
package com.velronia.wefmanager;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.DerbyServerManager;
import com.velronia.wefmanager.db.EmbeddedDatabase;

public class Shutdown implements Runnable{

	@Override
	public void run(){
				
		DerbyServerManager derbyServerManager = DerbyServerManager.getInstance();
		if( derbyServerManager != null ){
			derbyServerManager.shutdown();
		}
		
		EmbeddedDatabase ed = EmbeddedDatabase.getInstance();
		if( ed != null ){
			ed.checkConnection();
		}
		
		LoggingFW.log( 20000, this, unnamed.I.C(""));
	}
}
