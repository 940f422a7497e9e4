/*
 * Builds, configures and starts an embedded Tomcat server for one web application, and can stop it
 * again. startServer creates a WebappTomcat and picks its port, then adds up to three connectors
 * (plain, alternate plain and TLS) through bindConnector, which probes each port and delegates to
 * createConnector; if none is added it throws. It then adds the webapp context, tunes it from
 * system properties (cookies, session timeout, method constraints, error pages, jar scanning,
 * filter, access log, valves) and publishes it to ContextHolder before server.start(). The server
 * field is set only by startServer, so shutdown and await2 must be called after it.
 */
package com.velronia.embedded;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.zip.JvmZipSupport;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.HttpConstraintElement;
import javax.servlet.HttpMethodConstraintElement;
import javax.servlet.ServletSecurityElement;
import javax.servlet.annotation.ServletSecurity;

import org.apache.catalina.Context;
import org.apache.catalina.Host;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.Valve;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.core.StandardHost;
import org.apache.catalina.valves.AccessLogValve;
import org.apache.tomcat.JarScanner;
import org.apache.tomcat.util.descriptor.web.ErrorPage;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * Each launcher drives one WebappTomcat; config supplies the port, filter, TLS endpoints and an
 * optional valve class name.
 */
public class TomcatLauncher {

	/**
	 * Null until startServer runs; shutdown and await2 dereference it.
	 */
	private WebappTomcat server = null;

	/**
	 * Parent directory for the webapp and the default web.xml. Set it before startServer; if it
	 * stays null, File(null, child) resolves the child against the working directory.
	 */
	private String baseDir = null;
	
	private ServerConfig config;

	public TomcatLauncher(ServerConfig config) {
		this.config = config;
	}

	public void setBaseDir(String baseDir) {
		this.baseDir = baseDir;
	}

	/**
	 * Starts at config.getPort() and probes up to 20 consecutive ports, returning the first free
	 * one. For example, if 8080 is busy and 8081 is free, it returns 8081. It returns 0 for a
	 * negative configured port or when all 20 are busy.
	 */
	protected int choosePort() {
		int selectedPort = config.getPort();
		
		if (selectedPort < 0) {
			return 0;
		}
		
		for (int i=0; i<20; i++) {
			if (isPortInUse(null, selectedPort)==false) {
				return selectedPort;
			}
			LoggingFW.log(30000, this, unnamed.G.L("") + selectedPort + unnamed.G.L("") + (selectedPort + 1));
			selectedPort += 1;
		}
		
		return 0;
	}
	
	/**
	 * Tries up to 200 random ports from FileUtil.randomInRange(1024, 40000) and returns -1 if
	 * every try found the port busy.
	 */
	protected int findFreePort() {
		for (int i=0; i<200; i++) {
			// -- Try it with a port in the range 1024-40000
			int port = FileUtil.randomInRange(1024, 40000);
			
			if (isPortInUse(null, port) == false) {
				return port;
			}

		}
		return -1;
	}
	
	/**
	 * A port counts as in use only if a TCP connect succeeds within 500 ms. Any IOException
	 * (refused, timed out, unknown host) counts as free. A null or blank host probes
	 * InetAddress.getLocalHost(), not necessarily loopback.
	 */
	private boolean isPortInUse(String myHost, int port) {
		try {
			
			final Socket s = new Socket();

			InetSocketAddress socketAddress = null;

			if (myHost == null || myHost.trim().length() == 0) {
				socketAddress = new InetSocketAddress(InetAddress.getLocalHost(), port);
			}
			else {
				socketAddress = new InetSocketAddress(myHost, port);
			}
			
			s.connect(socketAddress, 500);

			s.close();

			return true;
			
		} catch (final IOException ex) {	
			return false;
		}	
	}
	
