/*
 * Renders the player JSP only when the file parameter matches one fixed name, ignoring case; any
 * other or missing name gets an error page.
 */
package com.velronia.syncrify.handler;

import unnamed.StringDecoder;

public class VideoPlayer extends SyncrifyHandler {

  @Override
  protected void dealWithIt() {
    String fileName = request.getParameter(StringDecoder.xorDecode(""));
    if (fileName != null && fileName.equalsIgnoreCase(StringDecoder.xorDecode(""))) {
      dispatchToJsp(StringDecoder.xorDecode(""));
    } else {
      displayError(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
    }
  }
}
