package com.velronia.commons.server;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.callback.SimpleCallback;
import com.velronia.commons.callback.SocketHandlerFactory;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * This class encapsulates a TCP socket listener. It accepts connections on a
 * background thread and hands each connection to a handler created by the
 * factory given to the constructor.
 */
public class ConnectionAcceptor {
	
	
	public final int PORT = 32786;		
	
	private ServerSocket serverSocket = null;
	private SocketHandlerFactory listener;

	private boolean stopped = false;
	
	
	public ConnectionAcceptor(SocketHandlerFactory factory){
		listener = factory;
	}
	
	public void listenOrExit(int portnum) {

		try {
			serverSocket = new ServerSocket(portnum);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			if (e instanceof BindException) {
				LoggingFW.log(50000, this, unnamed.StringDecoder.decode(""));
				System.exit(0);
				return;
			}
		}
		startThread();
	}
	
	/**
	 * Listens to a port and hands each new connection to the handler factory.
	 * @param portnum the port to listen on
	 * @throws IOException if the server socket cannot be opened
	 */
	public void listen(int portnum) throws IOException {
		try {
			serverSocket = new ServerSocket(portnum);
		} catch (IOException e) {
			throw e;
		}
		startThread();
	}
	
	/**
	 * Listens to a port on the given address and hands each new connection to the handler factory.
	 * @param portnum the port to listen on
	 * @param address the local address to bind to
	 * @throws IOException if the server socket cannot be opened
	 */
	public void listen(int portnum, InetAddress address) throws IOException {
		try {
			serverSocket = new ServerSocket(portnum, 50, address); 
		} catch (IOException e) {
			throw e;
		}
		startThread();
	}
	
	private void startThread() {
		Runnable runnable = new Runnable(){public void run(){ acceptLoop();	}};
		Thread thread = new Thread(runnable);
		thread.start();
	}

	/**
	 * Accepts incoming connections until stopped or interrupted
	 */
	private void acceptLoop(){	
		if (serverSocket == null) {
			LoggingFW.log(40000,this,unnamed.StringDecoder.decode(""));
			return;
		}
		LoggingFW.log(20000, this,unnamed.StringDecoder.decode(""));
		while (! stopped ) {
			Socket socket = null;
			if (Thread.interrupted()) {
				LoggingFW.log(20000, this, unnamed.StringDecoder.decode(""));
				break;
			}					
			try {
				socket = this.serverSocket.accept();
				socket.setSoTimeout(5*60*1000);
			} catch (IOException e) {
				if (!stopped) {
					LoggingFW.log(20000, this,unnamed.StringDecoder.decode("") + e.getMessage());
					continue;
				} else {
					break;
				}
			} catch (Exception e){
				LoggingFW.log(20000, this,unnamed.StringDecoder.decode("") + e.getMessage());
				continue;
			}
			SimpleCallback sencCallback = listener.wrap(socket);
			sencCallback.onDone();
		}
		LoggingFW.log(20000, this,unnamed.StringDecoder.decode(""));
	}
	

	
}
