/*
 * Holds one quotation item's values as set through its setters and derives money amounts from
 * them. The total is price times shares, the discount is that total scaled by discountPercent, and
 * the net value is the total minus the discount. The formatted getters pass these amounts through
 * FileUtils.formatAmount.
 */
package com.velronia.commons.quote;

import com.velronia.commons.util.FileUtils;

/**
 * 
 * A single item of a quotation with its values.
 * 
 *
 */

public class QuoteItem {
	protected String symbol;
	protected String displayName;
	protected int shares;
	protected int lotSize;
	protected float price;
	/**
	 * Stored as a percentage, so 4 means four percent, not 0.04.
	 */
	protected float discountPercent;

	/**
	 * Example: price 10 and shares 50 give a total of 500; a discountPercent of 4 gives 500 * 0.04
	 * = 20.
	 */
	public float getDiscount() {
		return discountPercent == 0.0f ? 0 : (getTotalValue() * (discountPercent / 100));
	}
	
	public float getDiscountPercent() {
		return discountPercent;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public int getLotSize() {
		return lotSize;
	}
	
	/**
	 * With no discount the result equals getTotalValue(); otherwise, with the numbers above, it is
	 * 500 - 20 = 480.
	 */
	public float getNetValue() {
		if (discountPercent == 0.0f) {
			return price * shares;
		} else {
			return getTotalValue() - getDiscount();
		}
	}
	
	public float getPrice() {
		return price;
	}
	
	public int getShares() {
		return shares;
	}
	
	public String getSymbol() {
		return symbol;
	}
	
	public float getTotalValue() {
		return price * shares;
	}
	
	public void setDisplayName(String value) {
		this.displayName = value;
	}
	public void setDiscountPercent(float value) {
		this.discountPercent = value;
	}
	public void setLotSize(int value) {
		this.lotSize = value;
	}
	public void setPrice(float value) {
		this.price = value;
	}
	public void setShares(int value) {
		this.shares = value;
	}
	
	public void setSymbol(String value) {
		this.symbol = value;
	}
	
	public String getFormattedDiscount() {
		return FileUtils.formatAmount(getDiscount());
	}
	
	public String getFormattedTotalValue() {
		return FileUtils.formatAmount(getTotalValue());
	}
	
	public String getFormattedNetValue() {
		return FileUtils.formatAmount(getNetValue());
	}

}
