/*
 * Receives progress updates: a total, the current position and status text.
 */
package com.velronia.commons.net.mail;

public interface MailCallback {

	public void setTotal( int total );

	public void setCurrent( int current );

	public void setStatus( String status );

}
