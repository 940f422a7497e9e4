package com.velronia.sradef.pricing;

/**
 * Defines an item that has a price
 */
public interface Priceable {
	public String getName();
	public String getCode();
	public double getBasePrice();
	public boolean isTaxable();
	public int getSortOrder();
}
