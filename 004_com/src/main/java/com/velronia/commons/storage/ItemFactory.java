/*
 * Single hook through which callers get a fresh StorableItem without naming its concrete class.
 */
package com.velronia.commons.storage;

public interface ItemFactory {
	StorableItem createItem();
}
