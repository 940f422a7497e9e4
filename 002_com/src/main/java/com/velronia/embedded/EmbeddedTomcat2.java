package com.velronia.embedded;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.zip.ZipStreamFactories;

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

public class EmbeddedTomcat2 
{

	/** The tomcat reference for embedded Tomcat */
	private EmbeddedTomcat tomcat = null;
	
	/** Contains tomcat configuration as well important keystore information for secure connectivity */
	private WebAppConfig config = null;
	
	/** Base directory of the web application and its configuration. */
	private String appDir = null;

	
	/**
	 * Waits for the tomcat instance to shutdown
	 */
	public void await2 ()
	{
		this.tomcat.getServer().await();
	}
	
	/**
	 * Stops the embedded Tomcat instance
	 * @throws ErrorCodeException if Tomcat fails to stop
	 */
	public void stop () throws ErrorCodeException
	{
		try
		{
			this.tomcat.stop();
			this.tomcat.destroy();
		} catch (org.apache.catalina.LifecycleException ex)
		{
			throw new ErrorCodeException(ex.getMessage(), ex);
		}
	}
	
	public EmbeddedTomcat2 (WebAppConfig entry)
	{
		this.tomcat = null;
		this.config= entry;
	}
	
	/**
	 * Adds a connector to Tomcat on the specified port. Returns false if the port is already in use.
	 */
	private boolean addConnector2 (String ipAddress, int port, boolean secure)
	{
		
		// If port is already in use, then return false.
		if (isPortInUse(ipAddress, port) == true)
		{
			// Cannot have two connectors listening on the same port, 
			LoggingFW.log(40000, this, unnamed.b.g("") + port + unnamed.b.g(""));
			return false;
		}
		
		// A secure connector needs at least one configured keystore entry.
		List<WebAppEntry> list = null;
		if ( ((list=config.getEntries()) == null || list.size() == 0) || secure == false)
		{
			Connector con = createConnector(ipAddress, port, false, null, null, null);
			this.tomcat.getService().addConnector(con);

			if (secure == true)
			{
				// No keystore entries, so only a plain connector was added
				LoggingFW.log(30000, this, unnamed.b.g(""));		
			}

		}
		else
		{
			// The keystore file of the first entry must exist
			File serverXml = new File(config.getDescription(), list.get(0).getDescription());
			if (serverXml.exists())
			{
					Connector con = createConnector(ipAddress, port, secure, serverXml, list.get(0), list);
					this.tomcat.getService().addConnector(con);
			}
			else
			{
				LoggingFW.log(40000, this, unnamed.b.g("")
						+ serverXml + unnamed.b.g(""));
			}
		}
		return true;
	}
	


	private void addConnectorOnPort (int port)
	{
		Connector connector = null;
		try
		{
			connector = new Connector (unnamed.b.g(""));
		} catch (Exception ex)
		{
			LoggingFW.log(40000, this, ex.getMessage());
		}
		connector.setPort(port);
		this.tomcat.getService().addConnector(connector);
	}
	
	
	/**
	 * Returns a free port at a random location or -1 if no port was found 
	 */
	protected int findFreePort ()
	{
		
		int tryCount = 0;
		int port = FileUtils.randomInt(1024, 40000);
		
		while (true)
		{
			if (tryCount >= 200)
			{
				break;
			}
			if (isPortInUse(null, port) == false)
			{
				return port;
			}
			port = FileUtils.randomInt(1024, 40000);
			tryCount++;
		}
	
		// We did not find a free port
		return -1;
		
	}
	
