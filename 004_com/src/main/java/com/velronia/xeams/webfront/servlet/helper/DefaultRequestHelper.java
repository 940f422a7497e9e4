/*
 * Request helper that only passes the request through to the HandlerResponse constructor.
 */
package com.velronia.xeams.webfront.servlet.helper;

import javax.servlet.http.HttpServletRequest;

public class DefaultRequestHelper
  extends HandlerResponse
{
  public DefaultRequestHelper(HttpServletRequest paramHttpServletRequest)
  {
    super(paramHttpServletRequest);
  }
}
