/*
 * Declares what a cart needs from a sellable item: price, name, code, taxability and units.
 */
package com.velronia.sradef.billing;

public interface Priced {
	
	public double getBasePrice();
	
	public String getName();
	
	public String getCode();
	
	public boolean isTaxable();
	
	public int getUnits();
}
