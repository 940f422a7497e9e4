/*
 * Shows or saves the text of a named page held by PageStore. When the first parameter read in
 * handle is absent, the page content is loaded into a request attribute and an edit JSP is shown.
 * Otherwise the submitted text is written and the user is sent back to the origin URL that
 * PageStore derives from the second parameter.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.PageStore;
import com.velronia.sradef.util.SiteTemplates;

import java.io.IOException;

import unnamed.StringDecoder;

public class ModifyHostText extends BaseRequestHandler {

    private void showHostText() {
        // Load the page content and show it for editing
        String name = request.getParameter(StringDecoder.xorDecode(""));
        String contents = PageStore.getInstance().getPageContent(request, name);
        request.setAttribute(StringDecoder.xorDecode(""), contents);
        dispatchToJsp(StringDecoder.xorDecode(""));
    }

    @Override
    public boolean handle() {
        String name = request.getParameter(StringDecoder.xorDecode(""));
        String content = request.getParameter(StringDecoder.xorDecode(""));

        if (name == null) {
            showHostText();
        } else {
            saveHostText();
            String url = PageStore.getInstance().getOriginUrl(request, content);
            // An empty URL, like a failed redirect, falls through to the error page below; only a
            // successful redirect returns early.
            if (!url.isEmpty()) {
                try {
                    response.sendRedirect(url);
                    return true;
                } catch (IOException e) {
                    LoggingFW.log(40000, this, e.getMessage(), e);
                }
            }
            displayError(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
        }
        return true;
    }

    private void saveHostText() {
        String content = request.getParameter(StringDecoder.xorDecode(""));
        String name = request.getParameter(StringDecoder.xorDecode(""));

        // The site is taken from the session, not from the request.
        PageStore.getInstance().writePage(SiteTemplates.getInstance().getSiteName(request), name, content);
    }

}
