/*
 * Declares article getters: integer ID and category ID, subject and category text, a long
 * last-modified value, and an anchor string taking a suffix and target.
 */
package com.velronia.sradef.api;

public interface Article {

	public Integer getID();

	public String getSUBJECT();

	public String getCATDESC();

	public String getShortNameUrl();

	public Integer getCATID();

	public long getLastModified();

	public String getAnchorString(String suffix, String target);
}
