package com.velronia.commons.util.net.nntp;

import java.io.IOException;

/**
 * Signals that an NNTP connection has been closed.
 ***/
public final class NNTPConnectionClosedException extends IOException
{
   /**
    * Extends IOException, so existing IOException handlers also catch a closed connection.
    */
   public NNTPConnectionClosedException()
   {}

   public NNTPConnectionClosedException( String message )
   {
      super( message );
   }
}
