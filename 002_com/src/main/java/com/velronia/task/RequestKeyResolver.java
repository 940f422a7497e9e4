/*
 * Declares resolving a String from an HttpServletRequest, with a default result, a header name, a
 * prefix and a suffix also exposed.
 */
package com.velronia.task;

import javax.servlet.http.HttpServletRequest;

public interface RequestKeyResolver {
  public String getHeaderName();

  public String getSuffix();

  public String getPrefix();

  public String resolveDefault();

  public String resolve(HttpServletRequest request);
}
