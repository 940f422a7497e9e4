package com.velronia.commons.util.net.io;

import java.util.EventListener;

import org.apache.commons.net.io.CopyStreamEvent;

/**
 * Implement this interface to be informed of the progress of a data transfer.
 * Each time a chunk of data is read or written, the
 * {@link com.velronia.commons.util.net.io.CopyStreamListener#bytesTransferred  bytesTransferred} method of the interface
 * will be called.  The CopyStreamEvent created for the callback will contain the cumulative bytes transferred, the number of bytes in the most recent transfer, and the total bytes in the stream, if known.
 * <p> Note that the last call to
 * {@link com.velronia.commons.util.net.io.CopyStreamListener#bytesTransferred  bytesTransferred} may indicate a transfer of fewer
 * bytes than the interval at which callbacks occur.  It may also indicate a transfer of 0 bytes.
 *
 * @see com.velronia.commons.util.net.io.CopyStreamEvent
 **/
public interface CopyStreamListener extends EventListener
{
   /**
    * Receives the event form of a progress callback; the event carries the cumulative total, the
    * size of the latest chunk and the stream size when known.
    */
   void bytesTransferred( CopyStreamEvent event );
   /**
    * Carries the same three values as plain arguments, so no event object is needed.
    */
   void bytesTransferred( long totalBytesTransferred,
            int bytesTransferred,
            long streamSize );
}
