/*
 * Changes the logged-in user's password, given the old password, a new one and its confirmation.
 * If none of the three is posted, it shows the form. Otherwise it runs each check in turn: all
 * fields present, new password equal to the confirmation, old password accepted by
 * SecurityManager.checkUser, and PasswordPolicy passed. Any failed check shows the form again with
 * a message. On success the new password is stored and saved, and the user is either redirected to
 * a page kept in the session or shown a message.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.PasswordPolicy;

import java.io.IOException;

import unnamed.StringDecoder;

public class SimplePasswordChanger extends BaseRequestHandler {

    @Override
    public boolean handle() {
        
        String uid = null;
        String oldPwd = request.getParameter(StringDecoder.decode(""));
        String newPwd = request.getParameter(StringDecoder.decode(""));
        String cNewPwd = request.getParameter(StringDecoder.decode(""));
        // uid is always null here, so the user id always comes from the worker and never from the
        // request.
        if (uid == null) {
            uid = worker.getUserId();
        }
                
        //No form data posted yet: show the form
        if (oldPwd == null && newPwd == null && cNewPwd == null) {
            if (request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals("")) {
                request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") ); 
            }
            
            request.setAttribute(StringDecoder.decode(""), uid);  
            dispatchToJsp(StringDecoder.decode(""));   
            return true;
        }
            
        // Only some fields were posted, or there is no logged-in user: the form is shown with an
        // error.
        if (uid == null || oldPwd == null || newPwd == null || cNewPwd == null) {
            request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") ); 
            request.setAttribute(StringDecoder.decode(""), uid);  
            dispatchToJsp(StringDecoder.decode(""));   
            return true;
        }
        
        if (!newPwd.equals(cNewPwd)) {
            request.setAttribute(StringDecoder.decode(""), uid);                      
            request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("")); 
            dispatchToJsp(StringDecoder.decode(""));   
            return true;
        }
        // A negative level from checkUser means the old password was rejected; no request is
        // passed to it.
        if (com.velronia.sradef.config.SecurityManager.getInstance().checkUser(uid, oldPwd, null) < 0) {
            request.setAttribute(StringDecoder.decode(""), uid);                      
            request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("")); 
            dispatchToJsp(StringDecoder.decode(""));   
            return true;
        }
        
        //Check the password for reasonableness
        String errorDetails = new PasswordPolicy().validateWithDefaults(newPwd);
        // validateWithDefaults returns null when the password passes; otherwise it returns a
        // description, which is appended to the error message.
        if (errorDetails != null) {            
            request.setAttribute(StringDecoder.decode(""), uid);                      
            request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") + errorDetails  ); 
            dispatchToJsp(StringDecoder.decode(""));   
            return true;
        }
                
        // The config is saved right after the change, so the new password is written out at once.
        com.velronia.sradef.config.SecurityManager.getInstance().alterPwd(request, uid, newPwd, null);
        com.velronia.sradef.config.SecurityManager.getInstance().saveConfig();
        
        String redirectTo = (String) request.getSession().getAttribute(StringDecoder.decode(""));        
        // The redirect target is removed from the session after use, even when the redirect
        // failed.
        if (redirectTo != null) {            
            try {
                response.sendRedirect(redirectTo);
            } catch (IOException exp) {
                LoggingFW.log(40000, this, exp.getMessage()); 
                displayInternalServerError();
            }
            request.getSession().removeAttribute(StringDecoder.decode(""));
        } else {
            displayError(StringDecoder.decode(""), StringDecoder.decode("")); 
        }        
        return true;
    }
    
}
