package com.velronia.commons.util.net;

import java.util.ArrayList;
import java.util.List;

public class NameList { // this is a datatype for storage purpose
	
	private String name;
	private String description;
	private String title;
	
	private List<String> lst;
	
	public String getTitle() {
		return title;
	}
	
	public void addLine(String s) {
		lst.add(s);
	}
	
	
	public NameList(String name) {
		this.name = name;
		this.title = null;
		lst = new ArrayList<String>(10);
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public List<String> getLines() {
		if(lst.size() == 0) {
			return null;
		}

		return lst;
	}
	
	public String getName() {
		return name;
	}
	
	public String toString() {
		return name;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getDescription() {
		return description;
	}
}
