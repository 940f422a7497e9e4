/*
 * Supplies the listener with sessions: each accepted socket becomes a new ConsoleSession running
 * the plain console.
 */
package com.velronia.commons.net2;

import com.velronia.commons.session.Session2;
import com.velronia.commons.session.SessionFactory;

import java.net.Socket;

public class DefaultSessionFactory implements SessionFactory
{

	// [START] SessionFactory-------------------------------------------------------------------------------------------
	@Override
	public Session2 createSession(Socket socket)	{
		return new ConsoleSession( socket );
	}
	// [END] SessionFactory---------------------------------------------------------------------------------------------

}
