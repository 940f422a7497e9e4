/*
 * Body-type content filter rule: getFilterType reports 1 and getTypeLabel "body", and a
 * preProcessor flag is added to the inherited rule state. clone and copyFrom carry the flag along
 * with the superclass fields, and isSameFilter also requires the flag to match.
 */
package com.velronia.xeams.rulesengine;

import com.velronia.xeams.bean.BodyFilterBean;

public class BodyFilter extends ContentFilterRule implements BodyFilterBean{
	
	// If this flag is true, then this filter is a pre-processor filter
	private boolean preProcessor = false;
	
	public void setPreProcessor(boolean b){
		preProcessor = b;
	}
	
	/**
	 * Empty constructor, used by clone
	 */
	public BodyFilter() {
		super();
	}

	public int getFilterType() {
		return 1;
	}
	
	public BodyFilter(String text, int score, int filtermode){
		super(text, score, filtermode);
	}	

	/**
	 * True only when obj is a BodyFilter, the inherited equals accepts it, and both preProcessor
	 * flags match.
	 */
	public boolean isSameFilter(Object obj){
		if ( obj instanceof BodyFilter){
			if (super.equals(obj)){
				if ( (((BodyFilter) obj).preProcessor) == preProcessor ){
					return true;
				}else{
					return false;
				}
			}
		}
		return false;
	}
	
	public boolean isPreProcessor(){
		return preProcessor;
	}
    
    public BodyFilter(String text, int score){
    	super(text, score);
    }

    public Object clone(){
    	BodyFilter filter = new BodyFilter();
    	filter.copyFrom(this);
    	return filter;
    }

    public void copyFrom(ContentFilterRule in){
    	// A source of another ContentFilterRule type leaves this flag unchanged; the shared fields
    	// are copied either way.
    	if ( in instanceof BodyFilter ){
    		this.preProcessor = ((BodyFilter) in).isPreProcessor();
    	}
    	super.copyFrom(in);
    }
    public String getTypeLabel(){
    	return "body";
    }
}
