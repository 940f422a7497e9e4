package com.velronia.commons.filetransaction;

public class DefaultRecordFactory implements RecordFactory {

	/**
	 * Creates a new empty record.
	 */
	@Override
	public Storable createRecord(){
		return new FileRecord();
	}

}
