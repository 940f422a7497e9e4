package com.velronia.sradef.installer;

public interface ArticleEntry {

	/**
	 * IDs are boxed Integers, so unlike getLastModified they can return null.
	 */
	public Integer getID();

	public Integer getCATID();

	public long getLastModified();

	public String getAnchorString(String append, String target);

	public String getShortNameUrl();

	/**
	 * Returns the category name associated with the article.
	 */
	public String getCATDESC();

	public String getSUBJECT();

}
