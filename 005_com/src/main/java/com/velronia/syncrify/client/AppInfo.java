package com.velronia.syncrify.client;

public class AppInfo {

	private int count;
	
	private AppInfo() {
	}

	private static AppInfo instance = null;
	
	
	public void setCount(int count) {
		this.count = count;
	}
	
	public static AppInfo getInstance() {
		if (instance == null) {
			instance = new AppInfo();
		}
		return instance;
	}

	/**
	 * @return formatted count. An empty string if the count is not greater than 0
	 */
	public String formatCount() {
		return count > 0 ? unnamed.F.c("")+count+unnamed.F.c("") : "";
	}
	
}
