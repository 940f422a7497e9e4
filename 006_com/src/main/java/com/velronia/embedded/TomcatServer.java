/*
 * Starts and stops an embedded Tomcat server for a single web application at the root context.
 * start builds the EmbeddedTomcat and adds up to three connectors: two plain HTTP ones and one
 * HTTPS one. It then configures the context's class loader, security constraints, error pages, jar
 * scanning, filter, access log and valves, and publishes the context and this server to
 * GlobalContext before starting Tomcat. The tomcat field exists only after start, so stop and
 * await2 must come after it, and setWebappDir must be called before it. Most settings come from
 * JVM system properties, and several results are written back as system properties for other code
 * to read.
 */
package com.velronia.embedded;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.env.Environment;
import com.velronia.commons.util.logging.LoggingFW;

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

/**
 * Start/stop the embedded Tomcat webserver.
 */
public class TomcatServer {

    /**
     * Stops Tomcat and then destroys it; the order follows Tomcat's lifecycle, where destroy comes
     * after stop. Any LifecycleException is wrapped with its message and cause.
     */
    public void stop() throws VelroniaException {

        try {
            tomcat.stop();
            tomcat.destroy();
        } catch (LifecycleException e) {
            throw new VelroniaException(e.getMessage(), e);
        }
    }

    /**
     * Start the server by initializing tomcat and adding a connector for each requested port.
     * 
     * @param hostname
     *                     the address to bind to; empty or null for the local host
     * @param port1
     *                     the first HTTP port
     * @param port2
     *                     the second HTTP port
     * @param port3
     *                     the HTTPS port
     */
    public void start(String hostname, int port1, int port2, int port3) throws VelroniaException {

        // Each call replaces the tomcat field, so stop and await2 act on the instance from the
        // most recent start.
        tomcat = new EmbeddedTomcat();

        // The base directory is applied only when the property is set and names an existing path;
        // a missing path is logged and Tomcat keeps its own default.
        String baseDir = System.getProperty(unnamed.I.d(""));
        if (baseDir != null) {
            if (new File(baseDir).exists()) {
                tomcat.setBaseDir(baseDir);
            } else {
                LoggingFW.log(40000, this, unnamed.I.d("") + baseDir);
            }
        }

        // Check if the port is available
        int p = findAvailablePort();
        // findAvailablePort returns 0 when the preferred port is negative or all 20 probes found a
        // busy port, so a zero result leaves the default connector port untouched.
        if (p > 0) {
            // Use this as the default Tomcat port number
            tomcat.setPort(findAvailablePort());
            tomcat.getConnector().setProperty(unnamed.I.d(""), "");
        }

        // When no port at all is requested, a random free port becomes the first HTTP port. If the
        // search fails, port1 becomes -1; that value is still written to the system property and
        // then fails the port1 > 1 test below.
        if ( port1 <=0 && port2 <= 0 && port3 <=0 ) {
            port1 = findFreePort();
            if (port1 == -1) {
                LoggingFW.log(40000, this, unnamed.I.d(""));
            } else {
                LoggingFW.log(20000, this, unnamed.I.d("") + port1);
            }
            System.setProperty(unnamed.I.d(""), port1 + "");
        }

        // Try adding each connector; a failure does not stop the others from being added
        int count = 0;
        // The first port must be greater than 1, while the other two only need to be positive.
        if (port1 > 1) {
            boolean ok = tryAddConnector(hostname, port1, false);
            if (!ok) {
                count = count | 1;
            } else {
                if ( port1 == 80 ) {
                    System.setProperty("", unnamed.I.d(""));
                }
                System.setProperty(unnamed.I.d(""), port1 + "");
            }
        } else {
            count = count | 1;
        }

        if (port2 > 0) {
            boolean ok = tryAddConnector(hostname, port2, false);
            if (!ok) {
                count = count | 2;
            } else {
                if ( port1 == 80 ) {
                    System.setProperty("", unnamed.I.d(""));
                }
                System.setProperty(unnamed.I.d(""), port2 + "");
            }
        } else {
            count = count | 2;
        }

        if (port3 > 0) {
            boolean ok = tryAddConnector(hostname, port3, true);
            if (!ok) {
                count = count | 4;
            } else {
                System.setProperty(unnamed.I.d(""), port3 + "");
            }
        } else {
            count = count | 4;
        }

        // A value of 7 means no connector was added at all, so startup is aborted before any
        // context is created.
        if (count == 7) {
            LoggingFW.log(30000, this, unnamed.I.d(""));
            throw new VelroniaException(unnamed.I.d(""));
        }

        // Both the webapp and the context directory are resolved under webappDir; a null webappDir
        // makes them relative to the working directory, as java.io.File does with a null parent.
        File webApp = new File(webappDir, unnamed.I.d(""));
        try {

            File contextDir = new File(webappDir, unnamed.I.d(""));
            tomcat.setContextDirectory(contextDir.getAbsolutePath());

            Context context;
            try {
                // The empty path registers the webapp as the root context. If this fails, the
                // error is logged and start returns without starting Tomcat and without throwing,
                // although connectors may already have been added.
                context = tomcat.addWebapp("", webApp.getAbsolutePath());
            } catch (Exception e) {
                LoggingFW.log(
                        40000,
                        this,
                        unnamed.I.d("")
                                + webApp.getAbsolutePath() + unnamed.I.d("")
                                + e.getClass().getName() + unnamed.I.d("") + e.getMessage());
                return;
            }

            // The parent class loader is replaced only when the ClassLoaderProvider singleton
            // holds one; otherwise Tomcat's default parent is kept.
            if (ClassLoaderProvider.getInstance().getClassLoader() != null) { // Use the registered parent class loader
                context.setParentClassLoader(ClassLoaderProvider.getInstance().getClassLoader());
                LoggingFW.log(20000, this, unnamed.I.d(""));
            }

            // HttpOnly session cookies are turned off only when the property matches one exact
            // value; any other value keeps Tomcat's setting.
            if (System.getProperty(unnamed.I.d(""), unnamed.I.d(""))
                    .equals(unnamed.I.d(""))) {
                context.setUseHttpOnly(false);
            }

            // Set the context -- session timeout interval
            int sessionTimeout = Integer.parseInt(System.getProperty(unnamed.I.d(""),
                    unnamed.I.d("")));
            if (sessionTimeout > 0) {
                context.setSessionTimeout(sessionTimeout);
                LoggingFW.log(20000, this, unnamed.I.d("") + context.getSessionTimeout()
                        + unnamed.I.d(""));
            }

            // With an empty default, authRequired is true when the property is unset or empty. The
            // second property can force it back to false, so at most one of the two constraint
            // blocks below runs, and neither runs when the first property holds any other value.
            boolean authRequired = System.getProperty(unnamed.I.d(""),
                    "").equals("");

            boolean reallyOff = System.getProperty(unnamed.I.d(""),
                    "").equals(unnamed.I.d(""));
            if (reallyOff) {
                authRequired = false;
            }

            if (authRequired) {
                // DENY with no roles refuses the three listed HTTP methods to every caller.
                // createConstraints turns the element into SecurityConstraint objects for the
                // given URL pattern, and each one is added to the context.
                Collection<HttpMethodConstraintElement> cc1 = new ArrayList<HttpMethodConstraintElement>();
                HttpMethodConstraintElement httpConstraintElement = new HttpMethodConstraintElement(unnamed.I.d(""),
                        new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.DENY));
                cc1.add(httpConstraintElement);
                httpConstraintElement = new HttpMethodConstraintElement(unnamed.I.d(""), new HttpConstraintElement(
                        ServletSecurity.EmptyRoleSemantic.DENY));
                cc1.add(httpConstraintElement);
                httpConstraintElement = new HttpMethodConstraintElement("", new HttpConstraintElement(
                        ServletSecurity.EmptyRoleSemantic.DENY));
                cc1.add(httpConstraintElement);

                ServletSecurityElement sse1 = new ServletSecurityElement(cc1);
                SecurityConstraint[] c1 = SecurityConstraint.createConstraints(sse1, "");
                int i = 0;
                while (i < c1.length) {
                    context.addConstraint(c1[i++]);
                }
            }

            // This is the opposite case: PERMIT entries for seven methods are built the same way
            // and added under the same URL pattern.
            if (reallyOff) { // Permit every listed method
                Collection<HttpMethodConstraintElement> cc1 = new ArrayList<HttpMethodConstraintElement>();
                HttpMethodConstraintElement httpConstraintElement = new HttpMethodConstraintElement("",
                        new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT));
                cc1.add(httpConstraintElement);
                httpConstraintElement = new HttpMethodConstraintElement("", new HttpConstraintElement(
                        ServletSecurity.EmptyRoleSemantic.PERMIT));
                cc1.add(httpConstraintElement);
                httpConstraintElement = new HttpMethodConstraintElement("", new HttpConstraintElement(
                        ServletSecurity.EmptyRoleSemantic.PERMIT));
                cc1.add(httpConstraintElement);
                httpConstraintElement = new HttpMethodConstraintElement("", new HttpConstraintElement(
                        ServletSecurity.EmptyRoleSemantic.PERMIT));
                cc1.add(httpConstraintElement);
                httpConstraintElement = new HttpMethodConstraintElement("", new HttpConstraintElement(
                        ServletSecurity.EmptyRoleSemantic.PERMIT));
                cc1.add(httpConstraintElement);
                httpConstraintElement = new HttpMethodConstraintElement("", new HttpConstraintElement(
                        ServletSecurity.EmptyRoleSemantic.PERMIT));
                cc1.add(httpConstraintElement);
                httpConstraintElement = new HttpMethodConstraintElement("", new HttpConstraintElement(
                        ServletSecurity.EmptyRoleSemantic.PERMIT));
                cc1.add(httpConstraintElement);

                ServletSecurityElement sse1 = new ServletSecurityElement(cc1);
                SecurityConstraint[] c1 = SecurityConstraint.createConstraints(sse1, "");
                int i = 0;
                while (i < c1.length) {
                    context.addConstraint(c1[i++]);
                }
            }

