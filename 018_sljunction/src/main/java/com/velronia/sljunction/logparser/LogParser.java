/*
 * Contract for a named log parser that consumes one log line.
 */
package com.velronia.sljunction.logparser;

public interface LogParser {
   public String getName( );
   public abstract void parse( String aLog );
   public abstract String searchString( );

}
