/*
 * An SSLSocketFactory that forwards every call to the factory of a TLS SSLContext, which uses the
 * default key and trust managers and a new SecureRandom. The static getDefault returns a new
 * instance each time; it is the method JNDI's LDAP provider calls when a socket factory class is
 * named in its environment. Only createSocket(String, int) logs failures before rethrowing them.
 */
package com.velronia.commons.ldap;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class MySSLSocketFactory extends SSLSocketFactory {
	/**
	 * Stays null if SSLContext setup fails in the constructor.
	 */
	private SSLSocketFactory delegate;

	public MySSLSocketFactory() {
		try {
			SSLContext ctx = SSLContext.getInstance("TLS");
			// The null key and trust manager arguments select the platform defaults, so server
			// certificates are checked against the default trust store.
			ctx.init(null, null, new SecureRandom());
			delegate = ctx.getSocketFactory();
		} catch (Exception e) {
			LoggingFW.log(40000, this, unnamed.I.C("") + e.getMessage());
		}
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return delegate.createSocket(socket, host, port, autoClose);
	}

	/**
	 * Each call builds its own instance and therefore its own SSLContext.
	 */
	public static SocketFactory getDefault() {
		return new MySSLSocketFactory();
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return delegate.createSocket(address, port, localAddress, localPort);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
		return delegate.createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return delegate.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		try {
			return delegate.createSocket(host, port);
		} catch (UnknownHostException uhe) {
			LoggingFW.log(40000, this, unnamed.I.C("") + uhe.getMessage());
			throw uhe;
		} catch (IOException ioe) {
			LoggingFW.log(40000, this, unnamed.I.C("") + ioe.getMessage());
			throw ioe;
		}
	}
}
