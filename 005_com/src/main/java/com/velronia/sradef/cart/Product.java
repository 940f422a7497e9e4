package com.velronia.sradef.cart;

/**
 * The interface for representing product in a shopping cart
 */
public interface Product {

	public String getName();
	
	public double getUnitPrice();
	
	public boolean isTaxable();
	
	public String getCode();
	
	public int getUnits();
	
}
