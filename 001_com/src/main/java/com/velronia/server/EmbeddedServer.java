/*
 * Builds, configures and runs an embedded Apache Tomcat instance (EmbeddedServer2) from a
 * PluginDescriptor and many system properties. startServer is the main path: it creates the Tomcat
 * object, picks ports (configured, explicit or random), and adds one connector per requested port
 * through addConnector and createConnector. It then registers a single web application and
 * configures its class loader, session timeout, security constraints, error pages, jar scanning,
 * filter, access log and extra valve before starting the container. A port counts as busy only if
 * something accepts a TCP connection to it within 500 ms. awaitShutdown and stopServer use the
 * tomcat field that startServer creates.
 */
package com.velronia.server;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.zipstream.PlatformUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.HttpConstraintElement;
import javax.servlet.HttpMethodConstraintElement;
import javax.servlet.ServletSecurityElement;
import javax.servlet.annotation.ServletSecurity;
import javax.servlet.http.HttpServletResponse;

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

import unnamed.StringDecoder;

public class EmbeddedServer {
	
	/**
	 * Stays null until startServer runs; awaitShutdown and stopServer dereference it without a
	 * check.
	 */
	private EmbeddedServer2 tomcat = null;
	/**
	 * Supplies the listener list (entry 0 is the main keystore), the keystore directory (getName),
	 * the configured port, the filter, the enabled flag, the extra connector port (getOrder) and a
	 * valve class name (getContextPath).
	 */
	private PluginDescriptor settings;
		
	/**
	 * Parent directory for the web app docBase and the default web.xml; if it is never set, both
	 * paths are resolved from the child name alone.
	 */
	private String baseDir = null;

	public EmbeddedServer(PluginDescriptor s) {
		this.settings = s;
	}

