package com.velronia.commons.filecloud;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

@SuppressWarnings("rawtypes")
public class FileCloudFactory {

	private static FileCloudFactory instance = null ;
	private Providers providers ;

	private static final String EMPTY = "" ;
	 

	public static FileCloudFactory getInstance(  ) {
		if( instance == null ) {
			instance = new FileCloudFactory() ;
		}
		return instance ;
	}
	
	/**
	 * Instantiates the provider class. When a jar file path is given, the class is loaded
	 * from that jar; otherwise from the current class path.
	 *
	 * @param   className Name of the provider class
	 * @param   path Path of the jar file containing the class; may be null or empty
	 * @return  the new provider, or null if it could not be created
	 */
	private FileCloudServiceProvider createProvider(String className, String path) {

		FileCloudServiceProvider client ;
		try {
			if( path == null || path.isEmpty() ) {
				Class<?> classPtr = Class.forName(className) ;
				Object obj = classPtr.newInstance() ;
				client = (FileCloudServiceProvider) obj ;
			}
			else {
				Class<?> classPtr = CloudJarLoader.getInstance().loadClass(className) ;
				Object obj = classPtr.newInstance() ;
				client = (FileCloudServiceProvider) obj ;
			}
			LoggingFW.log(10000, EMPTY, StringDecoder.decode("")) ;
		}
		catch(ClassNotFoundException ex) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + className + StringDecoder.decode("") + ex.getMessage()) ;
			return null ;
		}
		catch(InstantiationException ex) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage()) ;
			return null ;
		}
		catch(IllegalAccessException ex) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage()) ;
			return null ;
		}
		return client ;
	}



	/**
	 * Creates the service provider with the given friendly name, applies its configuration
	 * and validates its connection.
	 * @param provider friendly name of the provider
	 * @return the configured provider, or null if it could not be created
	 * @throws FileCloudException if the provider is not configured or the connection fails
	 */
	public FileCloudServiceProvider createServiceProvider(String provider) throws FileCloudException {

		List<String> list = getAvailableProviders();

		if( list.contains(provider) == false) {
			throw new FileCloudException(provider + StringDecoder.decode(""), ErrorCodes.INVALID_PROVIDER) ;
		}

		Provider pro = getProvider(provider) ;
		if( pro == null) {
			return null ;
		}

		FileCloudServiceProvider client = createProvider(pro.getProviderClassName(), pro.getJarFilePath()) ;
		if( client == null ) {
			pro.setTestResult(Provider.ProviderTestResult.failed) ;
			return null ;
		}
		File providersFolder = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		
		if( providersFolder.exists()) {

          try {
        	  
            // Preload the classes listed in the file with the provider's class loader
            List<String> classes = FileUtil.readLines(providersFolder, true) ;
            ClassLoader loader = client.getClass().getClassLoader() ;
            
			for(String str : classes) {
				try {
		 		    Class<?> c = Class.forName(str, true, loader) ;
				    LoggingFW.log(20000, this, StringDecoder.decode("") + c.getName ()) ;
				} catch (Throwable e) {
					LoggingFW.log(30000, this, StringDecoder.decode("") + str + StringDecoder.decode("")) ;
				}
			}
          }
          catch(Throwable e) {
        	  LoggingFW.log(30000, this, EMPTY) ;
          }
	    }
		
		client.setConfiguration(pro.getConfigParams()) ;
		pro.setTestResult(Provider.ProviderTestResult.failed) ;
		client.validateConnection() ;
		pro.setTestResult(Provider.ProviderTestResult.passed) ;

		return client ;
	}

	/**
	 * Delete the specified provider from internal list. A false value only indicates that it was not
	 * found in the list of providers.
	 * @param friendly friendly name of the provider
	 * @return true if the provider was found in the internal list and removed; false otherwise
	 */
	public boolean deleteProvider(String friendly) {
		for(int i=0; i < providers.getProviders().size(); i++ ) {
			if( providers.getProviders().get(i).getFriendlyName().equals(friendly) ) {
				providers.getProviders().remove(i) ;
				return true ;
			}
		}
		return false ;
	}

	public void addUpdateProvider(Provider provider) {
	  providers.addUpdateProviders(provider) ;
	  providers.save() ;
	}

	public List<String> getAvailableProviders() {
		List<String> list =  new ArrayList<String>() ;
		for(Provider p : providers.getProviders() ) {
			list.add(p.getFriendlyName()) ;
		}
		return list ;
	}

	public Provider getProvider(String friendlyName) {
		for(Provider p : providers.getProviders() ) {
			if( p.getFriendlyName().equals(friendlyName) ) {
				return p ;
			}
		}
		return null ;
	}

	private FileCloudFactory() {
		providers = new Providers() ;
	}
}
