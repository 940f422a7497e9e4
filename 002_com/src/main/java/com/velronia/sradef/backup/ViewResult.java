package com.velronia.sradef.backup;

/**
 * What a step of a multi-page handler ends with: the page to show next, the message for it and whether the step
 * succeeded. Written from its callers.
 */
public class ViewResult {

	private String page;
	private String message;
	private boolean success;

	public String getPage() {
		return page;
	}

	public void setPage(String page) {
		this.page = page;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}
}
