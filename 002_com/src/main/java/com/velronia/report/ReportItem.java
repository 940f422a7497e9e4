/*
 * Holds one report line (code, label, sequence, unit price, quantity, discount percent) and
 * derives its amounts from those fields: gross is unit price times quantity, the discount is a
 * percentage of gross, and net is gross minus discount. The text getters pass each amount through
 * formatNumber.
 */
package com.velronia.report;

import com.velronia.util.FileUtils;

public class ReportItem {

	protected int sequence;

	protected String code;
	protected String label;
	protected float discountPercent;
	protected float unitPrice;
	protected int quantity;

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public void setUnitPrice(float unitPrice) {
		this.unitPrice = unitPrice;
	}

	public void setDiscountPercent(float discountPercent) {
		this.discountPercent = discountPercent;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getQuantity() {
		return quantity;
	}

	public float getDiscountPercent() {
		return discountPercent;
	}

	public int getSequence() {
		return sequence;
	}

	public String getCode() {
		return code;
	}

	public float getUnitPrice() {
		return unitPrice;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Example: unit price 10, quantity 3 and discount 20 give gross 30 and a discount of 30 * (20
	 * / 100) = 6, so net is 24.
	 */
	public float getDiscountAmount() {
		if (discountPercent == 0)
			return 0;
		return getGrossAmount() * (discountPercent / 100);
	}

	public float getNetAmount() {
		// With no discount, net equals gross and is computed directly.
		if (discountPercent == 0)
			return unitPrice * quantity;
		float net = getGrossAmount() - getDiscountAmount();
		return net;
	}

	public float getGrossAmount() {
		float gross = unitPrice * quantity;
		return gross;
	}

	public String getGrossText() {
		return com.velronia.archive.FileUtils.formatNumber(getGrossAmount());
	}

	public String getDiscountText() {
		return com.velronia.archive.FileUtils.formatNumber(getDiscountAmount());
	}

	public String getNetText() {
		return com.velronia.archive.FileUtils.formatNumber(getNetAmount());
	}
}
