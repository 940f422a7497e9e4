package com.velronia.sradef;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.NetworkUtil;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.PropertyStore;
import com.velronia.commons.util.fileio.FileInspector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.DerbyServerManager;
import com.velronia.sradef.menu.MediaItem;
import com.velronia.sradef.filter.SynCsrfPreventionFilter;
import com.velronia.sradef.servlet.helper.RequestDispatcher2;
import com.velronia.sradef.template.TemplateManager;
import com.velronia.sradef.util.ShutdownManager;
import com.velronia.sradef.util.SchemaInitializer;
import com.velronia.sradef.util.SslCertStore;
import com.velronia.sradef.util.PatchInstaller;
import com.velronia.server.PluginDescriptor;
import com.velronia.server.EmbeddedServer;
import com.velronia.server.ServerInfo2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;

import unnamed.StringDecoder;

/**
 * This is the root class in this product. This class is responsible for the following:
 * <ul>
 * <li>Read system properties from the PropertyStore and initialize the system with these properties.
 * <li>Register the shutdown hook.
 * <li>Embed the Tomcat application server and start it. 
 * </ul>
 */
public class BootLoader {
	private static final String EMPTY = "";
	private PluginDescriptor tcConfig; 
	private static BootLoader instance = null; 	
	private EmbeddedServer tomcat;
	
	/**
	 * Sets the configuration for Tomcat.
	 * 
	 * @param tcConfig the new configuration
	 */
	public void setTCConfig(PluginDescriptor tcConfig) {
		this.tcConfig = tcConfig;
	}
	
	private PluginDescriptor createTcConfig() {
		PluginDescriptor tcConfig = new PluginDescriptor() {
			
			@Override
			public String getName() {
				return new File(StaticConfig.getInstance().getWebRootDir(true) + StringDecoder.decode("")).getAbsolutePath(); //$NON-NLS-1$
			}
			
			@Override
			public String getContextPath() {
				return StaticConfig.getInstance().getValveClassName();
			}

			@Override
			public List<ServerInfo2> getListeners() {
				List<ServerInfo2> l = new ArrayList<ServerInfo2>();
				l.add(new ServerInfo2() {
					
					@Override
					public String getServerVersion() {
						return System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
					}
					
					@Override
					public String getServerPath() {
						return System.getProperty(StringDecoder.decode(""), EMPTY); //$NON-NLS-1$
					}
					
					@Override
					public String getServerName() {
						return System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
					}
					
					@Override
					public String getServerId() {
						return null;
					}
					
					@Override
					public String getServerLabel() {
						return System.getProperty(StringDecoder.decode(""), EMPTY); //$NON-NLS-1$
					}
				});
				SslCertStore.getInstance().copyCertificatesTo(l);
				
				return l;
			}
			
			@Override
			public int getOrder() {
				if (AppConfig.getInstance().getBooleanValue(StringDecoder.decode(""))) { //$NON-NLS-1$
					return AppConfig.getInstance().getIntValue(StringDecoder.decode(""), 6061); //$NON-NLS-1$
				}
				return 0;
			}
			
			@Override
			public boolean isEnabled() {
				return AppConfig.getInstance().getBooleanValue(StringDecoder.decode("")); //$NON-NLS-1$
			}
			
			@Override
			public Filter getFilter() {
				return new SynCsrfPreventionFilter();
			}
			
			@Override
			public int getPort() {
				return AppConfig.getInstance().getIntValue(StringDecoder.decode(""), 53222); //$NON-NLS-1$
			}
		};
		return tcConfig;
	}
	
	public BootLoader() {
	    ShutdownManager.getInstance();
	}

	private PluginDescriptor getTcConfig() {
		if (tcConfig == null) {
			tcConfig = createTcConfig();
		}
		return tcConfig;
	}
			
