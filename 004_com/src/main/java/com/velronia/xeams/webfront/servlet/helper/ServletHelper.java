/*
 * Base helper for servlets that writes short messages to the response, copies or filters request
 * parameters, and forwards requests to context-relative paths. The servlet reference and one of
 * its init parameters are captured at construction, requestParam is filled by loadParameter, and
 * errorPage starts empty for subclasses to set. Every forward, including forwardWithAttributes and
 * forwardToErrorPage, goes through forward. That method needs a non-null servlet and applies the
 * security headers just before dispatching.
 */
package com.velronia.xeams.webfront.servlet.helper;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.auth.ResponseHeaderCache;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

public class ServletHelper
{

  /**
   * Set by loadParameter and never null after it runs, because a missing parameter becomes an
   * empty string.
   */
  protected String requestParam;

  /**
   * Read from the servlet's init parameters in the constructor and left null when no servlet is
   * given. It is passed on to the forwarded page as an attribute.
   */
  protected String initParam;
  protected HttpServlet servlet;
  /**
   * Target path for forwardToErrorPage. The constructor sets it to empty, and subclasses can
   * reassign it because it is protected.
   */
  protected String errorPage;
  protected static final int SECONDS_PER_DAY = 86400;


  /**
   * Content type and encoding are set before getWriter, because the servlet API ignores an
   * encoding set after the writer is obtained. An IOException is logged together with the message
   * and not rethrown.
   */
  protected void writeTextMessage(String tMsg, HttpServletRequest aRequest, HttpServletResponse aResponse)
  {
    aResponse.setContentType(StringDecoder.decode(""));
    aResponse.setCharacterEncoding("");

    try
    {
      PrintWriter writer = aResponse.getWriter();
      writer.println(tMsg);
    }
    catch (IOException e)
    {
      LoggingFW.log(40000, this, StringDecoder.decode("")+tMsg);
    }
  }

  /**
   * Same write pattern as writeTextMessage, differing only in the content type literal.
   */
  protected void writeMessage(String tMsg, HttpServletRequest aRequest, HttpServletResponse aResponse)
  {
    aResponse.setContentType("");
    aResponse.setCharacterEncoding("");

    try
    {
      PrintWriter writer = aResponse.getWriter();
      writer.println(tMsg);
    }
    catch (IOException e)
    {
      LoggingFW.log(40000, this, StringDecoder.decode("") + tMsg);
    }
  }

  /**
   * A null servlet is accepted, but forward then logs and returns without dispatching.
   */
  public ServletHelper(HttpServlet aServlet)
  {
    this.servlet = aServlet;
    if (aServlet != null) {
      this.initParam = aServlet.getInitParameter(StringDecoder.decode(""));
    }
    this.errorPage = "";
  }

  /**
   * The page id, page data and init parameter are stored as attributes so the fixed target page
   * can read them after the forward.
   */
  protected void forwardWithAttributes(String aPageID, String aPageData, HttpServletRequest aRequest, HttpServletResponse aResponse)
  {
    aRequest.setAttribute(StringDecoder.decode(""), aPageID);
    aRequest.setAttribute(StringDecoder.decode(""), aPageData);
    aRequest.setAttribute(StringDecoder.decode(""), this.initParam);

    forward(StringDecoder.decode(""), aRequest, aResponse);
  }

  /**
   * Only the first value of a multi-valued parameter is copied, since getParameter returns the
   * first value. Any existing attribute with the same name is overwritten.
   */
  protected void copyParametersToAttributes(HttpServletRequest aRequest, HttpServletResponse aResponse)
  {
    for (Enumeration e = aRequest.getParameterNames(); e.hasMoreElements();) {
      String pName = (String)e.nextElement();
      aRequest.setAttribute(pName, aRequest.getParameter(pName));
    }
  }

