/*
 * Checked exception holding only a message, which callers must catch or declare.
 */
package com.velronia.xeams.mtasts.exception;

public class BadRecordException extends Exception {
   public BadRecordException(String message) {
      super(message);
   }
}