            // The 404 page location can be overridden by a system property, while the 500 and 403
            // locations are fixed.
            ErrorPage ep404 = new ErrorPage();
            ep404.setErrorCode(404);
            ep404.setLocation(System.getProperty(unnamed.I.d(""), unnamed.I.d("")));
            context.addErrorPage(ep404);

            ErrorPage ep = new ErrorPage();
            ep.setErrorCode(500);
            ep.setLocation(unnamed.I.d(""));
            context.addErrorPage(ep);

            ErrorPage ep403 = new ErrorPage();
            ep403.setErrorCode(403);
            ep403.setLocation(unnamed.I.d(""));
            context.addErrorPage(ep403);

            JarScanner js = context.getJarScanner();
            // Scanning is switched off only when the property matches and the context uses a
            // StandardJarScanner. Class path, bootstrap class path, directories and plain files
            // are then all excluded from the scan.
            if ( System.getProperty(unnamed.I.d(""), unnamed.I.d("")).equalsIgnoreCase(unnamed.I.d("")) && js instanceof StandardJarScanner) {
            	StandardJarScanner sjs = (StandardJarScanner) js;
            	sjs.setScanAllDirectories(false);
            	sjs.setScanAllFiles(false);
            	sjs.setScanBootstrapClassPath(false);
            	sjs.setScanClassPath(false);
            }

