/*
 * A read-only view of one content entry: its id, category, subject, last-modified time and
 * link-building helpers.
 */
package com.velronia.sradef.interfaces;

public interface ContentItem {
	public Integer getID();
	
	public Integer getCATID();
	
	public String getCATDESC();
	
	public String getSUBJECT();
	
	public long getLastModified();
	
    public String getShortNameUrl();
	
	public String getAnchorString(String id, String customUri);
}
