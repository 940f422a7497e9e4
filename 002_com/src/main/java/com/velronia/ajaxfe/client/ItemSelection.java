/*
 * Pairs a title and a selected flag with an array of item strings; the array is stored and
 * returned as the same reference, so later changes by a caller show through.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class ItemSelection implements Serializable {
	private String[] items;
	private boolean selected;
	private String title;
	
	public void setItems(String[] items) {
		this.items = items;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String[] getItems() {
		return items;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	public String getTitle() {
		return title;
	}
	public boolean isSelected() {
		return selected;
	}
}
