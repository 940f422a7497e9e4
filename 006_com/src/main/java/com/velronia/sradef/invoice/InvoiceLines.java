/*
 * Keeps an ordered list of InvoiceLine items and an optional billing header, and derives totals
 * from them. sumLineAmounts is the single pricing loop: getTotal runs it over all lines,
 * calculateTax over taxable lines only, and the format methods pass the results to
 * CommonUtil.formatDecimal.
 */
package com.velronia.sradef.invoice;

import com.velronia.commons.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class InvoiceLines {
	
	protected List<InvoiceLine> items = new ArrayList();
	protected InvoiceHeader billingInfo;

	/**
	 * With taxable true, lines whose product is not taxable are skipped; each counted line adds
	 * (unit price + line price) * |quantity|, matching InvoiceLine.getFormattedTotal.
	 */
	public double sumLineAmounts(boolean taxable){
		
		double sum = 0;
		for (int i = 0; i < items.size(); i++){
			if (taxable && !items.get(i).getProduct().isTaxable())
				continue;
			int count = items.get(i).getQuantity();
			if (count < 0)count *=-1;
			sum+= (items.get(i).getProduct().getUnitPrice() + items.get(i).getPrice()) * count;
		}
		return (sum);
	}
	
	public int removeItem(int row){
		items.remove(row);
		return (items.size());
	}

	public double calculateTax(double taxRate){
		// taxRate is a percentage: a taxable sum of 200 at rate 7.5 gives 200 * 7.5 / 100 = 15.
		if (taxRate == 0.0d)return (0.0d);
		return sumLineAmounts(true) * taxRate / 100;
	}

	public int removeProduct(Product p){
		
		int count = 0;
		
		// Walks backwards so removing index i does not shift lines still to be checked; every line
		// whose product equals p is removed and counted.
		for (int i = items.size()-1; i >= 0; i--){
			if (items.get(i).getProduct().equals(p)){
				count++;
				items.remove(i);
			}
		}
		return (count);
	}
	
	public int getItemCount(){
		return (items.size());
	}
	
	public void setBillingInfo(InvoiceHeader info){
		this.billingInfo = info;
	}
	
	public void clearItems(){
		items.clear();
	}
	
	public void addItem(Product product, int quantity){
		// Delegates with an empty description and price 0, so the line is priced at the product's
		// unit price alone.
		addItem(product, quantity, "", 0);
	}
	
	public String formatTotalWithTax(double tax){
		
		double amount = getTotal() + calculateTax(tax);
		return CommonUtil.formatDecimal(amount);
	}
	
	public String formatTax(double tax){
		
		double amount = calculateTax(tax);
		return CommonUtil.formatDecimal(amount);
	}

	public void addItem(Product product, int quantity, String desc, double price){
		
		InvoiceLine item = new InvoiceLine();
		item.setProduct(product);
		item.setPrice(price);
		item.setDescription(desc);
		item.setQuantity(quantity);
		
		items.add(item);
	}
	
	public boolean containsProduct(Product product){
		
		for (int i = 0; i < items.size(); i++){
			if (items.get(i).getProduct().equals(product))
				return (true);
		}
		return (false);
	}
	

	public InvoiceHeader getBillingInfo() {
		return billingInfo;
	}

	public double getTotal() {
		return sumLineAmounts(false);
	}

	/**
	 * Returns the live list; edits through it change later totals.
	 */
	public List<InvoiceLine> getItems() {
		return items;
	}
	
	
}
