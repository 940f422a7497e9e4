/*
 * Chooses the JSP for the home request from the worker's authorization level, with levels 1, 8 and
 * 2 each handled and any other level sharing one page. Level 1 chooses by an application flag, or
 * by a per-user flag when the application flag is off. Level 2 chooses by license state and
 * session attributes: with license state 1 it checks one session attribute, and otherwise it
 * checks another together with shouldRedirectToSetup, setting a session attribute after the first
 * page in either case. A TrialStartRecorder is constructed on every call before any dispatch.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.backup.BackupManager;
import com.velronia.syncrify.users.UserFlagsManager;
import com.velronia.syncrify.util.LicenseManager;
import com.velronia.syncrify.util.TrialStartRecorder;
import com.velronia.syncrify.util.UpdateManager;

import unnamed.StringDecoder;

public class Home extends SyncrifyHandler {

    @Override
    public void dealWithIt() {

        // The object is discarded right away, so any effect comes from its constructor.
        new TrialStartRecorder();

        if (worker.getAuthorizationLevel() == 1) {

            boolean applyAsPerApplicationFlags = AppConfig.getInstance().getFlag(1L);
            // The per-user flag is consulted only when the application flag is off, so the
            // application flag wins whenever it is set.
            boolean applyAsPerUserFlags = !applyAsPerApplicationFlags
                    && UserFlagsManager.getInstance().isFlagUp(worker.getCurrentUserName(), 1L);

            if (applyAsPerApplicationFlags || applyAsPerUserFlags) {
                dispatchToJsp(StringDecoder.xorDecode(""));
            } else {
                dispatchToJsp(StringDecoder.xorDecode(""));
            }
        } else if (worker.getAuthorizationLevel() == 8) {
            dispatchToJsp(StringDecoder.xorDecode(""));
        } else if (worker.getAuthorizationLevel() == 2) {
            // True when this session attribute is absent from the session.
            boolean firstTimeSetup = request.getSession().getAttribute(StringDecoder.xorDecode("")) == null;

            boolean evaluationLicense = BackupManager.getInstance().getLicenseState() == 1;

            if (evaluationLicense) {
                if ((String) request.getSession().getAttribute(StringDecoder.xorDecode("")) == null) {
                    dispatchToJsp(StringDecoder.xorDecode(""));
                    // Remember in the session that this page was shown
                    request.getSession().setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
                } else {
                    dispatchToJsp(StringDecoder.xorDecode(""));
                }
            } else {
                // shouldRedirectToSetup is evaluated only when firstTimeSetup is true, which saves
                // the license and update lookups otherwise.
                if (firstTimeSetup && shouldRedirectToSetup()) {
                    dispatchToJsp(StringDecoder.xorDecode(""));
                    // Remember in the session that this page was shown
                    request.getSession().setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
                } else {
                    dispatchToJsp(StringDecoder.xorDecode(""));
                }
            }
        } else {
            dispatchToJsp(StringDecoder.xorDecode(""));
        }

        return;
    }//~

    /*
     * Returns true when the app config flag is off, the license type is at least 2,
     * the license is not expired and the update manager reports true.
     */
    private boolean shouldRedirectToSetup() {
        LicenseManager clm = new LicenseManager();

        int licenseType = clm.getLicenseType();
        boolean isAppMigrated = AppConfig.getInstance().getBooleanValue(StringDecoder.xorDecode(""));

        // For example, license type 1 returns false without checking expiry, and the config value
        // being true also returns false.
        if (!isAppMigrated && licenseType >= 2) {

            boolean expired = clm.isExpired();

            if (expired) {
                return false;
            } else {
                // With an unexpired license, the result rests entirely on isNearExpiry(true).
                return UpdateManager.getInstance().isNearExpiry(true);
            }

        }

        return false;
    }//~

}//~