	/**
	 * A port of zero or less disables that connector. If all three are disabled, a random free
	 * port becomes httpPort. Throws VelroniaException when no connector is added or Tomcat fails a
	 * lifecycle step, but returns quietly if the webapp itself cannot be added.
	 */
	public void startServer(String host, int httpPort, int altPort, int httpsPort) throws VelroniaException {
	
		server = new WebappTomcat();

		String home = null;

		// The base directory from a system property is used only if it exists on disk; otherwise
		// it is just logged.
		if ((home = System.getProperty(unnamed.G.L("")))!=null) {
			if (new File(home).exists()) {
				server.setBaseDir(home);
			} else {
				LoggingFW.log(
						40000,
						this,
						unnamed.G.L("") + home);
			}
		}
		
		int selectedPort = choosePort();
		// This sets the port of WebappTomcat's own connector and only happens when choosePort
		// found a positive port.
		if (selectedPort > 0) {
			server.setPort(choosePort());
			Connector c = server.getConnector();
			c.setProperty(unnamed.G.L(""), "");
		}
		
		// If findFreePort returns -1, httpPort stays -1, so the HTTP bit below is set and the -1
		// is still written to the property.
		if (httpPort <= 0 && altPort <= 0 && httpsPort <= 0) {
			
			if ((httpPort = findFreePort()) == -1) {
				LoggingFW.log(40000, this, unnamed.G.L(""));	
			}
			else {
				LoggingFW.log(20000, this, unnamed.G.L("") + httpPort);
			}
			System.setProperty(unnamed.G.L(""), ""+httpPort);
		}
		
		// Bit 1 is HTTP, 2 is the alternate port, 4 is HTTPS. A bit is set when that connector is
		// disabled or its port was busy. For example, httpPort busy, altPort 0 and httpsPort 0
		// give 1|2|4 = 7.
		int flags = 0;
		
		// The test is greater than 1, so a port of 1 is treated as disabled like 0.
		if (httpPort > 1) {
			if (bindConnector(host, httpPort, false) == false) {
				flags = flags | 1;
			}
			else {
				if (httpPort == 80) {
					System.setProperty("", unnamed.G.L(""));
				}
				System.setProperty(unnamed.G.L(""), ""+httpPort);
			}
		}
		else {
			flags = flags | 1;
		}
		
		if (altPort > 0 ) {
			if (bindConnector(host, altPort, false) == false) {
				flags = flags | 2;
			}
			else {
				if (httpPort == 80) {
					System.setProperty("", unnamed.G.L(""));
				}
				System.setProperty(unnamed.G.L(""), ""+altPort);
			}
		}
		else {
			flags = flags | 2;
		}
		
		if (httpsPort > 0) {
			if (bindConnector(host, httpsPort, true) == false) {
				flags = flags | 4;
			}
			else {
				System.setProperty(unnamed.G.L(""), ""+httpsPort);
			}
		}
		else {
			flags = flags | 4;
		}
		
		// 7 means no connector was added, so startup stops before any webapp is deployed.
		if (flags == 7) {
			LoggingFW.log(30000, this, unnamed.G.L(""));
			throw new VelroniaException(unnamed.G.L(""));
		}

		String contextPath = unnamed.G.L("");

		File appDir = new File(baseDir, contextPath);

		try {
			File f = new File(baseDir, unnamed.G.L(""));
			
			server.setDefaultWebXml(f.getAbsolutePath());
			Context ctx = null;
			// If addWebapp fails, the error is logged and startServer returns without starting
			// Tomcat and without throwing.
			try {
				// -- Now add the web app
				ctx = server.addWebapp("", appDir.getAbsolutePath());
			} catch (Exception ex) {
				LoggingFW.log(40000, this,
						unnamed.G.L("") + appDir.getAbsolutePath() + unnamed.G.L("")
						+ ex.getClass().getName() + unnamed.G.L("") + ex.getMessage());
				return;
			}

			// When ClassLoaderHolder has a loader, it becomes the webapp's parent class loader.
			if (ClassLoaderHolder.getInstance().getClassLoader() != null) {
				ctx.setParentClassLoader(ClassLoaderHolder.getInstance().getClassLoader());
				LoggingFW.log(20000, this, unnamed.G.L(""));
			}

			// -- UseHttpOnly
			if (System.getProperty(unnamed.G.L(""), unnamed.G.L(""))
					.equals(unnamed.G.L(""))) {
				// -- NOTE: Calling this makes the cookie to be non httpOnly. 
				ctx.setUseHttpOnly(false);
			}										

			// Session Timeout
			int timeoutValue = Integer.parseInt(System.getProperty(unnamed.G.L(""), ""));
			// Only positive values override the default; Context.setSessionTimeout takes minutes.
			if (timeoutValue > 0) {
				ctx.setSessionTimeout(timeoutValue);
				LoggingFW.log(20000, this, unnamed.G.L("") + ctx.getSessionTimeout() + unnamed.G.L(""));
			}
			
			// -- DENY/PERMIT
			boolean isDeny = System.getProperty(unnamed.G.L(""), "").equals("");
			boolean isPermit = System.getProperty(unnamed.G.L(""), "").equals(unnamed.G.L(""));	
			// When the permit property matches, it wins even if the deny test also matched.
			if (isPermit == true) {
				// -- OVERRIDE
				isDeny = false;
			}
				
			// Three HTTP methods get a DENY constraint with no roles. createConstraints turns the
			// element into SecurityConstraint objects, each of which is added to the context.
			if (isDeny == true) {
				ArrayList mcs = new ArrayList();
				mcs.add(new HttpMethodConstraintElement(unnamed.G.L(""),
					new HttpConstraintElement(
							ServletSecurity.EmptyRoleSemantic.DENY)));
				mcs.add(new HttpMethodConstraintElement(unnamed.G.L(""), new HttpConstraintElement(
						ServletSecurity.EmptyRoleSemantic.DENY))); 
				mcs.add(new HttpMethodConstraintElement(unnamed.G.L(""), new HttpConstraintElement(
						ServletSecurity.EmptyRoleSemantic.DENY)));
				 
				ServletSecurityElement securityElement = new ServletSecurityElement(mcs);
				 
				SecurityConstraint[] securityConstraints =
				        SecurityConstraint.createConstraints(securityElement, "");
				 
				for(int a=0; a<securityConstraints.length; a++){
				    ctx.addConstraint(securityConstraints[a]);
				}
			}
			else if (isPermit == true) {
				ArrayList mcs = new ArrayList();

				mcs.add(new HttpMethodConstraintElement("", new HttpConstraintElement(
						ServletSecurity.EmptyRoleSemantic.PERMIT))); 
				mcs.add(new HttpMethodConstraintElement("", new HttpConstraintElement(
						ServletSecurity.EmptyRoleSemantic.PERMIT))); 
				mcs.add(new HttpMethodConstraintElement("", new HttpConstraintElement(
						ServletSecurity.EmptyRoleSemantic.PERMIT))); 
				mcs.add(new HttpMethodConstraintElement("", new HttpConstraintElement(
						ServletSecurity.EmptyRoleSemantic.PERMIT))); 
				mcs.add(new HttpMethodConstraintElement("", new HttpConstraintElement(
						ServletSecurity.EmptyRoleSemantic.PERMIT))); 
				mcs.add(new HttpMethodConstraintElement("", new HttpConstraintElement(
						ServletSecurity.EmptyRoleSemantic.PERMIT))); 
				mcs.add(new HttpMethodConstraintElement("", new HttpConstraintElement(
						ServletSecurity.EmptyRoleSemantic.PERMIT))); 
				 
				ServletSecurityElement securityElement = new ServletSecurityElement(mcs);
				 
				SecurityConstraint[] securityConstraints =
				        SecurityConstraint.createConstraints(securityElement, "");
				 
				for(int a=0; a<securityConstraints.length; a++){
				    ctx.addConstraint(securityConstraints[a]);
				}
			}
			
			// -- 404 error page
			ErrorPage errorPage = new ErrorPage();
			errorPage.setErrorCode(404);
			errorPage.setLocation(System.getProperty(unnamed.G.L(""), unnamed.G.L("")));
			ctx.addErrorPage(errorPage);	
		
			ErrorPage errorPage500 = new ErrorPage();
			errorPage500.setErrorCode(500);
			errorPage500.setLocation(unnamed.G.L(""));
			ctx.addErrorPage(errorPage500);	
			
			ErrorPage errorPage403 = new ErrorPage();
			errorPage403.setErrorCode(403);
			errorPage403.setLocation(unnamed.G.L(""));
			ctx.addErrorPage(errorPage403);	
			  
			// -- Disable JAR scanning
			JarScanner jarScanner = ctx.getJarScanner();
			// Scanning is switched off only when the property matches and the context uses a
			// StandardJarScanner; other scanner types are left alone.
			if (System.getProperty(unnamed.G.L(""), unnamed.G.L("")).equalsIgnoreCase(unnamed.G.L(""))) {
				if (jarScanner instanceof StandardJarScanner) {
					StandardJarScanner sjs = (StandardJarScanner) jarScanner;
					sjs.setScanAllDirectories(false);
					sjs.setScanAllFiles(false);
					sjs.setScanBootstrapClassPath(false);
					sjs.setScanClassPath(false);
				}
			}
			
			// -- Add the server filter
			if (ctx instanceof StandardContext) {
				if (System.getProperty(unnamed.G.L(""), "").equalsIgnoreCase(unnamed.G.L(""))) { 
					StandardContext sctx = (StandardContext) ctx;
					// -- Attach a filter to it
					Filter theFilter = config.getFilter();
					FilterDef def = new FilterDef();
					System.out.println(unnamed.G.L(""));

					// A null filter from config only prints a message; no FilterDef or FilterMap
					// is registered.
					if (theFilter != null) {
						def.setFilter(theFilter);
						def.setDescription(unnamed.G.L(""));
						def.setDisplayName(unnamed.G.L(""));
						def.setFilterName(unnamed.G.L(""));
						def.setFilterClass(theFilter.getClass().getName());
						def.addInitParameter(unnamed.G.L(""), unnamed.G.L(""));
						sctx.addFilterDef(def);
						FilterMap fmap = new FilterMap();
						fmap.setFilterName(unnamed.G.L(""));
						fmap.addURLPattern(unnamed.G.L(""));
						System.out.println(unnamed.G.L(""));
						sctx.addFilterMap(fmap);
					}
					else {
						System.out.println(unnamed.G.L(""));
					}
				}
			}
			
			ctx.setName(unnamed.G.L(""));
			ctx.setRequestCharacterEncoding(System.getProperty(unnamed.G.L(""), ""));

			// Published before server.start() so other code can reach the context and this
			// launcher during startup.
			ContextHolder.getInstance().setContext(ctx);
			ContextHolder.getInstance().setServer(this);

			// Adds one more connector whose port is config.getRetryCount().
			if (config.isEnabled()) {
				// -- open an additional port
				addConnector2(config.getRetryCount());
			}
			
			// The access log directory is created if absent, and the valve goes on the engine
			// pipeline, so it sees requests for every host.
			if (System.getProperty(unnamed.G.L(""), "").equals(unnamed.G.L(""))) {
				// Access log
				String acLogFold = System.getProperty(unnamed.G.L(""), unnamed.G.L(""));
				
				File fAccessLogdir = new File(acLogFold);
				if (!fAccessLogdir.exists()) {
					fAccessLogdir.mkdirs();
				}
				
				AccessLogValve accessLog = new AccessLogValve(); 
				accessLog.setDirectory(fAccessLogdir.getAbsolutePath());
				accessLog.setPattern(System.getProperty(unnamed.G.L(""), unnamed.G.L("")));
				accessLog.setRenameOnRotate(true);
				accessLog.setSuffix(unnamed.G.L(""));
				accessLog.setPrefix(unnamed.G.L(""));
				 
				server.getEngine().getPipeline().addValve(accessLog);
			}
			
			// -- Optional valve, loaded by class name
			if (config.getBindAddress() != null && config.getBindAddress().length() > 0) {
				try {
					Class<?> ipClass = Class.forName(config.getBindAddress());
					Valve addrValve = (Valve) ipClass.newInstance();
					server.getEngine().getPipeline().addValve(addrValve);
				} catch (Exception ex) {
					LoggingFW.log(40000, this, ex.getMessage(), ex);
				}
			}
			
			Host thisHost = server.getHost();
			// StandardHost reports errors through ErrorReporter instead of Tomcat's default report
			// valve.
			if (thisHost != null && thisHost instanceof StandardHost) {
				StandardHost SH = (StandardHost) thisHost;
				SH.setErrorReportValveClass(com.velronia.embedded.ErrorReporter.class.getName());
			}
						
			// A LifecycleException from here or from the context setup above is rethrown as
			// VelroniaException.
			server.start();

			// Set whenever HTTPS was requested, even if its port was busy.
			if (httpsPort > 0) {
				System.setProperty(unnamed.G.L(""), unnamed.G.L(""));
			}
			
		} catch (LifecycleException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	/**
	 * A failure to create the connector is only logged before setPort is called.
	 */
	private void addConnector2(int retryCount) {
		Connector connector = null;
		try {
			connector = new Connector(unnamed.G.L(""));
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage());
		}

		connector.setPort(retryCount);
		
		server.getService().addConnector(connector);
	}
	
	/**
	 * stop must come before destroy, which releases the components; both need a prior startServer.
	 */
	public void shutdown() throws VelroniaException {
		try {
			server.stop();
			server.destroy();
		} catch (LifecycleException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	/**
	 * Blocks the caller until Tomcat's server receives its shutdown command.
	 */
	public void await2() {
		server.getServer().await();
	}
	
	/**
	 * Builds but does not register a connector; bindConnector adds it to the service. The
	 * sslKeyStore, endPointInfo and endpoints arguments are read only when isSSL is true.
	 */
	private Connector createConnector(String bindAddress, int httpPort, boolean isSSL, File sslKeyStore, EndpointInfo endPointInfo, List<EndpointInfo> endpoints) {

		Connector connector = new Connector(unnamed.G.L(""));

		InetAddress InA = null;
		try {
			InA = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			LoggingFW.log(40000, this, unnamed.G.L("") +  e.getMessage());
		}
				
		// The address property is set only if the local host resolves and the given address passes
		// FileUtil.isValidAddress; otherwise Tomcat's default binding applies.
		if (InA != null) {
			if (bindAddress != null && FileUtil.isValidAddress(bindAddress)) {
				connector.setProperty(unnamed.G.L(""), bindAddress);
			}
			else {
				bindAddress = "" + InA;
			}
		}
		
		connector.setPort(httpPort);

		// 10 * 1024 * 1024 = 10,485,760 bytes is the largest accepted POST body.
		connector
				.setMaxPostSize(10 * 1024 * 1024 /*
												 * Here is the new value to set,
												 * in bytes.
												 */); // 10MB

		connector.setSecure(isSSL);
		// With lookups off, the remote host is reported as an IP address and no DNS query is made
		// per request.
		connector.setEnableLookups(false);

		connector.setProperty(unnamed.G.L(""), System.getProperty(unnamed.G.L(""), unnamed.G.L("")));
		
		if (System.getProperty(unnamed.G.L("")) != null) {
			// Read only when the property exists; FileUtil.toInt falls back to 200 when the value
			// cannot be used.
			int threadPoolValue = FileUtil.toInt(System.getProperty(unnamed.G.L(""), unnamed.G.L("")), 200);
			
			connector.setProperty(unnamed.G.L(""), threadPoolValue + "");
		}
		
		if (isSSL == true) {

			String defaultSSLProtocolAlgorithm = unnamed.G.L("");
			// The default protocol algorithm depends on whether JvmZipSupport reports a
			// non-standard JVM; a system property can still override it.
			boolean nonZipJVM = JvmZipSupport.isNonStandardJvm();
			if (nonZipJVM == true) {
				defaultSSLProtocolAlgorithm = unnamed.G.L("");
			}
			
			String sslProtAlg = System.getProperty(unnamed.G.L(""), defaultSSLProtocolAlgorithm);

			// The endpoint's label holds the keystore password and its value the keystore type.
			String keyStorePassword = endPointInfo.getLabel();
			String keyStoreType = endPointInfo.getValue();
		
			connector.setProperty(unnamed.G.L(""), "TLS");
			if (sslProtAlg.equals(unnamed.G.L("")) == false) {
				connector.setProperty(unnamed.G.L(""), sslProtAlg);
			}
		
			connector.setProperty(unnamed.G.L(""), sslKeyStore
					.getAbsolutePath());

			connector.setProperty(unnamed.G.L(""), keyStorePassword);
			
			connector.setProperty(unnamed.G.L(""), keyStoreType);
			
			connector.setProperty(unnamed.G.L(""), "");
			
			connector.setProperty(unnamed.G.L(""), unnamed.G.L(""));

			LoggingFW.log(20000, this, unnamed.G.L("") + sslProtAlg);

			// An existing system property is kept and only logged; it is filled from the keystore
			// only when unset and a keystore is known.
			if (System.getProperty(unnamed.G.L("")) == null && sslKeyStore != null) {
				System.setProperty(unnamed.G.L(""), sslKeyStore.getPath());
				LoggingFW.log(20000, this, unnamed.G.L("") + sslKeyStore.getPath());
			}
			else {
				LoggingFW.log(10000, this,
						unnamed.G.L("") + System.getProperty(unnamed.G.L("")));
			}
			
			// The password is copied into the property only when unset, and it is never logged.
			if (System.getProperty(unnamed.G.L("")) == null) {
				System.setProperty(unnamed.G.L(""), endPointInfo.getLabel());			
			}
			else {
				// -- holds a keystore password, so its value is not logged
				LoggingFW.log(10000, this, unnamed.G.L(""));
			}
			
			if (System.getProperty(unnamed.G.L("")) == null) {
				System.setProperty(unnamed.G.L(""), endPointInfo.getValue());
				LoggingFW.log(20000, this, unnamed.G.L("") + endPointInfo.getValue());
			}
			else {	
				LoggingFW.log(10000, this,
						unnamed.G.L("") + System.getProperty(unnamed.G.L("")));
			}
							
			// A null or empty endpoint key falls back to a fixed type; the property is set only
			// when the type differs from one given value.
			String type = endPointInfo.getKey();
			
			if (type == null) type = "";
			if (type.length() == 0) {
				type = unnamed.G.L("");
				type = unnamed.G.L("");
				type = unnamed.G.L("");
			}
			
			if (!type.equalsIgnoreCase(unnamed.G.L(""))) {
				connector.setProperty(unnamed.G.L(""), type);
			}
			
			String v = System.getProperty(unnamed.G.L(""), "");
			if (v.length() > 0) {
				connector.setProperty(unnamed.G.L(""), v);
			}
			
			connector.setScheme(unnamed.G.L(""));
			
			// -- Host configs for the remaining endpoints
			if (endpoints != null) {
				for (int i=1; i<endpoints.size(); i++) {
					EndpointInfo ix = endpoints.get(i);
					SSLHostConfig sslHostConfig1 = new SSLHostConfig();
						
					SSLHostConfigCertificate cert1 = new SSLHostConfigCertificate(
							sslHostConfig1, SSLHostConfigCertificate.Type.RSA);
					cert1.setCertificateKeystoreFile(ix.getDescription());	
					cert1.setCertificateKeystorePassword(ix.getLabel());
					cert1.setCertificateKeystoreType(ix.getValue());
					
					if (ix.getPath() != null) {
						sslHostConfig1.setHostName(ix.getPath());
					}
					
					sslHostConfig1.addCertificate(cert1);
					connector.addSslHostConfig(sslHostConfig1);
				}
			}
		}

		// These two optional properties are copied onto every connector, plain or TLS.
		if (System.getProperty(unnamed.G.L("")) != null) {
			connector.setProperty(unnamed.G.L(""), System.getProperty(unnamed.G.L("")));
		}
		if (System.getProperty(unnamed.G.L("")) != null) {
			connector.setProperty(unnamed.G.L(""), System.getProperty(unnamed.G.L("")));
		}
		
		return connector;
	}
	
	/**
	 * Returns false only when the port is already in use. It returns true even when the keystore
	 * file is missing and no connector was added.
	 */
	private boolean bindConnector(String bindAddress, int httpPort, boolean isSSL) {
		if (isPortInUse(bindAddress, httpPort)) {
			LoggingFW.log(40000, this, unnamed.G.L("") 
					+ httpPort
					+ unnamed.G.L(""));
			return false;
		}
		
		// A TLS request with no endpoints configured still gets a plain connector, and a warning
		// is logged.
		if (config.getEndpoints() == null || config.getEndpoints().size() == 0 || isSSL == false) {
			Connector c = createConnector(bindAddress, httpPort, false, null, null, null);
			server.getService().addConnector(c);
			if (isSSL) {
				LoggingFW.log(30000, this, unnamed.G.L(""));
			}
		}
		else {
			// -- The keystore of the first endpoint is used for this connector

			File sslFileKeyStore = new File(config.getDomain(), config.getEndpoints().get(0).getDescription());
			if (sslFileKeyStore.exists()) {						
				Connector c = createConnector(bindAddress, httpPort, isSSL, sslFileKeyStore, config.getEndpoints().get(0), config.getEndpoints());
				server.getService().addConnector(c);
			}
			else {
				LoggingFW.log(40000, this,
					unnamed.G.L("")
					+ sslFileKeyStore + unnamed.G.L(""));
			}
		}
				
		return true;
	}
	
}
