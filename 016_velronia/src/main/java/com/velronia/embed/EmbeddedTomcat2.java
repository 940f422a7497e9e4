/*
 * Configures and launches an embedded Tomcat for one web application. start probes each requested
 * port by opening a client socket, tries to add a connector for each port not yet in use, builds
 * the web application context from system properties and the ServerSettings, and then starts the
 * server. createConnector turns a port into a plain or TLS connector, taking TLS keystore data
 * from the settings' webapp entries. start must run before await or stop, because both use the
 * tomcat field that start creates. setBaseDir should run before start, because the webapp and
 * web.xml paths are built from baseDir.
 */
package com.velronia.embed;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.archive.FileUtils;
import com.velronia.commons.util.OSInfo;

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

/*************************************************************************************
Starts an embedded Tomcat with an HTTP, an HTTPS and an admin connector.
*************************************************************************************/
public class EmbeddedTomcat2 {

	/**
	 * start resolves the webapp directory and the web.xml file under this directory. It stays null
	 * until setBaseDir is called, and File then resolves those names against the working
	 * directory.
	 */
	private String baseDir = null;

	/**
	 * Each start call creates a new instance here. await and stop dereference it, so calling them
	 * before start throws NullPointerException.
	 */
	private EmbeddedTomcat tomcat = null;

	/**
	 * Supplies the admin port, the webapp and keystore entries, an optional filter, a valve class
	 * name and the extra-connector settings, all read during start.
	 */
	private ServerSettings config = null;

	public EmbeddedTomcat2 (ServerSettings config){
		this.config = config;
	}/*End Constructor */

	public void setBaseDir(String baseDir){
		this.baseDir = baseDir;
	}

	/**
	 * Reports whether something already listens on the port by trying a TCP connect with a 500 ms
	 * timeout; only a successful connect returns true. A null or blank address probes the local
	 * host's address. Any IOException, including refused, timed out or unknown host, yields false,
	 * so an unresolvable address reads as a free port.
	 */
	private boolean isPortOpen(String ipAddress, int portNumber){
		Socket s = null;
		try {
			s = new Socket();
			InetSocketAddress sa = null;
			if(ipAddress == null || ipAddress.trim().length() == 0){
				sa = new InetSocketAddress(InetAddress.getLocalHost(), portNumber);
			} else {
				sa = new InetSocketAddress(ipAddress , portNumber); 
			}
			s.connect(sa, 500);  // Wait 500 milliseconds for connection
			s.close();
			return true; 
		}catch(IOException ioe){
			return false;
		}	
	}

	/**
	 * Blocks the calling thread in the Tomcat server's await loop, which returns when the server
	 * is told to shut down.
	 */
	public void await(){
		tomcat.getServer().await();
	}

