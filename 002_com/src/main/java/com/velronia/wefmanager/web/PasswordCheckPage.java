/*
 * Decides where a request goes after a password check. process first resyncs the web application
 * when JspCacheCleaner reports a change, and stops with a message if the change is still there
 * after the sync. It then forwards authorized requests and redirects users whose password has
 * expired. Remaining requests are routed by pageRenderer.getLevel(). Level 2 goes through a
 * license key check that may also delete a temporary file and reset branding. Odd levels go
 * through the review-log and intro-video flags, and every other level takes a default forward.
 */
package com.velronia.wefmanager.web;

import com.velronia.util.BitMath;
import com.velronia.util.FileUtils;
import com.velronia.sradef.settings.OAuthSettings2;
import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.sradef.settings.UserStore;
import com.velronia.sradef.auth.RequestHandler;
import com.velronia.wefmanager.auth.FuseTimer;
import com.velronia.wefmanager.auth.JspCacheCleaner;
import com.velronia.wefmanager.auth.LicenseChecker;
import com.velronia.wefmanager.branding.BrandingSettings;
import com.velronia.wefmanager.files.UserFlags;
import com.velronia.wefmanager.renewal.LicenseRenewal;

import java.io.File;

public class PasswordCheckPage extends RequestHandler  {

    /**
     * Deletes the temporary file and resets the branding settings.
     */
    private void deleteTempFile() {
        // The branding reset runs whether or not the delete succeeds, since the boolean result of
        // delete is not checked.
        String s = FileUtils.decode(unnamed.b.g(""));
        File tFile = new File(s);
        tFile.delete();
        BrandingSettings.getInstance().reset(true);
    }

    /**
     * Returns true only after sending the redirect, so the caller must stop processing; every
     * false path leaves the response untouched.
     */
    private boolean isPasswordExpired() {

        String tUsername = pageRenderer.getTarget();

        String tPwd = UserStore.getInstance().getPassword(tUsername);
        if (tPwd.equals("") || tPwd.equals("Unknown"))
            return false;

        long tLastLoginDate = UserStore.getInstance().getLastLoginTime(tUsername);
        // A stored last-login time of exactly 1 marks a required reset: it passes the positive
        // check below and skips both expiry-day tests, so the redirect happens even when
        // pwdExpirationDays is 0.
        boolean tLastLoginDateNeedsRest = tLastLoginDate == 1;

        if (tLastLoginDate <= 0)
            return false;

        // With OAuth enabled, expiry is never enforced, not even the reset marker.
        if (OAuthSettings2.getInstance().isEnabled()) 
            return false;

        int tExpireDays = SettingsRegistry.getInstance().getIntWithDefault( "pwdExpirationDays", 0);

        if (!tLastLoginDateNeedsRest && tExpireDays <= 0)
            return false;

        // The 24L makes the day-to-millisecond product long arithmetic: 90 days gives
        // 7,776,000,000 ms, which is beyond int range. A login still inside that window counts as
        // not expired.
        if ( !tLastLoginDateNeedsRest && tLastLoginDate + ( tExpireDays * 24L * 60 * 60 * 1000) >=  System.currentTimeMillis() )
            return false;

        sendRedirect(getRequestUrl() + unnamed.b.g(""));

        return true;
    }

    @Override
    public boolean process() {

        // Constructed for its side effects only
        new FuseTimer();

        if (JspCacheCleaner.getInstance().hasWebAppChanged())
            JspCacheCleaner.getInstance().syncWebApp(false);

        // Checked again after the sync attempt; only a change that survives syncing blocks the
        // page.
        if (JspCacheCleaner.getInstance().hasWebAppChanged()) {
            String tFile = FileUtils.decode(unnamed.b.g(""));
            showMessage(unnamed.b.g(""), tFile);
            return true;
        }
        
        if (pageRenderer.isAuthorized(request)) {
            pageRenderer.forward(unnamed.b.g(""), request, response);
            return true;
        }

        //-----------------------------------------------------------------
        // Redirect the user if the password has expired
        //------------------------------------------------------------------

        if (isPasswordExpired()) {
    		return true;
        }
       
        //-----------------------------------------------------------------
        // Forward the user to the page matching the user type
        //-----------------------------------------------------------------

        if (pageRenderer.getLevel() == 2) {
            // Level 2 is tested before the odd-level branch, so the odd branch handles levels such
            // as 1 and 3, while even levels other than 2, such as 0 or 4, fall to the final else.
            String tMsg           = SettingsRegistry.getInstance().getValueOr(FileUtils.decode(unnamed.b.g("")), "");
            String tLicViolationDate = SettingsRegistry.getInstance().getValueOr(FileUtils.decode(unnamed.b.g("")), "");
            LicenseRenewal lr = new  LicenseRenewal();
            int tUsers = lr.getUserCount();
            
            LicenseChecker lc = new LicenseChecker();
            int tLicLevel = lc.validateKey(tMsg, tLicViolationDate, tUsers);

            if (tMsg == null || tMsg.trim().length() == 0 || tLicLevel == 0)
                pageRenderer.forward(unnamed.b.g(""), request, response);
            else {
                pageRenderer.forward(unnamed.b.g(""), request, response);
            }

            // Runs after the forward has been issued, for license levels 0 and 1 alike.
            if (tLicLevel < 2)
                deleteTempFile();
        } else if ((pageRenderer.getLevel() & 1) == 1) {
        	
        	// Review-log mode is on when the stored flags value, defaulting to 0L, contains 256.
        	boolean flagReviewLog = BitMath.containsLong(SettingsRegistry.getInstance().getLongWithDefault( "flags", 0L), 256L);
        	
        	// Defaults to showing the intro: only a present showIntroVideo key whose boolean is
        	// false turns it off, because == binds before &&, and && before ?:.
        	boolean flagShowIntro = SettingsRegistry.getInstance().containsKey("showIntroVideo") && 
        			SettingsRegistry.getInstance().getBoolean( "showIntroVideo") == false ? false : true;
        	
        	// The review-log page takes priority; the intro page is considered only when
        	// review-log mode is off or the user already has flag 2.
        	if ( flagReviewLog && !UserFlags.getInstance().hasFlag(pageRenderer.getTarget(), 2L)) {
        		pageRenderer.forward(unnamed.b.g(""), request, response);
        	}
        	else {
        		if (flagShowIntro && !UserFlags.getInstance().hasFlag(pageRenderer.getTarget(), 1L)) {
        			pageRenderer.forward(unnamed.b.g(""), request, response);
        		}
        		else {
        			pageRenderer.forward(unnamed.b.g(""), request, response);
        		}
        	}
        } else {
            pageRenderer.forward(unnamed.b.g(""), request, response);
        }
        return true;
    }

}
