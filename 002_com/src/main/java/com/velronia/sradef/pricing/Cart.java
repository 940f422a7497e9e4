package com.velronia.sradef.pricing;

import com.velronia.commons.util.TGlob;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a shopping cart of Priceable line items for a template.
 */
public class Cart {
	protected List<LineItem> items = new ArrayList<LineItem>();

	protected TemplateMeta template;

	/* Computes the total, optionally of the taxable items only */
	public double computeTotal(boolean taxableOnly) {
		double result = 0;
		for (int i = 0; i < items.size(); i++) {
			if (taxableOnly) {
				Priceable p = items.get(i).getComponent();
				if (p.isTaxable() == false) // Skip if Priceable item is not taxable
					continue;
			}
			int q = items.get(i).getQuantity();
			q = (q < 0 ? q * -1 : q);

			result += (items.get(i).getComponent().getBasePrice() + items.get(i)
					.getSurcharge()) * q; // base price + surcharge * quantity
		}
		return result;
	}

	/**
	 * Computes the tax amount. Only the LineItems that are taxable make up
	 * the taxable amount. If tax rate is 0, return 0.
	 * 
	 * @param taxRate
	 */
	public double computeTax(double taxRate) {
		if (taxRate == 0)
			return 0;

		double taxable = computeTotal(true);
		return (taxable * taxRate) / 100;
	}

	/*
	 * Formats the total including tax
	 */
	public String formatTotalWithTax(double taxRate) {
		return TGlob.formatCurrency(getTotal() + computeTax(taxRate));
	}

	/*
	 * Formats the tax
	 */
	public String formatTax(double taxRate) {
		return TGlob.formatCurrency(computeTax(taxRate));
	}

	public boolean containsComponent(Priceable component) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getComponent().equals(component) == true)
				return true;
		}
		return false;
	}

	/**
	 * Removes all LineItems of the component and returns how many were removed
	 *  
	 * @param component
	 */
	public int removeComponent(Priceable component) {
		int result = 0;
		
		for(int i = items.size() -1; i >= 0; i--) {
			if (items.get(i).getComponent().equals(component) == true) {
				result++;
				items.remove(i);
			}
		}
		return result;
	}
	
	/**
	 * Add the Priceable item to this cart
	 * @param component
	 * @param quantity
	 */
	public void addComponent(Priceable component, int quantity) {
		addItem(component, quantity, "", 0);
	}
	
	public void addItem(Priceable component, int quantity, String label,
			double surcharge) {
		LineItem item = new LineItem();
		item.setComponent(component);
		item.setSurcharge(surcharge);
		item.setLabel(label);
		item.setQuantity(quantity);
		
		items.add(item);
	}

	public List<LineItem> getItems() {
		return items;
	}

	public void setTemplate(TemplateMeta template) {
		this.template = template;
	}

	public TemplateMeta getTemplate() {
		return template;
	}

	public void clear() {
		items.clear();
	}

	public int getItemCount() {
		return items.size();
	}
	
	public int removeItemAt(int selectedRow) {
		items.remove(selectedRow);
		return items.size();
	}

	public double getTotal() {
		return computeTotal(false);
	}
}
