/*
 * Checked exception carrying a message for directory access failures.
 */
package com.velronia.ldap;

public class DirectoryException extends Exception {


  public DirectoryException(String s) {
    super(s);
  }

  public DirectoryException() {
    super();
  }
}
