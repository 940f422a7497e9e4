package com.velronia.sradef.cart;

import com.velronia.commons.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class Invoice {

	protected List<LineItem> lineItems = new ArrayList<LineItem>();
	protected Customer customer;

	public double getTotal() {
		return sumTotal(false);
	}
	
	public int removeLineItem(int nIndex) {
		lineItems.remove(nIndex);
		return lineItems.size();
	}
	
	public void clearLineItems() {
		lineItems.clear();
	}
	
	public List<LineItem> getLineItems() {
		return lineItems;
	}
	
	public void addProduct(Product product, int nQty) {
		addLineItem(product, nQty, "", 0.0);
	}
	public int getLineItemCount() {
		return lineItems.size();
	}
	
	/**
	 * Add a line item
	 * 
	 * @param product
	 *            The product to be added
	 * @param nQty
	 *            Number of units sold
	 * @param sDescription
	 *            Description of the product
	 * @param rate
	 *            The rate at which the customer purchased the product
	 */
	public void addLineItem(Product product, int nQty, String sDescription, double rate) {
		LineItem li = new LineItem();
		li.setProduct(product);
		li.setRate(rate);
		li.setName(sDescription);
		li.setQuantity(nQty);
		lineItems.add(li);
	}
	
	/**
	 * Sets the customer to the shopping cart
	 * 
	 * @param customer Customer who is performing the shopping
	 */
	public void setCustomer(Customer customer) {
		this.customer = customer;
	}
	
	/**
	 * Returns the customer
	 * 
	 * @return The customer
	 */
	public Customer getCustomer() {
		return customer;
	}
	
	/**
	 * Returns the total price for the line items. If the flag bOnlyTaxable is set to true then the method
	 * returns the sum of taxable products only. Otherwise, returns the sum of all products. 
	 *  
	 * @param bOnlyTaxable True if only taxable products should be used for computing the total. Otherwise, false.
	 * @return The sum
	 */
	public double sumTotal(boolean bOnlyTaxable) {
		
		double total = 0.0;
		
		for (int i=0; i<lineItems.size(); i++) {
			if (bOnlyTaxable && !lineItems.get(i).getProduct().isTaxable() ) {
				continue;		// Only taxable products should be included. 
			}
			int nUnits = lineItems.get(i).getQuantity();
			if ( nUnits < 0 ) {
				nUnits = nUnits * -1;
			}
			total += (lineItems.get(i).getProduct().getUnitPrice() + lineItems.get(i).getRate()) * nUnits;
		}
		
		return total;
	}
	
	/**
	 * 
	 * @param taxRate The tax rate. For example 6.0 => 6% tax
	 * @return The grand total, after applying tax
	 */
	public String formatGrandTotal(double taxRate) {
		return CommonUtil.formatUsCurrency( getTotal() + computeTax(taxRate) );
	}
	
	public boolean containsProduct(Product product) {
		for (int i=0; i<lineItems.size(); i++) {
			if ( lineItems.get(i).getProduct().equals(product) ) {
				return true;
			}
		}		
		return false;
	}
	
	/**
	 * Returns the amount of tax owed for the taxable products
	 * 
	 * @param taxRate The tax rate. For example 6.0 => 6% tax
	 * @return The tax amount
	 */
	public double computeTax(double taxRate) {
		
		if ( taxRate == 0 ) {
			return 0;
		}
		
		double taxable = sumTotal(true);	// Total price of taxable products
		taxable = taxable * taxRate / 100;
		
		return taxable;
		
	}
	
	/**
	 * This format is the same as formatGrandTotal, except it displays the tax amount instead of the total amount.
	 * @param taxRate The tax rate. For example 6.0 => 6% tax
	 * @return the tax amount
	 */
	public String formatTax(double taxRate) {
		return CommonUtil.formatUsCurrency(computeTax(taxRate));
	}
	
	/**
	 * Removes all line items that have the specified product
	 * 
	 * @param product The product for which to search
	 * @return The number of line items removed from this shopping cart
	 */
	public int removeProduct(Product product) {
		int nCount = 0;
		for (int i=lineItems.size()-1; i>=0; i--) {
			if ( lineItems.get(i).getProduct().equals(product) ) {
				nCount++;
				lineItems.remove(i);
			}
		}
		return nCount;
	}
	
	
	
}
