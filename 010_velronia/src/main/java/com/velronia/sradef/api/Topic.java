/*
 * Declares read access to a listed item: id, subject, category, modification time and link text.
 */
package com.velronia.sradef.api;

public interface Topic {
	
	public long getLastModified();
	
	public String getSUBJECT();
	
	public Integer getID();
	
	public String getCATDESC();
	
	public String getAnchorString(String root, String url);
	
	public String getShortNameUrl();
	
	public Integer getCATID();

}
