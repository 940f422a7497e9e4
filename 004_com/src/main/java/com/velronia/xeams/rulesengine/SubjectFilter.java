/*
 * Subject-type content filter rule: getFilterType reports 4 and getTypeLabel "subject"; clone
 * creates an empty instance and fills it through the inherited copyFrom.
 */
package com.velronia.xeams.rulesengine;

public class SubjectFilter extends ContentFilterRule{

	public int getFilterType() {
		return 4;
	}
	
	public SubjectFilter(String text, int score, int filtermode){
		super(text, score, filtermode);
	}	

    public SubjectFilter(String text, int score){
    	super(text, score);
    }
    
	public SubjectFilter() {
		super();
	}
    
    public Object clone(){
    	SubjectFilter filter = new SubjectFilter();
    	filter.copyFrom(this);
    	return filter;
    }
    
    public String getTypeLabel(){
    	return "subject";
    }
}
