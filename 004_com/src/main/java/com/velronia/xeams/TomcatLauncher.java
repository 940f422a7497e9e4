/*
 * Builds and runs an embedded Tomcat for the web application. startServer creates a WebappTomcat
 * and gives its default connector a port from findFreePort. It then tries up to three connectors
 * through createConnector, two plain and one secure, each first checked with an isPortInUse probe,
 * and it throws a VelroniaException when none of the three is created. Next it deploys the webapp
 * from baseDir with a default web.xml, applies cookie, method-deny, session and error-page
 * settings, and starts the server. setBaseDir must be called before startServer, and stopServer
 * relies on the tomcat instance that startServer created.
 */
package com.velronia.xeams;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.zipstream.PlatformUtil;
import com.velronia.xeams.config.AppConfig;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.HttpConstraintElement;
import javax.servlet.HttpMethodConstraintElement;
import javax.servlet.ServletSecurityElement;
import javax.servlet.annotation.ServletSecurity;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Connector;
import org.apache.tomcat.JarScanner;
import org.apache.tomcat.util.descriptor.web.ErrorPage;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.apache.tomcat.util.scan.StandardJarScanner;

import unnamed.StringDecoder;

/**
 * This class is used to start and stop Tomcat embedded. It sets the required attributes.
 */
public class TomcatLauncher {

	/**
	 * Null until startServer assigns a fresh WebappTomcat; createConnector, addConnector2 and
	 * stopServer all use it, so they need startServer to have run.
	 */
	private WebappTomcat tomcat = null;
	
	// Base folder that holds the webapp folder and the default web.xml
	private String baseDir = null;

	/*
	 * This method finds a free TCP port to start the web server on.
	 * It starts with a port taken from a system property and continues incrementing
	 * the port number until a free one found.
	 */
	protected int findFreePort() {
		// Parsing throws NumberFormatException if the property, or its decoded default, is not an
		// integer.
		int initialServerPort = Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		int port = initialServerPort;
		int j = 0;
		boolean isFreePortFound = false;
		// At most 20 busy ports are tried. For example, starting at 9000 with 9000 through 9019
		// all busy, the loop ends with j at 20 and port at 9020, and 0 is returned.
		while (j<20) {
			// A null address makes isPortInUse probe the local host.
			if (!isPortInUse(null, port)) {
				isFreePortFound = true;
				break;
			} else {
				// The pre-increment inside the log message is what advances port, so the message
				// shows the busy port and then the next candidate.
				LoggingFW.log(30000, this, StringDecoder.decode("") + port + StringDecoder.decode("") + ++port);
				j++;
			}
		}
		if (isFreePortFound) {
			return port;
		}
		// 0 means no free port was found within the 20 tries; startServer passes it straight to
		// setPort.
		return 0;
	}

	/**
	 * Adds a plain connector on the given port.
	 */
	private void addConnector2(int secure) {
		Connector httpConnector2 = null;
		try {
			httpConnector2 = new org.apache.catalina.connector.Connector(StringDecoder.decode(""));
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
		
		httpConnector2.setPort(secure);
	    tomcat.getService().addConnector(httpConnector2);
	}

	/*
	 * This creates the necessary connectors and adds them to the tomcat
	 * return true if successful
	 */
	private boolean createConnector(String webServerIP, int port, boolean isSecure) {
		
        // The in-use probe runs only when this system property comparison holds. A busy port
        // returns false, which startServer records as a failed slot.
        if (System.getProperty("", StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
			// Check if the HTTP port is already being used
			if (this.isPortInUse(webServerIP, port)) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + port + StringDecoder.decode(""));
				return false;
			}
        }
		
		// Secure connectors need the certificate file
		File certificateFileObj = null; // A pointer to the file representing the certificate
		// Secure connectors take their certificate file name from AppConfig. A missing file is
		// logged and returns true without adding a connector, so startServer counts that slot as
		// created.
		if (isSecure) {
			// Make sure the file is available
			String certificateFileStr = AppConfig.getSSLCertificateFileName(true);
			certificateFileObj = new File(certificateFileStr);
			if (certificateFileObj.exists() == false) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				return true;
			}
		}
		
