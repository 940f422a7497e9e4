package com.velronia.sradef.client;

public class ImageOption {

	private String label;
	private int width;
	private int height;
	private int id;

	public int getHeight() {
		return height;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public int getId() {
		return id;
	}
	public String getLabel() {
		return label;
	}
	public int getWidth() {
		return width;
	}
	public void setId(int id) {
		this.id = id;
	}
}
