/*
 * Tests SNumGen. A temporary number made for the sycrpr key must pass isValid. getExpirationBand
 * with one added day must equal getExpirationBandOld 30 days ahead at the current time and at 9
 * AM, but not just after midnight.
 */
package com.velronia.commons.util;

import java.util.Date;

import junit.framework.TestCase;

public class SNumGenTest extends TestCase
{

   protected void setUp() throws Exception
   {
      super.setUp();
   }

   protected void tearDown() throws Exception
   {
      super.tearDown();
   }

   public void testGetExpirationBand()
   {
      SNumGen sn = new SNumGen();
      
      {
         /*
          * Test to check if functioning serial number created for Syncrify still functions. 
          */
         String tempNumForSyncrify = createTemporaryNumberForSyncrify();
         // The company name is irrelevant, since isValid derives it from the date band for dated
         // serials.
         boolean bActual = sn.isValid( tempNumForSyncrify, "sycrpr", "Any Company", 4 );
         assertTrue(bActual); 
      }
      
      
      
      
      {
         Date input = new Date( System.currentTimeMillis() + 1000L * 60 * 60 * 24 * 30); // 30 days from now
         String actual = sn.getExpirationBand( input, 1 );
         String expected = sn.getExpirationBandOld( input );
         assertEquals(expected, actual);
      }
      
      {
         Date input = new Date( System.currentTimeMillis() + 1000L * 60 * 60 * 24 * 30); // 30 days from now
         // Moves the same day to 30 minutes past midnight; the time of day decides whether the two
         // methods agree.
         input = new Date( TGlob.calculateMidnightTime( input.getTime()) + 1000*60*30 );   // 30 minutes after midnight
         String actual = sn.getExpirationBand( input, 1 );
         String expected = sn.getExpirationBandOld( input );
         
         // Shortly after midnight the new band is one day ahead of the old one
         assertEquals( Integer.parseInt( expected ), Integer.parseInt( actual )-1);
      }
      
      {
         Date input = new Date( System.currentTimeMillis() + 1000L * 60 * 60 * 24 * 30); // 30 days from now
         input = new Date( TGlob.calculateMidnightTime( input.getTime()) + 1000*60*60*9 );   // 9 AM
         String actual = sn.getExpirationBand( input, 1 );
         String expected = sn.getExpirationBandOld( input );
         assertEquals(expected, actual);
      }
   }
   
   
   private String createTemporaryNumberForSyncrify()
   {
      SNumGen client = new SNumGen();

      String applicationKey = "sycrpr";
      String identifier = "SCPR";

      // The sycrpr key triggers the date-band shift in createTemporaryNumber unless the property
      // disables it.
      Date trialEndDay = new Date( System.currentTimeMillis() + 2592000000L );
      
      return client.createTemporaryNumber( applicationKey, 1, trialEndDay, 1, identifier );
   }


}
