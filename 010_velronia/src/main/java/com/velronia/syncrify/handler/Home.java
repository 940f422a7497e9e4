/*
 * Picks the page for the home request from the worker's state, after creating a
 * TrialStartRecorder. State 1 checks the subscription flag, state 8 has one fixed page, and state
 * 2 combines the license state, session attributes and needsSetup. Every other state goes to a
 * translated page path.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.backup.BackupScheduler;
import com.velronia.syncrify.users.UserFlagsManager;
import com.velronia.syncrify.util.LicenseManager;
import com.velronia.syncrify.util.TrialStartRecorder;
import com.velronia.syncrify.util.UpdateChecker;

import unnamed.StringDecoder;

public class Home extends SyncrifyHandler {

	/* (non-Javadoc)
	 * @see com.velronia.syncrify.handler.SyncrifyHandler#dealWithIt()
	 */
	@Override
	public void dealWithIt() {

		// The instance is not kept; creating it is the first step on every call, before any
		// dispatch.
		new TrialStartRecorder();
		if (worker.getState() == 1) {
 
			boolean isSubscribe = AppConfig.getInstance().getFlag(1L);
			// The first page is used only when both the global flag 1 and this user's flag 1 are
			// down; either flag being up leads to the second page.
			if (false == isSubscribe && false == UserFlagsManager.getInstance().isFlagUp(worker.getUserId(), 1L)) {
				worker.dispatch(StringDecoder.decode(""), request, response);
				return;
			}

			worker.dispatch(StringDecoder.decode(""), request, response);
			return;

		} else if (worker.getState() == 8) {

			worker.dispatch(StringDecoder.decode(""), request, response);
			return;

		} else if (worker.getState() == 2) {
			
			// canTakeNewSubscriptions depends only on whether this session attribute exists, not
			// on its value.
			boolean canTakeNewSubscriptions = request.getSession().getAttribute(StringDecoder.decode("")) != null ? true : false;
			boolean isSubscribe = BackupScheduler.getInstance().getLicenseState() == 1;
			if ( isSubscribe ) {
				String s = (String) request.getSession().getAttribute(StringDecoder.decode(""));
				// The attribute is set after the first dispatch in a session, so later requests in
				// the same session take the translated page below.
				if ( null == s ) {
					worker.dispatch(StringDecoder.decode(""), request, response);
					request.getSession().setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
					return;
				} else {
					worker.dispatch(FileUtil.translate(StringDecoder.decode("")), request, response);
					return;
				}
			} else if ( !canTakeNewSubscriptions && needsSetup()) {
				worker.dispatch(StringDecoder.decode(""), request, response);
				request.getSession().setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				return;
			} else {
				worker.dispatch(StringDecoder.decode(""), request, response);
				return;
			}

		} else {
			// Covers every state other than 1, 8 and 2.
			worker.dispatch(FileUtil.translate(StringDecoder.decode("")), request, response);
			return;
		}

	}
	
	/**
	 * Check to see if the setup needs to run
	 *
	 * @return true if the setup should be shown
	 */
	private boolean needsSetup(){
		LicenseManager lm = new LicenseManager();
		int licenseType = lm.getLicenseType();
   
		// With the config flag false, a license type of 3 that has not expired returns
		// isWithinWindow(true); a license type of 1 always gives false.
		if (AppConfig.getInstance().getBooleanValue(StringDecoder.decode("")) == false && licenseType >= 2 ) {
			if ( lm.isExpired()) {
				return false;
			}
			return UpdateChecker.getInstance().isWithinWindow(true);
		} else {
			return false;
		}
	}
}
