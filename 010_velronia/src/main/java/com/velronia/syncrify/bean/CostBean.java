/*
 * CostBean wraps a PriceItem for display, copying its pricing fields and adding a program id that
 * getCompleteId joins with the item id. The overridden string getters prefix the parent's
 * formatted values, and getFormattedHint wraps the hint in markup only when one exists.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.pricing.PriceItem;

import unnamed.StringDecoder;

public class CostBean extends PriceItem {
	
	private String progId;
	

	public void setProgId(String progId) {
		this.progId = progId;
	}

	public String getFormattedHint() {
		// A null or empty hint gives an empty string, so no markup is added for a missing hint.
		if (this.hint == null || this.hint.isEmpty()) {
			return "";
		}
		return StringDecoder.decode("") + hint + StringDecoder.decode(""); 
	}
	

	/**
	 * Plain concatenation of progId and id. For example, progId "P" and id "7" give "P7".
	 */
	public String getCompleteId() {
		return this.progId + this.getId();
	}

	
	/**
	 * Copies six pricing fields from the given item. progId stays null until setProgId is called.
	 */
	public CostBean(PriceItem priceItem) {
		this.discount = priceItem.getDiscount();
		this.id = priceItem.getId();
		this.multiplier = priceItem.getMultiplier();
		this.packageName = priceItem.getPackageName();
		this.unitCost = priceItem.getUnitCost();
		this.hint = priceItem.getHint();
	}
	
	public String getProgId() {
		return progId;
	}	
	
	/**
	 * The cast drops any fractional part before the suffix is added; for example, a discount of
	 * 12.9 would show as 12.
	 */
	public String getDiscountAsString() {
		return ((int) discount) + StringDecoder.decode("");
	}


	@Override
	public String getSavingsAsString() {
		return StringDecoder.decode("") + super.getSavingsAsString();
	}


	@Override
	public String getPriceWithDiscountAsString() {
		return StringDecoder.decode("") + super.getPriceWithDiscountAsString();
	}

	
}
