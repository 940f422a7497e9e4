/*
 * SSL socket factory that builds its own TLS context around LdapTrustManager and forwards every
 * socket and cipher-suite call to that context's factory. The constructor does the setup once, and
 * each override then passes its arguments straight through; only the host-and-port variant also
 * logs failures.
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

public class TrustAllSslSocketFactory extends SSLSocketFactory {

	/**
	 * Assigned only when the constructor's context setup succeeds, and read by every other method.
	 */
	private SSLSocketFactory delegate;

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
			int localPort) throws IOException {
		return delegate.createSocket(address, port, localAddress, localPort);
	}

	/**
	 * Passing null key managers keeps the default key handling, so only trust decisions come from
	 * LdapTrustManager. Any setup error is logged at level 40000 and not rethrown.
	 */
	public TrustAllSslSocketFactory() {
		try {
			SSLContext ctx = SSLContext.getInstance("TLS"); 
			ctx.init(null, new TrustManager[]{new LdapTrustManager()}, new SecureRandom());
			delegate = ctx.getSocketFactory();
		} catch (Exception e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage());
		}
	}

    /**
     * Static factory that returns a new instance on each call, typed as the general SocketFactory.
     */
    public static SocketFactory create() {
        return new TrustAllSslSocketFactory();
    }

	@Override
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
			throws IOException, UnknownHostException {
		return delegate.createSocket(host, port, localAddress, localPort);
	}

	@Override
	public Socket createSocket(InetAddress address, int port) throws IOException {
		return delegate.createSocket(address, port);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
			throws IOException {
		return delegate.createSocket(socket, host, port, autoClose);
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
	public Socket createSocket(String host, int port) throws IOException,
			UnknownHostException {
		Socket socket = null;

		// UnknownHostException is caught before IOException because it is a subclass of it; both
		// are logged and rethrown unchanged.
		try {
		    socket = delegate.createSocket(host, port);
		} catch (UnknownHostException uhe) {
            LoggingFW.log(40000, this, StringDecoder.xorDecode("") + uhe.getMessage());
		    throw uhe;
		} catch (IOException ioe) {
            LoggingFW.log(40000, this, StringDecoder.xorDecode("") + ioe.getMessage());
		    throw ioe;
		}
		return socket;
	}

}
