package com.velronia.syncrify.client.syncribox;

/**
 * Notifies of progress or informational messages coming from the server. 
 * Works in three possible ways:
 * 		onMessage( String x )  - Informational message from the server
 * 		onProgress( 0-100 )    - Update the progress bar
 * 		onProgress( 1000 )     - Sent once the whole upload has finished
 * 
 */
interface ProgressListener {
	public void onMessage( String message );
	public void onProgress( int percent );
}
