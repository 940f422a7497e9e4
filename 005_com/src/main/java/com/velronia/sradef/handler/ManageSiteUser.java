package com.velronia.sradef.handler;

import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExSITEADMIN;
import com.velronia.sradef.db.SiteAdminList;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.PageRenderer;
import com.velronia.sradef.util.SiteTemplates;

import java.sql.SQLException;
import java.sql.Timestamp;

import unnamed.StringDecoder;

/**
 * Lists, adds, edits and deletes the users of the current site.
 * 
 * The starting page is the list of site users.
 */
public class ManageSiteUser extends BaseRequestHandler {

    /**
     * Received ID (site admin id) is used as PK to perform the delete operation
     */
    private void deleteSiteUser() {

        String siteUserId = request.getParameter(StringDecoder.xorDecode(""));

        // Get the current site name
        String siteNameInSession = SiteTemplates.getInstance().getSiteName(request);

        try {
            ExSITEADMIN siteAdmin = new ExSITEADMIN(dbConnection);
            if (siteAdmin.fetchByPk(new Integer(siteUserId))) {

                // Make sure the current site name matches
                // site name for the user id received in request
                if (siteAdmin.getSITENAME().equalsIgnoreCase(siteNameInSession)) {
                    siteAdmin.delete();
                }
            }
        } catch (NumberFormatException e) {
            displayError(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
            return;
        } catch (SQLException e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
            displayInternalServerError();
            return;
        }

        listSiteUsers();
    }

    /**
     * Inserts a new site user, or updates the one whose ID (site admin id) is
     * received
     */
    private void saveSiteUser() {

        String uid = request.getParameter("uid");
        String pwd = request.getParameter("");
        boolean isAdmin = request.getParameter(StringDecoder.xorDecode("")) != null;
        String siteUserId = request.getParameter(StringDecoder.xorDecode(""));

        int accessLevel = 2;
        if (isAdmin) {
            accessLevel = accessLevel | 4;
        }

        // Validate args
        StringBuffer errors = new StringBuffer();
        if (uid == null || uid.trim().length() == 0) {
            errors.append(StringDecoder.xorDecode(""));
        }
        if (uid != null && !EmailAddressUtil.isValid(uid)) {
            errors.append(StringDecoder.xorDecode(""));
        }
        if (pwd == null || pwd.trim().length() == 0) {
            errors.append(StringDecoder.xorDecode(""));
        }

        if (errors.length() > 0) {
            request.setAttribute(StringDecoder.xorDecode(""), errors);
            forwardToForm();
            return;
        }

        ExSITEADMIN siteAdmin = new ExSITEADMIN(dbConnection);

        // Get the current site name
        String siteNameInSession = SiteTemplates.getInstance().getSiteName(request);

        if (siteUserId == null || siteUserId.trim().length() == 0) {
            siteAdmin.setACCESSLEVEL(accessLevel);
            siteAdmin.setCREATEDON(new Timestamp(System.currentTimeMillis()));
            siteAdmin.setLOGIN(uid);
            siteAdmin.setPASSWORD(pwd);
            siteAdmin.setSITENAME(siteNameInSession.trim().length() == 0 ? null : siteNameInSession);
            siteAdmin.insert();
        } else {
            try {
                if (siteAdmin.fetchByPk(new Integer(siteUserId))) {

                    // Make sure the current site name matches
                    // site name for the user id received in request
                    if (siteAdmin.getSITENAME().equalsIgnoreCase(siteNameInSession)) {
                        siteAdmin.setACCESSLEVEL(accessLevel);
                        siteAdmin.setLOGIN(uid);
                        siteAdmin.setPASSWORD(pwd);
                        siteAdmin.post();
                    }
                }
            } catch (NumberFormatException e) {
                displayError(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
                return;
            } catch (SQLException e) {
                LoggingFW.log(40000, this, e.getMessage(), e);
                displayInternalServerError();
                return;
            }
        }

        listSiteUsers();
    }

    /**
     * Received ID (site admin id) is used as PK to load the bean
     */
    private void loadSiteUserForEdit() {
        String siteUserId = request.getParameter(StringDecoder.xorDecode(""));
        ExSITEADMIN siteAdmin = new ExSITEADMIN(dbConnection);

        // Get the current site name
        String siteNameInSession = SiteTemplates.getInstance().getSiteName(request);

        try {
            if (siteAdmin.fetchByPk(new Integer(siteUserId))) {

                // Only users without a site or of the current site may be edited
                if (siteAdmin.getSITENAME() == null || siteAdmin.getSITENAME().equals(siteNameInSession)) {
                    int accessLevel = siteAdmin.getACCESSLEVEL();
                    request.setAttribute("uid", siteAdmin.getLOGIN());
                    request.setAttribute("", siteAdmin.getPASSWORD());
                    request.setAttribute(StringDecoder.xorDecode(""), (accessLevel & 4) > 0 ? StringDecoder.xorDecode("") : "");
                    request.setAttribute(StringDecoder.xorDecode(""), siteUserId);
                    dispatchToJsp(StringDecoder.xorDecode(""));
                } else {
                    displayError(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
                    LoggingFW.log(40000, this,
                            StringDecoder.xorDecode("") + siteNameInSession
                                    + StringDecoder.xorDecode("") + siteUserId);
                }
                return;
            }
        } catch (NumberFormatException e) {
            displayError(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
            return;
        } catch (SQLException e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
            displayInternalServerError();
        }
    }

    @Override
    public boolean handle() {

        String operation;
        if ((operation = request.getParameter(StringDecoder.xorDecode(""))) == null || operation.trim().length() == 0) {
            listSiteUsers();
        } else {
            if (operation.equals(StringDecoder.xorDecode(""))) {
                saveSiteUser();
            } else if (operation.endsWith(StringDecoder.xorDecode(""))) {
                forwardToForm();
            } else if (operation.endsWith(StringDecoder.xorDecode(""))) {
                loadSiteUserForEdit();
            } else if (operation.endsWith(StringDecoder.xorDecode(""))) {
                askDeleteConfirmation();
            } else if (operation.endsWith(StringDecoder.xorDecode(""))) {
                deleteSiteUser();
            }
        }

        return false;
    }

    /**
     * The landing page which shows all the site admin's belonging to a site is
     * initiated by this method
     */
    private void listSiteUsers() {

        String siteName = SiteTemplates.getInstance().getSiteName(request);

        SiteAdminList siteAdmins = new SiteAdminList(dbConnection);

        try {
            siteAdmins.loadWhere(PageRenderer.normalizeOrEmpty(siteName));
            siteAdmins.setAllReadOnly();
        } catch (SQLException e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
        }

        request.setAttribute(StringDecoder.xorDecode(""), siteAdmins);
        dispatchToJsp(StringDecoder.xorDecode(""));
    }

    /**
     * Display the data capture form
     */
    private void forwardToForm() {
        forwardParams(request, response);
        dispatchToJsp(StringDecoder.xorDecode(""));
    }

    /**
     * Asks the user to confirm deleting the site user; the answer leads either
     * to the delete or back to the list.
     */
    private void askDeleteConfirmation() {
        String siteUserId = request.getParameter(StringDecoder.xorDecode(""));

        String nexteUrl = StaticConfig.getInstance().getControllerPath() + StringDecoder.xorDecode("")
                + siteUserId;
        String previousUrl = StaticConfig.getInstance().getControllerPath() + StringDecoder.xorDecode("");

        askQuestion(StringDecoder.xorDecode(""), nexteUrl, previousUrl);
    }
}
