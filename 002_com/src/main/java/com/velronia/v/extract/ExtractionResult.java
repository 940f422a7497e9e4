/*
 * Mutable holder for one extraction outcome: a status, the extracted text, a success flag, and an
 * error kind and message for failures, all filled in through setters after construction.
 */
package com.velronia.v.extract;

/**
 * Some useful quantities relating to the outcome of the extraction process.
 * 
 */
public class ExtractionResult {
	private ExtractStatus	status;
	private String			text;
	private boolean			success;
	/**
	 * Starts as NONE, so callers can read the kind without a null check until a failure sets it.
	 */
	private ErrorKind		errorKind		= ErrorKind.NONE;
	private String			errorMessage;

	public ExtractionResult() {
		// Begins as NOT_STARTED, and nothing in this class advances it.
		status = ExtractStatus.NOT_STARTED;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public ErrorKind getErrorKind() {
		return errorKind;
	}

	public String getText() {
		return text;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setErrorKind(ErrorKind errorKind) {
		this.errorKind = errorKind;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public ExtractStatus getStatus() {
		return status;
	}

	public void setStatus(ExtractStatus status) {
		this.status = status;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public void setText(String text) {
		this.text = text;
	}
}
