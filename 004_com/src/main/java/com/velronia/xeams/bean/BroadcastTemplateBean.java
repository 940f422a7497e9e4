/*
 * Pairs a template index with its title; both are set by the constructor and can be changed later
 * through the setters.
 */
package com.velronia.xeams.bean;

public class BroadcastTemplateBean {

	private int index;
	private String title;
	
	public int getIndex() {
		return index;
	}
	
	public String getTitle() {
		return title;
	}
	
	
	public BroadcastTemplateBean( int index, String title ) {
		super();
		this.index = index;
		this.title = title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setIndex( int index ) {
		this.index = index;
	}
	
	
}
