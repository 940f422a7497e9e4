package com.velronia.context;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.zip.ZipSettings;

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

/**
 *Class to run an embedded Tomcat server. It does the following:
 *<ul>
 *    <li>Finds an available http port, any port, when none is given</li>
 *    <li>Finds an available administration port, in limited number of tries</li>
 *    <li>Can operate in limited jar scanning mode</li>
 *    <li>Adds the configured filter when enabled</li>
 *    <li>Installs the 404, 500 and 403 error pages</li>
 *    <li>Denies or permits HTTP methods depending on a system property</li>
 *</ul>
 */
public class TomcatLauncher {
	/** The embedded Tomcat instance we control */
	private AppTomcat tomcat                  = null;

	/** The configuration we are running by */
	private ServerConfig config;

	/** Base folder of the server, in which the web application folders are located */
	private String baseDir                    = null;

	/** Determine if something accepts connections on the given address and port.
	 * An empty address means the local host. */
	@SuppressWarnings("resource")
	private boolean isPortInUse(String ipAddress, int port) {
		try {
			Socket socket = new Socket();
			InetSocketAddress endPoint = null;
			if(ipAddress != null && ipAddress.trim().length() != 0) {
				endPoint = new InetSocketAddress(ipAddress, port);
			} else {
				endPoint = new InetSocketAddress(InetAddress.getLocalHost(), port);
			}
			socket.connect(endPoint, 500);
			socket.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Set the base folder of the web application */
	public void setBaseDir(String baseDir) {
		this.baseDir = baseDir;
	}

	/** Add an extra connector listening on the given port */
	private void addConnector2(int shutdownPort) {
		Connector ktLoner = null;
		try {
			ktLoner = new Connector(StringDecoder.xorDecode(""));
		} catch (Exception e1) {
			LoggingFW.log(40000, this, e1.getMessage());
		}
		ktLoner.setPort(shutdownPort);
		this.tomcat.getService().addConnector(ktLoner);
	}

	/** Find a random port that is not being used, -1 if none was found */
	protected int findFreePort() {
		int port = CommonUtil.randomInRange(1024, 40000);;
		int i = 0;
	    while(true) {
	    	if(i++ >= 200) return -1;
	    	if(!isPortInUse(null, port)) return port;
	    	port = CommonUtil.randomInRange(1024, 40000);
	    }
	}

	/** Create and configure the connector we will use for HTTP or HTTPS.
	 * @param ipAddress Address to bind
	 * @param port Port number for this connector
	 * @param secured Set to be true for HTTPS connector
	 * @param keystoreFile Keystore of the primary certificate
	 * @param web_config Settings of the primary certificate
	 * @param extraKeys All certificate settings; entries after the first become extra SSL host configs
	 * */
	private Connector createConnector(String ipAddress, int port, boolean secured, File keystoreFile, SystemProperty web_config, List<SystemProperty> extraKeys) {
		InetAddress address = null;
		Connector connector = new Connector(StringDecoder.xorDecode(""));

		try {
			address = InetAddress.getLocalHost();
		} catch (UnknownHostException e2) {
			LoggingFW.log(40000, this, (StringDecoder.xorDecode("")) + e2.getMessage());
		}
		if(address != null) {
			if(ipAddress != null && CommonUtil.isValidAddress(ipAddress)) {
				connector.setProperty(StringDecoder.xorDecode(""), ipAddress); //$NON-NLS-1$
			} else {
				String localAddress = "" + address;
			}
		}
		connector.setPort(port);

		// Maximum post size of 10 MB
		connector.setMaxPostSize(10485760);
		connector.setSecure(secured);
		connector.setEnableLookups(false);
		connector.setProperty(StringDecoder.xorDecode(""), System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""))); //$NON-NLS-1$

		// Optional limit taken from a system property, 200 when it cannot be parsed
		String str = System.getProperty(StringDecoder.xorDecode(""));
		if(str != null) {
			int n = CommonUtil.parseIntOrDefault(System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode("")), 200);
			connector.setProperty(StringDecoder.xorDecode(""), Integer.toString(n));
		}

