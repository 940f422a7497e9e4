/*
 * Builds a new CommandHandler for each socket passed in, returning it as that connection's
 * callback.
 */
package com.velronia.commons.server;

import com.velronia.commons.callback.SimpleCallback;
import com.velronia.commons.callback.SocketHandlerFactory;

import java.net.Socket;

public class SocketWrapperFactory implements SocketHandlerFactory
{
   // @impl SocketHandlerFactory.createHandler
   @Override
   public SimpleCallback createHandler( Socket socket ) {
      return new CommandHandler (socket);
   }
}