	/**
	 * Checks if the port is in use. Returns true if port is in use; false otherwise.
	 */
	private boolean isPortInUse (String ipAddress, int port)
	{
		boolean result = false;
		try 
		{
	        Socket s = new Socket();
	        InetSocketAddress inetSocketAddress = null;
			if (ipAddress != null && ipAddress.trim().length() != 0)
			{
				inetSocketAddress = new InetSocketAddress (ipAddress, port);
			}
			else
			{
				inetSocketAddress = new InetSocketAddress (InetAddress.getLocalHost(), port);
			}
			s.connect (inetSocketAddress, 500);
	        s.close();
	        result = true;
		}
		catch (IOException e) 
		{
	        //Could not connect.
	    }
	    return result;		
	}
	
	/**
	 * Created a customized connector for the specified port
	 */
	private Connector createConnector (String ipAddress, int port, boolean secure, File serverXml, WebAppEntry entry, List<WebAppEntry> entries)
	{
	    Connector connector = new Connector (unnamed.b.g(""));
	    InetAddress inetAddr = null;
	    try
	    {
	    	inetAddr = InetAddress.getLocalHost();
	    }
	    catch (UnknownHostException ex)
	    {
	    	LoggingFW.log(40000, this, 
	    			unnamed.b.g("")
	    			+ ex.getMessage());
	    }
	    
	    if (inetAddr != null)
	    {
		    // Bind to the requested address when it is a valid one
		    if (ipAddress != null && FileUtils.isValidIpAddress(ipAddress) == true)
		    {
		    	connector.setProperty(unnamed.b.g(""), ipAddress);
		    }
		    else
		    {
		    	// The local host address is computed but not applied
		    	String localAddress = inetAddr + "";
		    }
	    }
	    
		connector.setPort(port);
		connector.setMaxPostSize (10485760);
		
		// Set the security flag
		connector.setSecure(secure);
		connector.setEnableLookups(false); // Disable reverse lookup of IP address

		connector.setProperty(unnamed.b.g(""), System.getProperty(unnamed.b.g(""), unnamed.b.g("")));

		if (System.getProperty(unnamed.b.g("")) != null)
		{
			int parsedValue = FileUtils.parseInt(System.getProperty(unnamed.b.g(""), unnamed.b.g("")), 200);
			connector.setProperty(unnamed.b.g(""), parsedValue + "");
		}
		
		
		if (secure == true)
		{
			
			//////////////////////////////////////////////////
			// Add configuration for Secure (SSL) port
			//////////////////////////////////////////////////
			
			String defaultSslOption = unnamed.b.g("");
			if (ZipStreamFactories.isUnlistedRuntime() == true)
			{
				defaultSslOption = unnamed.b.g("");
			}
			String sslOption = System.getProperty("", defaultSslOption);

			String pwd = entry.getTitle();
			String ksType = entry.getHomeDir();

			// Specify protocol type
			connector.setProperty(unnamed.b.g(""), "TLS");
			
			if (sslOption.equals(unnamed.b.g("")) == false)
			{
				connector.setProperty(unnamed.b.g(""), sslOption);
			}
			
			connector.setProperty(unnamed.b.g(""), serverXml.getAbsolutePath());
			connector.setProperty(unnamed.b.g(""), pwd);
			connector.setProperty(unnamed.b.g(""), ksType);
			connector.setProperty(unnamed.b.g(""), "");
			connector.setProperty(unnamed.b.g(""), unnamed.b.g(""));

			// Make log of what we are doing ...
			LoggingFW.log(20000, this, unnamed.b.g("") + sslOption);
		
			if (System.getProperty(unnamed.b.g("")) == null && serverXml != null)
			{
				System.setProperty(unnamed.b.g(""), serverXml.getPath());
				LoggingFW.log(20000, this, unnamed.b.g("") + serverXml.getPath());
			}
			else
			{
				LoggingFW.log(10000, this, unnamed.b.g("") + System.getProperty(unnamed.b.g("")));
			}
		
			if (System.getProperty(unnamed.b.g("")) == null)
			{
				System.setProperty(unnamed.b.g(""), pwd);				
			}
			else
			{
				// The existing value is the keystore password and is not written to the log
				LoggingFW.log(10000, this, unnamed.b.g(""));
			}
		
			if (System.getProperty(unnamed.b.g("")) == null)
			{
				System.setProperty(unnamed.b.g(""), ksType);
				LoggingFW.log(20000, this, unnamed.b.g("") + ksType);
			}
			else
			{
				LoggingFW.log(10000, this, unnamed.b.g("") + System.getProperty(unnamed.b.g("")));
			}
			
			String name = entry.getLabel();
			if (name == null)
			{
				name = "";
			}
			if (name.length() == 0)
			{
				name = unnamed.b.g("");
				name = unnamed.b.g("");
				name = unnamed.b.g("");
			}
			
			if (name.equalsIgnoreCase(unnamed.b.g("")) == false)
			{
				connector.setProperty(unnamed.b.g(""), name); 
			}
				
			String connectorOption = System.getProperty(unnamed.b.g(""), "");
			if (connectorOption.length() > 0)
			{
				connector.setProperty(unnamed.b.g(""), connectorOption);
			}
			connector.setScheme(unnamed.b.g(""));
			
			if (entries != null)
			{
				// We skip the first entry as it is configured in the default SSL connector
				for (int i=1; i<entries.size();i++)
				{
					WebAppEntry ent = entries.get(i);
					SSLHostConfig sslHostConfig = new SSLHostConfig ();
					SSLHostConfigCertificate certificate = new SSLHostConfigCertificate(sslHostConfig, SSLHostConfigCertificate.Type.RSA);
					certificate.setCertificateKeystoreFile(ent.getDescription());
					certificate.setCertificateKeystorePassword(ent.getTitle());
					certificate.setCertificateKeystoreType(ent.getHomeDir());
					if (ent.getName() != null)
					{
						sslHostConfig.setHostName(ent.getName());
					}
					sslHostConfig.addCertificate(certificate);
					connector.addSslHostConfig(sslHostConfig);
				}
			}
		}
		
		
		// Optional connector settings taken from system properties
		if (System.getProperty(unnamed.b.g("")) != null)
		{
			connector.setProperty(unnamed.b.g(""), System.getProperty(unnamed.b.g("")));
		}
		
		if (System.getProperty(unnamed.b.g("")) != null)
		{
	        connector.setProperty(unnamed.b.g(""), System.getProperty(unnamed.b.g("")));
		}
		return connector;

	}
		
	

