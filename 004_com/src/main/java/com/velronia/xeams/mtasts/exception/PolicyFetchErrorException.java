/*
 * Checked exception with a single message; callers catch or declare it.
 */
package com.velronia.xeams.mtasts.exception;

public class PolicyFetchErrorException extends Exception {
   public PolicyFetchErrorException(String message) {
      super(message);
   }
}
