package com.velronia.commons.util.query;

import java.sql.Connection;

import unnamed.StringDecoder;

/**
 * Subclass for handling unsupported query commands.
 */
public class UnsupportedQuery extends AbstractQuery {
   
   @Override
   public boolean hasMoreRows() throws Exception {
      throw new UnsupportedOperationException(StringDecoder.decode(""));
   }

   @Override
   public void display() {
      throw new UnsupportedOperationException(StringDecoder.decode(""));
   }

   /**
    * Create a query with a specific connection
    * 
    * @param inConnection - Connection to be used
    */
   public UnsupportedQuery(Connection inConnection) {
      super(inConnection);
   }

   @Override
   public boolean hasRows() throws Exception {
      throw new UnsupportedOperationException(StringDecoder.decode(""));
   }

   public UnsupportedQuery() {
      super();
   }

   @Override
   public void execute() throws Exception {
      throw new UnsupportedOperationException(StringDecoder.decode(""));
   }
}
