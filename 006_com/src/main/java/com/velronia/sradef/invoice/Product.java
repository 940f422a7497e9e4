/*
 * Supplies the unit price and taxable flag that invoice lines use when totalling.
 */
package com.velronia.sradef.invoice;

public interface Product {
	String getLabel();
	double getUnitPrice();
	int getId();
	String getName(); 
	boolean isTaxable();
}
