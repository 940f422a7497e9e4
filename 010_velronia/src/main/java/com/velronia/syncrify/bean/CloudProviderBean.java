/*
 * CloudProviderBean holds one row for a cloud provider view: the display name, the provider's own
 * friendly name, a numeric health status and a usage count. The Provider constructor fills every
 * field at once from the provider and from CloudManager lookups. The setters and no-argument
 * constructor allow a row to be filled by hand.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.filecloud.Provider;
import com.velronia.syncrify.cloud.CloudManager;

import unnamed.StringDecoder;

/**
 * Used within the context of Viewing Cloud Providers; maintains name of provider, its status and usage count
 * 
 */
public class CloudProviderBean {
	
	private String providerName;
	private int status;
	private String friendlyName;
	private int usageCount;
	

	public void setUsageCount(int usageCount) {
		this.usageCount = usageCount;
	}

	public void setProviderName(String providerName) {
		this.providerName = providerName;
	}


	public String getFriendlyName() {
		return friendlyName;
	}
	
	
	public CloudProviderBean() {
	}

	
	public int getStatus() {
		return status;
	}
	
	
	public int getUsageCount() {
		return usageCount;
	}

	
	public String getProviderName() {
		return providerName;
	}
	
	public CloudProviderBean(Provider provider) {
		
		this.friendlyName = provider.getFriendlyName();
		
		// The display name comes from CloudManager, while friendlyName is the provider's own name
		// and is also the key for the usage lookup below.
		this.providerName = CloudManager.getInstance().getProviderDisplayName(provider);
		
		// The poll interval in minutes comes from a system property. A value that is not a whole
		// number makes Long.parseLong, and so this constructor, throw NumberFormatException.
		String strPollCount = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		long pollCount = Long.parseLong(strPollCount);
		
		// Status codes are 2 for a failed test, 1 for a passed test within the last pollCount
		// minutes, and 0 otherwise. For example, with pollCount 10, a pass counts only if
		// lastTested is later than now minus 600,000 ms.
		if (provider.getTestResult() == Provider.ProviderTestResult.failed) {
			this.status = 2;	
		} else if (provider.getTestResult() == Provider.ProviderTestResult.passed 
				&& provider.getLastTested() > System.currentTimeMillis() - pollCount * 60 * 1000) {
			// Passed and recently tested
			this.status = 1;
		} else { 
			// Unknown;
			this.status = 0;
		}
		// Usage count is whatever CloudManager.getJobStatus reports for this friendly name.
		this.usageCount = CloudManager.getInstance().getJobStatus(friendlyName);
	}

	
	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}


	public void setStatus(int status) {
		this.status = status;
	}	

}
