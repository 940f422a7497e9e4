package com.velronia.wefmanager.recycler;

/**
 * The OperationResult class contains the text message and a result code of an operation.
 */
public class OperationResult {
	
	public static final int SUCCESS=1;
	public static final int FAILURE=-1;
	
	private int    code;
	private String message;
	

	public void setCode(int code) {
		this.code = code;
	}

	public OperationResult(String msg) {
		this.code = FAILURE;
		this.message = msg;
	}

	public OperationResult() {
		this.code = SUCCESS;
	}

	public String getMessage() {
		return message;
	}

	public int getCode() {
		return code;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
