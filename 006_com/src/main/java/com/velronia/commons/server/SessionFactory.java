/*
 * Creates a new CommandSession for each accepted socket, so each connection gets its own session
 * state and command loop.
 */
package com.velronia.commons.server;

import com.velronia.commons.callback.SocketHandlerFactory;
import com.velronia.commons.callback.SocketSession;

import java.net.Socket;

public class SessionFactory implements SocketHandlerFactory
    {
    @Override
    public SocketSession createSession(Socket s)
        {
        CommandSession session = new CommandSession(s);
        return session;
        }
    }
