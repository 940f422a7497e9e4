/*
 * Starts the database layer once per process and shuts it down again. getInstance creates the only
 * instance, and the constructor runs initialize. That method may wipe the data directory, then
 * creates it and sets two system properties from it and the configured port. When the database
 * type is 2 it also starts a network server. It then loads the JDBC driver and builds the shared
 * ConnectionPool. shutdown stops whichever kind was started, using the same type test.
 */
package com.velronia.sradef.db;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.derby.drda.NetworkServerControl;

import unnamed.StringDecoder;

public class DerbyServerControl 
    {
    private    NetworkServerControl server;
    private static DerbyServerControl instance = null;
    /**
     * Returns null whenever the RDBMS is disabled in StaticConfig, so callers must check for null;
     * otherwise the first call builds the instance.
     */
    public static DerbyServerControl getInstance () 
        {
        
        if (!StaticConfig.getInstance().isRdbmsEnabled())
            return null;
        
        if (instance == null)
            instance = new DerbyServerControl ();
        return instance;
        }
        
    private void initialize ()    
        {
        File dir;
        // All later steps use this directory, so it is resolved before any deletion, creation or
        // property setting.
        dir = new File (StringDecoder.decode(""));    
        //////////////////////////////////////////////////////////////////////
        // Delete the old files if requested
        //////////////////////////////////////////////////////////////////////
        if (StaticConfig.getInstance().isInitializeDbAtStartup())   // hard coded
            {
            LoggingFW.log (20000,  this, 
                StringDecoder.decode("")); // hard coded
            // Runs only when startup initialization is configured, and removes every existing
            // database file before the directory is recreated below.
            FileUtils.deleteDirectory (dir);
            }
        
        //////////////////////////////////////////////////////////////////////
        // If the data directory does not exist, we shall create a new one
        //////////////////////////////////////////////////////////////////////
        if (!dir.exists())
            dir.mkdir ();

        // These properties are set before startServer and the driver load, so both are in place
        // when the server and the connections are created.
        System.setProperty (StringDecoder.decode(""), dir.getAbsolutePath());

        System.setProperty (StringDecoder.decode(""), 
            ""+StaticConfig.getInstance().getDbPort());

        try
            {
            // Only type 2 starts a network server; other types go straight to loading the driver.
            if (StaticConfig.getInstance().getDbType() == 2 )
                {
                startServer ();
                }

            LoggingFW.log (10000,  
                this,  StringDecoder.decode("") + StaticConfig.getInstance().getDbDriver()); // hard coded
            LoggingFW.log (10000,  
                this,  StringDecoder.decode("") + StaticConfig.getInstance().getFullConnectionUrl()); // hard coded
            LoggingFW.log (10000,  
                this,  StringDecoder.decode("") + StaticConfig.getInstance().getDbUser()); // hard coded
            LoggingFW.log (10000,  
                this,  StringDecoder.decode("") + "********"); // hard coded
            LoggingFW.log (10000,  
                this,  StringDecoder.decode("") + StaticConfig.getInstance().getDbName()); // hard coded
            
            // Loading the driver class by reflection registers it for the URL-based connections
            // that the pool opens.
            Class.forName(StaticConfig.getInstance().getDbDriver()).newInstance();
            
            
            // A missing or non-numeric property makes parseInt throw, which is logged by the catch
            // below, and then no pool is created.
            int max = Integer.parseInt( System.getProperty (StringDecoder.decode(""), ""));  
            
            ConnectionPool.createWithQuery (
                StaticConfig.getInstance().getFullConnectionUrl() ,
                StaticConfig.getInstance().getDbUser()  ,
                StaticConfig.getInstance().getDbPassword()  ,
                StaticConfig.getInstance().getDbDriver()  ,
                max,
                1,
                StringDecoder.decode("") );

              } catch (Exception ex) {
                // Any failure in server start, driver load or pool creation is only logged; the
                // instance is still returned by getInstance.
                LoggingFW.log (40000,  
                    this,  StringDecoder.decode("") + ex.getMessage(), ex); // hard coded
            
                }
        }    // initialize
            
    
    /**
     * Private so that only getInstance constructs it; all setup work happens here.
     */
    private DerbyServerControl ()
        {
        initialize ();
        }
        
    /**
     * Uses the server field, which only startServer assigns.
     */
    private void stopServer ()
        {
        
        try
            {
            server.shutdown ();
            } catch (Exception ex) {
                LoggingFW.log (40000,  this, 
                    StringDecoder.decode("") + ex.getMessage(), ex); // hard coded
                }

        }
    /**
     * Uses the same type-2 test as initialize. Other types request shutdown through the configured
     * shutdown URL. With Derby, that request reports success by throwing SQLException, so this
     * catch also sees the normal outcome.
     */
    public void shutdown ()
        {
        try
            {
            if (StaticConfig.getInstance().getDbType() == 2)
                stopServer ();
            else
                DriverManager.getConnection(StaticConfig.getInstance().getDbShutdownUrl());
            } catch (SQLException se) 
                {
                LoggingFW.log (20000,  this, se.getMessage());
                }
        }


    private boolean startServer ()
        {
        try {
            server = new NetworkServerControl();
            
            server.start (null);
            } catch (Exception ex) {
                LoggingFW.log (40000,  this, 
                    StringDecoder.decode("") + ex.getMessage(), ex); // hard coded
                }
        int i;
        String err = "";
        boolean connected = false;
        // The retry count is read from a system property with a decoded default.
        int max = Integer.parseInt( System.getProperty (StringDecoder.decode(""), StringDecoder.decode("") ));  // hard coded
         
        // Pings up to max times and sleeps 2000 ms after each failure. For example, max 5 with no
        // answer gives 5 pings and about 10 s of waiting.
        for (i=0; i<max; i++)
            {
            try {
                server.ping ();
                LoggingFW.log (10000,  this, StringDecoder.decode("")); // hard coded
                connected = true;
                break;
                } catch (Exception e) {
                err = e.getMessage();
                try {
                    // An interrupt only cuts one wait short; the loop keeps retrying.
                    Thread.sleep (2000);
                    } catch (InterruptedException ie) {}
                }
            }
        
        // Only the message of the last failed ping is kept and logged.
        if (!connected)
            LoggingFW.log (40000,  this, StringDecoder.decode("") + err); // hard coded

        return connected;
        }
}
