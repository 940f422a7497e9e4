/*
 * Callbacks for progress reporting: completion, a status line that may be highlighted, and a
 * change notice.
 */
package com.velronia.wefmanager.client;

public interface ProgressListener
{
   public void onComplete();

   void onStatus( String status, boolean highlight );

   void onChange( boolean summaryOnly );
}
