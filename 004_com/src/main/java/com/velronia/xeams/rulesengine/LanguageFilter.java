package com.velronia.xeams.rulesengine;

import com.velronia.xeams.bean.LanguageFilterBean;

/**
 * This is the data object class used by the language polices
 * to expose language filtering on SPAM.
 *
 */
public class LanguageFilter implements LanguageFilterBean   {
	private int score;
	private String language;
	private int percentage;
	public LanguageFilter() {
	}
	
	
	
	public void setScore(int s) {
		score = s;
	}
	
	
	@Override
	public String getLanguage() {
		return language;
	}
	
	
	@Override
	public int getScore() {
		return score;
	}
	
	
	
	public void setLanguage(String l) {
		language = l;
	}
	
	public void setPercentage(int p) {
		percentage = p;
	}
	
	
	@Override
	public int getPercentage() {
		return percentage;
	}


}