            // The filter needs StandardContext's addFilterDef and addFilterMap, so it is
            // registered only on that type and only when the property matches.
            if ( context instanceof StandardContext && System.getProperty(unnamed.I.d(""), "").equalsIgnoreCase(unnamed.I.d(""))) {
            	StandardContext sc = (StandardContext)context;

            	// Security filter supplied by the configuration
            	Filter xrPlatformSecurityFilters = this.config.getSecurityFilter();

            	FilterDef filterDef = new FilterDef();
            	System.out.println(unnamed.I.d(""));

            	// A FilterMap refers to its FilterDef by filter name, so the name given to the
            	// definition and the name given to the map must stay equal. When the configuration
            	// supplies no filter, only a message is printed and nothing is registered.
            	if (xrPlatformSecurityFilters != null) {
            		filterDef.setFilter(xrPlatformSecurityFilters);
            		filterDef.setDescription(unnamed.I.d(""));
            		filterDef.setDisplayName(unnamed.I.d(""));
            		filterDef.setFilterName(unnamed.I.d(""));
            		filterDef.setFilterClass(xrPlatformSecurityFilters.getClass().getName());
            		filterDef.addInitParameter(unnamed.I.d(""), unnamed.I.d(""));
            		sc.addFilterDef(filterDef);

            		FilterMap fmap = new FilterMap();
            		fmap.setFilterName(unnamed.I.d(""));
            		fmap.addURLPattern(unnamed.I.d(""));
            		System.out.println(unnamed.I.d(""));
            		sc.addFilterMap(fmap);
            	} else {
            		System.out.println(unnamed.I.d(""));
            	}
            }

