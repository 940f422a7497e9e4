/*
 * Read-only view of a language filter entry: a language, a percentage and a score.
 */
package com.velronia.xeams.bean;

public interface LanguageFilterBean {

	public abstract int getScore();
	public abstract String getLanguage();
	public abstract int getPercentage();

}
