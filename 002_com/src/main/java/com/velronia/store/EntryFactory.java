package com.velronia.store;

/**
 * A factory to create instances of FixedRecord objects.
 */
public class EntryFactory implements RecordFactory {
	
	@Override
	public Record2 createRecord() {
		return new FixedRecord();
	}
	
}