	/**
	 * Tries to start tomcat.  This method will give it a few tries before giving up.
	 *
	 * @return true if successful.
	 */
	public boolean startTomcat() {
		boolean successful = false;
		for (int index=0; index<5; index++) {
			successful = tryStartTomcat();
			
			if (!successful) {
				LoggingFW.log(30000, this, StringDecoder.decode("")); //$NON-NLS-1$
								
				// Wait 5 seconds before trying again
				try {
					Thread.sleep(5000);
				} catch (InterruptedException ignore) {}
			} else {
				break;
			}
		}		
		
		if (!successful) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + //$NON-NLS-1$
							AppConfig.getInstance().getStringValue(EMPTY));
		}
		return successful;
	}

	/**
	 * Run the run() method of all objects marked as "startup objects" in static configuration,
	 * then apply the initial settings.
	 */
	private void runStartupObjects() {
		List<Runnable> startupObjects = StaticConfig.getInstance().getAllStartupObjects();
		for (int index=0; index<startupObjects.size(); index++) {
			startupObjects.get(index).run();
		}
		
		applyInitialSettings();
	}
	
	/**
	 * Stops Tomcat and starts it again after waiting for the given number of milliseconds.
	 *  
	 * @param lWaitMillisecon	long number indicating how many millisecond to wait in between the two operations.
	 * @return	<code>true</code> if successful.
	 */
	public boolean restartTomcat( long lWaitMillisecon ) {
		try {
			tomcat.stopServer();
			LoggingFW.log(20000, this, StringDecoder.decode("")); //$NON-NLS-1$
			
			try {
				Thread.sleep(lWaitMillisecon);
			} catch (InterruptedException ignore) {
				// ignore
			}
			
			return startTomcat();
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return true;
	}

	private boolean tryStartTomcat() {
		int p1 = AppConfig.getInstance().getIntValue( "", 0 );
		int p2 = AppConfig.getInstance().getIntValue( "", 0 );
		int p3 = AppConfig.getInstance().getIntValue( "", 0 );
		
		// No port configured: fall back to the port given as a system property
		if ( p1 <=0 && p2 <= 0 && p3 <= 0 && System.getProperty(StringDecoder.decode("")) != null ) { //$NON-NLS-1$
			p1 = FileUtil.toInt(System.getProperty(StringDecoder.decode("")), 0); //$NON-NLS-1$
		}
		
		String ports = StringDecoder.decode(""); //$NON-NLS-1$
		if ( p1 > 0 && p2 > 0 ) {
			ports = p1+StringDecoder.decode("")+p2; //$NON-NLS-1$
		} else if ( p2 > 0 ) {
			ports = p2+EMPTY;
		} else if ( p1 > 0 ) {
			ports = p1+EMPTY;
		}
		LoggingFW.log(20000, this, StringDecoder.decode("")+ports); //$NON-NLS-1$
		
		tomcat = new EmbeddedServer(getTcConfig());		
		String baseDir = StaticConfig.getInstance().getWebRootDir(true);
		LoggingFW.log(10000, this, StringDecoder.decode("")+baseDir); //$NON-NLS-1$	
		tomcat.setBaseDir( baseDir );
		try {
			String s = AppConfig.getInstance().getStringValue("", "");
			if ( s != null && s.trim().length() > 0 ) {
				if ( !NetworkUtil.isLocalHost( s )) {
					s = EMPTY;
					LoggingFW.log( 30000, this, "" );
				}
			}
			if ( p1 <= 0 && p2 <= 0 && p3 <= 0 && System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				s = EMPTY;
			}
			tomcat.startServer( s, p1, p2, p3 );
		} catch (VelroniaException e) {
			return false;
		}				

		return true;
	}
	
	/**
	 * Launch the servlet container only.
	 */
    public static void justTc(String[] args) {
        instance = new BootLoader(true);
        RequestDispatcher2.getInstance();
        instance.runStartupObjects();
        
        if (!instance.startTomcat()) {
			if ( System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				LoggingFW.log(50000, EMPTY, StringDecoder.decode("")); //$NON-NLS-1$
				System.exit(1);
			}
		}       
    }
    
	/**
	 * Stop Tomcat.
	 */
	public void stopTomcat() {
		if (tomcat != null) {
			try {
				tomcat.stopServer();
			} catch (Throwable e) {
				LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage()); //$NON-NLS-1$
			}
		}
	}
	
	/**
	 * Get an instance of the BootLoader.
	 * 
	 * @return BootLoader reference.
	 */
	public static BootLoader getInstance() {
	    if (instance == null) {
	        instance = new BootLoader();
	    }
	    return instance;
	}
	
	/**
	 * Load System properties.
	 */
	protected static void loadSystemProperties() {
		PropertyStore store = new PropertyStore();
		store.load();
	}

	/**
	 * Register the shutdown hook. The actual shutdown method
	 * is the anonymous runnable below. 
	 */
	private void registerShutdownHook() {

	    Runnable stuffToDoOnExit = new Runnable() {

			@Override
			public void run() {
			    try {
			        List<Runnable> cleanupObjects = StaticConfig.getInstance().getAllCleanupObjects();
			        for (int index=0; index<cleanupObjects.size(); index++) {
			            cleanupObjects.get(index).run(); // calling run instead of start
			        }
			        
			        // Run remaining tasks in the TaskScheduler
			        TaskScheduler.getInstance().runTasks(true);
			        
			        stopTomcat();
			        
			    } catch (Exception e) {
			        System.out.println(StringDecoder.decode("")+e.getMessage()); //$NON-NLS-1$
			    }
				
				LoggingFW.terminate();
				
				if ( PatchInstaller.failed ) {
					PatchInstaller.launchInstaller();
				}
			}
	    	
	    };
	    LoggingFW.log(10000, this, StringDecoder.decode("")); //$NON-NLS-1$
	    Thread shutdownHook = new Thread (stuffToDoOnExit);	    
		Runtime.getRuntime().addShutdownHook(shutdownHook);		
		LoggingFW.log(10000, this, StringDecoder.decode("")); //$NON-NLS-1$
	}

	/**
	 * Copy the content of data folder if any.
	 */
	private static void copyDataFolder() {
		String path = StaticConfig.getInstance().getDataFolder();
		if ( !path.isEmpty() ) {
			File pathFile = new File(path);
			if ( !pathFile.exists() ) {
				pathFile.mkdirs();
			}
			
			if ( pathFile.exists() ) {
		    	File srcDataFolder = new File(StringDecoder.decode("")); //$NON-NLS-1$
		    	if ( srcDataFolder.isDirectory() && srcDataFolder.exists() ) {
		    		File destDataFolder = new File(path, StringDecoder.decode("")); //$NON-NLS-1$
		    		if ( !destDataFolder.exists() ) {
		    			destDataFolder.mkdirs();
		    		}
		    		
		    		try {
						int numCopied = FileUtil.copyDirectory(srcDataFolder, destDataFolder, null, false);
						if ( numCopied != 0 ) {
							LoggingFW.log( 20000, EMPTY, numCopied+StringDecoder.decode("")+destDataFolder.getAbsolutePath() ); //$NON-NLS-1$
						}
					} catch (IOException e) {
						LoggingFW.log( 40000, EMPTY, StringDecoder.decode("")+destDataFolder.getAbsolutePath()+StringDecoder.decode("")+e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
					}
		    	}			
			} else {
				LoggingFW.log( 30000, EMPTY, StringDecoder.decode("")+path ); //$NON-NLS-1$
			}
		}
	}
	
    /**
     * Copies required files and folders. Purpose of this method is to create required files and folders before the database
     * is started.
     */
    private static void copyDefaultFiles() {
		if ( System.getProperty(StringDecoder.decode("")) != null && //$NON-NLS-1$
		System.getProperty(StringDecoder.decode("")) != null) { //$NON-NLS-1$
		    // Copy over the required files if they don't exist yet
			File root = new File(System.getProperty(StringDecoder.decode(""))); //$NON-NLS-1$
			File src = new File(root, StringDecoder.decode("")); //$NON-NLS-1$
			File dest = new File(root, StringDecoder.decode(""));    //$NON-NLS-1$
			File errDir = new File(root, StringDecoder.decode(""));    //$NON-NLS-1$
			File dataDir = new File(StringDecoder.decode(""));    //$NON-NLS-1$
			FileInspector fileInspector;
			if ( !dest.exists() ) {
				fileInspector = FileInspector.createFileSystem();
				if ( !fileInspector.copy(dest, src )) {
				    System.out.println( StringDecoder.decode("")+dest); //$NON-NLS-1$
				}
			}
			
			if ( !dataDir.exists() ) {
				dataDir.mkdirs();
			}
			
			if ( !errDir.exists() ) {
				fileInspector = FileInspector.createFileSystem();
				if ( !fileInspector.copy(errDir, dataDir) ) {
				    System.out.println( StringDecoder.decode("")+errDir); //$NON-NLS-1$
				}
			}
			
		}		
    }
    
	public boolean restartTomcat() {
		return restartTomcat( 10000L );
	}
	
	
	/** 
	 * Starts the application: copies the default files, loads the system properties, starts the database and Tomcat,
	 * initializes the schema and registers the shutdown hook.
	 */
	public static void main(String[] rawArgs) {		
	    copyDefaultFiles();
				
	    // Load system properties
	    loadSystemProperties();

	    // Get an instance of the BootLoader.
	    BootLoader bl = getInstance();      
	    
	    // Start Derby
	    LoggingFW.log(20000, EMPTY, StringDecoder.decode("")); //$NON-NLS-1$
	    DerbyServerManager.getInstance();		
	    LoggingFW.log( 20000, EMPTY, StringDecoder.decode("")+new File(StringDecoder.decode("")).getAbsoluteFile().getParent() ); //$NON-NLS-1$ //$NON-NLS-2$
	    
	    copyDataFolder();
	    
	    // Initialize the dispatcher
        RequestDispatcher2.getInstance();       
	    
		// Initialize all singleton instances
        bl.runStartupObjects();
	    			        
	    // Set up Tomcat
        bl.startTomcat();
                        
         // Initialize the schema
        SchemaInitializer schemaInitializer = new SchemaInitializer();
        try {
            schemaInitializer.initializeSchema();
        } catch ( VelroniaException e ) {
        	LoggingFW.log( 40000, bl, StringDecoder.decode("")+e.getMessage(), e); //$NON-NLS-1$        	
        }
        
		// Register the shutdown hook		
		bl.registerShutdownHook();

		// Initialize the template manager
		if ( StaticConfig.getInstance().isHostBased() ) {
			LoggingFW.log(20000, bl, StringDecoder.decode("")); //$NON-NLS-1$
			TemplateManager.initialize();
		} else {
            LoggingFW.log(20000, bl, StringDecoder.decode("")); //$NON-NLS-1$
		}
		
		System.out.println(StringDecoder.decode("")); //$NON-NLS-1$
	}

	public BootLoader(boolean justTc) {
	}

	
	/**
	 * This method is called upon starting up to apply initial settings if any.
	 */
	private void applyInitialSettings() {
	    try {
            // Only runs when the system property has the expected value
            if (!System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            	return;
            }
            
            String caption = System.getProperty(StringDecoder.decode(""), FileUtil.getDefaultValue(StringDecoder.decode(""))); //$NON-NLS-1$ //$NON-NLS-2$
            int height = FileUtil.toInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")), 2); //$NON-NLS-1$ //$NON-NLS-2$
          
            MediaItem mi = new MediaItem();
            mi.setCaption( caption );
            mi.setHeight( height );
            mi.setLabel( EMPTY );
    		
    		RequestDispatcher2 dispatcher = RequestDispatcher2.getInstance();
    		dispatcher.addMediaItem( mi );
            
        } catch (Throwable e) {
            LoggingFW.log(40000, this, StringDecoder.decode("")+e.getClass().getName()+StringDecoder.decode("")+e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
        }
	}

}