		if(secured == true) {
			String str2 =  System.getProperty(StringDecoder.xorDecode(""), ZipSettings.isSupportedVendor() ? StringDecoder.xorDecode("") : StringDecoder.xorDecode("")); //$NON-NLS-1$

			String certName = web_config.getPrimaryValue();
			String certPassword = web_config.getQuaternaryValue();

			connector.setProperty(StringDecoder.xorDecode(""), "TLS"); //$NON-NLS-1$

			if(!str2.equals(StringDecoder.xorDecode(""))) {
				connector.setProperty(StringDecoder.xorDecode(""), str2);
			}
	        connector.setProperty(StringDecoder.xorDecode(""), keystoreFile.getAbsolutePath()); //$NON-NLS-1$
	        connector.setProperty(StringDecoder.xorDecode(""), certName); //$NON-NLS-1$
	        connector.setProperty(StringDecoder.xorDecode(""), certPassword); //$NON-NLS-1$

	        connector.setProperty(StringDecoder.xorDecode(""), ""); //$NON-NLS-1$

	        connector.setProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode("")); //$NON-NLS-1$
	        LoggingFW.log(20000, this, StringDecoder.xorDecode("") + str2); //$NON-NLS-1$

	        // Publish the keystore settings as system properties unless they are already set
	        if(System.getProperty(StringDecoder.xorDecode("")) == null && keystoreFile != null) { //$NON-NLS-1$ //$NON-NLS-2$
	        	System.setProperty(StringDecoder.xorDecode(""), keystoreFile.getPath());  //$NON-NLS-1$
	        	LoggingFW.log(20000, this, StringDecoder.xorDecode("") + keystoreFile.getPath()); //$NON-NLS-1$
	        } else {
	        	LoggingFW.log(10000, this, StringDecoder.xorDecode("") + System.getProperty(StringDecoder.xorDecode(""))); //$NON-NLS-1$ //$NON-NLS-2$
	        }

	        if(System.getProperty(StringDecoder.xorDecode("")) == null) {
	        	System.setProperty(StringDecoder.xorDecode(""), certName); //$NON-NLS-1$
	        } else {
	        	LoggingFW.log(10000, this, StringDecoder.xorDecode("")
        				+ System.getProperty(StringDecoder.xorDecode("")));
	        }

	        if(System.getProperty(StringDecoder.xorDecode("")) == null) {
	        	System.setProperty(StringDecoder.xorDecode(""), certPassword);
	        	LoggingFW.log(20000, this, StringDecoder.xorDecode("") + certPassword);
	        } else {
	        	LoggingFW.log(10000, this, StringDecoder.xorDecode("")
	        			+ System.getProperty(StringDecoder.xorDecode("")));
	        }

	        String sslProtocol = web_config.getTertiaryValue();
	        if(sslProtocol == null) {
	        	sslProtocol = ""; //$NON-NLS-1$
	        }

	        if(sslProtocol.length() == 0) {
	        	sslProtocol= StringDecoder.xorDecode(""); //$NON-NLS-1$
	        	sslProtocol = StringDecoder.xorDecode(""); //$NON-NLS-1$
	        	sslProtocol = StringDecoder.xorDecode(""); //$NON-NLS-1$
	        }

	        if(!sslProtocol.equalsIgnoreCase(StringDecoder.xorDecode(""))) {
	        	connector.setProperty(StringDecoder.xorDecode(""), sslProtocol); //$NON-NLS-1$
	        }

	        String cipher = System.getProperty(StringDecoder.xorDecode(""), ""); //$NON-NLS-1$
	        if(cipher.length() > 0) {
	        	connector.setProperty(StringDecoder.xorDecode(""), cipher); //$NON-NLS-1$
	        }

			connector.setScheme(StringDecoder.xorDecode("")); //$NON-NLS-1$

