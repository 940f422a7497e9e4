/*
 * Reads a properties file and supplies its entries to the inherited service-installer steps:
 * service name, description, executable name, log path, JVM options and a loader class path built
 * from a directory listing. main creates an instance, loads the properties and then picks install,
 * uninstall or printing of either command line from its first argument. Every getter reads the
 * properties field, so loadProperties must run before any of them or they fail with a
 * NullPointerException. setMaxMemory reloads the file on its own and rewrites it in place.
 */
package com.velronia.xeams.server;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.ServiceInstaller;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import unnamed.StringDecoder;

/**
 * Installs and uninstalls the server as a service.
 */
public class ServerServiceInstaller extends ServiceInstaller{

	private Properties properties;
	
	/**
	 * Joins the absolute paths of the files in the configured directory whose lower-cased names
	 * end with a given suffix, with a separator between entries; e.g. matching files a and b give
	 * "a" + separator + "b". A missing directory or a failed listing prints an error and returns
	 * an empty string.
	 */
	@Override
	protected String getClassPathForLoader() throws VelroniaException {
		File file = null;
		file = new File(properties.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		if( !file.exists()){
			System.err.println( StringDecoder.decode("") + file.getAbsolutePath() + StringDecoder.decode(""));
			return "";
		}
		File[] files = file.listFiles();
		if( files == null){
			System.err.println( StringDecoder.decode(""));
			return "";
		}
		
		StringBuffer sb = new StringBuffer();
		
		for(int i=0; i<files.length; i++){
			if( !files[i].getName().toLowerCase().endsWith( StringDecoder.decode(""))) continue;
  		    String str = files[i].getAbsolutePath();
  		    // The separator is written only before the second and later entries, so there is none
  		    // at the start or end.
  		    if( sb.length() == 0){
  		    	sb.append( str );
  		    } else {
  		    	sb.append( StringDecoder.decode("")).append( str );
  		    }
  		}
		return sb.toString();
	}

	@Override
	protected String getStartClass() {
		return TGlob.EMPTY_STRING;
	}

	@Override
	protected String getStopClass() {
		return TGlob.EMPTY_STRING;
	}

	/**
	 * If the config file exists, only the first property whose value starts with a given prefix is
	 * replaced with that prefix plus the size, and the file is rewritten; if no value matches,
	 * nothing is written. A write failure is only logged, so this branch returns true either way.
	 */
	public boolean setMaxMemory(int memoryInMB) {
		File file = configFile();
	 	if( file.exists() ){
	 		loadProperties();
	 		for(Enumeration<?> e = properties.keys(); e.hasMoreElements(); ){
                String key = e.nextElement().toString();
                String value = properties.getProperty( key );
                if( value != null && value.startsWith( StringDecoder.decode(""))){
                	properties.setProperty( key, StringDecoder.decode("") + memoryInMB + "");
                	
                	// Now save the file
                	try {
			                FileOutputStream fos = new FileOutputStream( file );
			                properties.store( fos, "");
			                fos.close();
					} catch (IOException e1) {
						LoggingFW.log(40000, ServerServiceInstaller.this, StringDecoder.decode("") + file + StringDecoder.decode("") + e1);
					}
                	// Stops after the first match, because changing the table while iterating over
                	// its keys is not needed once the file is saved.
                	break;
                }
                
            }
	 	} else {
	 		// Properties file does not exist, so create it
	 		return TGlob.saveToFile(file, StringDecoder.decode("") + memoryInMB + StringDecoder.decode(""));
	 	}
	 	return true;
	}
	
	@Override
	protected String buildOptionsString(String optionsStr) {
		// Passes the loaded properties to the inherited two-argument overload.
		return buildOptionsString(optionsStr, properties);
	}

	@Override
	protected void ensureJARFileExists() {
		// Not applicable for this implementation
	}

	@Override
	protected String getServiceExeFileName() {
		String str = properties.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		return str;
	}

	@Override
	protected String getServiceName() {
		return properties.getProperty(StringDecoder.decode(""), "");
	}

	@Override
	protected String getServiceDescription() {
		return properties.getProperty(StringDecoder.decode(""), "");
	}
	
	/**
	 * Always replaces the field with a new Properties before reading, so a missing or unreadable
	 * file leaves it empty rather than null and the getters fall back to their defaults.
	 */
	private void loadProperties(){
		properties = new Properties();
		File file = configFile();
	 	if( !file.exists() ){
	 		return;
	 	}
	 	
	 	try{
	 		FileReader fin = new FileReader(file);
			properties.load( fin );
			fin.close();
		} catch( IOException ioe){
			System.err.println( ioe.getMessage() );
		}
	}
	
	private File configFile(){
		return new File(TGlob.EMPTY_STRING, StringDecoder.decode(""));
	}
	
	@Override
	protected String getLogPath(){
		return (new File( properties.getProperty(StringDecoder.decode(""), StringDecoder.decode(""))).getAbsolutePath());
	}
	
	/**
	 * No argument prints a message and returns before any properties are loaded. An unknown
	 * command does nothing, and any Throwable from the chosen action is caught and only its
	 * message is printed.
	 */
	public static void main(String[] args) {
		if( args.length == 0){
			// No command given: only print a message
			System.out.println( StringDecoder.decode(""));
			return;
		}
		ServerServiceInstaller si = new ServerServiceInstaller();
		si.loadProperties();
		
		try{
			if( args[0].equalsIgnoreCase( StringDecoder.decode(""))) {
				si.installService(true);
			} else if( args[0].equalsIgnoreCase( StringDecoder.decode("")) ){
				si.uninstallService();
			} else if( args[0].equalsIgnoreCase( StringDecoder.decode("")) ){
				StringBuffer sb = new StringBuffer();
				si.buildCommandLineForInstall( sb, " ");
				System.out.println(sb.toString() );
			} else if( args[0].equalsIgnoreCase( StringDecoder.decode("")) ){
				StringBuffer sb = new StringBuffer();
				si.buildCommandLineForUninstall( sb, " ");
				System.out.println(sb.toString() );
			}
		} catch(Throwable t){
			System.err.println( StringDecoder.decode("") + t.getMessage() );
		}
	}

}
