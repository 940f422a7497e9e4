package com.velronia.store;

/**
 * Creates new record instances.
 */
public interface RecordFactory {

	Record2 createRecord();

}
