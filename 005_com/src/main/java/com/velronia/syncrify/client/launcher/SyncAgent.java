package com.velronia.syncrify.client.launcher;

import com.velronia.commons.util.FileFilterRules;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.ProcessRunner;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.DataDirManager;
import com.velronia.syncrify.client.service.ServiceScripts;

import java.io.File;

import unnamed.DKey;

/**
 * The client's service agent as the start uses it: restarts the background service through its
 * platform's stop and start scripts, and removes the client's temporary files from its data folder.
 */
public class SyncAgent {

	private static SyncAgent instance;

	public static synchronized SyncAgent getInstance() {
		if (instance == null)
			instance = new SyncAgent();
		return instance;
	}

	/** Runs the service's stop and start scripts (where the platform has them) and prints their output. */
	public void runPlatformTasks() {
		if (OsDetector.isWindows())
			return;
		ServiceScripts scripts = new ServiceScripts();
		String[] stop = scripts.getStopScript();
		String[] start = scripts.getStartScript();
		if (stop == null || start == null) {
			LoggingFW.log(40000, this, DKey.decode(""));
			return;
		}
		StringBuffer op = new StringBuffer();
		StringBuffer err = new StringBuffer();
		System.out.println(DKey.decode("") + FileUtil.join(stop, " "));
		ProcessRunner pr = new ProcessRunner();
		System.out.println(DKey.decode("") + pr.runCapture(stop, op, err));
		System.out.println(DKey.decode("") + pr.runCapture(start, op, err));
		System.out.println(op.toString());
		System.out.println(err.toString());
	}

	/** Deletes the temporary files in the client's data folder. */
	public void cleanupTempFiles() {
		try {
			FileFilterRules ffr = new FileFilterRules(true);
			ffr.addInclude(DKey.decode(""));
			File[] files = new File(DataDirManager.getInstance().getDataDir() + DKey.decode("")).listFiles(ffr);
			for (int i = 0; files != null && i < files.length; i++) {
				LoggingFW.log(10000, this, DKey.decode("") + files[i]);
				files[i].delete();
			}
		} catch (Exception ee) {
			LoggingFW.log(40000, this, DKey.decode("") + ee.getMessage());
		}
	}
}
