/*
 * Manages the admin users of the site that is resolved from the request. `handle` reads an action
 * parameter and sends control to listing, saving, showing the form, editing, confirming a delete
 * or deleting. Each database change first loads the stored row by its primary key. It goes ahead
 * only when the row's site name matches the current site, and it then falls back to `listUsers`.
 * `listUsers` reloads the list filtered by that site. The access level is a bit field with a base
 * value of 2, and bit 4 is added when the optional flag is sent.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.net.mail.MailUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExSITEADMIN;
import com.velronia.sradef.db.SiteAdminList;
import com.velronia.sradef.servlet.helper.RequestHandler;
import com.velronia.sradef.util.SiteResolver;
import com.velronia.sradef.util.SqlHelper;

import java.sql.SQLException;
import java.sql.Timestamp;

import unnamed.Strings;

public class ManageSiteUser extends RequestHandler {
    
    
    private void showUserForm() {
        // The incoming parameters are copied forward so that the form JSP can redisplay what the
        // user just entered, for example after a validation error.
        forwardParams(request, response);
        this.dispatchToJsp (Strings.decode(""));
    }
    
    
    private void listUsers () {
        String currentSiteName = SiteResolver.getInstance().getSiteName(request);
        SiteAdminList model = new SiteAdminList (dbConnection);
        
        
        try {
            // A failed load is only logged, and the model is still put on the request and
            // dispatched, so the JSP renders whatever rows it holds.
            model.setCondition(SqlHelper.buildSiteCondition(currentSiteName));
            model.load();
        
        } catch (SQLException e) {
            LoggingFW.log (40000, this, e.getMessage(), e);
        }
        
        request.setAttribute(Strings.decode(""), model);
        this.dispatchToJsp(Strings.decode(""));
    }
    
    
    
    
    private void saveUser () {
        
        String uid = request.getParameter("uid");
        String password = request.getParameter("");
        String accessFlag = request.getParameter(Strings.decode(""));
        String userId = request.getParameter(Strings.decode(""));
        // Example: with the flag present the level is 2|4 = 6, and without it the level stays 2.
        int accessLevel = 2;
        
        // The optional flag adds bit 4 to the access level
        if (accessFlag != null) {
            accessLevel = accessLevel | 4;
        }
        
        // Validation messages are collected here so that every problem is reported together rather
        // than only the first one.
        StringBuffer buf = new StringBuffer();
        if (uid == null || uid.trim().length() == 0) {
            buf.append(Strings.decode(""));
        }
        
        // A null uid is already reported above, so the null guard skips the address check instead
        // of passing null to `MailUtil`.
        if (uid != null && !MailUtil.isValidAddress (uid)) {
            buf.append(Strings.decode(""));
        }
        
        if (password == null || password.trim().length() == 0) {
            buf.append(Strings.decode(""));  
        }
        
        // Any message at all means nothing is written to the database; the messages go on the
        // request and the form is shown again.
        if (buf.length() > 0) {
            request.setAttribute (Strings.decode(""), buf);
            this.showUserForm();
            return;
        }
        
        
        // At this point we are ready to deal with DB.
        ExSITEADMIN siteAdmin = new ExSITEADMIN (dbConnection);
        String currentSiteName = SiteResolver.getInstance().getSiteName(request);
        
            
        try {
            // A blank or missing `userId` means a new record. Otherwise it is parsed as the
            // integer primary key, and non-numeric text raises the `NumberFormatException` caught
            // below.
            if (userId == null || userId.trim().length() == 0) {
                // INSERT
                siteAdmin.setACCESSLEVEL(accessLevel);
                siteAdmin.setCREATEDON(new Timestamp (System.currentTimeMillis()));
                siteAdmin.setLOGIN(uid);
                siteAdmin.setPASSWORD(password);
                // A blank site name is stored as null rather than as an empty string.
                siteAdmin.setSITENAME(currentSiteName.trim().length() == 0? null : currentSiteName);
                siteAdmin.insert ();
            } else {
                // EDIT
                boolean bool = siteAdmin.fetchByPk(new Integer (userId));
                // The update runs only when the row exists and belongs to the current site,
                // compared ignoring case; otherwise nothing is written and the list is still
                // shown.
                if (bool && siteAdmin.getSITENAME().equalsIgnoreCase (currentSiteName)) {
                    siteAdmin.setACCESSLEVEL(accessLevel);
                    siteAdmin.setLOGIN(uid);
                    siteAdmin.setPASSWORD(password);
                    siteAdmin.post();
                }
            }
        } catch (NumberFormatException e) {
            this.displayError (Strings.decode(""), Strings.decode(""));
            return;
            
        } catch (SQLException e) {
            LoggingFW.log (40000, this, e.getMessage(), e);
            this.displayInternalServerError();
            return;
        }
        
        
        // Reached after an insert, an update or a skipped edit, so the user always lands back on
        // the refreshed list.
        this.listUsers();
    }

    
    
    
    
    @Override
    public boolean handle () {
        
        // The save branch needs an exact match, while the others test the ending of the action, so
        // the first matching branch wins. An action that matches none of them dispatches nothing.
        String action = request.getParameter(Strings.decode(""));
        if (action == null || action.trim().length() == 0 ) {
            // LIST CURRENT USERS
            this.listUsers();
            
        } else if (action.equals(Strings.decode(""))) {
            this.saveUser ();
            
        } else if (action.endsWith(Strings.decode(""))) {
            this.showUserForm();
            
        } else if (action.endsWith(Strings.decode(""))) {
            this.editUser();
                        
        } else if (action.endsWith(Strings.decode(""))) {
            this.confirmDelete();
                        
        } else if (action.endsWith(Strings.decode(""))) {
            this.deleteUser();
            
        }
        
        // Returns false on every path, whichever branch ran.
        return false;
    }

    
    
    
    
    private void deleteUser () {
        // A missing id makes `new Integer(null)` throw `NumberFormatException`, which lands in the
        // error branch below.
        String rowId = request.getParameter(Strings.decode(""));  // Table pk
        ExSITEADMIN siteAdmin;
        String currentSiteName = SiteResolver.getInstance().getSiteName(request);
        
        try {
            siteAdmin = new ExSITEADMIN (dbConnection);
            boolean bool = siteAdmin.fetchByPk(new Integer (rowId));
            // The delete happens only for a row of the current site; a row of another site is left
            // alone and the list is shown.
            if (bool && siteAdmin.getSITENAME().equalsIgnoreCase (currentSiteName)) {
                siteAdmin.delete();
            }
        } catch (NumberFormatException e) {
            this.displayError (Strings.decode(""), Strings.decode(""));
            return;
            
        } catch (SQLException e) {
            LoggingFW.log (40000, this, e.getMessage(), e);
            this.displayInternalServerError();
            return;
        }
        
        this.listUsers();
    }
    
    
    
    private void confirmDelete () {
        String id = request.getParameter(Strings.decode(""));  // Table pk
        // Only the confirming URL carries the id, so declining the question triggers no delete.
        String yesUrl = StaticConfig.getInstance().getControllerPath() + Strings.decode("") + id;
        String noUrl = StaticConfig.getInstance().getControllerPath() + Strings.decode("");
        this.askQuestion(Strings.decode(""), yesUrl, noUrl);        
    }
    
    
    
            
    private void editUser () {
        String id = request.getParameter(Strings.decode(""));
        ExSITEADMIN siteAdmin = new ExSITEADMIN (dbConnection);
        String currentSiteName = SiteResolver.getInstance().getSiteName(request);
                
        try {
            boolean bool = siteAdmin.fetchByPk(new Integer (id));
            
            if (bool == false) {
                return;
            }

            // Unlike save and delete, rows with no site name are accepted here, and the comparison
            // is case-sensitive.
            if (siteAdmin.getSITENAME() == null || siteAdmin.getSITENAME().equals(currentSiteName)) {
                int aLevel = siteAdmin.getACCESSLEVEL();
                request.setAttribute("uid", siteAdmin.getLOGIN());
                request.setAttribute("", siteAdmin.getPASSWORD());
                // Example: level 6 gives 6&4 = 4 > 0, so the flag value is set; level 2 gives 2&4
                // = 0, so it is an empty string.
                String accessFlagValue = (aLevel & 4) > 0? Strings.decode("") : "";
                request.setAttribute(Strings.decode(""), accessFlagValue);
                request.setAttribute(Strings.decode(""), id);
                
                this.dispatchToJsp(Strings.decode(""));
                
            } else {
                this.displayError (Strings.decode(""), Strings.decode(""));
                // Viewing a row of another site is logged together with the current site name and
                // the requested id.
                LoggingFW.log (40000, this, Strings.decode("") + currentSiteName + Strings.decode("") + id);
            }
            
        } catch (NumberFormatException e) {
            this.displayError (Strings.decode(""), Strings.decode(""));
        } catch (SQLException e) {
            LoggingFW.log (40000, this, e.getMessage(), e);
            this.displayInternalServerError();
        }
        

    }

}
