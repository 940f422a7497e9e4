/*
 * Listens on a TCP port and prints each line a client sends to standard output, sending nothing
 * back. Clients are served one at a time, because the next accept runs only after the current
 * client's stream ends.
 */
package com.velronia.util;

import com.velronia.commons.util.logging.LoggingFW;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import unnamed.StringDecoder;

public class EchoServer
{
	private void serve(final int port)
	{
		try
		{
			ServerSocket serverSocket = new ServerSocket(port);
			while (true)
			{
				Socket clientSocket = serverSocket.accept();
				InputStream fin = clientSocket.getInputStream();

				// Print every received line
				BufferedReader rdr = new BufferedReader(new InputStreamReader(fin));
				String temp;
				while ((temp = rdr.readLine()) != null)
				{
					System.out.println(temp);
				}
				fin.close();
			}
		}
		catch (IOException e)
		{
			// Any I/O error, including a failed bind, ends the accept loop and the server.
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}

	public static void main(final String[] _args)
	{
		// Port 80 is used when no argument is given. A non-numeric argument makes parseInt throw.
		int port = 80;
		if (_args.length < 1)
		{
			System.out.println(StringDecoder.decode(""));
			System.out.println(StringDecoder.decode(""));
		}
		else
		{
			port = Integer.parseInt(_args[0]);
		}

		new EchoServer().serve(port);
	}
}
