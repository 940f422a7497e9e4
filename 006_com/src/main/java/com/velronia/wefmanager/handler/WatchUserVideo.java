/*
 * Checks one request parameter against a fixed value and forwards to a JSP at once when it is
 * missing or differs; otherwise it may set flag 1 for the current user, then forwards.
 */
package com.velronia.wefmanager.handler;

import com.velronia.wefmanager.users.UserFlagsManager;

import unnamed.StringDecoder;

public class WatchUserVideo extends SynaManHandler {

	@Override
	public boolean handle() {

		String v = request.getParameter(StringDecoder.d(""));

		if (v == null || !v.equals(StringDecoder.d(""))) {
			dispatchToJsp(StringDecoder.d(""));
			return true;
		}

		if (request.getParameter(StringDecoder.d(""))!=null && request.getParameter(StringDecoder.d("")).equals("")) {
			UserFlagsManager.getInstance().setFlag(worker.getCurrentUserName(), 1L, true);
		}
		dispatchToJsp(StringDecoder.d(""));

		return true;
	}
}
