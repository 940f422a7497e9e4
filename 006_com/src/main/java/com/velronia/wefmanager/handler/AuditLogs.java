/*
 * Serves the audit log page: it reads up to a requested number of records, 100 by default,
 * optionally filtered by a user id parameter, into a list that the JSP prints.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.util.AuditLogReader;
import com.velronia.commons.util.FileUtils;

import java.util.ArrayList;

import unnamed.StringDecoder;

public class AuditLogs extends SynaManHandler {

	@Override
	public boolean handle() {
		super.handle();

		AuditLogReader alreader;
		ArrayList<String> buffer = new ArrayList<String>(200);
		int maxRecordsToRead = 100;
		String userId = null;

		setDeeperPageTitle(StringDecoder.decode(""));
		setBreadcrumbs(new String[][] { { "", "app" }, { StringDecoder.decode(""), StringDecoder.decode("") } });
		userId = request.getParameter(StringDecoder.decode(""));
		// Only a value that passes isValidNumber replaces the default of 100.
		if (FileUtils.isValidNumber(request.getParameter(StringDecoder.decode(""))) == true) {
			maxRecordsToRead = Integer.parseInt(request.getParameter(StringDecoder.decode("")));
		}

		// Instantiate AuditLogReader so we can read the file. Printing is left to the JSP.
		alreader = new AuditLogReader(StringDecoder.decode(""));

		// Read the audit logs.
		alreader.read(maxRecordsToRead, userId, true, buffer);

		request.setAttribute(StringDecoder.decode(""), buffer);

		dispatchToJsp(StringDecoder.decode(""));
		return true;
	}

}
