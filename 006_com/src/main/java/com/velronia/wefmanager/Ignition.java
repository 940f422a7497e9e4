package com.velronia.wefmanager;

import com.velronia.ajaxfe.audit.Auditor;
import com.velronia.ajaxfe.server.FileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.EndOfDayScheduler;
import com.velronia.wefmanager.files.WefFileManagerServer;
import com.velronia.wefmanager.filetransfer.UftServiceManager;
import com.velronia.wefmanager.users.SynaManUserIdentifier;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.ActivityTracker;
import com.velronia.wefmanager.util.EodTaskRunner;

/**
 * The file server's startup object (StaticConfig's startup list; Shutdown is its cleanup object):
 * loads the user store with its shared folders, hands the web file manager the file server's own
 * server and the auditor its user identifier and activity monitor, starts the UDP file transfer
 * service and puts the server's end-of-day task on the scheduler. Written from the calls that
 * expect these to be in place.
 */
public class Ignition implements Runnable {

	@Override
	public void run() {
		UserManager um = UserManager.getInstance();
		LoggingFW.log(20000, this, "File server users loaded: " + um.getUsers().size());

		FileManager.getInstance().setServer(new WefFileManagerServer());
		Auditor.getInstance().setUserIdentifier(new SynaManUserIdentifier());
		Auditor.getInstance().setActivityMonitor(ActivityTracker.getInstance());

		UftServiceManager.getInstance().start();

		EndOfDayScheduler.getInstance().addTask(EodTaskRunner.getInstance());
	}
}