  /**
   * Same write pattern again, except that the log message is built with a StringBuilder.
   */
  protected void writeOutput(String tMsg, HttpServletRequest aRequest, HttpServletResponse aResponse)
  {
    aResponse.setContentType(StringDecoder.decode(""));
    aResponse.setCharacterEncoding("");

    try
    {
      PrintWriter writer = aResponse.getWriter();
      writer.println(tMsg);
    }
    catch (IOException e)
    {
      LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(tMsg).toString());
    }
  }

  /**
   * Each call logs the resulting value, and additionally logs when the parameter was absent.
   */
  public void loadParameter(HttpServletRequest aRequest, HttpServletResponse aResponse)
  {
    this.requestParam = aRequest.getParameter(StringDecoder.decode(""));
    if (this.requestParam == null) {
      this.requestParam = "";
      LoggingFW.log(10000, this, StringDecoder.decode(""));
    }
    LoggingFW.log(10000, this, new StringBuilder(StringDecoder.decode("")).append(this.requestParam).toString());
  }

  /**
   * Empty hook for subclasses.
   */
  public void init()
  {
  }

  protected void forwardToErrorPage(String errorMsg, HttpServletRequest aRequest, HttpServletResponse aResponse)
  {
    aRequest.setAttribute(StringDecoder.decode(""), errorMsg);
    forward(this.errorPage, aRequest, aResponse);
  }

  /**
   * Each header is set only when a system property, read with its given default, equals an
   * expected value. The first header is also limited to secure requests. The cached header policy
   * is applied last, after all the property-driven headers.
   */
  protected void setSecurityHeaders(HttpServletRequest aRequest, HttpServletResponse aResponse)
  {
    if (aRequest.isSecure()) {
      if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
        aResponse.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));
      }
    }


    if (System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode(""))) {
      aResponse.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));
    }

    if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
      aResponse.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));
    }

    if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
      aResponse.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));
    }

    if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
      aResponse.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));
    }

    if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
      aResponse.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));
    }

    // The result of this check is not used
    if (aRequest.isSecure()) {
      System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""));
    }

    ResponseHeaderCache currPolicy = ResponseHeaderCache.getInstance();
    currPolicy.applyHeaders(aResponse);
  }

  /**
   * The prefix match is case-sensitive, names come back in getParameterNames order, and an empty
   * prefix returns every name.
   */
  protected List<String> getParameterNamesWithPrefix(String prefix, HttpServletRequest aRequest)
  {
    List<String> aList = new ArrayList<String>();

    for (Enumeration pNames = aRequest.getParameterNames(); pNames.hasMoreElements();) {
      String pName = (String)pNames.nextElement();
      if (pName.startsWith(prefix)) {
        aList.add(pName);
      }
    }
    return aList;
  }

  /**
   * Missing request, response or servlet is only logged, so the caller gets no exception and the
   * response is left unwritten.
   */
  protected void forward(String contextRelativePath, HttpServletRequest aRequest, HttpServletResponse aResponse)
  {
    if ((aRequest == null) || (aResponse == null)) {
      LoggingFW.log(40000, this, StringDecoder.decode(""));
      return;
    }

    if (this.servlet == null) {
      LoggingFW.log(40000, this, StringDecoder.decode(""));
      return;
    }
    try
    {
      LoggingFW.log(10000, this, new StringBuilder(StringDecoder.decode("")).append(contextRelativePath).toString());

      RequestDispatcher dispatcher = this.servlet.getServletConfig().getServletContext().getRequestDispatcher(contextRelativePath);
      if (dispatcher == null) {
        LoggingFW.log(10000, this, StringDecoder.decode(""));
      } else {
        // Headers are set only when a dispatcher was found, immediately before the forward commits
        // the response.
        setSecurityHeaders(aRequest, aResponse);
        dispatcher.forward(aRequest, aResponse);
      }
    } catch (IOException e) {
      // I/O and servlet failures are logged with the path and not rethrown, so callers cannot tell
      // that the forward failed.
      LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(contextRelativePath).append(StringDecoder.decode("")).append(e.getMessage()).toString(), e);
    }
    catch (ServletException e)
    {
      LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(contextRelativePath).append(StringDecoder.decode("")).append(e.getMessage()).toString(), e);
    }
  }

  /**
   * Requires a non-null query string. The name gets a suffix appended before it is searched for,
   * and the first occurrence is used.
   */
  protected String removeQueryParameter(String paramName, HttpServletRequest aRequest, HttpServletResponse aResponse)
  {
    paramName = new StringBuilder(String.valueOf(paramName)).append(StringDecoder.decode("")).toString();
    String qString = aRequest.getQueryString();
    String output = qString;
    int idx1 = qString.indexOf(paramName);
    // This runs before the idx1 check. When idx1 is -1, indexOf treats the negative start as zero,
    // and the result is discarded by the return below.
    int idx2 = qString.indexOf(StringDecoder.decode(""), idx1);

    if (idx1 == -1)
    {
      // The name does not occur, so the query string is returned unchanged.
      return output;
    }if (idx2 == -1)
    {
      // the parameter is the only one in the query string
      return idx1 == 0 ? "" : output.substring(0, idx1 - 1);
    }if (idx1 == 0)
    {
      // At the start with a following separator, everything after that separator is kept.
      return output.substring(idx2 + 1, output.length());
    }
    // In the middle, the text from the character before the name up to the following separator is
    // dropped, and the separator at idx2 is kept so the remaining parameters stay joined.
    return new StringBuilder(String.valueOf(output.substring(0, idx1 - 1))).append(output.substring(idx2, output.length())).toString();
  }

  protected boolean hasNonEmptyParameter(String pName, HttpServletRequest aRequest, HttpServletResponse aResponse)
  {
    String pValue = aRequest.getParameter(pName);
    // A value made only of whitespace counts as empty.
    return (pValue != null) && (pValue.trim().length() != 0);
  }
}
