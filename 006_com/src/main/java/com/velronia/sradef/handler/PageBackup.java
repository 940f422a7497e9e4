/*
 * Handles requests about a page's stored backups. handle reads an action parameter and either
 * lists a page's backups or restores one version. Listing loads the backups and the page mapping
 * for the current site, stores them as request attributes and dispatches to a JSP. Restoring
 * passes a version id and a groups parameter to PageHelper and forwards on success. Both paths
 * report failures through displayError.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.PageHelper;
import com.velronia.sradef.util.SiteManager;

import java.util.Collections;
import java.util.List;

import unnamed.StringDecoder;

/**
 * This class permits the user to view and perform actions on BACKUP pages
 *  
 */
public class PageBackup extends BaseRequestHandler {
   
    /**
     * Displays a list of backups for a given pageId
     * 
     */
    private void showBackups() {

        PageHelper page;
        List lstVersions;
        ExMAPPING mapping;

        String strId = request.getParameter(StringDecoder.decode(""));
        String strSite = SiteManager.getInstance().getSiteName(request);

        page = new PageHelper();
        // Integer.parseInt throws NumberFormatException when the id parameter is missing or not
        // numeric, and nothing here catches it.
        lstVersions = page.listBackups(strSite, Integer.parseInt(strId));
        // An empty list stops before the mapping lookup, so a page with no backups shows this
        // error even when the page itself exists.
        if (lstVersions.size() == 0) {
            displayError(
                StringDecoder.decode(""),
                StringDecoder.decode(""));
            return;
        }
        // The raw list is sorted by natural ordering, so its elements must be Comparable or this
        // throws.
        Collections.sort(lstVersions);
        mapping = page.getMapping(dbConnection, strId, strSite);
        if (mapping == null) {

            // PageId does not exist
            displayError(
                StringDecoder.decode(""), 
                StringDecoder.decode(""));
            return;
        }

        request.setAttribute(StringDecoder.decode(""),
                getPageContents(dbConnection, StringDecoder.decode(""), strSite, true));
        request.setAttribute(StringDecoder.decode(""), lstVersions);
        request.setAttribute(StringDecoder.decode(""),
                mapping.getSHORTNAME());
        request.setAttribute(StringDecoder.decode(""),
                mapping.getSUBJECT());
        request.setAttribute(StringDecoder.decode(""),
                mapping.getLASTMODIFIEDString());

        dispatchToJsp(StringDecoder.decode(""));
    }

    /**
     * 
     * @see com.velronia.sradef.servlet.helper.BaseRequestHandler#handle()
     */
    @Override
    public boolean handle() {
        String strAction;
        // The action is assigned inside the condition. A null or empty action falls through to
        // listing, and any other value that does not match does nothing but still returns true.
        if ((strAction = request.getParameter(StringDecoder.decode(""))) == null ||
            strAction.isEmpty()) {
            showBackups();
        } else if (strAction.equals(StringDecoder.decode(""))) {
            restorePage();
        }
        return true;
    }

    /**
     * Restores the requested backup version and forwards the request on
     * success; otherwise displays an error.
     * 
     */
    public void restorePage() {
        String strVersionId;
        String strSite;
        String strGroups;
        
        strVersionId = request.getParameter(StringDecoder.decode(""));
        strSite = SiteManager.getInstance().getSiteName(request);
        strGroups = request.getParameter(StringDecoder.decode(""));
        // The boolean result chooses between forwarding and the error. Here too parseInt throws on
        // a missing or non-numeric version id.
        if (new PageHelper().restoreVersion(Integer.parseInt(strVersionId), strGroups, strSite)) {
            request.setAttribute(StringDecoder.decode(""),
                    strVersionId);
            worker.forwardTo(StringDecoder.decode(""), request, response);
        }
        else {
            displayError(
                StringDecoder.decode(""),
                StringDecoder.decode(""));
        }
        
    }
}
