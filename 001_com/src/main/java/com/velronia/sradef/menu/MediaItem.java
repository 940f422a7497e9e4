/*
 * Media menu item that adds a caption, width, height, valid and ready flags and an
 * ArchiveClassLoader kept as thumbnail to the inherited label and enabled state. toString returns
 * the caption, so the item displays its caption and not its label.
 */
package com.velronia.sradef.menu;

import com.velronia.commons.util.classloader.ArchiveClassLoader;

public class MediaItem extends NamedItem {

	private String caption;
	private int width;
	private int height;
	private boolean valid;
	private boolean ready;
	private ArchiveClassLoader thumbnail = null;

	public int getWidth() {
		return width;
	}
	public boolean isValid() {
		return valid;
	}
	/**
	 * Text that parseInt rejects, including null, sets the height to 0 and does not throw.
	 */
	public void setHeightText(String x) {
		try {
			this.height = Integer.parseInt(x);
		} catch (NumberFormatException e) {
			this.height = 0;
		}
	}
	public int getHeight() {
		return height;
	}
	public void setWidth(int width2) {
		this.width = width2;
		
	}
	@Override
	public String getLabel() {
		return this.label;
	}
	public boolean isReady() {
		return ready;
	}
	public void setValid(boolean valid2) {
		this.valid = valid2;
	}
	public void setCaption(String caption2) {
		this.caption = caption2;
	}
	public void setReady(boolean ready2) {
		this.ready = ready2;
	}
	public String getCaption() {
		return caption;
	}
	@Override
	public void setLabel(String label2) {
		this.label = label2;
	}
	public void setThumbnail(ArchiveClassLoader tLoader) {
		this.thumbnail = tLoader;
	}
	public void setHeight(int height2) {
		this.height = height2;
	}
	
	@Override
	public String toString() {
		return caption;
	}
	public ArchiveClassLoader getThumbnail() {
		return thumbnail;
	}
}
