/*
 * Answers a watchdog poll with an XML status report built from the server start time; when a given
 * request parameter is present, it first postpones the support expiry check and then runs it.
 */
package com.velronia.wefmanager.handler;

import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.ShutdownManager;
import com.velronia.watchdog.api.StatusReport;
import com.velronia.wefmanager.util.SupportExpiryTask;

import unnamed.StringDecoder;

public class WatchdogResponder extends BaseRequestHandler {

	@Override
	public boolean handle() {
		if (request.getParameter(StringDecoder.d("")) != null) {
			SupportExpiryTask.getInstance().postponeVerification();
			SupportExpiryTask.getInstance().runScheduledTask(false);
		}

		// The flag passed to toXml comes from the hide.watchdog.stats system property, defaulting
		// to "false", compared to a fixed value.
		boolean f = System.getProperty("hide.watchdog.stats", "false").equals(StringDecoder.d(""));

		StatusReport ri;
		ri = new StatusReport();
		String x = ri.toXml(f, ShutdownManager.getInstance().getStartTime());
		displayXML(x);

		return true;
	}

}
