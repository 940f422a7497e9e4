/*
 * Contract for an external user: name, email, id, logout URL, and request-based logout returning a
 * string.
 */
package com.velronia.commons.contract;

import javax.servlet.http.HttpServletRequest;

public interface ForeignUser {

    String logout(HttpServletRequest request);

    String getFullName();

    String getEmail();

    String getUserId();

    String getLogoutUrl();
}
