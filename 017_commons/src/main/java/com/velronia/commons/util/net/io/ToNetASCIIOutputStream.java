package com.velronia.commons.util.net.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A ToNetASCIIOutputStream converts single line feeds to CRLFs.
 * When sending binary files, you should avoid converting newlines.
 **/
public final class ToNetASCIIOutputStream extends FilterOutputStream
{
   private boolean __lastWasCR;

   /**
    * Creates a ToNetASCIIOutputStream instance that wraps an existing OutputStream.
    *
    * @param output The OutputStream to filter.
    **/
   public ToNetASCIIOutputStream( OutputStream output )
   {
      super( output );
      __lastWasCR = false;
   }

   public synchronized void write( int ch ) throws IOException
   {
      switch( ch )
      {
      // A CR is written through and remembered, so an LF right after it does not get a second CR.
      case '\r':
         __lastWasCR = true;
         out.write( '\r' );

         return;

      // A lone LF becomes CRLF, while an LF that follows a CR passes through as is, so existing
      // CRLF pairs stay unchanged.
      case '\n':
         if( !__lastWasCR )
            out.write( '\r' );

         break;
      }
      // Any byte other than CR clears the flag, so only an LF directly after a CR is spared the
      // extra CR.
      __lastWasCR = false;
      out.write( ch );
      return;
   }

   public synchronized void write( byte[] buffer ) throws IOException
   {
      write( buffer, 0, buffer.length );
   }

   /**
    * Every byte goes through write(int), so the CR state carries across buffer boundaries; a zero
    * or negative length writes nothing.
    */
   public synchronized void write( byte[] buffer, int offset, int length ) throws IOException
   {
      while( length-- > 0 )
         write( buffer[offset++] );
   }

}
