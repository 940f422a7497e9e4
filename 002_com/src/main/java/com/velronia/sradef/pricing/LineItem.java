package com.velronia.sradef.pricing;

import com.velronia.commons.util.TGlob;

/**
 * Represents a line item in the shopping cart
 */
public class LineItem {
	private String label;
	private Priceable component;
	private double surcharge;
	private int quantity;
	
	public void setComponent(Priceable component) {
		this.component = component;
	}
	public double getSurcharge() {
		return surcharge;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}

	public int getQuantity() {
		return quantity;
	}

	// Formatted base price + surcharge
	public String getFormattedUnitPrice() {
		return TGlob.formatCurrency(component.getBasePrice() + surcharge);
	}
	
	public void setSurcharge(double surcharge) {
		this.surcharge = surcharge;
	}
	
	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
	
	public Priceable getComponent() {
		return component;
	}
	public String getFormattedTotal() {
		double total = component.getBasePrice() + surcharge;  // base price + surcharge
		total *= (quantity < 0 ? quantity * -1 : quantity); // Negative quantity will result in positive total

		return TGlob.formatCurrency(total);
	}
	
	public String getLabel() {
		return label;
	}
}
