/*
 * Shows or saves an editable text element for the site resolved from the request. When no marker
 * parameter is sent, `handle` loads the element's text and forwards it to a JSP. When the marker
 * is present, it saves the posted text under the site name and redirects to a URL that
 * `HostTextManager` derives from the request. If that URL is empty, or the redirect fails, an
 * error page is shown instead.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.RequestHandler;
import com.velronia.sradef.util.HostTextManager;
import com.velronia.sradef.util.SiteResolver;

import java.io.IOException;

import unnamed.Strings;

public class ModifyHostText extends RequestHandler {

    
    private void saveText () {
        String elementId = request.getParameter(Strings.decode(""));
        String text = request.getParameter(Strings.decode(""));
        
        HostTextManager.getInstance().saveText (SiteResolver.getInstance().getSiteName(request), text, elementId);
    }
    
    
    
    private void showText () {
        String elementId = request.getParameter(Strings.decode(""));
        String elementText = HostTextManager.getInstance().getText (request, elementId);
        request.setAttribute(Strings.decode(""), elementText);
        this.dispatchToJsp(Strings.decode(""));        
    }
    
    
    
    @Override
    public boolean handle() {

        // Only whether this parameter is present matters here; its value is never read.
        String r = request.getParameter(Strings.decode(""));
        String elementText = request.getParameter(Strings.decode(""));
        
        if (r == null) {
            // First page request
            this.showText();
            
        } else {
            this.saveText();
            
            String url2Navigate2;
            // An empty URL skips the redirect and falls through to the error page, and so does an
            // `IOException` during the redirect.
            if (!(url2Navigate2 = HostTextManager.getInstance().getRedirectUrl(request, elementText)).isEmpty()) {
                try {
                    response.sendRedirect(url2Navigate2);
                    return true;
                    
                } catch (IOException e) {
                    LoggingFW.log (40000, this, e.getMessage(), e);
                }
            }
            
            this.displayError(Strings.decode(""), Strings.decode(""));
            return true;  // forward to error
        }
        
        return true;
    }

}