	/**
	 * Starts the embedded Tomcat instance. When no port is given, a free port is picked for http1.
	 * Fails only when none of the three connectors could be added.
	 * @param ipAddress address to bind the connectors to, may be null
	 * @param http1 first plain port, used when greater than 1
	 * @param http2 second plain port, used when greater than 0
	 * @param https secure port, used when greater than 0
	 * @throws ErrorCodeException if no connector could be added or Tomcat fails to start
	 */
	
	public void start (String ipAddress, int http1, int http2, int https) throws ErrorCodeException
	{
		String baseDir = null;

		this.tomcat = new EmbeddedTomcat ();
		
		if ((baseDir = System.getProperty(unnamed.b.g(""))) != null)
		{
			File tmp = new File (baseDir);
			if (tmp.exists() == true)
			{
				this.tomcat.setBaseDir(baseDir);
			}
			else
			{
				LoggingFW.log(40000, this, unnamed.b.g("") + baseDir);
			}
		}
		
		
		// The configured port takes precedence
		if (findPortFromConfig() > 0)
		{
			this.tomcat.setPort(findPortFromConfig());
			this.tomcat.getConnector().setProperty(unnamed.b.g(""), "");
		}
				
		if (http1 <= 0 && http2 <= 0 && https <= 0)
		{
			if ((http1 = findFreePort()) == -1)
			{
				LoggingFW.log(40000, this, unnamed.b.g(""));
			}
			else
			{
				LoggingFW.log(20000, this, unnamed.b.g("") + http1);
			}
			
			System.setProperty(unnamed.b.g(""), http1 + "");
		}
		
		// Now let's add connectors at specified ports; each bit marks a connector that was not added
		int failedConnectors = 0;

		if (http1 > 1)
		{
			if (this.addConnector2(ipAddress, http1, false) == false)
			{
				failedConnectors |= 1;	
			}
			else
			{
				if (http1 == 80)
				{
					System.setProperty("", unnamed.b.g(""));
				}
				System.setProperty(unnamed.b.g(""), http1 + "");
			}
		}
		else
		{
			failedConnectors |= 1;
		}

		if (http2 > 0)
		{
			if (this.addConnector2(ipAddress, http2, false) == false)
			{
				failedConnectors |= 2;
			}
			else
			{
				if (http1 == 80)
				{
					System.setProperty("", unnamed.b.g(""));
				}
				System.setProperty(unnamed.b.g(""), http2+"");
			}
		}
		else
		{
			failedConnectors |= 2;
		}
		
		if (https > 0)
		{
			if (this.addConnector2(ipAddress, https, true) == false)
			{
				failedConnectors |= 4;
			}
			else
			{
				System.setProperty(unnamed.b.g(""), https + "");
			}
		}
		else
		{
			failedConnectors |= 4;
		}
		
		
		if (failedConnectors == 7)
		{
			LoggingFW.log(30000, this, unnamed.b.g(""));
			throw new ErrorCodeException(unnamed.b.g(""));
		}
		
		// Add context
		File docBase  = new File(this.appDir, unnamed.b.g(""));
        
        
        try 
        {
        	File tmpConfig = new File (this.appDir, unnamed.b.g(""));
        	this.tomcat.setWebXmlPath(tmpConfig.getAbsolutePath());
        	
            Context ctx  = null;
            try
            {
            	ctx = this.tomcat.addWebapp("", docBase.getAbsolutePath());
            } catch (Exception ex)
            {
            	LoggingFW.log(40000, this, unnamed.b.g("") 
            			+ docBase.getAbsolutePath() + unnamed.b.g("") + ex.getClass().getName()
            			+ unnamed.b.g("") + ex.getMessage());
            	return;
            }
        	if (ClassLoaderHolder.getInstance().getClassLoader() != null)
        	{
        		ctx.setParentClassLoader(ClassLoaderHolder.getInstance().getClassLoader());
        		LoggingFW.log(20000, this, unnamed.b.g(""));
        	}
        	if (System.getProperty(unnamed.b.g(""), unnamed.b.g("")).equals(unnamed.b.g("")))
        	{
        		ctx.setUseHttpOnly(false);
        	}
        	
        	// Set the session timeout
        	int sessionTimeout = -1;
        	if ((sessionTimeout = Integer.parseInt(System.getProperty(unnamed.b.g(""), unnamed.b.g("")))) > 0)
        	{
        		ctx.setSessionTimeout(sessionTimeout);
        		LoggingFW.log(20000, this, unnamed.b.g("") + ctx.getSessionTimeout() + unnamed.b.g(""));
        	}
        	
        	
        	boolean addSecurityDeny = System.getProperty(unnamed.b.g(""), "").equals(""); 
        	boolean addSecurityPermit = System.getProperty(unnamed.b.g(""), "").equals(unnamed.b.g(""));
        	if (addSecurityPermit == true)
        	{
        		addSecurityDeny = false;
        	}
        	
        	if (addSecurityDeny == true)
        	{
             	Collection<HttpMethodConstraintElement> methodConstraints = new ArrayList<HttpMethodConstraintElement>();
                methodConstraints.add(new HttpMethodConstraintElement(unnamed.b.g(""), new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.DENY)));
                methodConstraints.add(new HttpMethodConstraintElement(unnamed.b.g(""), new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.DENY)));
                methodConstraints.add(new HttpMethodConstraintElement(unnamed.b.g(""), new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.DENY)));
                ServletSecurityElement securityElement = new ServletSecurityElement(methodConstraints);
                SecurityConstraint [] constraints = SecurityConstraint.createConstraints(securityElement, "");
                for (int i=0; i<constraints.length; i++)
                {
                	ctx.addConstraint(constraints[i]);
                }
        	}
                
        	///////////////////////////////////////
        	// Handling of other methods
        	///////////////////////////////////////
        	if (addSecurityPermit == true)
        	{
             	Collection<HttpMethodConstraintElement> methodConstraints = new ArrayList<HttpMethodConstraintElement>();
                methodConstraints.add(new HttpMethodConstraintElement("", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
                methodConstraints.add(new HttpMethodConstraintElement("", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
                methodConstraints.add(new HttpMethodConstraintElement("", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
                methodConstraints.add(new HttpMethodConstraintElement("", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
                methodConstraints.add(new HttpMethodConstraintElement("", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
                methodConstraints.add(new HttpMethodConstraintElement("", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
                methodConstraints.add(new HttpMethodConstraintElement("", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
                ServletSecurityElement securityElement = new ServletSecurityElement(methodConstraints);
                SecurityConstraint [] constraints = SecurityConstraint.createConstraints(securityElement, "");
                for (int i=0; i<constraints.length; i++)
                {
                	ctx.addConstraint(constraints[i]);
                }    		
        	}
        	
        	// 404 error page
        	ErrorPage errorPage = new ErrorPage ();
        	errorPage.setErrorCode(404);
        	errorPage.setLocation(System.getProperty(unnamed.b.g(""), unnamed.b.g("")));
        	ctx.addErrorPage(errorPage);

        	
        	///////////////////////////////////////////////
        	// 500 internal error page
        	///////////////////////////////////////////////
            errorPage = new ErrorPage ();
            errorPage.setErrorCode(500);
            errorPage.setLocation(unnamed.b.g(""));
          	ctx.addErrorPage(errorPage);


        	/////////////////////////////////////////////
        	// 403 error page
        	/////////////////////////////////////////////
            errorPage = new ErrorPage ();
            errorPage.setErrorCode(403);
            errorPage.setLocation(unnamed.b.g(""));
          	ctx.addErrorPage(errorPage);
            
            JarScanner scanner = ctx.getJarScanner();
            if (System.getProperty(unnamed.b.g(""), unnamed.b.g("")).equalsIgnoreCase(unnamed.b.g("")) == true
            		&& scanner instanceof StandardJarScanner)
            {
        		StandardJarScanner sjs = (StandardJarScanner) scanner;
        		sjs.setScanAllDirectories(false);
        		sjs.setScanAllFiles(false);
        		sjs.setScanBootstrapClassPath(false);
        		sjs.setScanClassPath(false);
            }
            
            
           	if (ctx instanceof StandardContext
           			&& System.getProperty(unnamed.b.g(""), "").equalsIgnoreCase(unnamed.b.g("")) == true)
            {
               
        		StandardContext sc = (StandardContext) ctx;

        		Filter filter = this.config.getFilter();	
        		FilterDef filterDef = new FilterDef ();
        		System.out.println(unnamed.b.g(""));
        		if (filter != null)
        		{
            		filterDef.setFilter(filter);
            		filterDef.setDescription(unnamed.b.g(""));
            		filterDef.setDisplayName(unnamed.b.g(""));
            		filterDef.setFilterName(unnamed.b.g(""));
            		filterDef.setFilterClass(filter.getClass().getName());
            		filterDef.addInitParameter(unnamed.b.g(""), unnamed.b.g(""));
            		sc.addFilterDef(filterDef);
            
            		// Now we map this filter
            		FilterMap fm = new FilterMap ();
            		fm.setFilterName(unnamed.b.g(""));
            		fm.addURLPattern(unnamed.b.g(""));
            		System.out.println(unnamed.b.g(""));
            		sc.addFilterMap(fm) ;
        		}
        		else
        		{
        			System.out.println(unnamed.b.g(""));
        		}
          
            }
           	
        	ctx.setName(unnamed.b.g(""));
           	
        	ctx.setRequestCharacterEncoding(System.getProperty(unnamed.b.g(""), ""));           		
           	
        	ServerState.getInstance().setContext(ctx);
        	ServerState.getInstance().setServer(this);

           	
        	//////////////////////////////////////////////////////////////
        	// Add an extra connector on the configured port
        	//////////////////////////////////////////////////////////////
        	if (config.isEnabled())
        	{
        		this.addConnectorOnPort (config.getPriority());
        	}
        	
        	//////////////////////////////////////////////////////////////////////////////
        	// Add an access log valve if requested through a system property
        	//////////////////////////////////////////////////////////////////////////////
        	if (System.getProperty(unnamed.b.g(""), "").equals(unnamed.b.g("")) == true)
        	{
            	
        		String accessLogDir = System.getProperty(unnamed.b.g(""), unnamed.b.g(""));
        		File accessLogDirFile = null;
        		if (((accessLogDirFile = new File (accessLogDir)).exists() == false))
        		{
        			accessLogDirFile.mkdirs();
        		}

        		AccessLogValve accessLogValve = new AccessLogValve ();
        		accessLogValve.setDirectory(accessLogDirFile.getAbsolutePath());
        		String tomcatPattern = System.getProperty(unnamed.b.g(""), unnamed.b.g(""));
        		accessLogValve.setPattern(tomcatPattern);
        		accessLogValve.setRenameOnRotate(true);

        		accessLogValve.setSuffix(unnamed.b.g(""));
        		accessLogValve.setPrefix(unnamed.b.g(""));
        		
        		this.tomcat.getEngine().getPipeline().addValve(accessLogValve);
        	}
        	
        	// Add a custom valve whose class name comes from the configuration
        	if (this.config.getName() != null && this.config.getName().length() > 0)
        	{
        		try
        		{
        			Valve valve = (Valve) Class.forName(this.config.getName()).newInstance();
        			this.tomcat.getEngine().getPipeline().addValve(valve);
        		} catch (Exception ex)
        		{
        			LoggingFW.log(40000, this, ex.getMessage(), ex);
        		}
        	}
        	
           	
           	// Replace Tomcat error page with own
			Host host = null;
			if ((host = this.tomcat.getHost()) != null)
			{
				if (host instanceof StandardHost)
				{
					StandardHost sh = (StandardHost) host;
					sh.setErrorReportValveClass(ErrorReportValve2.class.getName());
				}
			}
           	
           	
           	// Start embedded Tomcat 
            this.tomcat.start();
            
            if (https > 0)
            {
            	System.setProperty(unnamed.b.g(""), unnamed.b.g(""));
            }

        }
        catch (org.apache.catalina.LifecycleException ex)
        {
			throw new ErrorCodeException(ex.getMessage(), ex);        
        }
	}
	
	
	/**
	 * Sets the base directory of the web application
	 */
	public void setAppDir (String appDir)
	{
		this.appDir = appDir;
	}

	
	/**
	 * Returns the first free port starting at the configured one, trying up to 20 ports;
	 * 0 if no port is configured or none was free
	 */
	protected int findPortFromConfig ()
	{
		// If port is already free go with that ...
		int portCheckCount = 0;
		int port = this.config.getPort();
		if (port < 0)
		{
			return 0;
		}
		else
		{
			while (true)
			{
				if (portCheckCount >= 20)
				{
					return 0;
				}
				if (isPortInUse(null, port) == false)
				{
					// port is found to be free, use that!
					return port;
				}
				else
				{
					// Try next one
					LoggingFW.log(30000, this, unnamed.b.g("") + port + unnamed.b.g("") + (port + 1));
					port++;
					portCheckCount++;
				}
			}
			
		}
		
	}
}
