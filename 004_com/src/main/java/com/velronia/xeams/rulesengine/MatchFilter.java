package com.velronia.xeams.rulesengine;

import unnamed.StringDecoder;

public class MatchFilter extends ContentFilterRule {

	public static final int DEFAULT_WEIGHT = 60;

    
    public static final int MODE_ALL = 100;
    public static final int MODE_ANY = 101;
    public static final int MODE_NONE = 102;

    private int mode;

	@Override
	public String getTypeLabel() {
		return "";
	}
    
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void copyFrom(ContentFilterRule src) {
		if (src instanceof MatchFilter) {
			this.mode = ((MatchFilter)src).getMode();
		}
		super.copyFrom(src);
	}
    
    @Override
    public int getFilterType() {
    	return 3;
    }


	/**
	 * 
	 * @param val
	 * @param weight
	 * @param operator
	 */
	public MatchFilter(String val, int weight, int operator) {
		super(val, weight, operator);
	} 

	/**
	 * 
	 * @param val
	 * @param weight
	 */
	public MatchFilter(String val, int weight) {
		super(val, weight);
	} 
    
    /**
     * <p>Intended to be modified by the callers after the object has been
     * instantiated and populated. This method simple instantiates the object
     * with some default values.    
     *     
     */
    public MatchFilter() {
    } 
    
	/**
	 * 
	 * @param modeAllOrAny
	 */
    public void setMode(int modeAllOrAny) {
    	this.mode = modeAllOrAny;
    }
    
    public String getModeLabel() {
    	if (mode==MODE_ALL) return StringDecoder.decode("");
    	if (mode==MODE_ANY) return StringDecoder.decode("");
    	if (mode==MODE_NONE) return StringDecoder.decode("");
    	return StringDecoder.decode("");
    }
    
    /**
     * True if rule is a MatchFilter with the same value and mode.
     */
    public boolean matchesRule(Object rule) {   
    	if (!(rule instanceof MatchFilter)) return false; 
    	if (!super.equals(rule)) return false;
    	if (((MatchFilter)rule).mode != mode) return false;
    	return true;
    }

    /**
     * Returns the mode associated with this filter. Values are:
     * <ul>
     * <li> {@link MatchFilter#MODE_ANY}
     * <li> {@link MatchFilter#MODE_ALL} 
     * <li> {@link MatchFilter#MODE_NONE}
     * </ul>
     */
    public int getMode() {
    	return mode;
    }

    /**
     * <p>Creates a copy of this object.
     * @return a copy of this filter
     */
    @Override
    public Object clone() {
    	MatchFilter clone = new MatchFilter();		
    	clone.copyFrom(this);
		return clone;		
    }   
}
