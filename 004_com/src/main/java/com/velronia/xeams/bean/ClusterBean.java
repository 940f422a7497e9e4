package com.velronia.xeams.bean;

public class ClusterBean {

	private int index;
	private String url;
	private int staus;
	
	public String getUrl() {
		return url;
	}
	public void setStaus(int staus) {
		this.staus = staus;
	}
	public int getIndex() {
		return index;
	}
	public int getStaus() {
		return staus;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public void setIndex(int index) {
		this.index = index;
	}
}
