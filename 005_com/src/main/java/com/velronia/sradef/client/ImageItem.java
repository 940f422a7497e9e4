package com.velronia.sradef.client;

/*
Image item offered by the image chooser. The following information is tracked:
 
- id: identifier of the image
- label: text shown in the chooser list, also used as the image URL
- width: width of the image
- height: height of the image
*/
public class ImageItem {
	private int id;
	private int width;
	private int height;
	private String label;
	
	public void setLabel(String label) {
		this.label = label;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getWidth() {
		return width;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getLabel() {
		return label;
	}
	public int getId() {
		return id;
	}
	public int getHeight() {
		return height;
	}
}
