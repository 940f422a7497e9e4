/*
 * Supplies new Storable instances, such as DefaultRecordFactory's empty FileRecord.
 */
package com.velronia.commons.filetransaction;

public interface RecordFactory {

	public Storable createRecord();
}
