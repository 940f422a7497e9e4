package com.velronia.xeams.bean;

import com.velronia.commons.pricing.PriceItem;

import unnamed.StringDecoder;

public class CostBean extends PriceItem {

	private String progId;
	private String defaultValue;

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
	
	@Override
	public String getSavingsAsString() {
		return StringDecoder.decode("") + super.getSavingsAsString();
	}
	
	public String getDefaultValue() {
		return defaultValue == null ? "" : defaultValue;
	}
	
	public String getDiscountAsString() {
		return (int)discount + StringDecoder.decode("");
	}
	
	public void setProgId(String progId) {
		this.progId = progId;
	}
	
	public String getProgId() {
		return progId;
	}
	
	@Override
	public String getPriceWithDiscountAsString() {
		return StringDecoder.decode("") + super.getPriceWithDiscountAsString();
	}
	
	public String getFormattedHint() {
		if (hint == null || hint.isEmpty() ) {
			return "";
		} else {
			return StringDecoder.decode("") + hint + StringDecoder.decode("");
		}
	}
	
	public CostBean(PriceItem item) {
		super();
		this.discount = item.getDiscount();
		this.id = item.getId();
		this.multiplier = item.getMultiplier();
		this.packageName = item.getPackageName();
		this.unitCost = item.getUnitCost();
		this.hint = item.getHint();
	}

	public String getCompleteId() {
		return progId + this.getId();
	}
}