	/***********************************************************************************************************************
	 * Starts Tomcat on the given HTTP, HTTPS and admin ports; a port of 0 or less is skipped.
	 * When all three are 0 or less, a random free port is used for HTTP.
	 */
	public void start( String serverName, int httpPort, int httpsPort, int adminHTTPPort) throws com.velronia.commons.exception.VelroniaException{
		// Everything below configures this instance, and tryListenPort adds connectors to its
		// service, so it has to exist before any port is tried.
		this.tomcat = new EmbeddedTomcat();

		{
			// override the base directory if the configured one exists
			String baseDirSL = System.getProperty(StringDecoder.decode(""));
			// Nothing changes when the property is unset. When it names a path that does not
			// exist, the path is logged and Tomcat keeps its own base directory.
			if( baseDirSL != null){
				if(new File(baseDirSL).exists()){
					tomcat.setBaseDir(baseDirSL);
				} else {
					LoggingFW.log(40000, this, StringDecoder.decode("") + baseDirSL);
				}
			}
		}		
		
		{
			// findFreePortFromConfig returns 0 for a negative configured port or after 20 taken
			// ports in a row, so only a positive result changes the default connector's port.
			int adminPort = findFreePortFromConfig();
			if( adminPort > 0){
				tomcat.setPort(findFreePortFromConfig());
				tomcat.getConnector().setProperty(StringDecoder.decode(""), "");
			}
		}
		{
			// no port given at all: pick a random free one for HTTP
			if (httpPort <= 0 && httpsPort <= 0 && adminHTTPPort <= 0) {
				// findFreePort returns -1 after 200 taken draws. That -1 still becomes httpPort,
				// and the HTTP block below skips it because -1 is not above 1, so HTTP is marked
				// as not set up.
				int freePort = findFreePort();
				httpPort = freePort;
				if( freePort == -1){
					LoggingFW.log(40000, this, StringDecoder.decode(""));
				} else {
					LoggingFW.log(20000, this, StringDecoder.decode("") + freePort);
				}
				System.setProperty(StringDecoder.decode(""), "" + freePort);
			}
		}
		// Bit mask of connectors that were not set up: 1 for HTTP, 2 for HTTPS and 4 for admin. A
		// skipped or occupied port sets its bit, so 7 means no connector at all. Example: a busy
		// HTTP port with HTTPS disabled gives 1|2 = 3, and start goes on with the admin connector
		// alone.
		int isSecureConnector = 0;

		{
			//HTTP Port
			if (httpPort > 1) {
				// tryListenPort returns false only when the port already accepts connections;
				// passing false selects its non-admin branch, which adds a plain connector.
				if (!tryListenPort(serverName, httpPort, false)) {
					isSecureConnector |= 1;
				} else {
					if (httpPort == 80) {
						System.setProperty("",
								StringDecoder.decode(""));
					}
					// The port is published as a system property only after tryListenPort has
					// reported success for it.
					System.setProperty(StringDecoder.decode(""), "" + httpPort);
				}
			} else {
				isSecureConnector |= 1;
			}
		}
		{
			//HTTPS Port
			if (httpsPort > 0) {
				// The HTTPS port is passed false like the HTTP port, so it goes through the same
				// non-admin branch of tryListenPort.
				if (!tryListenPort(serverName, httpsPort, false)) {
					isSecureConnector |= 2;
				} else {
					if (httpPort == 80) {
						System.setProperty("",
								StringDecoder.decode(""));
					}
					System.setProperty(StringDecoder.decode(""), "" + httpsPort);
				}
			} else {
				isSecureConnector |= 2;
			}
		}
		{
			if (adminHTTPPort > 0) {
				// Only the admin port passes true. When the settings list any webapps, this makes
				// tryListenPort build a TLS connector from the first entry.
				if (!tryListenPort(serverName, adminHTTPPort, true)) {	
					isSecureConnector |= 4;
				} else {
					System.setProperty(StringDecoder.decode(""), "" + adminHTTPPort);
				}
			} else {
				isSecureConnector |= 4;
			}
		}

		//
		// If isSecureConnector == 7, it means all three connectors failed to establish !!
		//
		if (isSecureConnector == 7) {
			// Failing here stops start before any webapp is created, and the tomcat field keeps
			// the unstarted instance.
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			throw new com.velronia.commons.exception.VelroniaException(StringDecoder.decode(""));
		}

		// Both the webapp directory and the web.xml file are resolved under baseDir.
		File contextDirFile = new File(this.baseDir, StringDecoder.decode(""));
		try{
			File f = new File(this.baseDir, StringDecoder.decode(""));
			tomcat.setWebXmlPath(f.getAbsolutePath());
			Context ctx = null;
			try {
				// The webapp is added under the empty context path. Any failure is logged with its
				// exception class and message, and start then returns normally without starting
				// Tomcat.
				ctx = tomcat.addWebapp("", contextDirFile.getAbsolutePath());
			} catch(Exception e2){
				LoggingFW.log(40000, this,StringDecoder.decode("")+ contextDirFile.getAbsolutePath() + StringDecoder.decode("") + e2.getClass().getName() + StringDecoder.decode("") + e2.getMessage()); 
				return;
			}
	
	        if(ClassLoaderHolder.getInstance().getClassLoader() != null){
	        	//
	        	// the web application's class loader gets the shared class loader as its parent
				//
				ctx.setParentClassLoader(ClassLoaderHolder.getInstance().getClassLoader());
	            LoggingFW.log(20000, this, StringDecoder.decode(""));
	        }

			//=================================
			boolean httpOnly = StringDecoder.decode("").equals(System.getProperty(StringDecoder.decode(""),StringDecoder.decode("")));
			// The property is compared with a fixed value, with a default used when it is unset; a
			// match turns off the HttpOnly flag on the context's session cookies.
			if( httpOnly){
				ctx.setUseHttpOnly(false);
				
			}

			//=================================
			int timeout = Integer.parseInt( 
					System.getProperty(StringDecoder.decode("") , 
							StringDecoder.decode("")));
			// Integer.parseInt throws NumberFormatException on a non-numeric value, which escapes
			// start. Only a positive value replaces the context's session timeout, which Tomcat
			// counts in minutes.
			if( timeout > 0){
				ctx.setSessionTimeout(timeout);
				LoggingFW.log(20000, this, StringDecoder.decode("") +  ctx.getSessionTimeout() + StringDecoder.decode(""));
			}
	
	
			//=======================================================
			//Apply a blanket security constraint using Servlet 3.0 
			//=======================================================
	
			boolean isPermitAll = false;
			boolean isDenyAll = false;
			{
				isDenyAll = "".equals(System.getProperty(StringDecoder.decode("") , ""));
				isPermitAll = StringDecoder.decode("").equals(System.getProperty(StringDecoder.decode("") , ""));
				// Permit-all overrides deny-all, so at most one of the two constraint sets below
				// is added.
				if( isPermitAll ){
					isDenyAll = false;
				}
			}
	
			Collection<HttpMethodConstraintElement> httpMethod = null;
	
			if(isDenyAll){
				httpMethod = new ArrayList<HttpMethodConstraintElement>();
				// Each of the three listed HTTP methods gets a DENY constraint with no roles, so
				// its requests are refused for every user. createConstraints expands the element
				// into constraints for the URL pattern given as its second argument.
				httpMethod.add(new HttpMethodConstraintElement( StringDecoder.decode(""), new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.DENY)));
				httpMethod.add(new HttpMethodConstraintElement( StringDecoder.decode(""), new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.DENY)));
				httpMethod.add(new HttpMethodConstraintElement( StringDecoder.decode(""), new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.DENY)));
				ServletSecurityElement sse = new ServletSecurityElement(httpMethod);
				SecurityConstraint[] constraints = SecurityConstraint.createConstraints(sse,"");
				for(int i=0;i<constraints.length;i++){
					ctx.addConstraint(constraints[i]);
				}
			}
	
	
			if( isPermitAll ){
				httpMethod = new ArrayList<HttpMethodConstraintElement>();
				// Each method entry gets a PERMIT constraint, which allows access without any
				// role.
				httpMethod.add(new HttpMethodConstraintElement( "" , new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
				httpMethod.add(new HttpMethodConstraintElement( "" , new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
				httpMethod.add(new HttpMethodConstraintElement( "" , new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
				httpMethod.add(new HttpMethodConstraintElement( "" , new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
				httpMethod.add(new HttpMethodConstraintElement( "" , new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
				httpMethod.add(new HttpMethodConstraintElement( "" , new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
				httpMethod.add(new HttpMethodConstraintElement( "" , new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
				ServletSecurityElement sse = new ServletSecurityElement(httpMethod);
				SecurityConstraint[] constraints = SecurityConstraint.createConstraints(sse,"");
				for(int i=0;i<constraints.length;i++){
					ctx.addConstraint(constraints[i]);
				}
			}
	
	
			/*-------------------------------------------------------------
			// Specify the default error response
			------------------------------------------------------------*/
			ErrorPage errorPage = new ErrorPage();
			// 404 responses go to a location read from a system property, with a decoded default;
			// 500 and 403 use fixed decoded locations.
			errorPage.setErrorCode(404);
			errorPage.setLocation( System.getProperty(StringDecoder.decode("") , StringDecoder.decode("") ));
			ctx.addErrorPage(errorPage);
	
	
			ErrorPage errorPage2 = new ErrorPage();
			errorPage2.setErrorCode(500);
			errorPage2.setLocation( StringDecoder.decode(""));
			ctx.addErrorPage(errorPage2);
	
	
			ErrorPage errorPage3 = new ErrorPage();
			errorPage3.setErrorCode(403);
			errorPage3.setLocation( StringDecoder.decode(""));
			ctx.addErrorPage(errorPage3);
	
	
			/*-------------------------------------------------------------
			// Narrow down jar scanning when configured
			----------------------------------------------------*/
			JarScanner js = ctx.getJarScanner();
			// Applies only when the property matches a decoded value, ignoring case, and the
			// context's scanner is Tomcat's StandardJarScanner. It then turns off scanning of the
			// class path, the bootstrap class path, and every directory and non-JAR file.
			if( StringDecoder.decode("").equalsIgnoreCase(	System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")) ) &&
					js instanceof StandardJarScanner){
				StandardJarScanner sjs = (StandardJarScanner) js;
				sjs.setScanAllDirectories(false);
				sjs.setScanAllFiles(false);
				sjs.setScanBootstrapClassPath(false);
				sjs.setScanClassPath(false);
			}
			
	
			{
				// optional filter from the settings, mapped through a filter definition
				if(ctx instanceof StandardContext && StringDecoder.decode("").equalsIgnoreCase(System.getProperty(StringDecoder.decode("") , ""))){
					// Applies only to a StandardContext, when the property matches a decoded
					// value, ignoring case. The FilterDef holds the instance from the settings, so
					// Tomcat uses that object; the class name is set from it. When the settings
					// return null, only a message is printed and no filter is registered.
					StandardContext sc = (StandardContext) ctx;
					Filter corsFilterInstance = this.config.getFilter();
					FilterDef fd= new FilterDef();
					System.out.println(StringDecoder.decode(""));
					if( corsFilterInstance != null){
						fd.setFilter(corsFilterInstance);
						fd.setDescription(StringDecoder.decode(""));
						fd.setDisplayName(StringDecoder.decode(""));
						fd.setFilterName(StringDecoder.decode(""));
						fd.setFilterClass(corsFilterInstance.getClass().getName());
						fd.addInitParameter(StringDecoder.decode(""), StringDecoder.decode(""));
						sc.addFilterDef(fd);
	
						// A FilterMap links to its definition by filter name, so this name has to
						// equal the one given to the FilterDef for the URL pattern to reach the
						// filter.
						FilterMap fmap=new FilterMap();
						fmap.setFilterName(StringDecoder.decode(""));
						fmap.addURLPattern(StringDecoder.decode(""));
						System.out.println(StringDecoder.decode(""));
						sc.addFilterMap(fmap);
					} else {
						System.out.println(StringDecoder.decode(""));
					}
				}
			}			

			/*-------------------------------------------------------------
			// Setting the name
			------------------------------------------------------------*/
			ctx.setName(StringDecoder.decode(""));
	
			ctx.setRequestCharacterEncoding( System.getProperty(StringDecoder.decode(""),"")); 

			// The configured context and this launcher are stored in the ServerContext instance
			// before the server is started.
			ServerContext.getInstance().setContext(ctx);
			ServerContext.getInstance().setServerConfig(this);

			{
				// The extra connector's port is the value of getTimeout from the settings; see
				// addConnectorOnPort.
				if( this.config.isExtraConnectorEnabled() ){
					addConnectorOnPort(this.config.getTimeout());
				}
			}
	
	
			// Make an Access Log entry if requested
			if(StringDecoder.decode("").equals( System.getProperty(StringDecoder.decode("") , "")) ){
				// Access logging needs the property to equal a decoded value exactly. The log
				// directory is created when it is absent.
				String logDir = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
				File logDirFile = new File(logDir);
				if( ! logDirFile.exists()){
					logDirFile.mkdirs();
				}
				AccessLogValve valve = new AccessLogValve();
				valve.setDirectory(logDirFile.getAbsolutePath());
				valve.setPattern(System.getProperty(StringDecoder.decode("") , StringDecoder.decode("")));
				valve.setRenameOnRotate(true);;
				valve.setSuffix(StringDecoder.decode(""));
				valve.setPrefix(StringDecoder.decode(""));
				// Log files are renamed on rotation and use a decoded prefix and suffix. The valve
				// sits in the engine pipeline, so it records requests for every host and context
				// of this engine.
				tomcat.getEngine().getPipeline().addValve(valve);
			}
	
			/*----------------------------------
			 * Optional custom valve, created from the configured class name
			 ----------------------------------*/
			if( this.config.getContextPath() != null && this.config.getContextPath().length() > 0){
				// The class named by getContextPath is loaded with Class.forName and built through
				// its no-argument constructor, and it must implement Valve. Any failure, such as a
				// missing class or a failed cast, is logged, and start continues without the
				// valve.
				try {
					final String className = this.config.getContextPath();
					Class<?> valveClass = Class.forName(className);
					Valve valve = (Valve) valveClass.newInstance();
					tomcat.getEngine().getPipeline().addValve(valve);
				} catch (Exception e) {
					LoggingFW.log(40000, this, e.getMessage(), e);
				}
			}
	

			/*----------------------------------
			 * Set the error report valve
			 ------------------------------------*/
			Host cont = tomcat.getHost();
			// On a StandardHost, error reports are rendered by ErrorReportHandler. The class is
			// given by name, so Tomcat creates the instance itself.
			if(cont != null && cont instanceof StandardHost ){
				StandardHost sh = (StandardHost) cont;
				sh.setErrorReportValveClass(ErrorReportHandler.class.getName());
			}
	
			/*----------------------------------
			 * Start the server
			 ------------------------------------*/
			tomcat.start();
	
			// Without an admin port, start returns right after Tomcat starts; otherwise one more
			// system property is set. A LifecycleException from starting Tomcat is wrapped in
			// VelroniaException with its message.
			if( adminHTTPPort <= 0){
				return;
			}
			
			System.setProperty(StringDecoder.decode("") , StringDecoder.decode(""));

		} catch (LifecycleException e) {
			throw new com.velronia.commons.exception.VelroniaException(e.getMessage(), e);
		}
	}/* End @start */

	/**
	 * Stops and then destroys the Tomcat instance; a later start builds a new one. A
	 * LifecycleException from either step is rethrown as VelroniaException.
	 */
	public void stop() throws com.velronia.commons.exception.VelroniaException{
		try{
			tomcat.stop();
			tomcat.destroy();
		} catch (org.apache.catalina.LifecycleException lce){
			throw new com.velronia.commons.exception.VelroniaException(lce.getMessage(), lce);
		}
	}



	/**
	 * Builds one connector for the given port. Every connector gets a 10485760-byte (10 × 1024 ×
	 * 1024) POST limit, no reverse DNS lookups, and some properties copied from system properties.
	 * With isSecure, TLS data comes from wi and keyStoreFile, so both must then be non-null, and
	 * each further entry in wis adds an SSLHostConfig.
	 */
	private Connector createConnector( String hostname, int port, boolean isSecure, 
			File keyStoreFile, WebappInfo wi, List<WebappInfo> wis){

		InetAddress localHost  = null;
		Connector connector = new Connector(StringDecoder.decode(""));

		try{
			localHost = InetAddress.getLocalHost();
		} catch(UnknownHostException ukhe){
			LoggingFW.log(40000, this, StringDecoder.decode("") + ukhe.getMessage());
		}

		if( localHost != null){
			// The bind address is set only when the local host resolves and FileUtils.isValid
			// accepts hostname; otherwise the connector keeps Tomcat's default address.
			if( hostname != null && FileUtils.isValid( hostname)){
				// bind to the given address
				String b = hostname;
				connector.setProperty(StringDecoder.decode(""), b);
			} else{
				String z = localHost.toString();
			}
		}

		connector.setPort(port);
		connector.setMaxPostSize(10485760);
		connector.setSecure(isSecure);
		connector.setEnableLookups(false);

		connector.setProperty(StringDecoder.decode(""), System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		// Applied only when the property is set; 200 is passed to FileUtils.parseIntOrDefault as
		// the fallback value.
		if( System.getProperty(StringDecoder.decode("")) != null){
			int i = FileUtils.parseIntOrDefault(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")),
					200);
			connector.setProperty(StringDecoder.decode(""), i + "");
		}

		if( isSecure){

			// When its property is unset, the certificate-verification default depends on whether
			// the OS is Windows. The value is applied only when it differs from a decoded value.
			String certificateVerification = System.getProperty("", 
					OSInfo.isWindows() ? 
							StringDecoder.decode("") : 
								StringDecoder.decode(""));

			// From the first webapp entry, getDescription supplies the keystore password and
			// getHostName the keystore type.
			String certificateKeyPassword = wi.getDescription();
			String keystoreType = wi.getHostName();

			connector.setProperty(StringDecoder.decode("") , "TLS");
			if( !certificateVerification.equals ( StringDecoder.decode(""))){
				connector.setProperty(StringDecoder.decode("") , certificateVerification);	
			}

			connector.setProperty(StringDecoder.decode("") , keyStoreFile.getAbsolutePath());
			connector.setProperty(StringDecoder.decode("") , certificateKeyPassword);
			connector.setProperty(StringDecoder.decode("") , keystoreType);

			connector.setProperty(StringDecoder.decode("") , "");
			connector.setProperty(StringDecoder.decode("") , StringDecoder.decode(""));

			LoggingFW.log(20000, this, StringDecoder.decode("") + certificateVerification);

			// The keystore path, password and type are copied into system properties only when
			// those properties are not already set. Values already present are kept and logged,
			// except the password, which is logged masked.
			if(  System.getProperty(StringDecoder.decode("")) == null && keyStoreFile != null){				
				System.setProperty(StringDecoder.decode(""),  keyStoreFile.getPath());
				LoggingFW.log(20000, this,  StringDecoder.decode("") + keyStoreFile.getPath());
			} else {
				LoggingFW.log(10000, this,  StringDecoder.decode("") + System.getProperty(StringDecoder.decode("")));
			}

			if( System.getProperty(StringDecoder.decode("")) == null ){
				System.setProperty(StringDecoder.decode(""), certificateKeyPassword);
			} else {
				// the value is a password and is not written to the log
				LoggingFW.log(10000, this , StringDecoder.decode("") + "********");
			}

			if( System.getProperty(StringDecoder.decode("")) == null ){
				System.setProperty(StringDecoder.decode(""), keystoreType);
				LoggingFW.log(20000, this, StringDecoder.decode("") + keystoreType);
			} else {
				LoggingFW.log(10000, this, StringDecoder.decode("") + System.getProperty(StringDecoder.decode("")));
			}

			String sslSetting = wi.getSslSetting();
			if( sslSetting == null){
				sslSetting = "";
			}
			if( sslSetting.length() == 0){
				sslSetting = StringDecoder.decode("");
				sslSetting = StringDecoder.decode("");
				sslSetting = StringDecoder.decode("");
			}
			// An empty SSL setting from wi is replaced by a decoded default, and the result is
			// applied unless it equals a decoded value, ignoring case. A non-empty system property
			// is then applied as a further connector property.
			if( !sslSetting.equalsIgnoreCase(StringDecoder.decode(""))){
				connector.setProperty(StringDecoder.decode(""), sslSetting);
			}
			String sslOverride = System.getProperty(StringDecoder.decode(""), "");
			if( sslOverride.length() > 0){
				connector.setProperty(StringDecoder.decode(""), sslOverride);
			}
			connector.setScheme(StringDecoder.decode(""));

			// every entry after the first adds its own SSL host configuration
			if( wis != null){
				// The loop starts at index 1 because the first entry already supplies the default
				// certificate through wi and keyStoreFile. Each later entry gets an RSA
				// certificate whose keystore file, password and type come from getDocBase,
				// getDescription and getHostName. A non-null getPath sets the host name that the
				// configuration answers for.
				for(int c=1; c< wis.size(); c++){
					WebappInfo sshc = wis.get(c);
					SSLHostConfig sslhc = new SSLHostConfig();
					SSLHostConfigCertificate sslhcc = new SSLHostConfigCertificate(sslhc, SSLHostConfigCertificate.Type.RSA);
					sslhcc.setCertificateKeystoreFile(sshc.getDocBase());					
					sslhcc.setCertificateKeystorePassword(sshc.getDescription());
					sslhcc.setCertificateKeystoreType(sshc.getHostName());
					if(sshc.getPath() != null){
						sslhc.setHostName(sshc.getPath());
					}
					sslhc.addCertificate(sslhcc);
					connector.addSslHostConfig(sslhc);
				}
			}
		}

		// These two properties are copied only when set, and they apply to plain and TLS
		// connectors alike.
		if( System.getProperty(StringDecoder.decode("")) != null){
			connector.setProperty( StringDecoder.decode(""), 
					System.getProperty(StringDecoder.decode("")));
		}

		if( System.getProperty(StringDecoder.decode("")) != null){
			connector.setProperty(StringDecoder.decode(""), 
					System.getProperty(StringDecoder.decode("")));
		}

		return connector;
	}/*End @createConnector */



	/**
	 * Draws ports from FileUtils.randomPort with the bounds 1024 and 40000 and returns the first
	 * one that no local listener answers on. It returns -1 when all 200 draws are taken. A port
	 * that is free during the probe can still be taken before Tomcat binds it.
	 */
	protected int findFreePort(){
		int freePort = FileUtils.randomPort(1024, 40000);
		for(int i=0; i< 200; i++){
			if ( isPortOpen(null, freePort) == false){
				return freePort;
			} else {
				freePort = FileUtils.randomPort(1024, 40000);
			}
		}
		return -1;
	}

	/**
	 * Returns false only when the port is already in use; otherwise it returns true. The connector
	 * is plain unless this is the admin port and the settings list webapps. In that case the first
	 * entry's keystore, resolved under config.getDocBase, must exist for a TLS connector to be
	 * added. A missing keystore is logged, no connector is added, and true is still returned, so
	 * start does not count that port as failed.
	 */
	private boolean tryListenPort(String hostname, int port, boolean isAdminServer){

		if( isPortOpen(hostname, port)){
			// port is already occupied
			LoggingFW.log(40000, this, StringDecoder.decode("") 
					+ port + StringDecoder.decode(""));
			return false;
		}

		List<WebappInfo> wis = config.getWebapps();
		if( wis == null || wis.size() == 0 || ! isAdminServer){
			Connector connector = createConnector(hostname, port, false, null,null, null);
			tomcat.getService().addConnector(connector);
			// Reached when the admin port gets a plain connector because the settings list no
			// webapps.
			if(isAdminServer ){
				LoggingFW.log(30000, this, StringDecoder.decode(""));
			}
		} else {
			File keyStoreFile = new File(config.getDocBase(), wis.get(0).getDocBase());
			if( keyStoreFile.exists()){
				Connector connector = createConnector(hostname, port, isAdminServer, keyStoreFile,wis.get(0), wis);
				tomcat.getService().addConnector(connector);
			} else {
				LoggingFW.log(40000, this, StringDecoder.decode("") + keyStoreFile + StringDecoder.decode("")); 
			}
		}
		return true;
	}/*End @tryListenPort */

	/*--------------------------------------------------------------------
	 * Starts with the port from the settings; if it is taken, tries the
	 * following ones, up to 20 attempts in all.
	 * ---------------------------------------------------------------------*/
	protected int findFreePortFromConfig(){
		// A negative configured port returns 0, which start treats as no port found, and so does a
		// run of 20 taken ports. Example: with 8443 and 8444 in use, the search logs twice and
		// returns 8445.
		int port = this.config.getPort();
		if(port < 0 ){
			return 0;
		}
		for(int i=0; i< 20; i++){
			if ( isPortOpen(null, port) == false){
				// port is definitively available
				return port;
			} else {
				LoggingFW.log(30000, this, StringDecoder.decode("") + port + StringDecoder.decode("") + (port+1));
				port++;
			}
		}
		return 0;
	}

	/**
	 * Adds a connector created with a decoded protocol name to the Tomcat service, on the port
	 * given by the argument and with no other settings.
	 */
	private void  addConnectorOnPort(int timeoutValue){
		
		Connector 	tempConnector = null;
		try {
			tempConnector = new Connector(StringDecoder.decode(""));
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
		tempConnector.setPort(timeoutValue);
		tomcat.getService().addConnector(tempConnector);
	}
}
