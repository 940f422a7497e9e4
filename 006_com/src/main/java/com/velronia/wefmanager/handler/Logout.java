package com.velronia.wefmanager.handler;

import com.velronia.commons.callback.RequestKeyResolver;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;

import java.io.IOException;

import unnamed.StringDecoder;

/**
 * Handles the logging out
 *
 */

public class Logout extends BaseRequestHandler {

  /**
   * Handles the logging out
   */

  @Override
  public boolean handle() {

    // If a key resolver is stored in the session, look up the logged-out URL configured for its key
    // and redirect to it; else, forward to the logged out page

    try {
      if (request.getSession().getAttribute("") != null) {
        RequestKeyResolver krp  = (RequestKeyResolver)(request.getSession().getAttribute(""));
        String key = krp.resolveKey(request);
        if (key == null || key.trim().isEmpty()) {
          key = krp.getHeaderName();
        }
        String urlLoggedOut = System.getProperty(StringDecoder.decode(""), key); // value for the key, or the key itself if none is configured

        // wipe out the session before redirecting
        request.getSession().invalidate();
        if (urlLoggedOut != null) {
          sendRedirect(urlLoggedOut);
        }
        return true;
      }
    } catch (Throwable t) {
      request.getSession().invalidate();
      LoggingFW.log(40000, this, StringDecoder.decode("") + t.getClass().getName() + StringDecoder.decode("") + t.getMessage());
      return true;
    }

    // forward to the next page
    try {
      if (System.getProperty("", StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
        response.sendRedirect(StringDecoder.decode(""));
      } else {
        String depth = request.getParameter(StringDecoder.decode(""));
        if (depth == null) depth = "";
        int logoutPage = (FileUtils.parseInt(depth, 0) - 1);
        request.setAttribute(StringDecoder.decode(""), logoutPage + "");
        if (FileUtils.parseInt(depth, 0) > 0) request.setAttribute(StringDecoder.decode(""),StringDecoder.decode(""));
        if (logoutPage > 0)
          response.sendRedirect(StringDecoder.decode("") + logoutPage);
        else
          dispatchToJsp(StringDecoder.decode(""));
      }
    } catch (IOException e) {
      LoggingFW.log(40000, this, e.getMessage(), e);
    }

    // Wipe out the session last, since the page above may still read session attributes
    request.getSession().invalidate();
    return true;
  }
}
