/*
 * Servlet worker that replaces text in a request-supplied string and sends back the result. It
 * uses the request and response fields inherited from WorkerHandler, and a fourth parameter
 * chooses between plain text and a small XML document.
 */
package com.velronia.sradef.handler.webservice;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.servlet.helper.WorkerHandler;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

public class TextReplace extends WorkerHandler {

  private static final String emptyText = "";

  @Override
  public boolean handle() {
    String sSearch = request.getParameter(StringDecoder.L(""));
    String sReplace = request.getParameter(StringDecoder.L(""));
    String sOriginal = request.getParameter(StringDecoder.L(""));
    String sAsXml = request.getParameter(StringDecoder.L(""));

    if (sSearch == null || sReplace == null || sOriginal == null) {
      displayText(StringDecoder.L(""));
      return true;
    }
    String sResult = FileUtil.replaceText(sOriginal, sSearch, sReplace, true);

    // XML is chosen only when the parameter is present and matches a fixed value ignoring case;
    // otherwise plain text is sent.
    if ( sAsXml != null && sAsXml.equalsIgnoreCase(StringDecoder.L("") ) ) {
      displayAnswerInXml(sResult);
    }
    else { // Else display the result as text
      displayText(sResult);
    }
    return true;

  }

  /**
   * Sets the content type before opening the stream, and flushes because PrintWriter buffers; an
   * IOException is only logged.
   */
  protected void displayAnswerInXml(String sResponse) {
    response.setContentType(StringDecoder.L(""));
    try {
      ServletOutputStream myOutputStream = response.getOutputStream();
      PrintWriter psWriter = new PrintWriter(myOutputStream);
      displayAnswerInXml(psWriter, sResponse);
      psWriter.flush();
    }catch (IOException ioEx) {
      LoggingFW.log(40000, this, ioEx.getMessage());
    }
  }

  /**
   * Writes fixed header lines, then sResponse between fixed opening and closing text on one line,
   * to any writer the caller supplies.
   */
  protected void displayAnswerInXml(PrintWriter psWriter, String sResponse) {
    psWriter.println(StringDecoder.L(""));
    psWriter.println("");
    psWriter.println(StringDecoder.L(""));
    psWriter.println(StringDecoder.L("") + sResponse + StringDecoder.L(""));
    psWriter.println(StringDecoder.L(""));
  }

}
