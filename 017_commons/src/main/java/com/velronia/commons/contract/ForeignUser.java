/*
 * Exposes a user's id, email and full name, plus logout through a servlet request or a logout URL.
 */
package com.velronia.commons.contract;

import javax.servlet.http.HttpServletRequest;

public interface ForeignUser {

  public String logout(HttpServletRequest req);
  public String getLogoutUrl();
  public String getEmail();
  public String getFullName();
  public String getUserId();

}
