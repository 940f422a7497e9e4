/*
 * Provides an SSLSocketFactory that passes every call on to a delegate built in the constructor.
 * The delegate comes from a TLS SSLContext started with null key and trust managers, which makes
 * JSSE use its default ones. DirectoryClient.setProviderUrl can put this class's name into the
 * JNDI environment. Only the host-and-port createSocket logs a failure before rethrowing it, and a
 * failure while building the delegate is logged at level 40000 instead of thrown.
 */
package com.velronia.ldap;

import com.velronia.commons.util.logging.LoggingFW;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import unnamed.StringDecoder;

public class TrustAllSocketFactory extends SSLSocketFactory {
	private SSLSocketFactory delegate;
    public Socket createSocket(InetAddress iaddr, int port) throws IOException {
		return delegate.createSocket(iaddr, port);
	}
	public Socket createSocket(InetAddress iaddr, int port,
			InetAddress iladdr, int lport) throws IOException {
		return delegate.createSocket(iaddr, port, iladdr, lport);
	}
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}
	public Socket createSocket(Socket s, String host, int port,
			boolean autoCLose) throws IOException {
		return delegate.createSocket(s, host, port, autoCLose);
	}
	/**
	 * Logs the failure with its message and rethrows the same exception, so callers still see the
	 * original error.
	 */
	public Socket createSocket(String host, int _port) throws IOException, UnknownHostException 
	{
		try  {
			return delegate.createSocket(host, _port);
		} catch ( UnknownHostException uhe )
		{
			LoggingFW.log(40000,this,StringDecoder.decode("")+uhe.getMessage());
			throw uhe;
		}
		 catch ( IOException ioe )
		{
			LoggingFW.log(40000,this,StringDecoder.decode("")+ioe.getMessage());
			throw ioe;
		}
	}
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}
    public TrustAllSocketFactory() 
     {
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            // Null key and trust managers select the installed defaults. The SecureRandom seeds
            // the context's randomness.
            ctx.init(null, null, new SecureRandom());
            delegate = ctx.getSocketFactory();
    	} catch ( Exception e )
    	{
			LoggingFW.log(40000,this,StringDecoder.decode("")+e.getMessage());
    	}

    }
    /**
     * Returns a new instance on each call, typed as the plain SocketFactory.
     */
    public static SocketFactory createTrustAll() {
        return new TrustAllSocketFactory();
    }
	public Socket createSocket(String _host, int _port, InetAddress ila, int lport)
			throws IOException, UnknownHostException {
		return delegate.createSocket(_host, _port, ila, lport);
	}
}
