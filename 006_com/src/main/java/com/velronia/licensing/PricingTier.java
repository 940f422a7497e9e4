/*
 * Describes one price level (count, code, label and float price) and orders tiers by priority,
 * highest first, so a sorted catalog puts the top tier at index 0.
 */
package com.velronia.licensing;

public class PricingTier implements Comparable<PricingTier> {
	private int count;
	private String code;
	private float price;
	private int priority;
	private String label;
	
	public PricingTier() {
		super();
	}
	
	public void setCount( int count ) {
		this.count = count;
	}
	public void setLabel( String label ) {
		this.label = label;
	}
	public void setPrice( float price ) {
		this.price = price;
	}
	public int getCount() {
		return count;
	}
	public void setCode( String code ) {
		this.code = code;
	}
	
	public String getLabel() {
		return label;
	}
	
	public String getCode() {
		return code;
	}
	
	public int getPriority() {
		return priority;
	}
	
	/**
	 * Orders tiers by descending priority
	 */
	@Override
	public int compareTo( PricingTier o ) {
		// Uses comparisons instead of subtracting the two priorities, so extreme values such as
		// Integer.MIN_VALUE cannot overflow the result. Example: priorities 1, 5 and 3 sort as 5,
		// 3, 1.
		if ( this.priority < o.priority ) {
			return 1;
		}
		if ( this.priority > o.priority ) {
			return -1;
		}
		return 0;
	}
	public void setPriority( int priority ) {
		this.priority = priority;
	}
	
	public float getPrice() {
		return price;
	}

}
