package com.velronia.sradef.handler;

import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.plugin.ComponentRegistry;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.FlashMessage;
import com.velronia.sradef.util.PageRenderer;
import com.velronia.sradef.util.SiteTemplates;

import unnamed.StringDecoder;

/**
 * Displays the main content management screen
 */

public class ContentManagementSystem extends BaseRequestHandler {
    

    /*
     * Render the main screen
     */
    @Override
    public boolean handle() {
        
        /*
         * Clear the page renderer's session data unless the site has changed
         */
        if (SiteTemplates.getInstance().isSiteChanged(request, dbConnection)==false) {
            PageRenderer.clearSessionAttributes(request);
        }
        
        /*
         * If we are in host based context and the flag bit is set, then 
         * set the flag that would result in displaying the 
         * HOST based menu. Otherwise an empty value tells the JSP
         * that this request is not host based.
         */
        if ((StaticConfig.getInstance().isHostBased()) &&
                ( (worker.getFlags() & 0x200) == 512 ) ) {
            request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
        }
        else {
            request.setAttribute(StringDecoder.decode(""), "");
        }
        FlashMessage.setMessage( request, StringDecoder.decode(""));
        loadComponents();
        request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
        dispatchToJsp (StringDecoder.decode(""));
        return true;
    }

    private void loadComponents() {
        request.setAttribute(StringDecoder.decode(""), 
                ComponentRegistry.getInstance().getComponents());
    }

}
