/*
 * Default ItemFactory that answers every createItem call with a new, empty RecordHeader.
 */
package com.velronia.commons.storage;

public class DefaultItemFactory implements ItemFactory {

	@Override
	public StorableItem createItem() {
		return new RecordHeader();
	}

}
