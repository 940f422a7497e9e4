/*
 * Holds one package's price data and derives its prices from it: the undiscounted price is unit
 * cost times multiplier, savings take the discount as a percentage of that price, and the
 * discounted price subtracts the savings; the string variants format those results through TGlob
 * without a currency symbol.
 */
package com.velronia.commons.misc;

import com.velronia.commons.util.TGlob;

public class ProductPriceHolder {
	
	protected float discount;
	protected int id;
	protected int multiplier;
	protected String packageName;
	protected float unitCost;
	protected String hint;
	
	/**
	 * For example, unitCost 2.5 with multiplier 4 gives 10.
	 */
	public float getPriceWithoutDiscount(){
		return unitCost * multiplier;
	}
	
	public String getPriceWithoutDiscountAsString(){
		String answer = TGlob.formatCurrencyWithoutSymbol(getPriceWithoutDiscount());
		return answer;
	}
	
	public String getPriceWithDiscountAsString(){
		return TGlob.formatCurrencyWithoutSymbol(getPriceWithDiscount());
	}
	
	public String getSavingsAsString(){
		return TGlob.formatCurrencyWithoutSymbol(getSavings());
	}
	
	public float getPriceWithDiscount(){
		// A zero discount returns the plain product, so it equals getPriceWithoutDiscount.
		if (this.discount == 0){
			return unitCost * multiplier;
		}
		
		return getPriceWithoutDiscount() - getSavings();
	}
	
	 public float getSavings(){
		if (this.discount == 0){
			return 0;
		}
		// Discount is a percentage: 20 on a price of 10 gives 2 savings, so the discounted price
		// is 8.
		return (getPriceWithoutDiscount() * (this.discount / 100));
	}
	
	public float getDiscount() {
		return discount;
	}

	public int getId() {
		return id;
	}

	public int getMultiplier() {
		return multiplier;
	}

	public String getPackageName() {
		return packageName;
	}

	public float getUnitCost() {
		return unitCost;
	}

	public void setDiscount(float discount) {
		this.discount = discount;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setMultiplier(int multiplier) {
		this.multiplier = multiplier;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setUnitCost(float unitCost) {
		this.unitCost = unitCost;
	}

	public String getHint() {
		return hint;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

}
