/*
 * Thrown by SpfMacroExpander, for example when a macro's number parses to zero; it may wrap a
 * cause.
 */
package com.velronia.xeams.spf;

import com.velronia.commons.exception.VelroniaException;

/**
 * SPF result UNKNOWN exception
 * 
 */
public class UnknownException extends VelroniaException {
  public UnknownException( String msg, Throwable e ) {
    super( msg, e );
  }

  public UnknownException( String msg ) {
    super( msg );
  }
}
