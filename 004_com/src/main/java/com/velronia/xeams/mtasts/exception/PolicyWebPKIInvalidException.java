/*
 * Checked exception wrapping just a message, to be caught or declared.
 */
package com.velronia.xeams.mtasts.exception;

public class PolicyWebPKIInvalidException extends Exception {
   public PolicyWebPKIInvalidException(String message) {
      super(message);
   }
}
