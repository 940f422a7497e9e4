/*
 * Groups the details reported for one active client: per-profile ping data, its maximum thread
 * count and its temporary path. The setter stores the same list reference it is given, without
 * copying it.
 */
package com.velronia.syncrify.bean;

import java.util.List;

public class ActiveClientDetailBean {
	private List<PingDataForProfile> pingDetailsForProfile;
	private int maxClientThread;
	private String tempPathOnClient;
	

	public void setPingDetailsForProfile(List<PingDataForProfile> pingDetailsForProfile) {
		this.pingDetailsForProfile = pingDetailsForProfile;
	}

	public void setTempPathOnClient(String tempPathOnClient) {
		this.tempPathOnClient = tempPathOnClient;
	}

	public List<PingDataForProfile> getPingDetailsForProfile() {
		return pingDetailsForProfile;
	}

	public int getMaxClientThread() {
		return maxClientThread;
	}

	public String getTempPathOnClient() {
		return tempPathOnClient;
	}

	public void setMaxClientThread(int maxClientThread) {
		this.maxClientThread = maxClientThread;
	};
}
