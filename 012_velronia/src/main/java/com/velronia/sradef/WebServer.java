package com.velronia.sradef;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.Valve;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.IntrospectionUtils;

/**
 * This class manages the lifecycle of the embedded web server.
 * 
 */
public class WebServer {
	private String catalinaHome = null;
	private Tomcat embedded = null;
	private Host host = null;
	private Context context = null;

	/**
	 * Gets a boolean value indicating whether something already listens on
	 * the port
	 * 
	 * @param host
	 *            host value (optional)
	 * @param port
	 *            Port value
	 * 
	 * @return value indicating whether a connection to the specified port
	 *         could be made
	 */
	private static boolean isPortInUse(String host, int port) {
		try {
			// Assume no connection is possible.
			boolean result = false;

			Socket soc = new Socket();
			InetSocketAddress sadr = null;
			if ((host == null) || (host.trim().length() == 0)) {
				// A blank host probes the local host's address, not the loopback address.
				sadr = new InetSocketAddress(InetAddress.getLocalHost(), port);
			} else {
				sadr = new InetSocketAddress(host, port);
			}

			// The probe waits 500 ms. Any IOException, including a timeout or an unresolvable
			// host, is treated as a free port.
			soc.connect(sadr, 500);

			result = true;
			return result;
		}

		catch (IOException e) {
		}

		return false;
	}

	/**
	 * Sets the CATALINA_HOME
	 * 
	 * @param catalinaHome
	 *            Catalina Home
	 */
	public final void setCatalinaHome(String catalinaHome) {
		this.catalinaHome = catalinaHome;
	}

