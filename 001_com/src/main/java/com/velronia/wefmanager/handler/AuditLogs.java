/*
 * Shows the tail of a log file read through FileTailer, filtered by an optional search parameter.
 * By default the last 100 lines are read; a numeric request parameter can change that count. The
 * lines are placed on the request as a list before dispatching to a JSP.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.util.FileTailer;
import com.velronia.commons.util.FileUtil;

import java.util.ArrayList;

import unnamed.StringDecoder;

public class AuditLogs extends SynaManHandler {
    @Override
    public boolean handle() {
    	super.handle();
	    setDeeperPageTitle(StringDecoder.decode(""));
	    setBreadcrumbs(new String[][] { {"", "app"}, { StringDecoder.decode(""), StringDecoder.decode("")} });
	
		String searchFor = request.getParameter(StringDecoder.decode(""));
		int maxTail = 100;
		// A missing or non-numeric value keeps the default of 100, because isNumeric is checked
		// before parseInt.
		if (FileUtil.isNumeric(request.getParameter(StringDecoder.decode("")))) {
			maxTail = Integer.parseInt(request.getParameter(StringDecoder.decode("")));
		}

		FileTailer ft = new FileTailer(StringDecoder.decode(""));
		// 200 is only the initial capacity; readLastLines fills the list and it grows as needed.
		ArrayList<String> list = new ArrayList<String>(200);
		ft.readLastLines(maxTail, searchFor, true, list);
		request.setAttribute(StringDecoder.decode(""), list);
		dispatchToJsp(StringDecoder.decode(""));
		return true;
    }
}
