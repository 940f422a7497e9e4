/*
 * Process-wide registry that turns a provider's friendly name into a loaded, configured and
 * validated FileCloudServiceProvider. The single instance is created on the first getInstance call
 * and builds a Providers object that reads the provider file once; later additions and deletions
 * change that in-memory list. createServiceProvider first checks the name, then loads the
 * implementation class from the classpath or a jar. It can also force extra classes through that
 * class loader, and then applies the stored parameters and validates the connection, recording the
 * outcome on the Provider.
 */
package com.velronia.commons.filecloud;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileCloudFactory {
	private static FileCloudFactory singleton = null;
	private static final String LOG_STR = "FileCloudFactory";
	private Providers availableProviders = new Providers();

	private FileCloudFactory() {

	}

	public static FileCloudFactory getInstance() {
		if (singleton == null) {
			singleton = new FileCloudFactory();
		}
		return singleton;
	}

	/**
	 * Adds or updates the entry and immediately rewrites the whole provider file.
	 */
	public void addUpdateProvider(Provider aProvider) {
		availableProviders.addUpdateProviders(aProvider);
		availableProviders.save();
	}

	/**
	 * Returns the provider registered under the given friendly name, or null if it cannot be loaded.
	 *
	 * Throws INVALID_PROVIDER if the name is not a known provider
	 */
	public FileCloudServiceProvider createServiceProvider(String friendlyName) throws FileCloudException {
		// Names are matched exactly here, while Providers matches them ignoring case when adding
		// or updating.
		if (!getAvailableProviders().contains(friendlyName)) {
			throw new FileCloudException(friendlyName + " is not a valid provider name.", ErrorCodes.INVALID_PROVIDER);
		}

		Provider theProvider = getProvider(friendlyName);
		if (theProvider == null) {
			return null;
		}
		// Each call creates a new instance; when loading fails, the provider is marked failed and
		// null is returned instead of an exception.
		FileCloudServiceProvider dummy = loadProviderFromJarFile(theProvider.getProviderClassName(), theProvider.getJarFilePath());
		if (dummy == null) {
			theProvider.setTestResult(Provider.ProviderTestResult.failed);
			return null;
		}

		//
		// Classes listed in the manual loader file are loaded explicitly through the provider's class loader.
		//
		File manualLoaderFile = new File("config", "ManualLoaders.txt");
		// Each line of config/ManualLoaders.txt, relative to the working directory, names a class.
		// It is initialized through the provider's own loader so classes that exist only in its
		// jar become available. A class that fails is logged and skipped.
		if (manualLoaderFile.exists()) {
			try {
				ClassLoader currentCL = dummy.getClass().getClassLoader();
				List<String> classesToLoad = TGlob.fileToList(manualLoaderFile, true);
				for (String oneClass : classesToLoad) {
					try {
						Class<?> tester = Class.forName(oneClass, true, currentCL);
						LoggingFW.log(20000, this, "Successfully loaded: " + tester.getName());
					} catch (Throwable tt) {
						LoggingFW.log(30000, this, "Unable to load " + oneClass + " while initializing cloud libraries");
					}
				}
			} catch (Throwable t) {
				LoggingFW.log(30000, this, "");
			}
		}

		dummy.setConfiguration(theProvider.getConfigParams());
		// Setting failed before validating means a validation exception leaves failed recorded;
		// passed is set only after validateConnection returns normally.
		theProvider.setTestResult(Provider.ProviderTestResult.failed);
		dummy.validateConnection();
		theProvider.setTestResult(Provider.ProviderTestResult.passed);
		return dummy;
	}

	/**
	 * @return - returns a list of the providers' friendly names
	 */
	public List<String> getAvailableProviders() {
		List<String> answer = new ArrayList<String>();
		for (Provider oneName : availableProviders.getProviders()) {
			answer.add(oneName.getFriendlyName());
		}
		return answer;
	}

	/**
	 * Removes the first exact match from the in-memory list only; the file changes only at the
	 * next save.
	 */
	public boolean deleteProvider(String friendlyName) {
		for (int i = 0; i < availableProviders.getProviders().size(); i++) {
			Provider candidate = availableProviders.getProviders().get(i);
			if (candidate.getFriendlyName().equals(friendlyName)) {
				availableProviders.getProviders().remove(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the provider configured using the friendly name
	 */
	public Provider getProvider(String friendlyName) {
		for (Provider oneProvider : availableProviders.getProviders()) {
			if (oneProvider.getFriendlyName().equals(friendlyName)) {
				return oneProvider;
			}
		}
		return null;
	}

	/**
	 * A null or empty jar path loads from the default classpath, otherwise CloudJarLoader supplies
	 * the class. Both paths need a public no-argument constructor. Class-not-found, instantiation
	 * and access failures are logged and turned into a null return.
	 */
	private FileCloudServiceProvider loadProviderFromJarFile(String providerClassName, String jarFileName) {
		try {
			FileCloudServiceProvider candidate = null;

			// Only load the implementation from a new folder if the jarFileName is specified; otherwise, create the instance
			// using the
			// default CLASSPATH
			if ((jarFileName == null) || (jarFileName.isEmpty())) {
				candidate = (FileCloudServiceProvider) Class.forName(providerClassName).newInstance();
			} else {
				// call new class loader
				Class<FileCloudServiceProvider> driverClass = CloudJarLoader.getInstance().loadClass(providerClassName);
				candidate = (FileCloudServiceProvider) driverClass.newInstance();
			}

			LoggingFW.log(10000, LOG_STR, "New cloud driver registered.");
			return candidate;
		} catch (ClassNotFoundException ce) {
			LoggingFW.log(40000, this, "Unable to locate " + providerClassName + ". " + ce.getMessage());
		} catch (InstantiationException e) {
			LoggingFW.log(40000, this, "Instantiation exception while loading Cloud Provider. " + e.getMessage());
		} catch (IllegalAccessException e) {
			LoggingFW.log(40000, this, "Illegal access exception while loading Cloud Provider. " + e.getMessage());
		}
		return null;
	}

}
