/*
 * On a save event of type 1, a cluster master with bit 0x02 of its sync setting set pushes tasks
 * to the cluster.
 */
package com.velronia.xeams.util;

import com.velronia.commons.contract.FileSaveListener;
import com.velronia.xeams.cluster.ClusterManager;
import com.velronia.xeams.config.AppConfig;

import unnamed.StringDecoder;

import java.io.File;

public class ClusterSaveListener implements FileSaveListener {

	@Override
	public void aWatchFileSaved(File file, int type) {

		// The mask tests only bit 0x02, so a setting of 3 passes and 1 does not.
		if (type == 1 &&
			ClusterManager.getInstance().getRole() == ClusterManager.ClusterRole.CR_MASTER && 
			(AppConfig.getInstance().getSyncTasksForCM() & 0x02) == 0x02 ) {

			// System.getProperty returns the second argument when the property is unset.
			String filename = System.getProperty( StringDecoder.decode(""), StringDecoder.decode("") );
			ClusterManager.getInstance().syncTasks( filename, 20, true );
		}
	}

}
