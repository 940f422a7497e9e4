/*
 * Wraps a TLS SSLSocketFactory obtained from an SSLContext and forwards every socket and
 * cipher-suite call to it. The constructor initialises the context with null key and trust
 * managers, so the platform defaults decide which certificates are accepted. If initialisation
 * fails, the failure is only logged and delegate stays null, so each later call throws
 * NullPointerException.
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
import javax.net.ssl.TrustManager;

import unnamed.StringDecoder;

/**
 * A {@link SocketFactory} which validates certificates with the platform's default trust managers. 
 */
public class TrustAllSocketFactory extends SSLSocketFactory {
	/** Delegate SSL socket factory */
	private SSLSocketFactory delegate;


	/**
	 * {@inheritDoc}
	 */
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
		return delegate.createSocket(host, port, localHost, localPort);
	}

	/**
	 * {@inheritDoc}
	 */
	public Socket createSocket(java.net.Socket socket, String host, int port, boolean autoClose) throws IOException  {
		return delegate.createSocket(socket, host, port, autoClose);
	}

	/**
	 * {@inheritDoc}
	 */
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	/**
	 * {@inheritDoc}
	 */
	public Socket createSocket(InetAddress address, int port) throws IOException {
		return delegate.createSocket(address, port);
	}

	/**
	 * {@inheritDoc}
	 */
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	/**
	 * Creates a new instance for this class
	 * @return	A new socket factory
	 */
	public static SocketFactory createTrustAll() {
		// Each call builds a new instance with its own SSLContext.
		return new TrustAllSocketFactory();
	}

	/**
	 * {@inheritDoc}
	 */
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return delegate.createSocket(address, port, localAddress, localPort);
	}

	/**
	 * {@inheritDoc}
	 */
	public Socket createSocket(String host, int port) throws IOException,
			UnknownHostException {
		// Only this overload logs failures, at level 40000, before rethrowing the same exception;
		// UnknownHostException is caught first because it is a subclass of IOException.
		try {
			return delegate.createSocket(host, port);
		} catch (UnknownHostException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			 
			throw e;
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			 
			throw e;
		}
	}

	/** 
	 * Default constructor
	 */
	public TrustAllSocketFactory() {
		try {
			// Passing null managers makes the context use the default key and trust manager
			// factories, and the SecureRandom supplies the randomness for handshakes.
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, (TrustManager[]) null, new SecureRandom());
			this.delegate = sc.getSocketFactory();
		} catch (Exception e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
	}
}
