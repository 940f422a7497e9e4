/*
 * Builds and checks six-part, dash-separated serial numbers. createBands hashes the application
 * key, company name, copy number, support key and identifier into three bands, each keyed by the
 * application key. createNumber places those bands around an identifier-plus-support token, a
 * six-character day-count date token and an XY-plus-copy token, then upper-cases the result.
 * createTemporaryNumber replaces the company name with a string derived from the expiry date.
 * isValid splits a serial with getSerialTokens, reads its fields back with the getters, rebuilds
 * the hash bands and compares them, and rejects dated serials whose day has passed.
 */
package com.velronia.commons.util;

import java.util.Date;
import java.util.GregorianCalendar;

public class SNumGen
{

   public static void main( String args[] )
   {
      // Round trip: a non-expiring full number, a temporary number dated ahead of now and one
      // dated behind now, each checked with an identifier length of 4 to match the four-character
      // identifier.
      SNumGen client = new SNumGen();
      String realNumber = client.createNumber( "ONEKEY", "Sample Company", 1, null, 1, "XXPR", false );
      String tempNumber = client.createTemporaryNumber( "ONEKEY", 1, new Date( System.currentTimeMillis() + 2592000000L ), 1, "XXPR" );
      String expiNumber = client.createTemporaryNumber( "ONEKEY", 1, new Date( System.currentTimeMillis() - 2592000000L ), 1, "XXPR" );

      System.out.println( "Real Number: " + realNumber );
      System.out.println( "Temp Number: " + tempNumber );

      if ( client.isValid( realNumber, "ONEKEY", "Sample Company", 4 ) )
         System.out.println( "Real key is valid" );
      else
         System.out.println( "Real key is NOT valid" );
      
      // The company name passed here has no effect, because for a dated serial isValid replaces it
      // with the string derived from the expiry date.
      if ( client.isValid( tempNumber, "ONEKEY", "Garbage", 4 ) )
         System.out.println( "TEMP key is valid. It expires on " + client.getExpirationDate( tempNumber ) );
      else
         System.out.println( "TEMP key is NOT valid" );
      
      if ( ! client.isValid( expiNumber, "ONEKEY", "What", 4 ) )
         System.out.println( "Sure, it is expired." );
      
      
   }

   /**
    * Shared by every instance. When set to a positive millisecond time that has already passed,
    * isValid rejects dated serials whose second token is exactly SCPR01. Zero leaves this check
    * off.
    */
   public static long mted = 0;

   
   /**
    * Appends three keyed hashes to buffers the caller supplies, so those buffers should start
    * empty. createNumber and isValid both call this, and validation succeeds only if every input
    * rebuilds exactly as it was at creation.
    */
   private void createBands( String applicationKey, String companyName, int copyNumber, int supportKey, String identifier, StringBuffer band1, StringBuffer band2, StringBuffer band3 )
   {
      // The copy number is padded to three characters here but to four in the serial. Both sides
      // pad the same integer, so the two lengths still match up.
      String bandOne = applicationKey + companyName + TGlob.padStringR( copyNumber + "", 3, '0' ) + supportKey + identifier;

      String bandTwo;
      {
         // Reverse the bandOne string
         bandTwo = TGlob.stringReverse( bandOne );
      }

      /**
       * Hash codes for all three bands, keyed by the application key
       */
      {
         String hashCode1in = bandOne;
         // Band three uses its own ordering, the reversed company name and a fixed literal, so its
         // input string differs from the other two.
         String hashCode3in = supportKey + "WINDOWS" + copyNumber + TGlob.stringReverse( companyName ) + applicationKey +identifier;
         String hashCodeKey = applicationKey;

         bandOne = TGlob.createHashCode( hashCode1in, hashCodeKey );
         // Band two hashes the reversed band-one text: the same inputs, but in a different order.
         bandTwo = TGlob.createHashCode( bandTwo, hashCodeKey );
         band3.append( TGlob.createHashCode( hashCode3in, hashCodeKey ) );
      }

      band1.append( bandOne );
      band2.append( bandTwo );
   }

   /** 
    * @param expirationDate Null means the product never expires. 
    */
   public String createNumber( String applicationKey, String companyName, int copyNumber, Date expirationDate, int supportKey, String identifier, boolean isTrial )
   {
      StringBuffer bandOne = new StringBuffer(), bandTwo = new StringBuffer(), bandThree = new StringBuffer();

      createBands( applicationKey, companyName, copyNumber, supportKey, identifier, bandOne, bandTwo, bandThree );

      /**
       * Prepare Band 4
       */
      {
         String dateStr;
         // A null expiry gives six zeros. getExpirationDate maps day 0 to the far-future
         // no-expiration date, and isValid treats a zero band as never expiring.
         if ( expirationDate == null )
            dateStr = "000000";
         else
            dateStr = getExpirationBand( expirationDate, isTrial ? 0 : 1 );

         /* produce the final string */
         {
            // The six dash-separated tokens are hash1, identifier plus the two-character support
            // key, hash2, date band, hash3, and XY plus the four-character copy number.
            // getIdentifier, getSupportType and getCopyNumber read these same positions back.
            String candidate = bandOne.toString() + "-" + identifier + TGlob.padStringR( supportKey+"", 2, '0')+"-" + bandTwo.toString() + "-" + dateStr + "-" + bandThree.toString() + "-XY" + TGlob.padStringR( copyNumber+"", 4, '0');
            // The identifier is upper-cased along with everything else. The identifier that
            // isValid reads back is therefore upper case, so it rebuilds the same hashes only if
            // the identifier was upper case at creation.
            return candidate.toUpperCase();
         }
      }
   }

