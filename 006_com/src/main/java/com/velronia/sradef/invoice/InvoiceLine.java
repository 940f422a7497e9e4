/*
 * Holds one invoice line: a product, a quantity, a description, and a price that is added to the
 * product's unit price whenever the line is priced.
 */
package com.velronia.sradef.invoice;

import com.velronia.commons.util.CommonUtil;

public class InvoiceLine {

	private Product product;
	private String description;
	private double price;
	private int quantity;

	public void setQuantity(int qty){
		this.quantity = qty;
	}
	
	public String getFormattedPrice(){
		return CommonUtil.formatDecimal(this.product.getUnitPrice() + this.price);
	}
	
	
	public String getFormattedTotal(){

		// Negative quantities are flipped, so quantity -3 with unit price 10.0 and line price 2.5
		// totals 3 * 12.5 = 37.5, the same as +3.
		int count = quantity;
		if (count < 0)count *=-1;
		return CommonUtil.formatDecimal((this.product.getUnitPrice() + this.price) * count);
	}
	
	public void setDescription(String desc){
		this.description = desc;
	}
	
	public int getQuantity(){
		return this.quantity;
	}
	
	public void setProduct(Product product){
		this.product = product;
	}
	
	public Product getProduct(){
		return product;
	}
	
	public double getPrice(){
		return this.price;
	}
	public String getDescription(){
		return this.description;
	}
	
	public void setPrice(double price){
		this.price = price;
	}
	
}