	/**
	 * Adds a connector on the given port unless the port is already in use.
	 * A secure connector is only created when a keystore is configured and present.
	 */
	private boolean addConnector(String host, int port, boolean secure) {
		// A busy port yields false, which startServer turns into an error bit for that port.
		if (isPortInUse(host, port)) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(port).append(StringDecoder.decode("")).toString());
			return false;
		}
		List<ServerInfo2> serverInfos = settings.getListeners();
		// The TLS path needs three things: secure requested, a non-empty listener list and an
		// existing keystore file. The file path is the first listener's server path, resolved
		// under the descriptor name.
		if (serverInfos != null && serverInfos.size() != 0 && secure) {
			File keystoreFile = new File(settings.getName(), serverInfos.get(0).getServerPath());
			if (keystoreFile.exists()) {
				// The whole list is passed so that entries from index 1 on become extra SSL host
				// configurations.
				Connector connector = createConnector(host, port, secure, keystoreFile, serverInfos.get(0), serverInfos);
				this.tomcat.getService().addConnector(connector);
			} else {
				// No connector is added here, yet the method still returns true, so the caller
				// sets no error bit for this port.
				LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(keystoreFile).append(StringDecoder.decode("")).toString());
			}
		} else {
			// Also reached when secure is requested but no listeners exist; a plain connector is
			// created and the warning below is logged.
			Connector connector = createConnector(host, port, false, null, null, null);
			this.tomcat.getService().addConnector(connector);
			if (secure) {
				LoggingFW.log(30000, this, StringDecoder.decode(""));
			}
		}
		return true;
	}

	/**
	 * An empty or blank host probes the local host address. Any IOException (refused, timed out,
	 * unresolvable) is reported as a free port.
	 */
	private boolean isPortInUse(String host, int port) {
		try {
			Socket socket = new Socket();
			socket.connect(null == host || host.trim().length() == 0 ? new InetSocketAddress(InetAddress.getLocalHost(), port) : new InetSocketAddress(host, port), 500);
			socket.close();
			return true;
		} catch (IOException e) {
			return false;
		}

	}

	/**
	 * Checks up to 200 random ports in the range of 1024 to 40000. 
	 * If it can find an available port, it returns it or else returns -1.
	 * 
	 * @return a free port, or -1
	 */
	protected int findFreePort() {
		// Each attempt draws a fresh random port, so the same port may be probed more than once.
		int MIN_PORT = 1024;
		int MAX_PORT = 40000;
		  
		int rnd = FileUtil.randomInt(MIN_PORT, MAX_PORT);
		// Stops at the first port that refuses a connection; after 200 busy draws the caller
		// receives -1.
		for (int i = 0; i < 200; i++) 	{
			if (!isPortInUse(null, rnd)) 	{
				return rnd;
			}
			rnd = FileUtil.randomInt(MIN_PORT, MAX_PORT);
		}
		return -1;
	}
	
	/**
	 * Checks up to 20 ports starting at the configured port. If it finds an open port, then it returns
	 * the same. If all 20 ports are used, it returns 0.
	 */
	protected int findConfiguredPort() {
		
		// A negative configured port disables the search and yields 0, which startServer treats as
		// "not found".
		int port = this.settings.getPort();
		if (port < 0) return 0;
		
		// Example: configured 8080 with 8080 and 8081 busy logs twice and returns 8082. port++
		// appends the old value, then the incremented one is appended.
		for(int i = 0; i < 20; i++) 	{
			if (isPortInUse(null, port)) 	{
				LoggingFW.log(30000, this, new StringBuilder(StringDecoder.decode("")).append(port++).append(StringDecoder.decode("")).append(port).toString());
			} else {
				return port;
			}
		}
		return 0;
		
	}
	
	/**
	 * Add a new Connector servicing the port.
	 */
	private void addConnectorOnPort(int port) {
		Connector c = null;
		try {
			// The Connector's protocol comes from StringDecoder; the port it serves is
			// settings.getOrder(), as startServer calls it.
			c = new Connector(StringDecoder.decode(""));
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
		c.setPort(port);
		this.tomcat.getService().addConnector(c);		
	}	
	
	/**
	 * Starts the embedded server.
	 * @throws VelroniaException
	 */
	public void startServer(String host, int httpPort, int httpsPort, int remoteAdministrationPort) throws VelroniaException {
		
		// Initialize Embedded Tomcat instance
		this.tomcat = new EmbeddedServer2();
		// if a Base Directory is explicitly specified, Tomcat uses that
		String catalinaBase = System.getProperty(StringDecoder.decode("")); 
		// The property is used only if the directory exists; otherwise the problem is logged and
		// Tomcat keeps its own base directory.
		if (catalinaBase != null) {
			if (new File(catalinaBase).exists()) {
				this.tomcat.setBaseDir(catalinaBase);
			} else {
				LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(catalinaBase).toString());
			}
		}			
		
		// Use the configured port for the default connector, if one is free
		if (this.findConfiguredPort() >0) {
			// findConfiguredPort is evaluated a second time here, so the ports are probed again
			// and this second result becomes the default connector's port.
			this.tomcat.setPort(this.findConfiguredPort());      
			tomcat.getConnector().setProperty(StringDecoder.decode(""), "");
		}
		
		// Only when no port was requested at all, a random free port becomes the HTTP port and is
		// published as a system property. If none is found, httpPort stays -1 and the HTTP branch
		// below sets its error bit.
		if (httpPort <= 0 &&  httpsPort <= 0 && remoteAdministrationPort <= 0) {
			httpPort = this.findFreePort();
			if (httpPort == -1) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
			} else {
				LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(httpPort).toString());
			}
			System.setProperty(StringDecoder.decode(""),String.valueOf(httpPort));
		}
		
		// Add a connector for each requested port and remember the ones that could not be added
		int errFlag = 0;
		// A value of 1 or less counts as not requested.
		if (httpPort >1) {
			if (!this.addConnector(host, httpPort, false)) {
				errFlag |= 0x1;
			} else {
				if (httpPort == 80) {
					System.setProperty("", StringDecoder.decode(""));
				}
				System.setProperty(StringDecoder.decode(""),String.valueOf(httpPort));
			}
		} else {
			errFlag |= 0x1;
		}

		if (httpsPort >0) {
			// secure is false here, so createConnector builds this port's connector without TLS
			// settings.
			if (!this.addConnector(host,httpsPort, false)) {
				errFlag |= 0x2;
			} else {
				if (httpPort == 80) {
					System.setProperty("", StringDecoder.decode(""));
				}
				System.setProperty(StringDecoder.decode(""),String.valueOf(httpsPort));
			}
		} else {
			errFlag |= 0x2;
		}
		
		if (remoteAdministrationPort >0) {
			// The remote administration port is the only one requesting the keystore-backed
			// connector.
			if (!this.addConnector(host,remoteAdministrationPort, true)) {
				errFlag |= 0x4;
			} else {
				System.setProperty(StringDecoder.decode(""),String.valueOf(remoteAdministrationPort));
			}
		} else {
			errFlag |= 0x4;
		}

		// Startup is aborted only when all three ports failed or were absent.
		if (errFlag == 7)	{
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			throw new VelroniaException(StringDecoder.decode(""));
		}

		File docBase = new File(this.baseDir, StringDecoder.decode(""));
		try {                
			File defaultWebXmlFile = new File(this.baseDir, StringDecoder.decode(""));
			tomcat.setDefaultWebXmlPath(defaultWebXmlFile.getAbsolutePath());
			Context ctx = null;
			try {
				// The web app is mounted at the root path. On failure the method logs and returns
				// without starting Tomcat or throwing, leaving the added connectors unstarted.
				ctx = tomcat.addWebapp("", docBase.getAbsolutePath());
			} catch (Exception e) {
				LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(docBase.getAbsolutePath()).append(StringDecoder.decode("")).append(e.getClass().getName()).append(StringDecoder.decode("")).append(e.getMessage()).toString());
				return;
			}			
			
			// Classes the web app cannot find itself are then looked up through this shared
			// loader.
			if (ClassLoaderHolder.getInstance().getClassLoader() != null) {
				ctx.setParentClassLoader(ClassLoaderHolder.getInstance().getClassLoader());
				LoggingFW.log(20000, this, StringDecoder.decode(""));
			}
			
			String useHttpOnly = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			// HttpOnly session cookies are turned off only when the property equals the compared
			// value; otherwise the context default stays.
			if (useHttpOnly.equals(StringDecoder.decode(""))) {
				ctx.setUseHttpOnly(false);
			}
			
		
			// A non-numeric value throws NumberFormatException, which is not caught here and
			// leaves startServer. Zero or less keeps the context default. Example: 30 sets a
			// 30-minute timeout.
			int x = Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
			if (x >0) {
				ctx.setSessionTimeout(x);
				LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(ctx.getSessionTimeout()).append(StringDecoder.decode("")).toString());
			}
			
			// Deny is the default: it holds whenever the property is unset or empty, because the
			// default is the empty string.
			boolean denyAll= System.getProperty(StringDecoder.decode(""), "").equals("") ? true : false; 
			boolean permitAll = System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode("")) ? true : false; 
			// When both flags are true, permit wins, so only one of the two blocks below runs.
			if (permitAll) denyAll = false;
			if (denyAll) {
				Collection<HttpMethodConstraintElement> collHttpMethodConstraintElements =  new ArrayList<HttpMethodConstraintElement>();	
				collHttpMethodConstraintElements.add(new HttpMethodConstraintElement(StringDecoder.decode(""), new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.DENY)));
				collHttpMethodConstraintElements.add(new HttpMethodConstraintElement(StringDecoder.decode(""), new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.DENY)));
				collHttpMethodConstraintElements.add(new HttpMethodConstraintElement("", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.DENY)));
				ServletSecurityElement servletSecurityElement = new ServletSecurityElement(collHttpMethodConstraintElements);
				// createConstraints converts the per-method security element into Tomcat
				// constraints for the given URL pattern; each one is then added to the context.
				SecurityConstraint[] securityConstraints = SecurityConstraint.createConstraints(servletSecurityElement, "");				
				for (int i=0; i < securityConstraints.length; i++) {
					ctx.addConstraint(securityConstraints[i]);
				}
			}
			
			if (permitAll) {
				Collection<HttpMethodConstraintElement> collHttpMethodConstraintElements =  new ArrayList<HttpMethodConstraintElement>();	
				collHttpMethodConstraintElements.add(new HttpMethodConstraintElement("", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
				collHttpMethodConstraintElements.add(new HttpMethodConstraintElement("", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
				collHttpMethodConstraintElements.add(new HttpMethodConstraintElement("", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
				collHttpMethodConstraintElements.add(new HttpMethodConstraintElement("", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
				collHttpMethodConstraintElements.add(new HttpMethodConstraintElement("", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
				collHttpMethodConstraintElements.add(new HttpMethodConstraintElement("", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
				collHttpMethodConstraintElements.add(new HttpMethodConstraintElement("", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
				ServletSecurityElement servletSecurityElement = new ServletSecurityElement(collHttpMethodConstraintElements);
				// Same conversion as the deny block, but with PERMIT semantics for each listed
				// method.
				SecurityConstraint[] securityConstraints = SecurityConstraint.createConstraints(servletSecurityElement, "");				
				for (int i=0; i < securityConstraints.length; i++) {
					ctx.addConstraint(securityConstraints[i]);
				}				
			}

			ErrorPage errorPage = new ErrorPage();
			errorPage.setErrorCode(HttpServletResponse.SC_NOT_FOUND);
			// The 404 page location can be overridden by a system property, while the 500 and 403
			// pages below use fixed locations.
			errorPage.setLocation(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
			ctx.addErrorPage(errorPage);

			ErrorPage errorPage2 = new ErrorPage();
			errorPage2.setErrorCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			errorPage2.setLocation(StringDecoder.decode(""));
			ctx.addErrorPage(errorPage2);
			
			ErrorPage errorPage3 = new ErrorPage();
			errorPage3.setErrorCode(HttpServletResponse.SC_FORBIDDEN);
			errorPage3.setLocation(StringDecoder.decode(""));
			ctx.addErrorPage(errorPage3);
			
			// Optionally turn off jar scanning
			JarScanner jarScanner = ctx.getJarScanner();
			// Scanning is switched off only when the property matches (case-insensitive) and the
			// scanner is the standard one; then classpath, bootstrap classpath, all-files and
			// all-directories scanning are all disabled.
			if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")) 
					&& jarScanner instanceof StandardJarScanner) {
				StandardJarScanner standardJarScanner = (StandardJarScanner) jarScanner;
				standardJarScanner.setScanAllDirectories(false);
				standardJarScanner.setScanAllFiles(false);
				standardJarScanner.setScanBootstrapClassPath(false);
				standardJarScanner.setScanClassPath(false);
			}
			
			// Install the configured filter on the context
			if (ctx instanceof StandardContext && System.getProperty(StringDecoder.decode(""),"").equalsIgnoreCase(StringDecoder.decode(""))) {
			    StandardContext standardCtx = (StandardContext)ctx;
			    Filter filter = settings.getFilter();
				FilterDef filterDef = new FilterDef();
				System.out.println(StringDecoder.decode(""));
				
				if (filter != null) {
					filterDef.setFilter(filter);
					filterDef.setDescription(StringDecoder.decode(""));
					filterDef.setDisplayName(StringDecoder.decode(""));
					filterDef.setFilterName(StringDecoder.decode(""));
					// The class name is taken from the live instance so that the definition
					// describes the object actually set on it.
					filterDef.setFilterClass(filter.getClass().getName());
					filterDef.addInitParameter(StringDecoder.decode(""),StringDecoder.decode(""));
					standardCtx.addFilterDef(filterDef);
					
					FilterMap filterMap = new FilterMap();
					// Tomcat links a FilterMap to its FilterDef by name, so this name must match
					// the one given to the definition above.
					filterMap.setFilterName(StringDecoder.decode(""));
					filterMap.addURLPattern(StringDecoder.decode(""));
					System.out.println(StringDecoder.decode(""));
					standardCtx.addFilterMap(filterMap);
				} else {
					System.out.println(StringDecoder.decode(""));
				}
			}
		
			ctx.setName(StringDecoder.decode(""));
			String encoding = System.getProperty(StringDecoder.decode(""), "");
			// When the property is unset, the empty string is passed as the request character
			// encoding.
			ctx.setRequestCharacterEncoding(encoding);
			
			// Tomcat settings
			TomcatSettings.getInstance().setContext(ctx);
			// Shares the context and this manager through the TomcatSettings singleton for other
			// code.
			TomcatSettings.getInstance().setManager(this);

			if (this.settings.isEnabled()) {
				// This extra connector skips the busy-port check used for the other ports.
				this.addConnectorOnPort(this.settings.getOrder());
			}

			if (System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode(""))) {
				// The access log directory is created when missing. The valve sits on the engine
				// pipeline, so it records requests for every host and context.
				String accessDir = System.getProperty(StringDecoder.decode(""),StringDecoder.decode(""));
				File f = new File(accessDir);
				if (!f.exists()) f.mkdirs();
				AccessLogValve accessLogValve = new AccessLogValve();
				accessLogValve.setDirectory(f.getAbsolutePath());
				accessLogValve.setPattern(System.getProperty(StringDecoder.decode(""),StringDecoder.decode("")));
				// Rotated log files are renamed at rotation instead of being written under a dated
				// name from the start.
				accessLogValve.setRenameOnRotate(true);
				accessLogValve.setSuffix(StringDecoder.decode(""));
				accessLogValve.setPrefix(StringDecoder.decode(""));
				tomcat.getEngine().getPipeline().addValve(accessLogValve);
			}
			
			if (settings.getContextPath() != null && settings.getContextPath().length() > 0) {
				try {
					// The descriptor value is treated as a fully qualified Valve class with a
					// no-arg constructor. Any failure, including a class that is not a Valve, is
					// logged and startup continues without it.
					Valve valve = (Valve) Class.forName(settings.getContextPath()).newInstance();
					tomcat.getEngine().getPipeline().addValve(valve);
				} catch (Exception e) {
					LoggingFW.log(40000, this, e.getMessage(), e);
				}
			}
			
			Host tomcatHost = tomcat.getHost();
			if (tomcatHost != null) {
				if (tomcatHost instanceof StandardHost) {
					StandardHost standardHost = (StandardHost) tomcatHost;
					// Error responses are then rendered by ErrorReporter instead of Tomcat's
					// default error report valve.
					standardHost.setErrorReportValveClass(ErrorReporter.class.getName());
				}
			}
			
			// Start the container
			tomcat.start();
			if (remoteAdministrationPort > 0) 	{
				// Set only after a successful start, so it marks that the remote administration
				// connector is running.
				System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			}
				
		} catch (LifecycleException e) {
			// Lifecycle failures from the calls above, including start, are rethrown as
			// VelroniaException with the cause kept.
			throw new VelroniaException(e.getMessage(), e);
		}
		
	}
	
	public void setBaseDir(String baseDir) {
		this.baseDir = baseDir;
	}

	/**
	 * For a secure connector, file and sInfo must be non-null, because both are dereferenced
	 * below. As used here, sInfo's path is the keystore file, getServerVersion the certDomain
	 * value, getServerName the keystore type and getServerLabel the key password.
	 */
	private Connector createConnector(String host, int port, boolean isSecure, File file, ServerInfo2 sInfo, List<ServerInfo2> sInfos) {
		Connector c = new Connector(StringDecoder.decode(""));
		InetAddress ia = null;
		
		try {
			// If the local host cannot be resolved, the error is logged and no address property is
			// set, even when a host was given.
			ia = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
		}

		if (null != ia) {
			// Only an IP literal is applied as the address property; host names do not bind the
			// connector to an address.
			if (host != null && FileUtil.isIpAddress(host)) {
				c.setProperty(StringDecoder.decode(""), host);
			} else {
				new StringBuilder().append(ia).toString();
			}
		}
		
		c.setPort(port);
		c.setMaxPostSize(10485760); // 10 MB = 1024*1024*10
		c.setSecure(isSecure);
		// With lookups off, remote host values are IP addresses instead of reverse DNS results.
		c.setEnableLookups(false); 
		c.setProperty(StringDecoder.decode(""), System.getProperty(StringDecoder.decode(""),StringDecoder.decode("")));

		if (System.getProperty(StringDecoder.decode("")) != null) {
			// The value 200 is the fallback handed to FileUtil.toInt when converting the property.
			int count = FileUtil.toInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")), 200);
			c.setProperty(StringDecoder.decode(""), String.valueOf(count));
		}
		
		if (isSecure) {
			// The default protocol depends on PlatformUtil.isAlternatePlatform; a system property
			// of its own can replace it.
			String SSL_PROTOCOL = System.getProperty("", PlatformUtil.isAlternatePlatform() ? StringDecoder.decode("") : StringDecoder.decode(""));
			String keystore = file.getPath();
			String certDomain = sInfo.getServerVersion();
			String keystoreType = sInfo.getServerName();

			c.setProperty(StringDecoder.decode(""), "TLS");
			// The protocol property is written only when the value differs from the compared
			// string.
			if (!SSL_PROTOCOL.equals(StringDecoder.decode(""))) c.setProperty(StringDecoder.decode(""), SSL_PROTOCOL);
			c.setProperty(StringDecoder.decode(""), file.getAbsolutePath());
			c.setProperty(StringDecoder.decode(""), certDomain);
			c.setProperty(StringDecoder.decode(""), keystoreType);
			c.setProperty(StringDecoder.decode(""), "");
			c.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));

			LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(SSL_PROTOCOL).toString());
			
			// These system properties are JVM-wide and are set only when still unset. An existing
			// value wins and is only logged, so the first secure connector's values stay in
			// effect.
			if (System.getProperty(StringDecoder.decode("")) == null && keystore != null ) {
				System.setProperty(StringDecoder.decode(""), keystore);
				LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(keystore).toString());
			} else {
				LoggingFW.log(10000, this, new StringBuilder(StringDecoder.decode("")).append(System.getProperty(StringDecoder.decode(""))).toString());
			}
			
			if (System.getProperty(StringDecoder.decode("")) == null) {
				System.setProperty(StringDecoder.decode(""), certDomain);
			} else {
				LoggingFW.log(10000, this, new StringBuilder(StringDecoder.decode("")).append(System.getProperty(StringDecoder.decode(""))).toString());
			}

			if (System.getProperty(StringDecoder.decode("")) == null) {
				System.setProperty(StringDecoder.decode(""), keystoreType);
				LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(keystoreType).toString());
			} else {
				LoggingFW.log(10000, this, new StringBuilder(StringDecoder.decode("")).append(System.getProperty(StringDecoder.decode(""))).toString());
			}

			String keypass = sInfo.getServerLabel();			
			// A null label is treated as empty, and an empty one is replaced by the built-in
			// value.
			if (keypass == null) keypass = "";
			if (keypass.length() == 0) {
				// fall back to the built-in key password
				keypass = StringDecoder.decode("");
				keypass = StringDecoder.decode("");
				keypass = StringDecoder.decode("");
			}
			// The key password is applied unless it equals the compared value, ignoring case.
			if (!keypass.equalsIgnoreCase(StringDecoder.decode(""))) c.setProperty(StringDecoder.decode(""), keypass);
			
			// A non-empty system property is applied after the descriptor value and replaces it on
			// the connector.
			keypass = System.getProperty(StringDecoder.decode(""), "");
			if (keypass.length() >0) {
				c.setProperty(StringDecoder.decode(""), keypass);
			}
			
			c.setScheme(StringDecoder.decode(""));
			
			// Additional certificates are added as separate SSL host configurations
			if (sInfos != null) {
				// Index 0 already supplied the connector's default certificate, so the loop starts
				// at 1. Each further entry becomes its own RSA host config, named only when
				// getServerId is non-null.
				for(int index = 1; index < sInfos.size(); index++) {
					ServerInfo2 serverInfo2 = sInfos.get(index);
			        SSLHostConfig sslHostConfig = new SSLHostConfig();
			        SSLHostConfigCertificate certificate = new SSLHostConfigCertificate(sslHostConfig, SSLHostConfigCertificate.Type.RSA);
			        certificate.setCertificateKeystoreFile(serverInfo2.getServerPath());
			        certificate.setCertificateKeystorePassword(serverInfo2.getServerVersion());
			        certificate.setCertificateKeystoreType(serverInfo2.getServerName());
			        if (serverInfo2.getServerId() != null) sslHostConfig.setHostName(serverInfo2.getServerId());
			        sslHostConfig.addCertificate(certificate);
			        c.addSslHostConfig(sslHostConfig);
				}
			}
		}
		
		// Optional pass-through properties: each is copied onto the connector only when its system
		// property is set.
		if (System.getProperty(StringDecoder.decode("")) !=null) {
			c.setProperty(StringDecoder.decode(""), System.getProperty(StringDecoder.decode("")));
		}
		
		if (System.getProperty(StringDecoder.decode("")) !=null) {
			c.setProperty(StringDecoder.decode(""), System.getProperty(StringDecoder.decode("")));
		}
		
		return c;
	}

	public void awaitShutdown() {
		// Blocks the calling thread until the server receives its shutdown command; needs
		// startServer to have run first.
		this.tomcat.getServer().await();
	}
	
	public void stopServer() throws VelroniaException {
		try {
			// The server is stopped before destroy; once destroyed, this Tomcat instance cannot be
			// started again, so a restart needs another startServer call.
			this.tomcat.stop();
			this.tomcat.destroy();
		} catch (LifecycleException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

}
