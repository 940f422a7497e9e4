/*
 * Runs the base action processing, starts the license catalog's asynchronous user disposal, then
 * forwards and reports the request handled.
 */
package com.velronia.wefmanager.web;

import com.velronia.wefmanager.files.LicenseCatalog;

public class LogoutPage extends BaseActionHandler {

	@Override
	public boolean process() {
		super.process();

		LicenseCatalog.getInstance().disposeUsersAsync();
		forwardTo(unnamed.b.g(""));
        return true;
	}

}
