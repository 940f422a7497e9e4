/*
 * Checked exception with just a message; callers must catch or declare it.
 */
package com.velronia.xeams.mtasts.exception;

public class BadPolicyException extends Exception {
   public BadPolicyException(String message) {
      super(message);
   }
}
