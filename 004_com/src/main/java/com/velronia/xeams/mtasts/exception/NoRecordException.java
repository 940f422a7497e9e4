/*
 * Checked exception carrying a message only; it must be caught or declared.
 */
package com.velronia.xeams.mtasts.exception;

public class NoRecordException extends Exception {
   public NoRecordException(String message) {
      super(message);
   }
}
