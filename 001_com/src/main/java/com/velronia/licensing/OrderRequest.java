/*
 * Carries one order into the licensing code: customer, product code, category, price, notes and
 * start and end times come from the constructor, while note, amount and quantity are set
 * afterwards.
 */
package com.velronia.licensing;

public class OrderRequest
{
	public static final int ORDER_TYPE_ONE = 1;
	String productCode;
	float amount;
	int quantity = 1;
	public static final int ORDER_TYPE_THREE = 3;
	
	long endTime;
	String customerName;
	String notes;
	public static final int ORDER_TYPE_TWO = 2;
	
	float price;
	long startTime;
	
	int category;
	String note;
	public void setNote( String pNote ){
		note = pNote;
	}
	/**
	 * Null customer name, license or notes become empty strings; the license argument is stored as
	 * productCode.
	 */
	public OrderRequest( String customerName, String license
	 	, int pOrderCategory
	 	, float pCost
	 	, String notes 
	 	, long pStart, long pEnds ){
		this.customerName = customerName == null ? "" : customerName;
	 	this.productCode = license == null ? "" : license;
	 	this.price = pCost;
	 	this.notes = notes == null ? "" : notes;
	 	category = pOrderCategory;
	 	startTime = pStart;
	 	endTime = pEnds;
	 }
	
	public void setAmount( float pAmount ){
		amount = pAmount;
	}
	public void setQuantity( int pQuantity ){
		quantity = pQuantity;
	}
}
