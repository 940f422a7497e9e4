/*
 * Each create call returns a new blank FixedRecord through its package-private constructor.
 */
package com.velronia.commons.records;

public class DefaultRecordFactory implements RecordFactory {

   @Override
   public Record create() {
      return new FixedRecord();
   }

}