   /**
    * Counts days with the three-argument daysDifference and adds no day. The test compares this
    * with getExpirationBand using an added day of 1.
    */
   public String getExpirationBandOld( Date expirationDate )
   {
      GregorianCalendar baseDate = getBaseDate();
      long baseDay = TGlob.daysDifference( baseDate.getTime(), expirationDate, false );
      return TGlob.padStringR( baseDay + "", 6, '0' );
   }
   
   /**
    * @param daysToAdd Added to the number of days between the base date and expirationDate. 
    */
   public String getExpirationBand( Date expirationDate, int daysToAdd )
   {
      GregorianCalendar baseDate = getBaseDate();
      // getExpirationDate later adds this day count back onto the same base date.
      long baseDay = TGlob.daysDifference( baseDate.getTime(), expirationDate ) + daysToAdd;
      return TGlob.padStringR( baseDay + "", 6, '0' );
   }
   
   public String createTemporaryNumber( String applicationKey, int copyNumber, Date expirationDate, int supportKey, String identifier )
   {
      // Because the company name comes from the expiry date, isValid can rebuild it from the date
      // band alone. For such serials the caller's company name is ignored.
      String companyName = TGlob.calculateDateString( expirationDate );
      String answer = createNumber( applicationKey, companyName + "", copyNumber, expirationDate, supportKey, identifier, true );

      /**
       * Fork to implement the Syncrify TRIAL.
       */
      if ((System.getProperty("implement.work.around.for.Syncrify.trial", "true")).equalsIgnoreCase( "true")
          && applicationKey.equalsIgnoreCase( "sycrpr" ))
      {
         // Runs only when the property is absent or true and the key equals sycrpr in any case.
         TokenHolder bands = new TokenHolder( answer, "-" );

         /* 
          * Shift the date band (bands[3]) by one day 
          */
         if (bands.getTokenCount() == 6 )
         {
            String fourthBand = bands.getTokenAt( 3 );
            int fourthBandI = TGlob.strToInt( fourthBand );

            fourthBandI++;          // This becomes one day after expiration date
            // Re-padded to six characters, so the token keeps the layout that getExpirationDate
            // parses.
            fourthBand = TGlob.padStringR( fourthBandI+"", 6, '0' );

            // Only the date token changes here. The hash bands keep the values computed from the
            // original expiry.
            answer = bands.getTokenAt( 0 ) + "-" + bands.getTokenAt( 1 ) + "-" + bands.getTokenAt( 2 ) + "-" + fourthBand + "-" + bands.getTokenAt( 4 )+ "-" + bands.getTokenAt(5);
         }

      }


      
      return answer;
   }

   
   /**
    * A new calendar is built on each call because getExpirationDate adds days to it in place.
    */
   private GregorianCalendar getBaseDate()
   {
      return new GregorianCalendar( 2010, 0, 1 );
   }

   /**
    * Returns the copy number. It will return zero
    * if serialNumber is invalid.
    */
   private int getCopyNumber( String serialNumber )
   {
      if ( serialNumber == null )
         return 0;

      TokenHolder tokens = getSerialTokens( serialNumber );
      if ( tokens == null )
         return 0;

      // For example, XY0001 gives 1 from characters 2 to 5. A shorter token, or non-digits, give
      // 0.
      if ( tokens.getTokenAt( 5 ).length() < 6 )
         return 0;

      try
      {
         return Integer.parseInt( tokens.getTokenAt( 5 ).substring( 2, 6 ) );
      } catch ( Exception e )
      {
         return 0;
      }
   }

   /**
    * @return Returns null if the serial number is invalid, else returns the expiration date. 
    */
   public Date getExpirationDate( String serialNumber )
   {
      if ( serialNumber == null )
         return null;

      TokenHolder tokens = getSerialTokens( serialNumber );
      if ( tokens == null )
         return null;

      try
      {
         // A non-numeric date band throws, and the catch below returns null.
         int days = Integer.parseInt( tokens.getTokenAt( 3 ) );
         if ( days == 0 )
            return getNoExpirationDate();
         GregorianCalendar baseDate = getBaseDate();
         // For example, a band of 30 gives the base date plus 30 days.
         baseDate.add( GregorianCalendar.DATE, days );
         return baseDate.getTime();
      } catch ( Exception e )
      {
         return null;
      }
   }

