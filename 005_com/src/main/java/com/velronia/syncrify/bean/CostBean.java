/*
 * Price item with a program id attached. The constructor copies another item's fields, and the
 * overridden and extra getters prefix or wrap the parent's strings with decoded text for display.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.pricing.PriceItem;

import unnamed.StringDecoder;

/**
 * Extends PriceItem from Commons module, so that server can send additional bits of 
 * information along with the pricing object.
 */
public class CostBean extends PriceItem {
	private String progId;
	
	@Override
	public String getPriceWithDiscountAsString() {
		StringBuffer buff = new StringBuffer();
		buff.append(StringDecoder.xorDecode(""));
		buff.append( super.getPriceWithDiscountAsString());
		return buff.toString();
	}
	public String getProgId() {
		return progId;
	}
	public String getFormattedHint() {
		// A null or empty hint yields an empty string, not bare delimiters.
		if ( hint == null || hint.isEmpty()) {
			return "";
		} else {
			StringBuffer buff = new StringBuffer();
			buff.append(StringDecoder.xorDecode(""));
			buff.append(hint);
			buff.append(StringDecoder.xorDecode(""));
			return buff.toString();
		}
	}
	public String getDiscountAsString() {
		StringBuffer buff = new StringBuffer();
		// The int cast drops any fraction, so a discount of 12.9 shows as 12.
		buff.append((int) discount);
		buff.append(StringDecoder.xorDecode(""));
		return buff.toString();
	}
	/**
	 * Copies six inherited fields from the given item; progId is not among them and stays null
	 * until setProgId.
	 */
	public CostBean(PriceItem item) {
		this.discount 		= item.getDiscount();
		this.id 			= item.getId();
		this.multiplier 	= item.getMultiplier();
		this.packageName 	= item.getPackageName();
		this.unitCost 		= item.getUnitCost();
		this.hint			= item.getHint();
	}
	public void setProgId(String progId) {
		this.progId = progId;
	}
	@Override
	public String getSavingsAsString() {
		StringBuffer buff = new StringBuffer();
		buff.append(StringDecoder.xorDecode(""));
		buff.append(super.getSavingsAsString());
		return buff.toString();
	}
	/**
	 * The id follows progId directly with no separator; before setProgId the text starts with
	 * "null".
	 */
	public String getCompleteId() {
		StringBuffer buff = new StringBuffer();
		buff.append(this.progId);
		buff.append(this.getId());
		return buff.toString();
	}
}
