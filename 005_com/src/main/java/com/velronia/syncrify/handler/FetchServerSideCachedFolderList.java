/*
 * Answers a request for a cached server-side folder listing. When the application config enables
 * caching and the mode is not the no-cache mode, the handler checks the request tracker, requires
 * a non-blank rp and a user holder for d and n, and then either stores a listing with an
 * expiration or reads cached lines into a buffer. The read's result code picks the reply: 0 sends
 * a timestamped text alone, while -1 or a positive count sends that text followed by the buffered
 * lines. Any other code is only logged. With caching off or the no-cache mode, a fixed text is
 * shown instead.
 */
package com.velronia.syncrify.handler;

import com.velronia.ajaxfe.audit.Auditor;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.RequestTracker;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.protocol.ProtocolResponses;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.ServerSideFolderCacheManager;

import unnamed.StringDecoder;

public class FetchServerSideCachedFolderList extends SyncrifyHandler implements  ProtocolResponses {

    private static final String TEXT_VALUE = "";

    @Override
    protected void dealWithIt() {
        // Parse request parameters
        String rp = request.getParameter(StringDecoder.xorDecode(""));
        String r = request.getParameter(StringDecoder.xorDecode(""));
        String d = request.getParameter("uid");
        String n = request.getParameter("");
        String mode = request.getParameter(StringDecoder.xorDecode(""));
        String excls = request.getParameter(StringDecoder.xorDecode(""));
        // A value that is present but not numeric makes Long.parseLong throw before any check
        // below runs. Zero or a negative value takes the read path rather than the save path.
        String sExpiration = request.getParameter(StringDecoder.xorDecode(""));

        // Default value if expiration is not given: 0
        long expiration = sExpiration == null ? 0 : Long.parseLong(sExpiration);

        // Default mode
        if (mode == null) {
            // Replacing null here lets the cache condition below call mode.equals without guarding
            // against null.
            mode = BackupProfile.DEFAULT_MODE;
        }

        // Server side file list caching is enabled
        if (AppConfig.getInstance().getBooleanValue("")
                // and the requested mode does not bypass the cache
                && !mode.equals(BackupProfile.NO_CACHE_MODE))

        // if both above conditions are satisfied the following block of statements are executed
        {
            // Refuse the request if the tracker rejects it
            if (RequestTracker.getInstance().checkHandlers(request, d, n)) {
                // A true result from the tracker means refusal: it is logged with d, and the
                // request ends before any parameter or user checks.
                LoggingFW.log(30000, this, StringDecoder.xorDecode("") + d + StringDecoder.xorDecode(""));
                displayText("");
                return;
            }

            // Validate parameters
            if (rp == null || rp.trim().length() == 0) {
                // An rp made only of whitespace counts as missing, and it is rejected before the
                // user lookup.
                displayText("");
                return;
            }

            // Is the user a valid authenticated user?
            DefaultUserHolder uh = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(d, n);

            if (uh == null) {
                // Audit code 14 records both d and rp for a request whose d and n give no user
                // holder.
                Auditor.getInstance().log(request, 14, StringDecoder.xorDecode("") + d + StringDecoder.xorDecode("") + rp);
                displayText(StringDecoder.xorDecode(""));
                return;
            }

            // Saving file list for future use
            if (expiration > 0) {
                // A positive expiration only stores the listing under d, rp, r and excls, and the
                // request returns without reading anything.
                ServerSideFolderCacheManager.getInstance().saveProperty(d, rp, r, excls, expiration, "");
                displayText("");
                return;
            }


            // The timestamp is taken before the read, so every success reply carries the time the
            // read began.
            long ts = System.currentTimeMillis();
            StringBuffer sb = new StringBuffer();
            // readCachedLines appends any cached lines to sb, and its int result alone decides
            // which reply follows.
            int result = ServerSideFolderCacheManager.getInstance().readCachedLines(d, rp, r, excls, sb);

            // For result 0, sb is not added to the reply, so only the timestamped text is sent.
            if (result == 0) {
                // Command successful
            	String res = StringDecoder.xorDecode("") + ts + StringDecoder.xorDecode("");

            	if (LoggingFW.isDebugEnabled("")) {
            		LoggingFW.log(10000, "", StringDecoder.xorDecode("") + d + StringDecoder.xorDecode("") + rp + StringDecoder.xorDecode("") + r + StringDecoder.xorDecode("") + excls);
            	}

            	displayText(res);
                return;
            }

            // The -1 and positive branches send the same reply shape; only the positive branch
            // adds the count to the debug log.
            if (result == -1) {
                String res = StringDecoder.xorDecode("") + ts + StringDecoder.xorDecode("");
                res += sb.toString();

                displayText(res);

                if (LoggingFW.isDebugEnabled("")) {
                    LoggingFW.log(10000, "", StringDecoder.xorDecode("") + d + StringDecoder.xorDecode("") + rp + StringDecoder.xorDecode("") + r + StringDecoder.xorDecode("") + excls);
                }

                return;
            }

            if (result > 0) {
                String res = StringDecoder.xorDecode("") + ts + StringDecoder.xorDecode("");
                res += sb.toString();

                displayText(res);

                if (LoggingFW.isDebugEnabled("")) {
                    LoggingFW.log(10000, "", StringDecoder.xorDecode("") + result + StringDecoder.xorDecode("") + d + StringDecoder.xorDecode("") + rp + StringDecoder.xorDecode("") + r + StringDecoder.xorDecode("") + excls);
                }

                return;
            }

            // Unexpected result code
            LoggingFW.log(40000, this, StringDecoder.xorDecode("") + result);
            // A result below -1 is logged at level 40000 and no text is displayed for this
            // request.
            return;
        }

        // Reached only when caching is disabled or the no-cache mode was requested.
        displayText("");
        return;

    }//~

}//~
