/*
 * Creates blank Record instances, such as the FixedRecord from DefaultRecordFactory.
 */
package com.velronia.commons.records;

public interface RecordFactory {
   public Record create();
}
