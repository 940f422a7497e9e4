/*
 * Starts an embedded Derby network server and prepares the connection pool, as a lazily created
 * singleton that exists only when the configuration allows remote admin. The private constructor
 * runs initServer. initServer empties or creates the database folder and sets two system
 * properties. When the worker count is 2, it starts the server and pings it until it answers. It
 * then instantiates a class named by configuration and hands configured values to ConnectionPool.
 * connect later either shuts the server down or opens a JDBC connection, using the same
 * worker-count test. Errors are logged rather than thrown, so an instance can exist with setup
 * only partly done.
 */
package com.velronia.sradef.records;

import com.velronia.sradef.settings.ServerConfig;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.pool.ConnectionPool;

import java.io.File;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.derby.drda.NetworkServerControl;

public class DerbyServerManager {

    /**
     * Assigned only in waitForPing, so it stays null unless the worker count was 2 during setup.
     */
    private NetworkServerControl server;
    /**
     * Cached singleton, created by the first getInstance call that the configuration permits.
     */
    private static DerbyServerManager instance = null;

    /**
     * Starts the server, then pings it up to maxTries times and sleeps 2 seconds after each failed
     * ping; returns true on the first answer. For example, maxTries 5 with no answer means five
     * pings and about 10 seconds of sleeping before it returns false.
     */
    private boolean waitForPing() {

        boolean flag = false;

        try {
            server = new NetworkServerControl();
            server.start(null);
        } catch (Exception e) {
            LoggingFW.log(40000, this, unnamed.b.g("") + e.getMessage(), e);
        }

        String pingMessage = "";

        // A value of zero or less skips the loop and returns false; a non-numeric value throws
        // NumberFormatException out of this method.
        int maxTries = Integer.parseInt(System.getProperty(unnamed.b.g(""), unnamed.b.g("")));
        for (int i = 0; i < maxTries; i++) {
            try {
                server.ping();
                LoggingFW.log(10000, this, unnamed.b.g(""));
                flag = true;
                break;
            } catch (Exception e) {
                // Only the last failure's message is kept, for the single error log after the
                // loop.
                pingMessage = e.getMessage();
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ex) {
                }
            }
        }

        if (!flag) {
            LoggingFW.log(40000, this, unnamed.b.g("") + pingMessage);
        }

        return flag;
    }

    public static DerbyServerManager getInstance() {
        // Callers get null instead of an instance when remote admin is not allowed.
        if (!ServerConfig.getInstance().isRemoteAdminAllowed()) {
            return null;
        }
        if (instance == null) {
            instance = new DerbyServerManager();
        }
        return instance;
    }

    public void connect() {
        try {
            // Worker count 2 is the same condition under which initServer started the server, so
            // server is set on this path.
            if (ServerConfig.getInstance().getWorkerCount() == 2) {
                shutdownServer();
            } else {
                DriverManager.getConnection(ServerConfig.getInstance().getHostName());
            }
        } catch (SQLException ex) {
            LoggingFW.log(20000, this, ex.getMessage());
        }
    }

    private void shutdownServer() {
        try {
            server.shutdown();
        } catch (Exception e) {
            LoggingFW.log(40000, this, unnamed.b.g("") + e.getMessage(), e);
        }
    }

    private void initServer() {
        File dbFolder = new File(unnamed.b.g(""));
        // When the configuration is enabled, the existing folder is removed first, so the database
        // starts empty.
        if (ServerConfig.getInstance().isEnabled()) {
            LoggingFW.log(20000, this, unnamed.b.g(""));
            FileUtils.deleteDirectory(dbFolder);
        }
        if (!dbFolder.exists()) {
            dbFolder.mkdir();
        }

        // These properties are set before waitForPing starts the server and before the port
        // property is read further down.
        System.setProperty(unnamed.b.g(""), dbFolder.getAbsolutePath());
        System.setProperty(unnamed.b.g(""), ServerConfig.getInstance().getPort() + "");
        try {
            if (ServerConfig.getInstance().getWorkerCount() == 2) {
                waitForPing();
            }
            LoggingFW.log(10000, this, unnamed.b.g("") + ServerConfig.getInstance().getBackupDirectory());
            LoggingFW.log(10000, this, unnamed.b.g("") + ServerConfig.getInstance().getBaseUrl());
            LoggingFW.log(10000, this, unnamed.b.g("") + ServerConfig.getInstance().getServerName());
            LoggingFW.log(10000, this, unnamed.b.g("") + ServerConfig.getInstance().getContact());
            LoggingFW.log(10000, this, unnamed.b.g("") + ServerConfig.getInstance().getPathSuffix());

            Class.forName(ServerConfig.getInstance().getBackupDirectory()).newInstance();

            // With an empty default, a missing property makes parseInt throw; the catch below logs
            // it and the pool is not initialised.
            int portNumber = Integer.parseInt(System.getProperty(unnamed.b.g(""), ""));

            ConnectionPool.initializeWithQuery(
                    ServerConfig.getInstance().getBaseUrl(),
                    ServerConfig.getInstance().getServerName(),
                    ServerConfig.getInstance().getContact(),
                    ServerConfig.getInstance().getBackupDirectory(), portNumber, 1, unnamed.b.g(""));
        } catch (Exception e) {
            LoggingFW.log(40000, this, unnamed.b.g("") + e.getMessage(), e);
        }

    }

    /**
     * All setup runs here, and its failures only reach the log, so getInstance still returns the
     * instance.
     */
    private DerbyServerManager() {
        super();
        initServer();
    }
}