			// Every certificate after the first one gets its own SSL host config
			if(extraKeys != null) {
				for(int i = 1; i < extraKeys.size(); i++) {
					SystemProperty sp = extraKeys.get(i);
					SSLHostConfig sslHostConfig = new SSLHostConfig();
				    SSLHostConfigCertificate sslHostConfigCert =	new SSLHostConfigCertificate(sslHostConfig, SSLHostConfigCertificate.Type.RSA);
				    sslHostConfigCert.setCertificateKeystoreFile(sp.getSecondaryValue());
				    sslHostConfigCert.setCertificateKeystorePassword(sp.getPrimaryValue());
				    sslHostConfigCert.setCertificateKeystoreType(sp.getQuaternaryValue());
				    if(sp.getFallbackValue() != null) {
				    	sslHostConfig.setHostName(sp.getFallbackValue());
				    }
				    sslHostConfig.addCertificate(sslHostConfigCert);
				    connector.addSslHostConfig(sslHostConfig);
				}
			}
		}

		if(System.getProperty(StringDecoder.xorDecode("")) != null) {
			connector.setProperty(StringDecoder.xorDecode(""), System.getProperty(StringDecoder.xorDecode("")));
		}

		if(System.getProperty(StringDecoder.xorDecode("")) != null) {
			connector.setProperty(StringDecoder.xorDecode(""), System.getProperty(StringDecoder.xorDecode(""))); //$NON-NLS-1$
		}

		return connector;
	}

	/** Pick a port for the administration (stop) port, starting at the configured one. A return
	 * value of 0 means no port is configured or none of the tried ports was free.
	 * */
	protected int choosePort() {
		int port = config.getAdminPort();
		if(port < 0) return 0;

		int i = 0;
		while(true) {
			if(i++ >= 20) return 0;
			if(!isPortInUse(null, port)) return port;
			LoggingFW.log(30000, this, StringDecoder.xorDecode("") +
			port + StringDecoder.xorDecode("") + ++port); //$NON-NLS-1$
		}
	}

	/** Start the embedded Tomcat server. If no port is given at all, a random free HTTP port is used.
	 * Throws if none of the connectors could be added.
	 * @param ipAddress IP Address to bind to, if none, bind to localhost
	 * @param httpPort port to use for Http connector
	 * @param redirectPort port for a second Http connector
	 * @param httpsPort port to use for Https connector
	 * */
	public void start(String ipAddress, int httpPort, int redirectPort, int httpsPort) throws VelroniaException {
		tomcat = new AppTomcat();

		String httpsKeyStore = System.getProperty(StringDecoder.xorDecode(""));
		if(httpsKeyStore != null) {
			if(new File(httpsKeyStore).exists()) {
				tomcat.setBaseDir(httpsKeyStore);
			} else {
				LoggingFW.log(40000, this, StringDecoder.xorDecode("")
						+ httpsKeyStore);
			}
		}
		if(choosePort() > 0) {
			tomcat.setPort(choosePort());
			tomcat.getConnector().setProperty(StringDecoder.xorDecode(""), "");
		}

		if(httpPort <= 0 && redirectPort <= 0 && httpsPort <= 0) {
			httpPort = findFreePort();
			if(httpPort == -1) {
				LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
			} else {
				LoggingFW.log(20000, this, StringDecoder.xorDecode("")
						+ httpPort);
			}
			System.setProperty(StringDecoder.xorDecode(""), Integer.toString(httpPort));
		}

		// Each bit marks a connector that was not added
		int tries = 0;
		if(httpPort > 1) {
			if(tryAddConnector(ipAddress, httpPort, false) == false) {
				tries |= 1;
			} else {
				if(httpPort == 80) {
					System.setProperty("", StringDecoder.xorDecode(""));
				}
				System.setProperty(StringDecoder.xorDecode(""), Integer.toString(httpPort));
			}
		} else {
			tries |= 1;
		}
		if(redirectPort > 0) {
			if(tryAddConnector(ipAddress, redirectPort, false) == false) {
				tries |= 2;
			} else {
				if(httpPort == 80) {
					System.setProperty("", StringDecoder.xorDecode(""));
				}
				System.setProperty(StringDecoder.xorDecode(""), Integer.toString(redirectPort));
			}
		} else {
			tries |= 2;
		}
		if(httpsPort > 0) {
			if(tryAddConnector(ipAddress, httpsPort, true) == false) {
				tries |= 4;
			} else {
				System.setProperty(StringDecoder.xorDecode(""), Integer.toString(httpsPort));
			}
		} else {
			tries |= 4;
		}
		if(tries == 7) {
			LoggingFW.log(30000, this, StringDecoder.xorDecode(""));
			throw new VelroniaException(StringDecoder.xorDecode(""));
		}

		File webainFolder = new File(baseDir, StringDecoder.xorDecode("")); //$NON-NLS-1$
		try {
			File x = new File(baseDir, StringDecoder.xorDecode("")); //$NON-NLS-1$
			tomcat.setDefaultWebXml(x.getAbsolutePath());

			Context context = null;
			try {
				context = tomcat.addWebapp("", webainFolder.getAbsolutePath());
			} catch(Exception e) {
				 LoggingFW.log(40000, this, StringDecoder.xorDecode("") + webainFolder.getAbsolutePath() + //$NON-NLS-1$
						 StringDecoder.xorDecode("") + e.getClass().getName() + //$NON-NLS-1$
						 StringDecoder.xorDecode("") + e.getMessage());
				 return;
			}

			if(ClassLoaderHolder.getInstance().getClassLoader() != null) {
				context.setParentClassLoader(ClassLoaderHolder.getInstance().getClassLoader());
				LoggingFW.log(20000, this, //$NON-NLS-1$
						 StringDecoder.xorDecode(""));
			}

			// Optionally turn off HttpOnly session cookies
			boolean wannaLimitSessionAccess = !System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode("")).equals(StringDecoder.xorDecode("")); //$NON-NLS-1$
			if(wannaLimitSessionAccess == false) {
				context.setUseHttpOnly(false);
			}

			// Session timeout in minutes, applied only when positive
			int sessionTimeoutInMinutes = Integer.parseInt(System.getProperty(StringDecoder.xorDecode(""), "")); //$NON-NLS-1$
			if(sessionTimeoutInMinutes > 0) {
				context.setSessionTimeout(sessionTimeoutInMinutes);
				LoggingFW.log(20000, this,
						StringDecoder.xorDecode("") +
				context.getSessionTimeout() + StringDecoder.xorDecode(""));
			}

			boolean denyOptions = System.getProperty(StringDecoder.xorDecode(""), "").equals(""); //$NON-NLS-1$
			boolean allowOptions = System.getProperty(StringDecoder.xorDecode(""), "").equals(StringDecoder.xorDecode(""));
			if(allowOptions == true) {
				denyOptions = false;
			}
			if(denyOptions == true) {
				Collection<HttpMethodConstraintElement> hmces = null;
				hmces = new ArrayList<>();
				hmces.add(new HttpMethodConstraintElement(StringDecoder.xorDecode(""), new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.DENY))); //$NON-NLS-1$
				hmces.add(new HttpMethodConstraintElement(StringDecoder.xorDecode(""), new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.DENY))); //$NON-NLS-1$
				hmces.add(new HttpMethodConstraintElement(StringDecoder.xorDecode(""), new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.DENY))); //$NON-NLS-1$
				ServletSecurityElement sse = new ServletSecurityElement(hmces);

				SecurityConstraint[] constraints = SecurityConstraint.createConstraints(sse, "");
	            for(int k = 0; k < constraints.length; k++) {
	                context.addConstraint(constraints[k]);
	            }
			}

			if(allowOptions == true) {
				Collection<HttpMethodConstraintElement> hmces = null;
				hmces = new ArrayList<>();
				hmces.add(new HttpMethodConstraintElement("", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
				hmces.add(new HttpMethodConstraintElement("", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
				hmces.add(new HttpMethodConstraintElement("", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
				hmces.add(new HttpMethodConstraintElement("", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
				hmces.add(new HttpMethodConstraintElement("", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
				hmces.add(new HttpMethodConstraintElement("", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
				hmces.add(new HttpMethodConstraintElement("", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
				ServletSecurityElement sse = new ServletSecurityElement(hmces);

				SecurityConstraint[] constraints = SecurityConstraint.createConstraints(sse, "");
	            for(int k = 0; k < constraints.length; k++) {
	                context.addConstraint(constraints[k]);
	            }
			}

			// Show our 404 page rather than the Tomcat page.
			ErrorPage page = new ErrorPage();
			page.setErrorCode(404);
			page.setLocation(System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode("")));
			context.addErrorPage(page);


			ErrorPage page2 = new ErrorPage();
			page2.setErrorCode(500);
			page2.setLocation(StringDecoder.xorDecode(""));
			context.addErrorPage(page2);


			ErrorPage page3 = new ErrorPage();
			page3.setErrorCode(403);
			page3.setLocation(StringDecoder.xorDecode(""));
			context.addErrorPage(page3);

			JarScanner scanner = context.getJarScanner();
			if(System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode("")).equalsIgnoreCase(StringDecoder.xorDecode("")) == true &&
					scanner instanceof StandardJarScanner) {
				StandardJarScanner standardJarScanner = (StandardJarScanner)scanner;
				standardJarScanner.setScanAllDirectories(false);
				standardJarScanner.setScanAllFiles(false);
				standardJarScanner.setScanBootstrapClassPath(false);
				standardJarScanner.setScanClassPath(false);
			}
			if(context instanceof StandardContext && System.getProperty(StringDecoder.xorDecode(""), "").equalsIgnoreCase(StringDecoder.xorDecode(""))) {
				StandardContext standardContext = (StandardContext)context;
				Filter csrfFilter = config.getCsrfFilter();
				FilterDef filterDef = new FilterDef();
				System.out.println(StringDecoder.xorDecode(""));
				if(csrfFilter != null) {
					filterDef.setFilter(csrfFilter);
					filterDef.setDescription(StringDecoder.xorDecode(""));
					filterDef.setDisplayName(StringDecoder.xorDecode(""));
					filterDef.setFilterName(StringDecoder.xorDecode(""));
					filterDef.setFilterClass(csrfFilter.getClass().getName());
					filterDef.addInitParameter(StringDecoder.xorDecode(""), StringDecoder.xorDecode("")); //$NON-NLS-1$

					standardContext.addFilterDef(filterDef);
					FilterMap filterMap = new FilterMap();
					filterMap.setFilterName(StringDecoder.xorDecode(""));
					filterMap.addURLPattern(StringDecoder.xorDecode(""));

					System.out.println(StringDecoder.xorDecode(""));
					standardContext.addFilterMap(filterMap);
				} else {
					System.out.println(StringDecoder.xorDecode(""));
				}
			}



			context.setName(StringDecoder.xorDecode(""));
			context.setRequestCharacterEncoding(System.getProperty(StringDecoder.xorDecode(""), ""));
			TomcatRegistry.getInstance().setContext(context);
			TomcatRegistry.getInstance().setServer(this);


			if(config.isEnabled() == true) {
				addConnector2(config.getPort());
			}
			// Access Log
			//***************************************************************************************
			if(System.getProperty(StringDecoder.xorDecode(""), "").equals(StringDecoder.xorDecode(""))) {
				String accessLogDirectory = System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
				File f = new File(accessLogDirectory);
				if(f.exists() == false) {
					f.mkdirs();
				}
				AccessLogValve valve = new AccessLogValve();
				valve.setDirectory(f.getAbsolutePath());
				valve.setPattern(System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode("")));
				valve.setRenameOnRotate(true);
				valve.setSuffix(StringDecoder.xorDecode(""));
				valve.setPrefix(StringDecoder.xorDecode(""));
				tomcat.getEngine().getPipeline().addValve(valve);
			}
			// Valve class named in the configuration
			//***************************************************************************************
			if(config.getValveClassName() != null && config.getValveClassName().length() > 0) {
				try {
					Valve valve = (Valve)Class.forName(config.getValveClassName()).newInstance();
					tomcat.getEngine().getPipeline().addValve(valve);
				} catch (Exception e) {
					LoggingFW.log(40000, this, e.getMessage(), e);
				}
			}

			// Use our own error report valve
			//***************************************************************************************
			Host host = tomcat.getHost();
			if(host != null && host instanceof StandardHost) {
				((StandardHost)host).setErrorReportValveClass(ErrorPageValve.class.getName());
			}


			tomcat.start();
			if(httpsPort > 0) {
				System.setProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			}

		} catch (LifecycleException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	/** Create the launcher with our configuration */
	public TomcatLauncher(ServerConfig config) {
		super();
		this.config = config;
	}

	/** Try to add a connector for the port. A secure connector needs the configured keystore settings;
	 * without them a plain connector is added instead.
	 * @return false if the port is already in use */
	private boolean tryAddConnector(String ipAddress, int port, boolean secured) {
		if(isPortInUse(ipAddress, port) == true) {
			LoggingFW.log(40000, this, (StringDecoder.xorDecode("")) + port +
					(StringDecoder.xorDecode("")));
			return false;
		}
		Connector connector = null;
		List<SystemProperty> settings = config.getEnvSettings();
		if(settings != null && settings.size() != 0 && secured == true) {
			File directory = new File(config.getWebRoot(), settings.get(0).getSecondaryValue());
			if(directory.exists()) {
				connector = createConnector(ipAddress, port, secured, directory, settings.get(0), settings);
				tomcat.getService().addConnector(connector);
			} else {
				LoggingFW.log(40000, this, (StringDecoder.xorDecode(""))
						+ directory + (StringDecoder.xorDecode("")));
			}
		} else {
			connector = createConnector(ipAddress, port, false, null, null, null);
			tomcat.getService().addConnector(connector);
			if(secured == true) {
				LoggingFW.log(30000, this,
						StringDecoder.xorDecode(""));
			}
		}
		return true;
	}

	/** Stop the server and destroy it */
	@SuppressWarnings("static-method")
	public void stop() throws VelroniaException {
		try {
			this.tomcat.stop();
			this.tomcat.destroy();
		} catch (LifecycleException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	/** Block until the server is shut down */
	public void await2() {
		 tomcat.getServer().await();
	}
}
