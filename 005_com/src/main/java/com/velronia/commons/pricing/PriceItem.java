/*
 * Holds one catalog entry and derives its prices from unitCost, multiplier and a percentage
 * discount, with string forms formatted by CommonUtil.
 */
package com.velronia.commons.pricing;

import com.velronia.commons.util.CommonUtil;

public class PriceItem {

	protected String hint, packageName;
	protected int multiplier, id;
	protected float unitCost, discount;
	
	public float getPriceWithoutDiscount(){
		// E.g. unitCost 2.5 and multiplier 4 give 10.0.
		return unitCost * multiplier;
	}
	
	public String getPriceWithoutDiscountAsString(){
		return CommonUtil.formatPrice(getPriceWithoutDiscount());
	}
	
	public float getSavings(){
		if(discount == 0){
			return 0;
		}
		else{
			// The discount is a percentage: 20 on a base price of 10.0 gives savings of 2.0.
			return (getPriceWithoutDiscount() * (discount / 100));
		}
	}
	public String getSavingsAsString(){
		return CommonUtil.formatPrice(getSavings());
	}
	
	
	public float getPriceWithDiscount(){
		// Zero discount returns the base price directly; otherwise the result is base minus
		// savings, e.g. 10.0 - 2.0 = 8.0.
		if(discount == 0){
			return unitCost * multiplier;
		}
		else{
			return getPriceWithoutDiscount() - getSavings();
		}
	}
	
	public String getPriceWithDiscountAsString(){
		return CommonUtil.formatPrice(getPriceWithDiscount());
	}
	
	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getHint() {
		return hint;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	public int getMultiplier() {
		return multiplier;
	}

	public void setMultiplier(int multiplier) {
		this.multiplier = multiplier;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public float getUnitCost() {
		return unitCost;
	}

	public void setUnitCost(float unitCost) {
		this.unitCost = unitCost;
	}

	public float getDiscount() {
		return discount;
	}

	public void setDiscount(float discount) {
		this.discount = discount;
	}



}
