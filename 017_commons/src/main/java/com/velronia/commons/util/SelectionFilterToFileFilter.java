package com.velronia.commons.util;

public class SelectionFilterToFileFilter
{
   private enum FixType { starting, ending, both };

   
   /**
    * By default it returns both files and folders. 
    */
   public FilenameFilterAdapter createFilter( String selectionFilter )
   {
      return createFilter( selectionFilter, 3 );
   }

   public FilenameFilterAdapter createFilter( String selectionFilter, int type )
   {
      // A \ at the end of a folder filter was causing problem with reguar expressions. 
      selectionFilter = fixSlashInSelFilter( selectionFilter );

      /* Only send a subset of filters based on what the caller is looking for */
      if ( type == 1 )
      {
         selectionFilter = onlyReturnFileFilters( selectionFilter );
      }
      else if ( type == 2 )
      {
         selectionFilter = onlyReturnDirectoryFilters( selectionFilter );
      }

      FilenameFilterAdapter answer = new FilenameFilterAdapter();
      answer.setRegex( true );         // We are building a regular expression
      answer.setFileType( type );

      if (type == 1 || type == 3)
          answer.setSkipFiltersForDirectories( true ); // All directories will be included, even if they don't match a filter. Similar to what the Windows behavior. 

      TokenHolder tokens = new TokenHolder( selectionFilter, "|" );
      int totalIncludeFilterCount = 0;
      
      for ( int i = 0; i < tokens.getTokenCount(); i++ )
      {
         String oneToken = tokens.getTokenAt( i ).trim();

         if ( oneToken.equalsIgnoreCase( "ex:h" ) )
            answer.setExcludeHidden( true );
         else if ( oneToken.equalsIgnoreCase( "ex:r" ) )
            answer.setExcludeReadonly( true );
         else if ( oneToken.startsWith( "^" ) )
         {
            oneToken = oneToken.substring( 1 );
            oneToken = fixBeginningAndEndOfLine( oneToken, FixType.starting );
            oneToken = answer.dosFilter2Regex( oneToken );
            answer.rejectExtension( oneToken );
         }
         else
         {
            oneToken = answer.dosFilter2Regex( oneToken );
            answer.acceptExtension( oneToken );

            totalIncludeFilterCount++;
         }
      }

      /* 
       * If there were no 'accept' filters, then accept everything.
       */
      if (totalIncludeFilterCount == 0)
         answer.acceptExtension( answer.dosFilter2Regex( "*" ) );

      return answer;
   }

   /**
    * by default a filter will match even if it matches only a portion of the word. We don't want that. 
    * so this function adds \b
    * 

    * @param fType The FixType 
    */
   private String fixBeginningAndEndOfLine( String original, FixType fType )
   {
      if ( original == null )
         return null;

      /**
       * If the filter does not start with a *, it means we want it to match at the beginning
       */
      if ( (fType == FixType.starting || fType == FixType.both) && (!original.startsWith( "*" ) && !original.startsWith( "." ) && !original.startsWith( "~" ) && !original.startsWith( "\\$" ) ) )
         original = "\\b" + original; // Does not start with *. Add \b . The ideal solution would be to programmatically replace \ with \\ as well, but to keep the code simple we are skipping that.  
      
      if (( fType == FixType.ending ||fType == FixType.both) && !original.endsWith( "*" ))
         original = original + "\\b";
      
      return original;
   }

   /**
    * Replaces a trailing \ in each filter with a /. 
    */
   private String fixSlashInSelFilter( String original )
   {
      TokenHolder tokens = new TokenHolder( original, "|" );
      StringBuffer answer = new StringBuffer();
      
      for ( int i = 0; i < tokens.getTokenCount(); i++ )
      {
         String oneToken = tokens.getTokenAt( i ).trim();

         if ( oneToken.endsWith( "\\" ))
            answer.append(oneToken.substring(0, oneToken.length() - 1) ).append( '/'); // ** Assuming that \ was intended to be a / 
         else
            answer.append( oneToken );

         if (i < tokens.getTokenCount() - 1)
            answer.append( "|" );
      }

      return answer.toString();
   }

   
   private String onlyReturnDirectoryFilters( String selectionFilter )
   {
      if ( selectionFilter == null )
         return "";

      StringBuffer answer = new StringBuffer( selectionFilter.length() );
      TokenHolder tokens = new TokenHolder( selectionFilter, "|" );
      for ( int i = 0; i < tokens.getTokenCount(); i++ )
      {
         String oneValue = tokens.getTokenAt( i ).trim();

         if ( oneValue.endsWith( "/" ) )
         {
            if ( answer.length() > 0 )
               answer.append( "|" );
            String candidate = oneValue.substring( 0, oneValue.length() - 1 );
            candidate = fixBeginningAndEndOfLine( candidate, FixType.ending );
            
            answer.append( candidate );
         }
      }

      return answer.toString();
   }

   /**
    * Remove all folder filters and only return the file filter
    */
   private String onlyReturnFileFilters( String selectionFilter )
   {
      if ( selectionFilter == null )
         return "";

      StringBuffer answer = new StringBuffer( selectionFilter.length() );
      TokenHolder tokens = new TokenHolder( selectionFilter, "|" );
      for ( int i = 0; i < tokens.getTokenCount(); i++ )
      {
         String oneValue = tokens.getTokenAt( i ).trim();

         if ( ! oneValue.endsWith( "/" ) )
         {
            if ( answer.length() > 0 )
               answer.append( "|" );
            answer.append( oneValue );
         }
      }

      return answer.toString();
   }

}
