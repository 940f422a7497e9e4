/*
 * Listener with two notifications carrying a body length and one carrying text.
 */
package com.velronia.commons.net.mail;

public interface MessageCallback
{
   public void onCode( int lengthOfBody );
   public void onProgress( int lengthOfBody );
   public void onText( String str );
}