            context.setName(unnamed.I.d("")); // Servlet context name

            context.setRequestCharacterEncoding(System.getProperty(unnamed.I.d(""), ""));

            // Publish the instance references in a globally accessible location for other classes to use
            GlobalContext.getInstance().setContext(context);
            GlobalContext.getInstance().setServer(this);

            // The extra connector is added after the context is configured but before start, so it
            // starts together with the others.
            if ( config.hasExtraConnector() ) {
                addConnector2(config.getExtraConnectorPort());
            }

            // Access log
            if ( System.getProperty(unnamed.I.d(""), "").equals(unnamed.I.d(""))) {
	            String logFolderName = System.getProperty(unnamed.I.d(""), unnamed.I.d(""));
	            File f = new File (logFolderName);
	            if ( !f.exists()) {
	                f.mkdirs();
	            }
	            AccessLogValve av = new AccessLogValve();
	            av.setDirectory(f.getAbsolutePath());
	            av.setPattern(System.getProperty(unnamed.I.d(""), unnamed.I.d("")));
	            av.setRenameOnRotate(true);
	            av.setSuffix(unnamed.I.d(""));
	            av.setPrefix(unnamed.I.d(""));
	           	tomcat.getEngine().getPipeline().addValve(av);
            }
            
            // Add valve, if specified
            if ( config.getValveClassName() != null && config.getValveClassName().length() > 0 ) {
            	// The valve class is loaded by name and built with its no-argument constructor.
            	// Any failure, such as a missing class or a class that is not a Valve, is logged
            	// and startup continues without it.
            	try {
            		// Instantiate the valve
            		Valve v = (Valve) Class.forName(config.getValveClassName()).newInstance();
            		// Add the instance to the pipeline
            		tomcat.getEngine().getPipeline().addValve(v);
            	} catch ( Exception e) {
            		LoggingFW.log(40000, this, e.getMessage(), e);
            	}
            }
            
            // Use the custom error report valve
            final Host host = tomcat.getHost();
        	// Tomcat creates the error report valve from this class name, so ErrorReportValve2
        	// must remain instantiable by name.
        	if ( host  != null && host instanceof StandardHost) {
        		StandardHost sh = (StandardHost) host;
        		sh.setErrorReportValveClass( ErrorReportValve2.class.getName() );
        	}
            
            
            tomcat.start(); // Start the Tomcat server

            // The property below is set only after a successful start and only when an HTTPS port
            // was requested.
            if ( port3 <=0 ) {
                return;
            }

