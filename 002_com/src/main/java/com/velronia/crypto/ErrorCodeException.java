/*
 * Checked exception that pairs a message, and optionally a cause, with an integer error code, for
 * which the class defines four constants.
 */
package com.velronia.crypto;

/**
 * An exception with an error code added to it.
 */
public class ErrorCodeException extends Exception {
	public static final int	ERROR_CODE_0	= 1000000;
	public static final int	ERROR_CODE_1	= 1000001;
	public static final int	ERROR_CODE_2	= 1000002;
	public static final int	ERROR_CODE_3	= 1000003;
	private int				errorCode;

	public ErrorCodeException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	/**
	 * Constructors without an errorCode argument leave the code at the int default of 0, which
	 * getErrorCode then returns.
	 */
	public ErrorCodeException(String message) {
		super(message);
	}

	public int getErrorCode() {
		return errorCode;
	}

	public ErrorCodeException(String message, int errorCode, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public ErrorCodeException(String message, Throwable cause) {
		super(message, cause);
	}
}
