/*
 * Checked exception for file service calls, with a flag telling the client whether to offer a
 * retry.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class ServiceException extends Exception implements Serializable 
{
	boolean retryable;
	
	public boolean isRetryable(){
		return retryable;
	}
	
   /**
    * GWT RPC needs this no-argument constructor; it leaves retryable false.
    */
   public ServiceException() 
   {
   }
   
   public ServiceException(String message, boolean offerRetry) 
   {
      super(message);
      retryable = offerRetry;
   }
}