		InetAddress inet = null;
		Connector connector = new org.apache.catalina.connector.Connector(StringDecoder.decode(""));
		try {
			// getLocalHost only decides whether the bind-address block below runs. If it fails, no
			// address property is set, even for a valid webServerIP.
			inet = InetAddress.getLocalHost();
		} catch (UnknownHostException e1) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e1.getMessage());
		}
		if (inet != null) {
			String webServerIP_SavedInConfig = null;
			
			// Only a non-null address that TGlob.isValidIP accepts is set on the connector, under
			// a decoded property name.
			if (webServerIP != null && TGlob.isValidIP(webServerIP)) {
				webServerIP_SavedInConfig = webServerIP;
				connector.setProperty(StringDecoder.decode(""), webServerIP_SavedInConfig);
			} else {
				// The connector keeps its default address
				webServerIP_SavedInConfig = inet.toString();
			}
		}
		connector.setPort(port);

		// 10 * 1024 * 1024 = 10,485,760 bytes, the largest POST body the connector will parse.
		connector.setMaxPostSize(10 * 1024 * 1024);
		connector.setSecure(isSecure);
		// With lookups off, the remote host of a request is reported as its IP address instead of
		// a reverse-DNS name.
		connector.setEnableLookups(false);
		
		connector.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		
		// Tell the connector that it is secure and provide the certificate stuff
		if (isSecure) {
			// Each TLS value can be overridden by a system property. The trust algorithm's default
			// depends on PlatformUtil.isAlternatePlatform(), and the certificate password defaults
			// to empty.
			String defaultTrustAlgorithm = PlatformUtil.isAlternatePlatform() ? StringDecoder.decode("") : StringDecoder.decode(""); 
			String trustAlgorithm = System.getProperty(StringDecoder.decode(""), defaultTrustAlgorithm);
			String certPassword = System.getProperty(StringDecoder.decode(""), "");
			String trustPassword = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			
			connector.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			// The trust algorithm is set on the connector only when it differs from the decoded
			// value.
			if (!trustAlgorithm.equals(StringDecoder.decode(""))) {
				connector.setProperty(StringDecoder.decode(""), trustAlgorithm);
			}
			// certificateFileObj is non-null here, because the isSecure branch above either
			// assigned an existing file or returned.
			connector.setProperty(StringDecoder.decode(""), certificateFileObj.getAbsolutePath());
			connector.setProperty(StringDecoder.decode(""), certPassword);
			connector.setProperty(StringDecoder.decode(""), trustPassword);
			connector.setProperty(StringDecoder.decode(""), "");
			connector.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			LoggingFW.log(20000, this, StringDecoder.decode("")+trustAlgorithm);
			
			// This block and the two after it fill a JVM-wide system property only when it is
			// still unset. A value given at JVM start therefore wins over the connector's value
			// and is only logged.
			if (System.getProperty(StringDecoder.decode(""))==null && certificateFileObj != null) {
				System.setProperty(StringDecoder.decode(""), certificateFileObj.getPath());
				LoggingFW.log(20000, this, StringDecoder.decode("")+certificateFileObj.getPath());
			} else {
				LoggingFW.log(10000, this, StringDecoder.decode("") + System.getProperty(StringDecoder.decode("")));
			}

			if (System.getProperty(StringDecoder.decode(""))==null) {
				System.setProperty(StringDecoder.decode(""), certPassword);
			} else {
				LoggingFW.log(10000, this, StringDecoder.decode("") + System.getProperty(StringDecoder.decode("")));
			}

			if (System.getProperty(StringDecoder.decode(""))==null) {
				System.setProperty(StringDecoder.decode(""), trustPassword);
				LoggingFW.log(20000, this, StringDecoder.decode("")+ trustPassword);
			} else {
				LoggingFW.log(10000, this, StringDecoder.decode("") + System.getProperty(StringDecoder.decode("")));
			}
			
			// An empty protocol value is replaced by a decoded default before it is compared
			// below.
			String protocol = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			if (protocol == null) {
				protocol = "";
			}
			if (protocol.length() == 0) {
				protocol = StringDecoder.decode("");
				protocol = StringDecoder.decode("");
			}
			connector.setScheme(StringDecoder.decode(""));
			
			// The protocol is set on the connector unless it equals the decoded value, ignoring
			// case.
			if (!protocol.equalsIgnoreCase(StringDecoder.decode(""))) {
				connector.setProperty(StringDecoder.decode(""), protocol);
			}
			
			// This optional override is applied only when its system property is non-empty.
			String useS = System.getProperty(StringDecoder.decode(""), "");
			if (useS.length()>0) {
				connector.setProperty(StringDecoder.decode(""), useS);
			}			
		}
		
		// Adding the connector to the service is what makes its port listen once tomcat.start()
		// runs in startServer.
		tomcat.getService().addConnector(connector);
		return true;
	}
	
	/**
	 * Creates the embedded server with connectors for the given ports and starts it.
	 * 
	 * @param webServerIP address to bind to, used when it is a valid IP
	 * @param port1 first plain port
	 * @param port2 second plain port
	 * @param port3 secure port
	 */
	public void startServer(String webServerIP, int port1, int port2, int port3) throws VelroniaException {
		
		// A new WebappTomcat is created on every call. Its default connector gets the port from
		// findFreePort, which may be 0.
		tomcat = new WebappTomcat();
    	tomcat.setPort(findFreePort());
        tomcat.getConnector().setProperty(StringDecoder.decode(""), "");
        
    	boolean portError1 = false;
    	boolean portError2 = false;
    	boolean portError3 = false;
    	
    	// When all three ports are 0 or negative, port1 becomes a random value from
    	// TGlob.getARandomInt(1025, 60000), so at least one connector is attempted.
    	if (port1 <= 0 && port2 <= 0 && port3 <= 0) {
    		// Attempt a random port
    		port1 = TGlob.getARandomInt(1025, 60000);
    		LoggingFW.log(40000, this, StringDecoder.decode("") + port1);
    	}
    	
        // port1 must be above 1, while port2 and port3 need only be above 0. A slot whose port
        // fails its test counts as an error.
        if (port1 > 1) {
        	boolean isCreated = this.createConnector(webServerIP, port1, false);
        	if (isCreated == false) {
        		portError1 = true;
        	} else {
        		// A system property is set only after a connector on port 80 is created; the
        		// secure slot does the same for 443.
        		if (port1 == 80) {
        			System.setProperty("", StringDecoder.decode(""));
        		}
        	}
        } else {
        	portError1 = true;
        }
        
        if (port2 > 0) {
        	boolean isCreated = this.createConnector(webServerIP, port2, false);
        	if (isCreated == false) {
        		portError2 = true;
        	} else {
        		if (port2 == 80) {
        			System.setProperty("", StringDecoder.decode(""));
        		}
        	}
        } else {
        	portError2 = true;
        }
        
        if (port3 > 0) {
        	boolean isCreated = this.createConnector(webServerIP, port3, true);
        	if (isCreated == false) {
        		portError3 = true;
        	} else {
        		if (port3 == 443) {
        			System.setProperty("", StringDecoder.decode(""));
        		}
        	}
        } else {
        	portError3 = true;
        }
        
        // Startup is abandoned only if all three slots failed. For example, ports 8080, 0 and 8443
        // with 8080 busy still continue when the secure connector is created.
        if (portError1 && portError2 && portError3) {
    		LoggingFW.log(30000, this, StringDecoder.decode(""));
    		throw new VelroniaException(StringDecoder.decode(""));
        }

		// The webapp folder and the default web.xml are both resolved under baseDir, which
		// setBaseDir must supply.
		File workingDirectoryFile = new File(baseDir, StringDecoder.decode(""));
		try { 
			File webXmlFile = new File(baseDir, StringDecoder.decode(""));
	    	// The default web.xml path is set before addWebapp so the context built for the webapp
	    	// can use it.
	    	tomcat.setDefaultWebXml(webXmlFile.getAbsolutePath());
	    	Context ctx = tomcat.addWebapp("", workingDirectoryFile.getAbsolutePath());
	    	
	    	// HttpOnly session cookies stay on unless this property equals the decoded value.
	    	String useHttpOnlyStr = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
	    	if (useHttpOnlyStr.equals(StringDecoder.decode(""))) {
	    		ctx.setUseHttpOnly(false); // Default is set to true
	    	}
	    	
	        // The constraints are added only when this property is unset or empty. Each of the
	        // three listed methods gets a DENY constraint, so requests using them are refused.
	        if (System.getProperty(StringDecoder.decode(""), "").equals("")) {
	        	// Deny the listed HTTP methods
		        Collection<HttpMethodConstraintElement> httpMethodConstraints = new ArrayList<HttpMethodConstraintElement>();
		        httpMethodConstraints.add(new HttpMethodConstraintElement(StringDecoder.decode(""),
		                new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.DENY)));
		        httpMethodConstraints.add(new HttpMethodConstraintElement(StringDecoder.decode(""),
		                new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.DENY)));
		        httpMethodConstraints.add(new HttpMethodConstraintElement(StringDecoder.decode(""),
		                new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.DENY)));
	
		        ServletSecurityElement webDescriptorSecurityConstraints = new ServletSecurityElement(httpMethodConstraints);
			    SecurityConstraint[] secConstraints = SecurityConstraint.createConstraints(webDescriptorSecurityConstraints, "");
	
		        for (int i=0; i< secConstraints.length; i++) {
		            ctx.addConstraint(secConstraints[i]);
		        }
	        }
	        
	        // A non-numeric lifetime throws NumberFormatException, which escapes startServer
	        // because only LifecycleException is caught. Only values above 0 replace the context's
	        // timeout, which Tomcat counts in minutes.
	        String strLifetime = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
	        int sessionLifeTime = Integer.parseInt(strLifetime);
	        if (sessionLifeTime > 0) {
	        	ctx.setSessionTimeout(sessionLifeTime);
	        	LoggingFW.log(20000, this, StringDecoder.decode("") + ctx.getSessionTimeout() + StringDecoder.decode(""));
	        }

	        // HTTP 404 and 500 responses are routed to decoded locations inside the webapp.
	        ErrorPage errorServicePage404 = new ErrorPage();
	        errorServicePage404.setErrorCode(HttpServletResponse.SC_NOT_FOUND);
	        errorServicePage404.setLocation(StringDecoder.decode(""));
	        ctx.addErrorPage(errorServicePage404);
	        
	        ErrorPage errorServicePage500 = new ErrorPage();
	        errorServicePage500.setErrorCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	        errorServicePage500.setLocation(StringDecoder.decode(""));
	        ctx.addErrorPage(errorServicePage500);

        JarScanner jarScanner = ctx.getJarScanner();
        String sWebXml = System.getProperty("", StringDecoder.decode(""));
        // Jar scanning of directories, files, the bootstrap class path and the class path is
        // switched off only when the property matches and the scanner is a StandardJarScanner.
        if (sWebXml.equalsIgnoreCase(StringDecoder.decode("")) && jarScanner instanceof StandardJarScanner) {
            StandardJarScanner standardJarScanner = (StandardJarScanner)jarScanner;
            standardJarScanner.setScanAllDirectories( false ); 
            standardJarScanner.setScanAllFiles( false );
            standardJarScanner.setScanBootstrapClassPath( false );
            standardJarScanner.setScanClassPath( false );
        }
    		
    	    long start = System.currentTimeMillis();
    		tomcat.start();
    		
    		// This depends only on port3 being positive, not on whether the secure connector was
    		// created. It marks the secure start in AppConfig and a system property.
    		if (port3 > 0) {
    			System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
    			
    			AppConfig.getInstance().setTomcatStartedOnSecurePort(true);
    		}
    	} catch (LifecycleException e) {
    		// Lifecycle failures are rethrown as VelroniaException, with the original exception
    		// kept as the cause.
    		throw new VelroniaException(e.getMessage(), e);
    	}
	}
	
	public void setBaseDir(String baseDir) {
		this.baseDir = baseDir;
	}

	/**
	 * Stops and then destroys the server, wrapping any LifecycleException. It requires an earlier
	 * startServer call.
	 */
	public void stopServer() throws VelroniaException {
		try {
			tomcat.stop();
			tomcat.destroy();
		} catch (LifecycleException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	public TomcatLauncher () {
		tomcat = null;
	}
	
	// A successful connection means something already listens on the port
	private boolean isPortInUse(String serverURL, int port) {

		// Probes by connecting with a 500 ms timeout, to serverURL or to the local host when
		// serverURL is null or blank. Any IOException, such as a refused connection, a timeout or
		// an unresolved local host, counts as not in use.
		try {
			Socket socket = new Socket();
			InetAddress localAddress = null;
			InetSocketAddress target;
			if (serverURL != null && serverURL.trim().length() != 0) {
				target = new InetSocketAddress(serverURL, port);
			} else {
				localAddress = InetAddress.getLocalHost();
				target = new InetSocketAddress(localAddress, port);
			}
			socket.connect(target, 500);
			socket.close();
			// localAddress is null exactly when serverURL was used, so the log names whichever
			// address was probed.
			if (localAddress == null) {
				LoggingFW.log(20000, this, StringDecoder.decode("") + serverURL);
			} else {
				LoggingFW.log(20000, this, StringDecoder.decode("") + localAddress.toString());
			}
			return true;
		} catch (IOException e) {
			return false;
		} 
	} 
}
