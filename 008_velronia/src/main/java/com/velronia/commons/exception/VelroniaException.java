/*
 * A checked exception that carries a message and, optionally, the exception it wraps.
 */
package com.velronia.commons.exception;

public class VelroniaException extends Exception {

		/**
		 * Keeps the caught exception as the cause, so its stack trace stays attached.
		 */
		public VelroniaException(String message, Throwable thrown) {
			super(message, thrown);
		}

		public VelroniaException(String message) {
			super(message);
		}
	}