            System.setProperty(unnamed.I.d(""), unnamed.I.d(""));

        } catch (LifecycleException e) {
            throw new VelroniaException(e.getMessage(), e);
        }
    }

    /**
     * Probes up to 20 consecutive ports, starting from the configured preferred port, and returns
     * the first one nothing answers on. For example, if 8080 and 8081 are in use, the result is
     * 8082. It returns 0 when the preferred port is negative or all 20 ports answer. Each probe
     * can wait up to 500 ms, so the search can take about 10 s in the worst case.
     */
    protected int findAvailablePort() {

        int port = config.getPreferredPort();

        // Nothing to check for a negative port
        if (port < 0) {
            return 0;
        }

        int tries = 20;
        int i = 0;
        while (i++ < tries) {
            if (isPortInUse(null, port)) {
                LoggingFW.log(30000, this, unnamed.I.d("") + port + unnamed.I.d("")
                        + (port + 1));
                port++;
            } else {
                return port;
            }
        }
        // No free port found
        return 0;
    }

    /**
     * Returns true when a connection to the given host and port succeeds, i.e. the port is in use.
     * An empty or null host name means the local host.
     */
    private boolean isPortInUse(String hostName, int tryPort) {
        // A port counts as in use only if a TCP connect succeeds. Any IOException counts as free,
        // including refusal, the timeout and an UnknownHostException from the local host lookup.
        try {
            Socket s = new Socket();
            InetSocketAddress isa = null;
            if (hostName == null || hostName.trim().length() == 0) {
                // A null or blank host name probes the address returned by
                // InetAddress.getLocalHost rather than the loopback address.
                isa = new InetSocketAddress(InetAddress.getLocalHost(), tryPort);
            } else {
                isa = new InetSocketAddress(hostName, tryPort);
            }

            s.connect(isa, 500); // 500 millisecond time out
            s.close();
            return true;
        } catch (IOException ioe) {
            return false;
        }
    }

    /**
     * Picks random ports between 1024 and 40000 until a free one is found; -1 if none is found in 200 tries.
     */
    protected int findFreePort() {

        // Tries up to 200 random ports and returns -1 if every one answers. Because of the 500 ms
        // probe timeout, the worst case is about 100 s.
        int port = FileUtils.randomInt(1024, 40000);
        int tries = 200;
        int i = 0;
        while (i++ < tries) {
            if (!isPortInUse(null, port)) {
                return port;
            }
            port = FileUtils.randomInt(1024, 40000);
        }

        return -1;
    }

    // ---------------------------------------------------------------------------------------------------------
    // instance
    // ---------------------------------------------------------------------------------------------------------

    private ServerConfig config = null;

    /**
     * Blocks the calling thread until Tomcat's server await returns; start must have run first.
     */
    public void await2() {
        tomcat.getServer().await();
    }

    public void setWebappDir(String webappDirParam) {
        this.webappDir = webappDirParam;
    }

    public TomcatServer(ServerConfig serverConfig) {
        this.config = serverConfig;
    }

    private String webappDir = null;
    private EmbeddedTomcat tomcat = null;

    /**
     * Returns false only when the port probe finds the port already in use. Without keystore
     * records, or for a plain port, an HTTP connector is added; if HTTPS was asked for but no
     * records exist, a plain connector is still added on that port and a warning is logged.
     */
    private boolean tryAddConnector(String hostname, int port, boolean https) {

        boolean isPortInUse = isPortInUse(hostname, port);
        if (isPortInUse) {
            LoggingFW.log(40000, this, unnamed.I.d("") + port + unnamed.I.d(""));
            return false;
        }

        Connector connector;
        List<AccessRecord> listAccessRecord2 = config.getKeystoreRecords();
        if (listAccessRecord2 == null || listAccessRecord2.size() == 0 || !https) {
            connector = createConnector(hostname, port, false, null, null, null);
            tomcat.getService().addConnector(connector);
            if (https) {
                LoggingFW.log(30000, this, unnamed.I.d(""));
            }

        } else {
            // The first record supplies the main keystore, resolved against the configured
            // keystore directory. If that file is missing, an error is logged and no connector is
            // added for this port.
            String keyStoreFileName = listAccessRecord2.get(0).getKeystoreFileName();
            File keystoreFile = new File(config.getKeystoreDirectory(), keyStoreFileName);
            if (!keystoreFile.exists()) {
                LoggingFW.log(40000, this, unnamed.I.d("") + keystoreFile
                        + unnamed.I.d(""));
            } else {
                // The whole list is passed on so that records after the first can be registered as
                // SNI host configurations.
                connector = createConnector(hostname, port, https, keystoreFile, listAccessRecord2.get(0),
                        listAccessRecord2);
                tomcat.getService().addConnector(connector);
            }
        }
        return true;
    }

    private Connector createConnector(String addr, int httpPort, boolean secure, File keystoreFile,
            AccessRecord mainAccessRecord, List<AccessRecord> listAccessRecord2) {

        InetAddress ia = null;
        // The bind address is set only when the local host lookup succeeds and addr passes
        // FileUtils.isValidHost; otherwise the connector keeps its default address.
        Connector httpConnector = new Connector(unnamed.I.d(""));

        try {
            ia = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            LoggingFW.log(40000, this, unnamed.I.d("") + e.getMessage());
        }

        if (ia != null) {
            if (addr != null && FileUtils.isValidHost(addr)) {
                httpConnector.setProperty(unnamed.I.d(""), addr);
            } else {
                addr = "" + ia;
            }
        }

        httpConnector.setPort(httpPort);

        // POST bodies larger than 10485760 bytes (10 MiB) are not parsed by Tomcat.
        httpConnector.setMaxPostSize(10485760); // 10*1024*1024=10M
        httpConnector.setSecure(secure);
        // With lookups off, the remote host of a request is reported as its IP address, without a
        // reverse DNS lookup.
        httpConnector.setEnableLookups(false);

        httpConnector.setProperty(unnamed.I.d(""), System.getProperty(
                unnamed.I.d(""), unnamed.I.d("")));

        // The connection limit is set only when the property exists.
        if (System.getProperty(unnamed.I.d("")) != null) {
            int maxConnections = FileUtils.parseInt( System.getProperty(unnamed.I.d(""),
                    unnamed.I.d("")), 200);
            httpConnector.setProperty(unnamed.I.d(""), maxConnections + "");
        }

        if (secure) { // Got a keystore definition -- set up SSL properties

            // The default key manager algorithm depends on Environment.isAlternativeJvm(), and the
            // connector property is set only when the value differs from one fixed value.
            String System_default_key_manager_algorithm = System.getProperty("",
                    Environment.isAlternativeJvm() ? unnamed.I.d("")
                            : unnamed.I.d(""));

            String keystorePass = mainAccessRecord.getKeystorePassword();
            String keystoreType = mainAccessRecord.getKeystoreType();

            httpConnector.setProperty(unnamed.I.d(""), "TLS");
            if (!System_default_key_manager_algorithm.equals(unnamed.I.d(""))) {
                httpConnector.setProperty(unnamed.I.d(""), System_default_key_manager_algorithm);
            }
            httpConnector.setProperty(unnamed.I.d(""), keystoreFile.getAbsolutePath());
            httpConnector.setProperty(unnamed.I.d(""), keystorePass);
            httpConnector.setProperty(unnamed.I.d(""), keystoreType);
            httpConnector.setProperty(unnamed.I.d(""), "");
            httpConnector.setProperty(unnamed.I.d(""), unnamed.I.d(""));

        	LoggingFW.log(20000, this, unnamed.I.d("") + System_default_key_manager_algorithm);

            // Set the system default only if there is no system default yet
            if (System.getProperty(unnamed.I.d("")) == null && keystoreFile != null) {
                System.setProperty(unnamed.I.d(""), keystoreFile.getPath());
                LoggingFW.log(20000, this,
                        unnamed.I.d("") + keystoreFile.getPath());
            } else {
                LoggingFW.log(10000, this, unnamed.I.d("")
                        + System.getProperty(unnamed.I.d("")));
            }
            if (System.getProperty(unnamed.I.d("")) == null) {
                System.setProperty(unnamed.I.d(""), keystorePass);
            } else {
                LoggingFW.log(10000, this, unnamed.I.d(""));
            }
            if (System.getProperty(unnamed.I.d("")) == null) {
                System.setProperty(unnamed.I.d(""), keystoreType);
                LoggingFW.log(20000, this, unnamed.I.d("")
                        + keystoreType);
            } else {
                LoggingFW.log(10000, this, unnamed.I.d("")
                        + System.getProperty(unnamed.I.d("")));
            }

            // Tomcat cipher suite list
            String ciphers = mainAccessRecord.getCiphers();
            // A null cipher list is treated as empty, and an empty list gets a default. One value,
            // compared ignoring case, means the cipher property is left unset entirely.
            if (ciphers == null) {
                ciphers = "";
            }
            if (ciphers.length() == 0) {
                ciphers = unnamed.I.d("");
                ciphers = unnamed.I.d("");
                ciphers = unnamed.I.d("");
            }
            if (!ciphers.equalsIgnoreCase(unnamed.I.d(""))) {
                httpConnector.setProperty(unnamed.I.d(""), ciphers);
            }

            // Protocols are set only from a non-empty property; otherwise the connector uses
            // Tomcat's defaults.
            String protocols = System.getProperty(unnamed.I.d(""), "");
            if (protocols.length() > 0) {
                httpConnector.setProperty(unnamed.I.d(""), protocols);
            }

            httpConnector.setScheme(unnamed.I.d(""));

            // Add the support for SNI:
            if (listAccessRecord2 != null) {
                // Index 0 is the main certificate, so SNI entries start at index 1, each as an RSA
                // certificate in its own SSLHostConfig. Unlike the main keystore, these file names
                // are passed as given, not resolved against the keystore directory. A record
                // without a host name keeps SSLHostConfig's default host name.
                for (int i = 1; i < listAccessRecord2.size(); i++) {
                    AccessRecord item = listAccessRecord2.get(i);
                    SSLHostConfig hostConfig = new SSLHostConfig();
                    SSLHostConfigCertificate configCertificate = new SSLHostConfigCertificate(hostConfig, SSLHostConfigCertificate.Type.RSA);
                    configCertificate.setCertificateKeystoreFile(item.getKeystoreFileName());
                    configCertificate.setCertificateKeystorePassword(item.getKeystorePassword());
                    configCertificate.setCertificateKeystoreType(item.getKeystoreType());
                    if (item.getHostName() != null) {
                        hostConfig.setHostName(item.getHostName());
                    }
                    hostConfig.addCertificate(configCertificate);
                    httpConnector.addSslHostConfig(hostConfig);
                }
            }
        }

        // These two optional connector properties are copied from system properties only when
        // those properties are set.
        if (System.getProperty(unnamed.I.d("")) != null) {
            httpConnector.setProperty(unnamed.I.d(""), System.getProperty(unnamed.I.d("")));
        }
        if (System.getProperty(unnamed.I.d("")) != null) {
            httpConnector.setProperty(unnamed.I.d(""), System.getProperty(unnamed.I.d("")));
        }

        return httpConnector;
    }

    // Adds an extra connector on the given port
    private void addConnector2(int port) {
        Connector c = null;
        try {
            c = new Connector(unnamed.I.d(""));
        } catch (Exception e) {
            LoggingFW.log(40000, this, e.getMessage());
        }
        c.setPort(port);
        // Add to service
        tomcat.getService().addConnector(c);
    }

}
