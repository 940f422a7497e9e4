/*
 * Keeps an ordered list of cart lines and computes money amounts from it. addItem and
 * addItemDetailed wrap a Priced product with a quantity, note and surcharge; lines are removed by
 * product equality or by index. Subtotal, tax and total are recomputed from the list on every
 * call, so no stored amount has to be kept in sync, and the formatted strings go through
 * FileUtil.formatCurrency.
 */
package com.velronia.sradef.billing;

import com.velronia.commons.util.FileUtil;

import java.util.ArrayList;
import java.util.List;

public class Cart {

	/**
	 * Lines are kept in insertion order, and the same product may appear on several lines.
	 */
	protected List<CartLine> items = new ArrayList<CartLine>();
	protected Contact contact;
	
	public void addItem(Priced item, int quantity) {
		
		addItemDetailed(item,quantity,"", 0.0);
	}
	
	public void clear() {
		items.clear();
	}
	
	public void addItemDetailed(Priced item, int quantity, String note, double surcharge) {
		
		CartLine ci = new CartLine();
		ci.setProduct(item);
		ci.setSurcharge(surcharge);
		ci.setLabel(note);
		ci.setQuantity(quantity);
		items.add(ci);
	}
	
	public boolean contains(Priced ip) {
		
		for (int ix=0; ix < items.size(); ix++) {
			if (items.get(ix).getProduct().equals(ip)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns the live list itself, so changes made through it change the cart.
	 */
	public List<CartLine> getItems() {
		return items;
	}

	/**
	 * Formats the tax computed at the given rate
	 */
	public String formatTax(double rate) {
		return FileUtil.formatCurrency(computeTax(rate));
	}
	
	public int removeItem(Priced ip) {

		int ctr = 0;
		// Walks backwards so that removing an entry doesn't shift the indices still to be visited;
		// with no match the count returned is 0.
		for (int ix = items.size() - 1; ix >= 0; ix--) {
			if (items.get(ix).getProduct().equals(ip)) {
				ctr++;
				items.remove(ix);
			}
		}

		return ctr;
	}
	
	public int size() {
		return items.size();
	}
	
	public void setContact(Contact contact) {
		this.contact = contact;
	}
	
	/**
	 * Returns the amount of all items, without tax
	 */
	public double getSubtotal() {
		return computeSubtotal(false);
	}
	
	/**
	 * Get the total bill amount after adding tax
	 */
	public String formatTotal(double rate) {
		return FileUtil.formatCurrency(getSubtotal() + computeTax(rate));
	}

	public double computeSubtotal(boolean taxableOnly) {

		double sum = 0.0;
		for (int ix=0; ix<items.size(); ix++) { 
			
			if (!taxableOnly  ||  (taxableOnly && items.get(ix).getProduct().isTaxable())) {
				int qty = items.get(ix).getQuantity();
				
				if (qty < 0) {
					qty *= -1;
				}
				// Each line adds (base price + surcharge) × |quantity|; a base price of 10.0 with
				// a surcharge of 2.0 and a quantity of -3 gives 36.0.
				sum += (items.get(ix).getProduct().getBasePrice() + items.get(ix).getSurcharge()) * qty;
			}
		}
		
		return sum;
	}
	
	public Contact getContact() {
		return contact;
	}

	/**
	 * Compute the tax on taxable items based on the tax rate in percent
	 */
	public double computeTax(double rate) {
		
		if (rate == 0.0) {
			return 0.0;
		}
		
		// The rate is a percent applied only to taxable lines, so a taxable subtotal of 36.0 at
		// rate 8 gives 2.88.
		return (computeSubtotal(true) * rate) / 100;
	}
	
	public int removeItemAt(int ix) {
		
		// An index outside the list makes ArrayList throw IndexOutOfBoundsException; on success
		// the remaining size is returned.
		items.remove(ix);	
		return items.size();
	}
}
