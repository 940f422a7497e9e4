package com.velronia.common.util.data;

/** The source item a registered entry (sradef.site.RichEntry) was made from. Written from its caller. */
public interface DataItem {

	/** Loads a class of the item (ActionRegistry makes its page handlers so). */
	public Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException;
}
