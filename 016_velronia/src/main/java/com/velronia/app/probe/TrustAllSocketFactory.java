/*
 * SSL socket factory that forwards every socket and cipher-suite call to a factory taken from a
 * TLS SSLContext whose only trust manager is TrustAllManager. The constructor builds that context
 * and keeps its factory as the delegate; createTrustAll returns a new instance typed as a plain
 * SocketFactory.
 */
package com.velronia.app.probe;

import com.velronia.commons.util.logging.LoggingFW;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Socket factory that authorizes any certificate (even self-signed)
 */
public class TrustAllSocketFactory extends SSLSocketFactory {


	@Override
	public Socket createSocket(String arg0, int arg1) throws IOException, UnknownHostException {
		// UnknownHostException is caught before IOException, its superclass, so each gets its own
		// log entry at level 40000 before being rethrown unchanged.
		try {
			return delegate.createSocket(arg0, arg1);
		}
		catch(UnknownHostException e) {
			LoggingFW.log(40000, this, 
					unnamed.a_2.l("")+ e.getMessage());
			throw e;
		}
		catch(IOException e) {
			LoggingFW.log(40000, this, 
					unnamed.a_2.l("")+ e.getMessage());
			throw e;
		}
	}

	private SSLSocketFactory delegate;

	@Override
	public Socket createSocket(InetAddress arg0, int arg1, InetAddress arg2, int arg3) throws IOException {
		return delegate.createSocket(arg0, arg1, arg2, arg3);
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket arg0, String arg1, int arg2, boolean arg3) throws IOException {
		return delegate.createSocket(arg0, arg1, arg2, arg3);
	}

	public TrustAllSocketFactory() {
		SSLContext sslContext;
		try {
			sslContext = SSLContext.getInstance("TLS");
			// Null key managers let the installed providers supply the default; a fresh
			// SecureRandom seeds the context.
			sslContext.init(null, new TrustManager[] { new TrustAllManager() }, new java.security.SecureRandom());
			delegate = sslContext.getSocketFactory();
		}
		catch (Exception e) {
			LoggingFW.log(40000, this, 
					unnamed.a_2.l("")+ e.getMessage());
		}
	}

	@Override
	public Socket createSocket(InetAddress arg0, int arg1) throws IOException {
		return delegate.createSocket(arg0, arg1);
	}
	
	public static SocketFactory createTrustAll() {
		return new TrustAllSocketFactory();
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public Socket createSocket(String arg0, int arg1, InetAddress arg2, int arg3) throws IOException, UnknownHostException {
		return delegate.createSocket(arg0, arg1, arg2, arg3);
	}
	
}
