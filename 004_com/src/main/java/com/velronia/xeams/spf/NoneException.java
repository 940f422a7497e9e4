/*
 * Checked exception with an optional message and no added state.
 */
package com.velronia.xeams.spf;

/**
 * SPF result NONE exception
 * 
 */
public class NoneException extends Exception {
  public NoneException( String msg ) {
    super( msg );
  }

  public NoneException() {
    super();
  }
}
