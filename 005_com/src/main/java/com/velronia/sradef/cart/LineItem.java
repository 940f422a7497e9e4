/*
 * Represents one invoice line: a product, a quantity, a name and a rate that is added to the
 * product's unit price. Both format methods read the product, so it must be set before they are
 * called.
 */
package com.velronia.sradef.cart;

import com.velronia.commons.util.CommonUtil;

public class LineItem {

	private double rate;		// the rate at which the product is sold. 		
	private Product product;	// product on this line item
	
	private String name;
	private int nQty;
	
	public void setProduct(Product product) {
		this.product = product;
	}
	
	public String formatRate() {
		return CommonUtil.formatUsCurrency(getProduct().getUnitPrice()+rate);
	}
	
	public String getName() {
		return this.name;
	}
	
	public int getQuantity() {
		return nQty;
	}
	
	public Product getProduct() {
		return product;
	}
	
	public void setQuantity(int nQty) {
		this.nQty = nQty;
	}
	
	public double getRate() {
		return rate;
	}
	
	public void setRate(double rate) {
		this.rate = rate;
	}
	
	public String formatTotal() {
		// The quantity's sign is dropped: quantity -3 at unit price 2.0 with rate 0.5 gives (2.0 +
		// 0.5) * 3 = 7.5 before formatting.
		return CommonUtil.formatUsCurrency( (double) ( ( getProduct().getUnitPrice() + rate ) * (getQuantity()<0?getQuantity()*-1:getQuantity()) )); 
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
}
