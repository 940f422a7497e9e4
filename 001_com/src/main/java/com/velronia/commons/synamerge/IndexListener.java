/*
 * Callback that is handed one int index at a time through accept.
 */
package com.velronia.commons.synamerge;

public interface IndexListener{
	
	public void accept( int index );
}
