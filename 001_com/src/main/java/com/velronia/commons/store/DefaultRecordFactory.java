/*
 * Hands out a fresh, empty FileRecord for each create call.
 */
package com.velronia.commons.store;

public class DefaultRecordFactory implements RecordFactory {

	@Override
	public Record2 create() {
		return new FileRecord();
	}

}
