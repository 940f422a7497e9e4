package com.velronia.sradef;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.DatabaseManager;
import com.velronia.sradef.util.DatabaseSchemaInstaller;
import com.velronia.sradef.util.ShutdownManager;

import java.util.List;

/**
 * The BootLoader retrieves setting from the configuration files read through the
 * XML configuration classes. Then it starts embedded server. At the end it runs the
 * startup tasks and registers the shutdown hook.
 *@see com.velronia.sradef.util.ShutdownManager
 *@see com.velronia.sradef.db.DatabaseManager
 *@see WebServer
 */

public class BootLoader {
    
    private WebServer server;

    /**
     * The constructor creates the ShutdownManager singleton before the database or web server
     * start.
     */
    public BootLoader() {
        ShutdownManager.getInstance();
    }

    /**
     * Runs each startup object from StaticConfig in list order on the calling thread. Each object
     * must be a Runnable, or the cast throws ClassCastException. An exception from one task stops
     * the tasks after it.
     */
    private static void runStartupTasks() {
        StaticConfig cfg = StaticConfig.getInstance();
        List startupObjects = cfg.getAllStartupObjects();
        for (int i = 0; i < startupObjects.size(); i++) {
            Runnable task = (Runnable) startupObjects.get(i);
            task.run();
        }
    }

    /**
     * Startup order is database, web server, schema, startup tasks, then the shutdown hook. The
     * hook is registered last, so it exists only if every earlier step returned normally.
     */
    public static void main(String args[]) {
        // config/server.properties, when present, is loaded into the system properties before
        // anything else starts; read errors are printed and the start goes on.
        java.io.File serverFile = new java.io.File(StaticConfig.getInstance().getConfigFolder() + "server.properties");
        if (serverFile.exists()) {
            try (java.io.FileInputStream fis = new java.io.FileInputStream(serverFile)) {
                System.getProperties().load(fis);
            } catch (java.io.IOException e) {
                System.err.println("Error occurred while loading values from server.properties file. " + e.getMessage());
            }
        }
        BootLoader bl = getInstance();

        DatabaseManager.getInstance();
        LoggingFW.log(20000, bl.getClass().getName(), "Database started.");
        
        bl.startWebServer();
        LoggingFW.log(20000, bl.getClass().getName(),
                "Tomcat Successfull started");

        // If schema creation fails, the failure is logged and boot still goes on to the startup
        // tasks.
        DatabaseSchemaInstaller initializer = new DatabaseSchemaInstaller();
        try {
            initializer.createSchema();
        } catch (VelroniaException e) {            
            LoggingFW.log(40000, bl, "Unable to create necessary tables in the database. "
                    + e.getMessage(), e);
        }

        runStartupTasks();
        
        ShutdownTask slaveThread = new ShutdownTask(bl);
        
        // add a ShutdownHook
        LoggingFW.log(10000, bl, "Adding exit hook");
        // On JVM exit the hook runs ShutdownTask, which runs the cleanup objects.
        Thread shutdownThread = new Thread(slaveThread);
        Runtime.getRuntime().addShutdownHook(shutdownThread);
        LoggingFW.log(10000, bl, "Hook successfully added");

    }

    

    /**
     * Tries to start the web server. If the server doesn't start, tries again up to 5 times
     * separated by few seconds of sleep time. If it even then doesn't start, then issues a message
     * to the log file. 
     * @return true if the server started successfully; false otherwise
     */
    private boolean startWebServer() {
        // Up to five attempts, with a 5000 ms pause after every failure, including the last. A
        // server that never starts therefore waits about 25 seconds before the error is logged.
        int maxTry = 5;
        for (int i = 0; i < maxTry; i++) {
            if (tryStartWebServer()) {
                return true; // we know it started, so just return true;
            } else {
                LoggingFW.log(30000, this, "Could not start the web server. Will try again...");
            }
            // An interruption is ignored, and the loop moves on to the next attempt.
            try { // wait before trying again
                Thread.sleep(5000);
            } catch (InterruptedException ex) {
            }
            
        }
        LoggingFW.log(40000, this, "Could not start the web server. Tried " + maxTry + " times. Make sure nothing is running on port" + AppConfig.getInstance().getStringValue("httpPort"));
        return false;
    }

    private boolean tryStartWebServer() {
        LoggingFW.log(20000, this, "Starting web server on port: " + AppConfig.getInstance().getStringValue("httpPort"));
        // Each attempt builds a new WebServer and replaces the previous one in the field.
        server = new WebServer();
        StaticConfig cfg = StaticConfig.getInstance();
        String catalinaHome = cfg.getWebRootDir(true);
        LoggingFW.log(10000, this, "Web root directory is: " + catalinaHome);
        server.setCatalinaHome(catalinaHome);
        try {
            String ip = "";
            ip = AppConfig.getInstance().getStringValue("httpIP", "");
            // A non-blank httpIP that fails AddressValidator is cleared to "" before it is handed
            // to the server.
            if (ip != null && ip.trim().length() > 0 && !com.velronia.commons.util.TGlob.isValidIP(ip)) {
                ip = "";
                LoggingFW.log(30000, this, "");
            }
            // httpPort is parsed as a long and narrowed to int. A non-numeric value throws
            // NumberFormatException, which the catch below does not handle. The second and the
            // SSL port are served when set.
            server.start(ip, (int) AppConfig.getInstance().getLongValue("httpPort"),
                    AppConfig.getInstance().getIntValue("httpPort2", 0), AppConfig.getInstance().getIntValue("httpPortSSL", 0));
            return true;
        } catch (VelroniaException ex) {
            return false;
        }
    }

    // Members the callers of 001 and 006 use (ShutdownManager, RestartHttpServer, Configuration)

    private static BootLoader instance = null;

    /**
     * @return the BootLoader main started, or a new one if main has not run
     */
    public static BootLoader getInstance() {
        if (instance == null) {
            instance = new BootLoader();
        }
        return instance;
    }

    /**
     * Stops the web server; a failure is logged.
     */
    public void stopTomcat() {
        if (server != null) {
            try {
                server.stopServer();
            } catch (Throwable e) {
                LoggingFW.log(40000, this, unnamed.StringDecoder.decode("") + e.getMessage());
            }
        }
    }

    /**
     * Stops the web server and starts it again after waiting the given number of milliseconds.
     *
     * @return true if the web server started again, or if stopping it failed
     */
    public boolean restartTomcat(long waitMillis) {
        try {
            server.stopServer();
            LoggingFW.log(20000, this, unnamed.StringDecoder.decode(""));
            try {
                Thread.sleep(waitMillis);
            } catch (InterruptedException ignore) {
            }
            return startWebServer();
        } catch (VelroniaException e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
        }
        return true;
    }

    public boolean restartTomcat() {
        return restartTomcat(10000L);
    }
}
