/*
 * Applies one change to the local hosts table held by the LocalDNS singleton and writes it out
 * with save. The change is chosen by the type parameter. The handler then shows
 * ManageHostsFile.jsp whether or not anything changed.
 */
package com.velronia.smtpgateway.handler;

import com.velronia.commons.util.net.LocalDNS;
import com.velronia.sradef.servlet.helper.WorkerHandler;

/**
 * Adds or removes entries of the local hosts file. 
 *
 */
public class HostFileHandler extends WorkerHandler {

	@Override
	public boolean handle() {
		String type = null;
		// Type "i" inserts the name/value pair and "d" deletes the name. A missing or any other
		// type changes nothing and only renders the page.
		if ( (type=request.getParameter("type")) != null && type.equals("i") ) {
			String domainName = request.getParameter("name");
			String ipAddress  = request.getParameter("value");
			LocalDNS.getInstance().add(domainName, ipAddress);
			LocalDNS.getInstance().save();
		} else if (type != null && type.equals("d")) {
			String domainName = request.getParameter("name");
			LocalDNS.getInstance().remove(domainName);
			LocalDNS.getInstance().save();
		}

		dispatchToJsp("ManageHostsFile.jsp");
		return true;
	}

}
