package com.velronia.sradef.billing;

import com.velronia.commons.util.FileUtil;

/**
 * This is an encapsulation of a single line in the cart
 */
public class CartLine {

	/**
	 * Description of the line
	 */
	private String label;
	
	/**
	 * Extra amount added to the unit price
	 */
	private double surcharge; 
	
	private Priced product;
	
	/**
	 * The quantity purchased
	 */
	private int quantity;
	
	public String getLabel() {
		return label;
	}
	
	public double getSurcharge() {
		return surcharge;
	}

	/**
	 * Return the unit price plus the surcharge, formatted
	 */
	public String formatPrice() {
		return FileUtil.formatCurrency(product.getBasePrice() + surcharge);
	}
	
	public void setProduct(Priced p) {
		product = p;
	}
	
	public Priced getProduct() {
		return product;
	}
		
	public String formatLineTotal() {
		return FileUtil.formatCurrency((product.getBasePrice() + surcharge) * 
				(quantity < 0 ? quantity * -1 : quantity)  );
	}
	
	public void setQuantity(int a) {
		quantity = a;
	}
	
	public void setLabel(String a) {
		label = a;
	}
	
	public void setSurcharge(double a) {
		surcharge = a;
	}
	
	public int getQuantity() {
		return quantity;
	}
}
