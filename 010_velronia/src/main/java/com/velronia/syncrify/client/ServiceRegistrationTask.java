/*
 * Runs start-up work chosen by OS category. Category zero only migrates legacy files. Category one
 * migrates the environment directory, registers the service when BaseSyncSource reports state 0,
 * and may spawn the status viewer. In every case it then clears the data-folder move flag and the
 * component's busy state.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.OsDetector;

import java.awt.Component;

class ServiceRegistrationTask implements Runnable {
	
	final SyncrifyClientSwing swing;
	private final Component component;
	
	ServiceRegistrationTask( SyncrifyClientSwing swing, Component component ) {
		this.swing = swing;
		this.component = component;		
	}
	
	@Override
	public void run() {
		if ( OsDetector.isCategoryZero() ) {
			
			DataDirectory.getInstance().migrateLegacyFiles();
			
		} else if ( OsDetector.isCategoryOne() ) {
			
			DataDirectory.getInstance().migrateEnvDir();
			
			if ( new BaseSyncSource().getState() == 0 ) {
				swing.registerServiceOnMac( false, swing.ppmRegisterServiceOnMac.getText() );
			}				
			
			swing.spawnStatusViewerIfNecessary();				
		}
  	  
		swing.haveToMoveDataFolderToSharedPath = false;

		FileUtil.setBusy( component, false );
	} 
}
