/*
 * Records the outcome of a licensing request: a code, a label, valid and refunded flags, and line
 * items that the package-level addItem adds one at a time.
 */
package com.velronia.licensing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Receipt
{
	private String code ;
	
	private boolean valid;
	
	private boolean refunded;

	private List <LineItem> items = new ArrayList<LineItem>();
	private String label;
	
	public String getLabel(){
		return label;
	}
	
	
	public void setRefunded( boolean pRefunded ){
		refunded = pRefunded;
	}

	public void setValid( boolean pValid ){
		valid = pValid;
	}
	
	/**
	 * @return the items, sorted by priority with the highest first
	 */
	List <LineItem> getItems(){
		// Collections.sort reorders the stored list itself on every read and that same list is
		// returned, so items added later stay unsorted until the next call.
		if ( items != null )
			Collections.sort( items );
		return items;
	}
	
	/**
	 * Adds an item
	 * @param pItem
	 */
	void addItem( LineItem pItem ){
		items.add( pItem );
	}
	
	public boolean isRefunded(){
		return refunded;
	}
	
	public boolean isValid(){
		return valid;
	}
	
	public String getCode(){
		return code;
	}
	
	public void setLabel( String pLabel ){
		label = pLabel;
	}
	
	public void setCode( String pCode ){
		code = pCode;
	}
}
