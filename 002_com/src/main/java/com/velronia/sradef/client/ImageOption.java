/*
 * A plain bean for one selectable image, holding its label, height, width and sort order. In
 * ImageDialog only the label is read, as both the list text and the URL.
 */
package com.velronia.sradef.client;

public class ImageOption {

	private String label;
	private int height;
	private int width;
	private int order;
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public void setHeight(int height) {
		this.height = height;
	}
	
	public void setWidth(int width) {
		this.width = width;
	}

	public String getLabel() {
		return label;
	}
	
	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public void setOrder( int order ) {
		this.order = order;
	}
	
	public int getOrder() {
		return order;
	}
}
