package com.velronia.commons.util;

/**
 * 
 * The <code>getLabel()</code> function may return some name, while<code> getText()</code>
 * does not represent the label itself but the value is represents
 */
public interface NamedValue {
	public String getText();
	public String getLabel();
}
