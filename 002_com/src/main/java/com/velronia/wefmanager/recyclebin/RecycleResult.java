package com.velronia.wefmanager.recyclebin;

/**
 * Simple result object returned from recycle-bin compress/restore operations.
 *
 */
public class RecycleResult{


	private String message;		// Error Message
	private int status;			// Success or failure
	public static final int SUCCESS = 1, FAILURE = -1;
	
	
	public RecycleResult(){
		status = SUCCESS;
	}
	
	
	public RecycleResult( String _message){
		status = FAILURE;
		message = _message;
	}
	
	
	public void setMessage( String _message){
		message = _message;
	}
	
	
	public void setStatus( int _status){
		status = _status;
	}
	

	public String getMessage(){ return message;}
	public int getStatus(){ return status;}
}
