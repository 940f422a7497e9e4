package com.velronia.syncrify.bean;

import com.velronia.commons.filecloud.Provider;
import com.velronia.syncrify.cloud.CloudManager;

import unnamed.StringDecoder;

public class CloudProviderBean {
	public CloudProviderBean() {
		// Use setter methods to initialize
	}
	private String friendlyName;
	
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	
	private String providerName;
	public void setProviderName(String providerName) {
		this.providerName = providerName;
	}
	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}
	
	public String getFriendlyName() {
		return this.friendlyName;
	}
	// This will hold values Failed, Unverified or Verified
	private int status; 
	
	/**
	 * Constructor
	 * 
	 */
	public CloudProviderBean(Provider provider) {
		this.friendlyName	= provider.getFriendlyName();
		this.providerName 	= CloudManager.getInstance().friendlyNameFor(provider);

		// Get minutes.
		long verifyThresholdMinutes = Long.parseLong(System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode("")));
		
		if ( provider.getTestResult() == Provider.ProviderTestResult.failed) {
			// There is a problem with this cloud provider
			this.status = 2;
		} else if ( provider.getTestResult() == Provider.ProviderTestResult.passed ) {
			// This cloud is okay
			if ( provider.getLastTested() > (System.currentTimeMillis() - 1000 * 60 * verifyThresholdMinutes)) {
				// Good
				this.status = 1;
			} else {
				// Last successful test is too old
				this.status = 0;
			}
		} else {
			// Not verified
			this.status = 0;
		}
		this.usageCount = CloudManager.getInstance().getShareStatus(this.friendlyName);
	}

	private int usageCount;
	public void setUsageCount(int usageCount) {
		this.usageCount = usageCount;
	}

	public String getProviderName() {
		return providerName;
	}

	public int getUsageCount() {
		return usageCount;
	}
}