   /**
    * Returns the identifier. It will return null if serialNumber is invalid.
    */
   private String getIdentifier( String serialNumber, int identifierLength )
   {
      if ( serialNumber == null )
         return null;

      TokenHolder tokens = getSerialTokens( serialNumber );
      if ( tokens == null )
         return null;

      // The token must hold the identifier plus the two support characters, for example XXPR01 for
      // length 4.
      if ( tokens.getTokenAt( 1 ).length() < ( identifierLength + 2 ) )
         return null;

      return tokens.getTokenAt( 1 ).substring( 0, identifierLength );
   }

   /**
    * @return A hard coded expiration date, arbitrarily set to be far away in the future
    */
   public Date getNoExpirationDate()
   {
      return ( new GregorianCalendar( 2222, 1, 1 ) ).getTime();
   }

   private TokenHolder getSerialTokens( String serialNumber )
   {
      TokenHolder tokens = new TokenHolder( serialNumber, "-" );
      // Anything other than exactly six tokens counts as not a serial. Each caller turns the null
      // into its own invalid value.
      if ( tokens.getTokenCount() != 6 )
         return null;

      return tokens;
   }

   /**
    * Returns the supportType. Valid types are
    * dependent on the application. It will return -1 if serialNumber is invalid.
    */
   public int getSupportType( String serialNumber, int identifierLength )
   {
      TokenHolder tokens = getSerialTokens( serialNumber );
      if ( tokens == null )
         return -1;

      String candidate = tokens.getTokenAt( 1 );

      if ( candidate.length() < ( identifierLength + 2 ) )
         return -1;

      try
      {
         // Reads the two characters after the identifier, so XXPR01 with length 4 gives 1.
         return Integer.parseInt( candidate.substring( identifierLength, identifierLength + 2 ) );
      } catch ( Exception e )
      {
         return -1;
      }
   }

   public boolean isValid( String serialNumber, String applicationKey, String companyName, int identifierLength ) 
   {
      TokenHolder tokens = getSerialTokens( serialNumber );
      if ( tokens == null )
         return false;

      try
      {
         // Parsed first, so a non-numeric date band rejects the serial through the catch.
         int dateBand = Integer.parseInt( tokens.getTokenAt( 3 ) );
         Date expirationDate = getExpirationDate( serialNumber );

         /* These application keys ignore the date band */
         switch ( applicationKey )
         {
         // These keys are matched case-sensitively. A null key makes the switch throw, which the
         // catch turns into false.
         case "xeentr":
         case "xecomm":
         case "syment":
            // Afterwards only tokens 1 and 5 are read from serialNumber, so for these keys the
            // expiry is never checked and the caller's company name is kept.
            if ( tokens.getTokenCount() == 6 )
               serialNumber = tokens.getTokenAt( 0 ) + "-" + tokens.getTokenAt( 1 ) + "-" + tokens.getTokenAt( 2 ) + "-" + "000000" + "-" + tokens.getTokenAt( 4 ) + "-" + tokens.getTokenAt( 5 );
            break;

         default:
            // A zero band means never expiring: there is no expiry check and the caller's company
            // name stands.
            if ( dateBand > 0 )
            {
               // expirationDate is non-null here because the band already parsed as a number.
               if ( expirationDate.getTime() < System.currentTimeMillis() )
                  return false;
               
               if (mted > 0 && mted < System.currentTimeMillis())
               {
                  if (tokens.getTokenAt( 1 ).equals( "SCPR01" ))
                     return false;
               }
                  
               /* Recalculate the company name */
               companyName = TGlob.calculateDateString( expirationDate );
            }
         }

      } catch ( Exception e )
      {
         return false;
      }

      StringBuffer bandOne = new StringBuffer(), bandTwo = new StringBuffer(), bandThree = new StringBuffer();
      // Fields that fail to parse come through as 0, -1 or null and are fed into the hashes as
      // they are.
      createBands( applicationKey, companyName, getCopyNumber( serialNumber ), getSupportType( serialNumber, identifierLength ), getIdentifier( serialNumber, identifierLength ), bandOne, bandTwo, bandThree );

      // Prints the rebuilt bands only when the under.junit.testing property is true.
      if (System.getProperty( "under.junit.testing" ) != null && System.getProperty( "under.junit.testing" ).equalsIgnoreCase( "true" ))
      {
         System.out.println("BandOne: " + bandOne + ", Two: " + bandTwo + ", Three: " + bandThree);
      }
      // Only the hash bands are compared, ignoring case. The copy, support and identifier fields
      // are covered because they feed the hashes, and for dated serials so is the expiry, through
      // the recalculated company name.
      if ( tokens.getTokenAt( 0, "View" ).equalsIgnoreCase( bandOne.toString() ) && tokens.getTokenAt( 2, "Print" ).equalsIgnoreCase( bandTwo.toString() ) && tokens.getTokenAt( 4, "Remove" ).equalsIgnoreCase( bandThree.toString() ) )
         return true;

      /* None of the checks passed */
      return false;
   }
}
