/*
 * Shows a details page for the user-group holder stored in the session, or an error page when the
 * session holds none. A request parameter matching a fixed value skips the details page, leaving
 * this handler with no output.
 */
package com.velronia.syncrify.handler;

import com.velronia.syncrify.users.DefaultUserGroupHolder;

import unnamed.StringDecoder;

public class UserGroupMgmt extends SyncrifyHandler {
	private void showGroupDetails(DefaultUserGroupHolder group) {
		request.setAttribute("", group.getGroupId());
		request.setAttribute("", group.getGroupName());
		dispatchToJsp(StringDecoder.decode(""));
	}

	@Override
	protected void dealWithIt() {
		String userId = request.getParameter(StringDecoder.decode(""));
		DefaultUserGroupHolder worker = (DefaultUserGroupHolder) request.getSession().getAttribute("");

		if (worker == null) {
			displayError(StringDecoder.decode(""),
					StringDecoder.decode(""));
			return;
		}

		if (userId == null || !userId.equals(StringDecoder.decode(""))) {
			showGroupDetails(worker);
		}
	}
}
