package com.velronia.syncrify.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.backup.BackupManager;
import com.velronia.syncrify.util.LicenseManager;
import com.velronia.syncrify.util.UpdateManager;

import unnamed.StringDecoder;

public class CheckForNewVersion extends SyncrifyHandler {

	private void dispatchDefaultPage() {
		dispatchToJsp(StringDecoder.decode(""));
	}

	@Override
	public void dealWithIt() {

		addBreadcrum(StringDecoder.decode(""));
		String checkNow = request.getParameter(StringDecoder.decode(""));
		if (checkNow != null && checkNow.equals(StringDecoder.decode(""))) {
			dispatchDefaultPage();
			return;
		}
		checkVersionWithRetry();
	}

	/**
	 * Checks for a newer version and dispatches the resulting page.
	 *
	 * @param showError whether an error page is displayed if the check fails
	 * @return true if a page was dispatched, false if the check failed
	 */
	private boolean checkAndDispatchVersion(boolean showError) {

		try {

			if (BackupManager.getInstance().getLicenseState() != 1
					&& VersionManager.getInstance().checkForNewVersion()) {

				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));

				if (new LicenseManager().getLicenseType() > 1) {
					UpdateManager.getInstance().setPricingAttributes(request, 0);
				}

				if ((request.getAttribute(StringDecoder.decode("")) == null) 
						|| request.getAttribute(StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
					
					dispatchToJsp(StringDecoder.decode(""));
					
				} else if (request.getAttribute(StringDecoder.decode("")).equals("")) { 
					request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
					dispatchToJsp(StringDecoder.decode(""));
					
				} else { 
					displayError(StringDecoder.decode(""), StringDecoder.decode(""));
				}

			} else { // No new version, or the license state does not allow the check
				request.setAttribute(StringDecoder.decode(""), "");
				dispatchToJsp(StringDecoder.decode(""));
			}
			return true;

		} catch (VelroniaException e) {
			if (showError) {
				displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			}
			return false;
		}
	}

	private void checkVersionWithRetry() {

		if (checkAndDispatchVersion(false)) {
			return; // The response page is already dispatched.
		}

		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}

		
		checkAndDispatchVersion(true);
	}
}
