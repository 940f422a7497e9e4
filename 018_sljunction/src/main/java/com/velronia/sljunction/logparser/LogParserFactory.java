package com.velronia.sljunction.logparser;

import java.util.Hashtable;

/**
 * Returns the parser matching one name
 */
public class LogParserFactory {

   private Hashtable parsers = new Hashtable( );
   private static LogParserFactory singleton = null;
   
   /**
    * Created lazily without synchronization.
    */
   public static LogParserFactory getInstance( ) {
      if ( singleton == null ) {
         singleton = new LogParserFactory( );
      }
      return singleton;
   }
   
   public LogParser getParser( String type ) {
      // Only the PIX parser exists; the type is not examined
      LogParser candidate = ( LogParser ) parsers.get( "PIX" );
      if ( candidate == null ) {
         candidate = new PixParser( );
         // Cached, so every call returns the same PixParser whatever type is asked for.
         parsers.put( "PIX", candidate );
      }
      
      return candidate;
   }
}