	/**
	 * Creates a new HTTP connection
	 * 
	 * @param host
	 *            Host address to bind to
	 * @param port
	 *            Port address to bind to
	 * @param secure
	 *            Is this a secure connection
	 */
	private void createConnector(String host, int port, boolean secure) {

		// A busy port is skipped with a warning and no connector is added for it. start still
		// continues with the other ports.
		if (WebServer.isPortInUse(host, port)) {
			LoggingFW.log(30000,
							this,
							"Could not start HTTP server on port "
									+ port
									+ ". Another process is already listening on this port.");
			return;
		}

		// The keystore name can come from server.properties. It is looked up under the web root's
		// sslCert folder, and when the file is absent the SSL connector is skipped.
		String filename = System.getProperty("SSLCertificateFileName",
				"TenMinWebKeystore");
		File sslFolder = null;
		if (secure) {
			sslFolder = new File(StaticConfig.getInstance().getWebRootDir(true)
					+ "/sslCert/" + filename);
			if (!sslFolder.exists()) {
				LoggingFW.log(40000, this,
								"No SSL certificate is found. Cannot start the web server in SSL mode.");
				return;
			}
		}

		Connector conn = null;
		try {
			conn = new Connector();
			conn.setSecure(secure);
			InetAddress localMachine = null;
			try {
				localMachine = InetAddress.getLocalHost();
			} catch (UnknownHostException e) {
				LoggingFW.log(40000,
								this,
								"Unable to get the address for localhost. "
										+ "Won't be able to bind to an IP. Error: "
										+ e.getMessage());
			}

			// If we succeeded getting the address, set it.
			if (localMachine != null) {
				// Set the IP address of this connection - only if the IP
				// address was specified in the property httpIP
				// otherwise, it will default to 0.0.0.0
				if ((host != null) && (TGlob.isValidIP(host))) {
					// The bind address is set only when TGlob accepts the host as an IP. Otherwise
					// the connector listens on all interfaces.
					IntrospectionUtils.setProperty(conn, "address", host);
				} else {
					localMachine.toString();
				}
			}

			// Set the port
			IntrospectionUtils.setProperty(conn, "port", String.valueOf(port));

			// Set the server name
			IntrospectionUtils.setProperty(conn, "server",
					"Velronia Web Server");

			// Don't do unnecessary lookup
			String enableLookups = "false";
			conn.setEnableLookups("true".equalsIgnoreCase(enableLookups));

			// 10 * 1024 * 1024 = 10,485,760 bytes is the largest accepted POST body.
			conn.setMaxPostSize(10 * 1024 * 1024);

			if (secure) {
				String certificatePassword = System.getProperty(
						"SSLCertificatePassword", "password");

				IntrospectionUtils.setProperty(conn, "sslProtocol", "TLS");
				IntrospectionUtils.setProperty(conn, "keystoreFile",
						"sslCert/" + filename);
				IntrospectionUtils.setProperty(conn, "keystorePass",
						certificatePassword);

				// Get the keystore type. This is used in the SSL
				// connector.
				String keystoreType = System.getProperty(
						"KeystoreTypeForTC", "JKS");
				IntrospectionUtils.setProperty(conn, "keystoreType",
						keystoreType);

				String clientAuthRequired = "false";
				IntrospectionUtils.setProperty(conn, "clientAuth",
						clientAuthRequired);

				// Restrict the cipher list unless told to skip it
				String ciphers = System.getProperty("ssl.cipher.list", "");
				if (ciphers == null) {
					ciphers = "";
				}
				// An empty property selects three AES-128 CBC suites. The value SkipCiphers, in
				// any case, leaves Tomcat's own cipher defaults in place.
				if (ciphers.length() == 0) {
					ciphers = "TLS_RSA_WITH_AES_128_CBC_SHA, TLS_DHE_RSA_WITH_AES_128_CBC_SHA, TLS_DHE_DSS_WITH_AES_128_CBC_SHA";
				}
				if (!ciphers.equalsIgnoreCase("SkipCiphers")) {
					IntrospectionUtils
							.setProperty(conn, "ciphers", ciphers);
				}

				String certificateAlias = System.getProperty(
						"SSLCertificateAlias", "");
				// Without an alias, Tomcat uses the first key entry in the keystore.
				if (certificateAlias.length() > 0) {
					IntrospectionUtils.setProperty(conn, "keyAlias",
							certificateAlias);
				}

				IntrospectionUtils.setProperty(conn, "SSLEnabled", "true");
				conn.setScheme("https");
			}
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		this.embedded.getService().addConnector(conn);
	}

	/**
	 * Starts the web server using the CATALINA home specified using the
	 * setCatalinaHome() method.
	 * 
	 * @param host
	 *            Host address to bind to
	 * @param httpPort
	 *            Port address to bind to
	 * @param httpPort2
	 *            Port address to bind to (2nd)
	 * @param httpPortSSL
	 *            SSL enabled port address to bind to
	 */
	public final void start(String host, int httpPort, int httpPort2,
			int httpPortSSL) throws VelroniaException {

		// Create engine
		this.embedded = new Tomcat();
		this.embedded.setBaseDir(this.catalinaHome);
		Engine engine = this.embedded.getEngine();
		// The default host name must match the name passed to createHost below.
		engine.setDefaultHost("localhost");

		// Create host
		this.host = this.embedded.getHost();
		this.host.setName("localhost");
		this.host.setAppBase(this.catalinaHome + "/webapps");

		// Create context
		this.context = this.embedded.addWebapp(this.host, "", this.catalinaHome
				+ "/webapps/ROOT");
		// The empty context path makes webapps/ROOT the root application. Reloading is off, so
		// changed classes are not picked up at runtime.
		this.context.setReloadable(false);
		this.context.addWelcomeFile("index.jsp");

		if (httpPort > 0) {
			this.createConnector(host, httpPort, false);
		}

		if (httpPort2 > 0) {
			this.createConnector(host, httpPort2, false);
		}

		// Only provide HTTPS port if we have SSL entries
		if (StaticConfig.getInstance().isSslEnabled() && (httpPortSSL > 0)) {
			this.createConnector(host, httpPortSSL, true);
		}

		// AJP Connector
		boolean isAJP = AppConfig.getInstance().getBooleanValue("ajpEnabled");
		if (isAJP) {
			// When ajpPort is unset, AJP listens on 6061.
			int ajpPort = AppConfig.getInstance().getIntValue("ajpPort", 6061);
			Connector ajpConnector = null;
			try {
				ajpConnector = new Connector("AJP/1.3");
			} catch (Exception e) {
				LoggingFW.log(40000, this, e.getMessage());
			}
			ajpConnector.setPort(ajpPort);
			this.embedded.getService().addConnector(ajpConnector);
		}

		String valveClassName = StaticConfig.getInstance()
				.getValveClassName();
		if ((valveClassName != null) && (valveClassName.length() > 0)) {
			try {
				// The valve class needs a public no-argument constructor. If loading fails, the
				// error is logged and the server starts without the valve.
				Valve v = (Valve) Class.forName(valveClassName)
						.newInstance();
				engine.getPipeline().addValve(v);
			} catch (Exception e) {
				LoggingFW.log(40000, this, e.getMessage(),
						e);
			}
		}

		// Start embedded
		try {
			// A LifecycleException becomes a VelroniaException so that BootLoader retries. Any
			// other exception is only logged, and the start is then treated as successful.
			this.embedded.start();
		} catch (LifecycleException e) {
			throw new VelroniaException(e.getMessage(), e);
		} catch (Exception obe) {
			LoggingFW.log(40000,
							this,
							"Binding error occurred. "
									+ obe.getMessage());
		}
	}

	// Member the callers of 001 and 006 use (BootLoader.stopTomcat, restartTomcat), joined from 009's EmbeddedServer

	public void stopServer() throws VelroniaException {
		try {
			embedded.stop();
			embedded.destroy();
		} catch (LifecycleException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}
}
