package com.velronia.sradef;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import java.net.InetAddress;

import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.IntrospectionUtils;

/**
 * EmbeddedServer wraps Tomcat's embedded starter. It sets up the engine, host, connector etc objects
 * so TomCat can be told to start listening for connection on some port. It sets the CATALINA_HOME
 * which then is used by TomCat to look for the web applications. 
 *
 */
public final class EmbeddedServer {

    private String catalinaHome = null;
    private Tomcat embedded = null;
    private Host host = null;
    private Context context = null;

    public EmbeddedServer() {
    }

    public final void setCatalinaHome(String catalinaHome) {
        this.catalinaHome = catalinaHome;
    }

    /**
     * Each call builds a fresh embedded Tomcat with one engine whose default host is "localhost".
     * Web applications come from catalinaHome + "/webapps", so setCatalinaHome must be called
     * first.
     */
    public final void startServer(String ip, int port) throws VelroniaException {
        embedded = new Tomcat();
        embedded.setBaseDir(catalinaHome);
        Engine engine = embedded.getEngine();
        engine.setDefaultHost("localhost");

        // Create the Host 
        host = embedded.getHost();
        host.setName("localhost");
        host.setAppBase(catalinaHome + "/webapps");

        // Root context
        context = embedded.addWebapp(host, "", catalinaHome + "/webapps/ROOT");
        context.setReloadable(false);
        context.addWelcomeFile("index.jsp");
        
        

        // Start a new Connector

        Connector httpConnector = null;

        try {
            httpConnector = new Connector();
            httpConnector.setSecure(false);
            InetAddress ia = null;
            ia = InetAddress.getLocalHost();
            if (ia != null) {
                String hostAddress = "";
                
                // An ip that passes TGlob.isValidIP becomes the bind address. Otherwise the text
                // form of the local host address is used.
                if (ip != null && TGlob.isValidIP(ip)) {
                    hostAddress = ip;
                } else {
                    hostAddress = ia.toString();
                }
                IntrospectionUtils.setProperty(httpConnector, "address", hostAddress);
            }            
            // IntrospectionUtils sets the property from text, so the port is passed as a string.
            IntrospectionUtils.setProperty(httpConnector, "port", "" + port);
        } catch (Exception sex) {            
            // Exceptions while configuring the connector are only logged, and startup carries on.
            LoggingFW.log(40000, this, sex.getMessage(), sex);
        }

        // Reverse DNS lookups are disabled for incoming requests.
        httpConnector.setEnableLookups(false);

        embedded.setConnector(httpConnector);

        try {
            embedded.start();            
        } catch (LifecycleException ex) {
            // Wrapping LifecycleException as VelroniaException lets BootLoader count the
            // failure as a failed attempt and retry.
            throw new VelroniaException(ex.getMessage(), ex);
        }
    }

    // Member the callers of 001 and 006 use (BootLoader.stopTomcat, restartTomcat)

    public void stopServer() throws VelroniaException {
        try {
            embedded.stop();
            embedded.destroy();
        } catch (LifecycleException e) {
            throw new VelroniaException(e.getMessage(), e);
        }
    }
}
