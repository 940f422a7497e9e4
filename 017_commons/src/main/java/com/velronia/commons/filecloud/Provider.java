/*
 * Holds one registered cloud provider: its friendly name, an optional jar path, the implementation
 * class name, its configuration parameters and the result and time of its last test. Providers
 * fills and persists it, using the three name constants as XML element names. FileCloudFactory
 * reads it to load and configure the implementation.
 */
package com.velronia.commons.filecloud;

import com.velronia.commons.util.config.ConfigParameter;

import java.util.ArrayList;
import java.util.List;

public class Provider {
	public static final String FRIENDLY_NAME = "friendlyName";
	public static final String JAR_FILE_PATH = "jarFilePath";
	public static final String PROVIDER_CLASS_NAME = "providerClassName";
	
	public enum ProviderTestResult {
		notTested, passed, failed
	}

	private String friendlyName;
	private String jarFilePath;
	private String providerClassName;
	private List<ConfigParameter> configParams;
	private long lastTested;
	private ProviderTestResult testResult;

	/**
	 * Returns true when a new parameter is appended and false when an existing one with the same
	 * exact name has its value replaced; on update, the existing encrypted flag is left as it was.
	 */
	public boolean addConfigParam(String name, String value, boolean encrypted) {
		// The list is created lazily, so a provider with no parameters can still accept one.
		if (configParams == null) {
			configParams = new ArrayList<ConfigParameter>();
		}

		for (ConfigParameter oneParam : configParams) {
			if (oneParam.getName().equals(name)) {
				// Update
				oneParam.setValue(value);
				return false;
			}
		}

		// Not found, add a new one
		configParams.add(new ConfigParameter(name, value, encrypted));
		return true;
	}

	/**
	 * Null until setConfigParams or addConfigParam is called; the list is returned directly, so
	 * changes to it affect this provider.
	 */
	public List<ConfigParameter> getConfigParams() {
		return configParams;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public String getJarFilePath() {
		return jarFilePath;
	}

	public long getLastTested() {
		return lastTested;
	}

	public String getProviderClassName() {
		return providerClassName;
	}
	
	public ProviderTestResult getTestResult() {
		return testResult;
	}

	public void setConfigParams(List<ConfigParameter> configParams) {
		this.configParams = configParams;
	}

	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	public void setJarFilePath(String jarFilePath) {
		this.jarFilePath = jarFilePath;
	}

	public void setLastTested(long lastTested) {
		this.lastTested = lastTested;
	}

	public void setProviderClassName(String providerClassName) {
		this.providerClassName = providerClassName;
	}

	/**
	 * Every result also stamps lastTested with the current time in milliseconds.
	 */
	public void setTestResult(ProviderTestResult testResult) {
		lastTested = System.currentTimeMillis();
		this.testResult = testResult;
	}
}
