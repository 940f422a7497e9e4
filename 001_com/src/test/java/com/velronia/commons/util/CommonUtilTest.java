/*
 * JUnit 3 tests for the static helpers of FileUtil: string parsing, trimming, splitting and
 * encoding, time and date arithmetic, random and unique identifiers, URL reading, and writing,
 * copying and comparing files. The TestCase runner finds each public test method by reflection and
 * runs it on its own, calling setUp before and tearDown after. Most tests build inputs and
 * expected values with StringDecoder.decode and check results with assertEquals, assertTrue or
 * assertNull. Several tests create files and directories on the local filesystem, and two private
 * helpers run the same move and copy checks against any FileSystemApi they are given. A few tests
 * only print their results, so they fail only if a call throws.
 */
package com.velronia.commons.util;

import com.velronia.commons.app.ArbitraryFile;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.fileio.FileInspector;
import com.velronia.commons.util.fileio.FileSystemApi;
import com.velronia.commons.util.fileio.LocalFileSystem;
import com.velronia.commons.util.zipstream.RuntimeEnvironment;
import unnamed.StringDecoder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import junit.framework.TestCase;

/**
 * Extends TestCase, so every public void method whose name starts with "test" is one test case and
 * there are no annotations.
 */
public class CommonUtilTest extends TestCase {

   /**
    * Formats the current time once with a negative offset of 300.0F and once with a positive one;
    * nothing is asserted, so only an exception thrown by formatWithOffset can fail this test.
    */
   public void testTimeOffsetFormatting() {
      String text = FileUtil.formatWithOffset( System.currentTimeMillis(), -300.0F );
      System.out.println( text + StringDecoder.decode(""));
      text = FileUtil.formatWithOffset( System.currentTimeMillis(), 300.0F );
      System.out.println( text + StringDecoder.decode(""));
   }

   /**
    * Converts a small set of signed values (0, 1, -1, 5, -5, 12, -12) to milliseconds and prints
    * each formatted duration. The pairs of matching positive and negative inputs show how toMillis
    * and formatDuration treat sign. No assertions are made.
    */
   public void testNumberConversions() {
      int data = 0;
      long delta = FileUtil.toMillis( data );
      System.out.println( StringDecoder.decode("")+FileUtil.formatDuration( delta ) );

      data = 1;
      delta = FileUtil.toMillis( data );
      System.out.println( StringDecoder.decode("")+FileUtil.formatDuration( delta ) );

      data = -1;
      delta = FileUtil.toMillis( data );
      System.out.println( StringDecoder.decode("")+FileUtil.formatDuration( delta ) );

      data = 5;
      delta = FileUtil.toMillis( data );
      System.out.println( StringDecoder.decode("")+FileUtil.formatDuration( delta ) );

      data = -5;
      delta = FileUtil.toMillis( data );
      System.out.println( StringDecoder.decode("")+FileUtil.formatDuration( delta ) );

      data = 12;
      delta = FileUtil.toMillis( data );
      System.out.println( StringDecoder.decode("")+FileUtil.formatDuration( delta ) );

      data = -12;
      delta = FileUtil.toMillis( data );
      System.out.println( StringDecoder.decode("")+FileUtil.formatDuration( delta ) );
   }

   /**
    * formatValue must give a string of exactly 10 characters for this input, so the check is on
    * length and not on content.
    */
   public void testFormattedLength() {
      String value     = StringDecoder.decode("");
      String formatted = FileUtil.formatValue( value );
      assertEquals( 10, formatted.length() );
   }

   /**
    * The guard returns whenever the clock reads above zero, before any file is moved or copied.
    */
   public void testFileOperations() {
      if( System.currentTimeMillis() > 0 ) return;

      verifyMoveAndCopy( new LocalFileSystem());
      // The second run goes through FileInspector.createFileSystem only when RuntimeEnvironment
      // reports a legacy runtime, so the local implementation and that one share the same checks
      // in verifyMoveAndCopy.
      if( RuntimeEnvironment.isLegacyRuntime() ) {
         verifyMoveAndCopy( FileInspector.createFileSystem());
      }
   }

   /**
    * Builds a five-level chain anchor, leaf1, leaf2, leaf3, target. findParentAt must give the
    * file's direct parent for level 0 and the parent above that for level 1.
    */
   public void testParentDirectories() {
      File anchor = new File(StringDecoder.decode(""));
      File leaf1  = new File( anchor, StringDecoder.decode(""));
      File leaf2  = new File( leaf1,  StringDecoder.decode(""));
      File leaf3  = new File( leaf2,  StringDecoder.decode(""));
      File target = new File( leaf3,  StringDecoder.decode(""));
      // mkdirs creates every missing level of the chain at once; the exists check skips it when an
      // earlier run already made the directories.
      if( !target.exists()) {
         target.mkdirs();
      }

      File text = new File( target, StringDecoder.decode(""));
      // The text file has to exist inside target before findParentAt is called, because the levels
      // are counted up from this file.
      FileUtil.writeText( text, StringDecoder.decode(""));

      File deep = FileUtil.findParentAt( text, 0 );
      assertNotNull( deep );
      assertEquals( deep.getAbsolutePath(), target.getAbsolutePath() );

      deep = FileUtil.findParentAt( text, 1 );
      assertNotNull( deep );
      assertEquals( deep.getAbsolutePath(), leaf3.getAbsolutePath() );

      // Level 20 is above the top of the five-level chain for the paths used here, and the helper
      // must then return null rather than throw.
      deep = FileUtil.findParentAt( text, 20 );
      assertNull( deep );
   }

   /**
    * Exactly one of the four inputs must count as blank; the other three must not.
    */
   public void testStringPredicate() {
      assertFalse( FileUtil.isBlankString( StringDecoder.decode("")) );
      assertTrue(  FileUtil.isBlankString( StringDecoder.decode("") ) );
      assertFalse( FileUtil.isBlankString( StringDecoder.decode("") ) );
      assertFalse( FileUtil.isBlankString( StringDecoder.decode("") ) );
   }

   public void testStringTrimming() {
      assertEquals( StringDecoder.decode(""), FileUtil.trimString( StringDecoder.decode(""), true ) );
      assertEquals( StringDecoder.decode(""), FileUtil.trimString( StringDecoder.decode(""), true ) );
      assertEquals( "", FileUtil.trimString( StringDecoder.decode(""), true ) );
      assertEquals( StringDecoder.decode(""), FileUtil.trimString( StringDecoder.decode(""), true ) );
      // A null input is mapped to the empty string and not passed on as null, so callers can use
      // the result without a null check.
      assertEquals( "", FileUtil.trimString( null, true ) );
   }

   public void testStringBooleanCheck() {
      assertTrue( FileUtil.isMatch( StringDecoder.decode(""), true) );
      assertTrue( FileUtil.isMatch( StringDecoder.decode(""), true) );
      // With the flag set to true, the empty string counts as a match.
      assertTrue( FileUtil.isMatch( "", true) );

      assertFalse( FileUtil.isMatch( StringDecoder.decode(""), true));
      // This input is checked with the flag set to false, and the result must be false.
      assertFalse( FileUtil.isMatch( StringDecoder.decode(""), false));
   }

   public void testStringTransform() {
      assertEquals( StringDecoder.decode(""), FileUtil.transformString( StringDecoder.decode("")));
   }

   /**
    * Ten identifiers are generated in a row, and each one must pass isValidId, which ties the
    * generator and the validator to the same format.
    */
   public void testRandomStrings() {
      for(int i=0; i<10; i++) {
         String random = FileUtil.generateId();
         assertTrue( FileUtil.isValidId( random ));
      }
   }

   public void testNonEmptyResult() {
      String salt = FileUtil.generateText( StringDecoder.decode("") );
      assertTrue( salt.length() > 0 );
   }

   /**
    * Encoding with radix 16 and decoding with the same radix must give back the original string
    * exactly.
    */
   public void testHexRoundTrip() {
      String data    = StringDecoder.decode("");
      String encoded = FileUtil.encodeRadix( data, 16 );
      String decoded = FileUtil.decodeRadix( encoded, 16 );
      assertEquals( data, decoded );
   }

   public void testLocaleFormat() {
      // Locale.setDefault changes the default for the whole JVM, and nothing here restores it, so
      // tests that run later in the same JVM see this locale as well.
      Locale.setDefault( new Locale( "", StringDecoder.decode("")));
      double input    = 45.523212;
      String expected = StringDecoder.decode("");

      // formatLocaleNumber formats 45.523212 under the locale set above, so the expected text
      // depends on that locale's decimal and grouping rules.
      String formatted = FileUtil.formatLocaleNumber( input );
      assertEquals( expected, formatted );
   }

   public void testSubstringLookup() {
      String list = FileUtil.lookupSubstring(StringDecoder.decode(""));
      String item = StringDecoder.decode("");
      System.out.println( list );
      // indexOf greater than zero needs the item to be found at some position after the first
      // character, not just anywhere in the list.
      assertTrue( list.indexOf( item ) > 0 );
   }

   public void testStringReplacement() {
      String input  = StringDecoder.decode("");
      String value  = StringDecoder.decode("");
      // Replaces the characters between positions 8 and 10 of the input with the given value.
      String actual = FileUtil.replaceRange( input, 8, 10, value );

      assertEquals( StringDecoder.decode(""), actual );

      input          = StringDecoder.decode("");
      String expectedAll = StringDecoder.decode("");
      String only    = StringDecoder.decode("");
      String replace = StringDecoder.decode("");
      // Each of the four blocks calls replaceTokens with both flags true and compares the result
      // with an expected string.
      actual = FileUtil.replaceTokens(input, only, replace, true, true);
      assertEquals( actual, expectedAll );

      input          = StringDecoder.decode("");
      expectedAll    = StringDecoder.decode("");
      only           = StringDecoder.decode("");
      replace        = StringDecoder.decode("");
      actual = FileUtil.replaceTokens( input, only, replace, true, true);
      assertEquals( actual, expectedAll );

      input             = StringDecoder.decode("");
      expectedAll  = StringDecoder.decode("");
      only      = StringDecoder.decode("");
      replace   = StringDecoder.decode("");
      actual = FileUtil.replaceTokens(input, only, replace, true, true);
      assertEquals( actual, expectedAll );

      input             = StringDecoder.decode("");
      expectedAll  = StringDecoder.decode("");
      only      = StringDecoder.decode("");
      replace   = StringDecoder.decode("");
      actual = FileUtil.replaceTokens(input, only, replace, true, true);
      assertEquals( actual, expectedAll );
   }

   public void testUrlConversion() {
      String  url      = StringDecoder.decode("");
      String  expected = StringDecoder.decode("");

      try {
         assertEquals( expected, FileUtil.convertUrl( url ));

         url = StringDecoder.decode("");
         // The second URL must not convert to the given text. A MalformedURLException from either
         // call fails the test with the exception's message.
         assertFalse( StringDecoder.decode("").equals( FileUtil.convertUrl( url ) ));
      }catch( MalformedURLException ex ) {
         fail( ex.getMessage());
      }
   }

   public void testUniqueIdentifiers() {
      // Two back-to-back calls must return different identifiers, so newUniqueId cannot depend on
      // the clock alone at millisecond resolution.
      assertTrue( !FileUtil.newUniqueId().equals( FileUtil.newUniqueId() ));
   }

   public void testWriteFileOfSize() {
      // The source stream holds the bytes of content generated for size 1100, enough for every
      // target size below. The targets 1023, 1024, 1025, 1050 and 100 cover sizes just below, at
      // and just above 1024, plus one small size.
      int size = 1100;
      // ByteArrayInputStream supports reset, and with no mark set, reset returns to position 0.
      // That is what lets the same stream feed each following writeFileOfSize call from the start.
      ByteArrayInputStream is   = new ByteArrayInputStream(FileUtil.generateContent( size).getBytes());
      File        file = new File( StringDecoder.decode(""));

      // The old file is deleted before each write so that the length check measures only the bytes
      // of this call.
      if( file.exists()) {
         file.delete();
      }
      // Asks for 1050 bytes from the stream, and the resulting file length must match exactly. The
      // same pattern repeats below for the other sizes.
      FileUtil.writeFileOfSize( file, 1050, is );
      assertEquals( file.length(), 1050);

      is.reset();
      if( file.exists()) {
         file.delete();
      }
      FileUtil.writeFileOfSize( file, 1024, is );
      assertEquals( file.length(), 1024);

      is.reset();
      if( file.exists()) {
         file.delete();
      }
      FileUtil.writeFileOfSize( file, 1025, is );
      assertEquals( file.length(), 1025);

      is.reset();
      if( file.exists()) {
         file.delete();
      }
      FileUtil.writeFileOfSize( file, 100, is );
      assertEquals( file.length(), 100);
      file.delete();


      is.reset();
      if( file.exists()) {
         file.delete();
      }
      FileUtil.writeFileOfSize( file, 1023, is );
      assertEquals( file.length(), 1023);
      file.delete();
   }

   /**
    * Runs only on a legacy runtime, copying files of 2 and 20 through a file system from
    * FileInspector.
    */
   public void testSmallFileCopies() {
      if( RuntimeEnvironment.isLegacyRuntime() ) {
         verifyFileCopyOfSize( FileInspector.createFileSystem(), 2);
         verifyFileCopyOfSize( FileInspector.createFileSystem(), 20);
      }
   }

   /**
    * After sanitizing with the flag true, none of the nine characters checked below may remain in
    * the name.
    */
   public void testSanitizeFileName() {
      String name  = StringDecoder.decode("");
      String safe  = FileUtil.sanitizeName( name, true);

      assertEquals(-1, safe.indexOf( '\\' ));
      assertEquals(-1, safe.indexOf( '/' ));
      assertEquals(-1, safe.indexOf( ':' ));
      assertEquals(-1, safe.indexOf( '*' ));
      assertEquals(-1, safe.indexOf( '?' ));
      // The int overload of indexOf is used here; 34 is the character code of the double quote.
      assertEquals(-1, safe.indexOf( 34 ));
      assertEquals(-1, safe.indexOf( '<' ));
      assertEquals(-1, safe.indexOf( '>' ));
      assertEquals(-1, safe.indexOf( '|' ));

      // Calling sanitizeName again with the flag false on the sanitized result must give back the
      // original name, so the mapping can be reversed without loss.
      assertEquals( FileUtil.sanitizeName( safe, false ), name );
   }

   /**
    * The first loop draws 100 values from the range 0 to 1 and needs both ends to appear, which
    * shows that max is inclusive. The second loop draws 1000 values from 0 to 10 and needs the
    * lower bound, the upper bound and at least one value strictly between them.
    */
   public void testRandomRanges() {
      int min  = 0;
      int max  = 1;

      int lowest = 0;
      int highest= 0;
      int other  = 0;
      for(int i=0; i<100; i++) {
         int value = FileUtil.randomInRange( min, max );
         if( value == min ) lowest++;
         if( value == max ) highest++;
      }
      assertTrue( highest > 0 );
      assertTrue( lowest  > 0 );

      min = 0;
      max = 10;

      lowest  = 0;
      other   = 0;
      highest = 0;
      for(int i=0; i<1000; i++) {
         int value = FileUtil.randomInRange( min, max );
         // The else-if chain puts each draw into exactly one bucket, so lowest plus highest plus
         // other always equals 1000.
         if     ( value == min ) lowest++;
         else if( value == max ) highest++;
         else                    other++;
      }
      assertTrue( highest > 0 );
      assertTrue( lowest  > 0 );
      assertTrue( other   > 0 );
   }

   public void testParseWithDefault() {
      int expected = 123;
      // Five different inputs must all parse to 123, with default 0. The next three inputs must
      // fall back to the default of 10.
      assertEquals( expected, FileUtil.parseIntOrDefault( StringDecoder.decode(""), 0));
      assertEquals( expected, FileUtil.parseIntOrDefault( StringDecoder.decode(""), 0));
      assertEquals( expected, FileUtil.parseIntOrDefault( StringDecoder.decode(""), 0));
      assertEquals( expected, FileUtil.parseIntOrDefault( StringDecoder.decode(""), 0 ) );
      assertEquals( expected, FileUtil.parseIntOrDefault( StringDecoder.decode(""), 0 ) );

      expected = 10;
      assertEquals( expected, FileUtil.parseIntOrDefault( StringDecoder.decode(""), 10));
      assertEquals( expected, FileUtil.parseIntOrDefault( StringDecoder.decode(""), 10));
      assertEquals( expected, FileUtil.parseIntOrDefault( StringDecoder.decode(""), 10));
   }

   /**
    * Fetches remote content with a timeout of 5000. A VelroniaException is only printed and not
    * failed, so a network error does not fail this test.
    */
   public void testReadUrlContent() {
      String url = StringDecoder.decode("");
      try {
         assertTrue( !FileUtil.readUrlContent( url, 5000).isEmpty() );

         url = StringDecoder.decode("");
         assertTrue( !FileUtil.readUrlContent( url, 5000).isEmpty() );

         String encoding  = "";
         Map    headerMap = new HashMap();
         // This overload also fills the header map that is passed in, and the loop below prints
         // each entry.
         assertTrue( !FileUtil.readUrlContent( StringDecoder.decode(""), 5000, encoding, headerMap).isEmpty() );

         String key = null;
         // The map is a raw type, so each key comes back as Object and is cast to String before
         // the lookup.
         for( Iterator it = headerMap.keySet().iterator(); it.hasNext(); ) {
            key = (String)it.next();
            System.out.println( key + StringDecoder.decode("") + headerMap.get( key ));
         }
      }catch( VelroniaException ex ) {
         ex.printStackTrace();
      }
   }

   /**
    * Mixes parseBoolean calls that give true and false under the same default of true, which shows
    * that the input overrides the default when it is recognised. The last call passes false as the
    * default.
    */
   public void testBooleanParsing() {
      assertEquals( true, FileUtil.parseBoolean( StringDecoder.decode(""), true));
      assertEquals( false, FileUtil.parseBoolean( StringDecoder.decode(""), true));
      assertEquals( false, FileUtil.parseBoolean( StringDecoder.decode(""), true));
      assertEquals( false, FileUtil.parseBoolean( StringDecoder.decode(""), true));

      assertEquals( true, FileUtil.isTrueString( StringDecoder.decode("")));
      assertEquals( true, FileUtil.parseBoolean( StringDecoder.decode(""), true));
      assertEquals( false, FileUtil.parseBoolean( StringDecoder.decode(""), false));
   }

   public void testSplitString() {
      String data  = StringDecoder.decode("");
      String[] buf = FileUtil.splitFields( data );

      assertEquals( 3, buf.length );
      assertEquals( StringDecoder.decode(""), buf[0] );
      assertEquals( StringDecoder.decode(""), buf[1] );
      assertEquals( StringDecoder.decode(""), buf[2] );

      // A null input gives an empty array and not null, so callers can check length directly.
      assertEquals( 0, FileUtil.splitFields( null ).length );
   }

   /**
    * The guard returns whenever the clock reads above zero, before the map is filled or
    * applyTemplate is called.
    */
   public void testTemplateReplacement() {
      if( System.currentTimeMillis() > 0 ) return;


      HashMap<String,String> map  = new HashMap<String,String>();
      map.put( "", StringDecoder.decode(""));
      map.put( StringDecoder.decode(""), StringDecoder.decode(""));
      map.put( StringDecoder.decode(""), StringDecoder.decode(""));
      map.put( StringDecoder.decode(""), StringDecoder.decode(""));
      map.put( StringDecoder.decode(""), StringDecoder.decode(""));

      try {
         String path = StringDecoder.decode("");
         String text = FileUtil.applyTemplate( path, map );
         System.out.println( text );

      } catch (IOException ex) {
         ex.printStackTrace();
      }
   }

   public void testEncodingRoundTrip() {
      String input       = StringDecoder.decode("");
      // HexCodec turns the hex character array into raw bytes. Those bytes are built into a String
      // and then passed to decodeString with the flag false.
      byte[] buf         = HexCodec.decode( input.toCharArray());
      try {
         String message  = new String( buf, "" );
         assertEquals( StringDecoder.decode(""), FileUtil.decodeString( message, false));
      }catch( UnsupportedEncodingException ex ) {
         fail( ex.getMessage());
      }
   }

   public void testTimeFormats() {
      // The int from getProcessorCount is printed under the name days. Stamps from
      // getOffsetMillis(0) and getTimeAt(0, true) are then printed next to their formatted text,
      // with no assertions.
      int days = FileUtil.getProcessorCount();
      System.out.println( StringDecoder.decode("") + days);

      long stamp = FileUtil.getOffsetMillis(0);
      String txt = FileUtil.formatMillis( stamp );
      System.out.println( txt + StringDecoder.decode("") + stamp);

      stamp = FileUtil.getTimeAt( 0, true );
      txt   = FileUtil.formatMillis( stamp );
      System.out.println( txt + StringDecoder.decode("") + stamp);
   }

   public void testSessionId() {
      // A freshly generated session id must pass isValidSessionId.
      String session = FileUtil.generateSessionId();

      assertTrue( FileUtil.isValidSessionId(session) );

      session = FileUtil.generateSessionId();
      // Waits about 300 ms before the expiry check, which then uses 200 as its second argument and
      // expects false.
      FileUtil.pause( 300 );

      assertFalse(FileUtil.isExpired( session, 200));

      System.out.println( StringDecoder.decode("")+ session + StringDecoder.decode(""));
   }

   public void testEncodeDecodeRoundTrip() {
      String data    = StringDecoder.decode("");
      try {
         // Each of the seven values, and each line read from the file below, must come back
         // unchanged after encodeName then decodeName.
         assertEquals( data, FileUtil.decodeName( FileUtil.encodeName( data )));
         data           = StringDecoder.decode("");
         assertEquals( data, FileUtil.decodeName( FileUtil.encodeName( data ) ));
         data           = StringDecoder.decode("");
         assertEquals( data, FileUtil.decodeName( FileUtil.encodeName( data ) ));
         data           = StringDecoder.decode("");
         assertEquals( data, FileUtil.decodeName( FileUtil.encodeName( data ) ));
         data           = StringDecoder.decode("");
         assertEquals( data, FileUtil.decodeName( FileUtil.encodeName( data ) ));
         data           = StringDecoder.decode("");
         assertEquals( data, FileUtil.decodeName( FileUtil.encodeName( data ) ));
         data = StringDecoder.decode("");
         assertEquals( data, FileUtil.decodeName( FileUtil.encodeName( data ) ));

         List<String> lines = FileUtil.readLines( StringDecoder.decode("") );
         for( String line: lines ) {
            assertEquals( line, FileUtil.decodeName( FileUtil.encodeName( line ) ));
         }
      }catch( IOException ex ) {
         ex.printStackTrace();

      }catch( VelroniaException ex ) {
         fail( ex.getMessage());
      }
   }

   public void testContainsSubstring() {
      // normalizeInput must return a string where the search text appears after position 0 in
      // three cases and not in one. With null it must still return a non-null string, since
      // indexOf is called on the result directly.
      assertTrue( FileUtil.normalizeInput( StringDecoder.decode("") ).indexOf( StringDecoder.decode("") ) > 0 );
      assertFalse( FileUtil.normalizeInput( StringDecoder.decode("") ).indexOf( StringDecoder.decode("") ) > 0 );
      assertTrue( FileUtil.normalizeInput( StringDecoder.decode("") ).indexOf( StringDecoder.decode("") ) > 0 );
      assertTrue( FileUtil.normalizeInput( StringDecoder.decode("") ).indexOf( StringDecoder.decode("") ) > 0 );

      assertFalse( FileUtil.normalizeInput( null ).indexOf( StringDecoder.decode("") ) > 0 );
   }

   public void testPathComparison() {
      File anchor = new File(StringDecoder.decode(""));
      File leaf1  = new File( anchor, StringDecoder.decode(""));
      File leaf2  = new File( leaf1,  StringDecoder.decode(""));
      File leaf3  = new File( leaf2,  StringDecoder.decode(""));
      File target = new File( leaf3,  StringDecoder.decode(""));
      if( !target.exists()) {
         target.mkdirs();
      }

      File text = new File( target, StringDecoder.decode(""));
      FileUtil.writeText( text, StringDecoder.decode(""));

      // A file inside target and target itself both compare as 0 against target.
      assertEquals( 0, FileUtil.comparePaths( text, target ));
      assertEquals( 0, FileUtil.comparePaths( target, target ));
      // target compared with its parent leaf3 gives 1 in every mix of relative and absolute forms,
      // so comparePaths must resolve paths before comparing.
      assertEquals( 1, FileUtil.comparePaths( target, leaf3 ));
      assertEquals( 1, FileUtil.comparePaths( target, new File( leaf3.getAbsolutePath())));
      assertEquals( 1, FileUtil.comparePaths( target.getAbsoluteFile(), leaf3 ));
      assertEquals( 1, FileUtil.comparePaths( target.getAbsoluteFile(), leaf3.getAbsoluteFile() ));
      // An unrelated path gives -1.
      assertEquals( -1, FileUtil.comparePaths( target.getAbsoluteFile(), new File(StringDecoder.decode(""))));

      File candidate = new File(StringDecoder.decode(""));
      int  code     = FileUtil.comparePaths( candidate, new File(StringDecoder.decode("")) );
      // The expected code depends on whether candidate exists when the test runs: 1 if it does, 2
      // if not.
      if( candidate.exists() ) {
         assertEquals( 1, code );
      }else {
         assertEquals( 2, code );
      }
   }

   public void testNormalizeString() {
      String err     = StringDecoder.decode("");
      String expected= StringDecoder.decode("");
      String pc      = StringDecoder.decode("");
      String margin  = StringDecoder.decode("");
      String indent  = StringDecoder.decode("");
      String ok      = StringDecoder.decode("");

      // Five different inputs must all reduce to the same expected string after stripSeparators.
      assertEquals( expected, FileUtil.stripSeparators(err));
      assertEquals( expected, FileUtil.stripSeparators(pc));
      assertEquals( expected, FileUtil.stripSeparators(ok));
      assertEquals( expected, FileUtil.stripSeparators(indent));
      assertEquals( expected, FileUtil.stripSeparators(margin));

      err      = StringDecoder.decode("");
      pc       = StringDecoder.decode("");
      ok       = StringDecoder.decode("");
      expected = StringDecoder.decode("");

      // trimWithFlags with true must bring three different inputs to one expected value.
      assertEquals( expected, FileUtil.trimWithFlags(err, true));
      assertEquals( expected, FileUtil.trimWithFlags(pc, true));
      assertEquals( expected, FileUtil.trimWithFlags(ok, true));
   }

   @Override
   protected void tearDown() throws Exception {
      super.tearDown();
   }

   public void testPathSeparatorTrim() {
      String data      = StringDecoder.decode("");
      String expected  = StringDecoder.decode("");

      // With '/' as the character, the first two inputs must trim to the same expected string and
      // the third to the empty string.
      String actual = FileUtil.trimLeadingChar('/', data);
      assertEquals( expected, actual );

      data         = StringDecoder.decode("");
      actual = FileUtil.trimLeadingChar('/', data);
      assertEquals( expected, actual );

      data         = StringDecoder.decode("");
      actual = FileUtil.trimLeadingChar('/', data);
      assertEquals( "", actual );
   }

   public void testSplitFields() {
      String data  = StringDecoder.decode("");
      // splitPath with false must give 13 parts. The checks at indexes 4, 6 and 12 cover two
      // middle parts and the last one.
      List<String> pc = FileUtil.splitPath( data, false );

      assertEquals( 13, pc.size());
      assertEquals( StringDecoder.decode(""), pc.get( 4 ));
      assertEquals( StringDecoder.decode(""), pc.get( 6 ));
      assertEquals( StringDecoder.decode(""), pc.get( 12 ));
   }

   public void testStringFormatting() {
      String data       = StringDecoder.decode("");
      // Each block passes its own input to cleanString with the second flag true and the first
      // flag either false or true, then compares with a matching expected string.
      String value      = FileUtil.cleanString( data, false, true);
      String expected   = StringDecoder.decode("");
      assertEquals( expected, value );

      data              = StringDecoder.decode("");
      value             = FileUtil.cleanString( data, true, true);
      expected          = StringDecoder.decode("");
      assertEquals( expected, value );

      data              = StringDecoder.decode("");
      value             = FileUtil.cleanString( data, false, true);
      expected          = StringDecoder.decode("");
      assertEquals( expected, value );

      data              = StringDecoder.decode("");
      value             = FileUtil.cleanString( data, false, true);
      expected          = StringDecoder.decode("");
      assertEquals( expected, value );

      data              = StringDecoder.decode("");
      value             = FileUtil.cleanString( data, true, true);
      expected          = StringDecoder.decode("");
      assertEquals( expected, value );

      data              = StringDecoder.decode("");
      value             = FileUtil.cleanString( data, true, true);
      expected          = StringDecoder.decode("");
      assertEquals( expected, value );

      data              = StringDecoder.decode("");
      value             = FileUtil.cleanString( data, false, true);
      expected          = StringDecoder.decode("");
      assertEquals( expected, value );

      data              = StringDecoder.decode("");
      value             = FileUtil.cleanString( data, false, true);
      expected          = StringDecoder.decode("");
      assertEquals( expected, value );

      data              = StringDecoder.decode("");
      value             = FileUtil.cleanString( data, false, true);
      expected          = StringDecoder.decode("");
      assertEquals( expected, value );

      data              = StringDecoder.decode("");
      value             = FileUtil.cleanString( data, true, true);
      expected          = StringDecoder.decode("");
      assertEquals( expected, value );

      data              = StringDecoder.decode("");
      value             = FileUtil.cleanString( data, false, true);
      expected          = StringDecoder.decode("");
      assertEquals( expected, value );

      data              = StringDecoder.decode("");
      value             = FileUtil.cleanString( data, true, true);
      expected          = StringDecoder.decode("");
      assertEquals( expected, value );

      data              = StringDecoder.decode("");
      value             = FileUtil.cleanString( data, false, true);
      expected          = StringDecoder.decode("");
      assertEquals( expected, value );

      data              = StringDecoder.decode("");
      value             = FileUtil.cleanString( data, true, true);
      expected          = StringDecoder.decode("");
      assertEquals( expected, value );
   }

   public void testSubstringBetween() {
      String beginToken = StringDecoder.decode("");
      String endToken   = StringDecoder.decode("");
      String data       = StringDecoder.decode("");

      // Finds the text between occurrences of the token. With the flag false it returns the inner
      // text, and with the flag true it returns null for the same input.
      String buf = FileUtil.substringBetween( data, beginToken, false );
      assertEquals( StringDecoder.decode(""), buf );

      buf = FileUtil.substringBetween( data, beginToken, true );
      assertNull( buf );

      // A null string or a null token both give null and do not throw.
      buf = FileUtil.substringBetween( null, beginToken, true );
      assertNull( buf );

      buf = FileUtil.substringBetween( data, null, true );
      assertNull( buf );

      data  = StringDecoder.decode("");
      buf = FileUtil.substringBetween( data, beginToken, false );
      assertNull( buf );

      data  = StringDecoder.decode("");
      buf = FileUtil.substringBetween( data, beginToken, false );
      // This input gives an empty string and not null, which tells "found but empty" apart from
      // "not found".
      assertEquals( "", buf );

      data  = StringDecoder.decode("");
      buf = FileUtil.substringBetween( data, beginToken, true );
      assertEquals( "", buf );

      buf = FileUtil.substringBetween( data, endToken, false );
      assertEquals( StringDecoder.decode(""), buf );

      data  = StringDecoder.decode("");
      buf = FileUtil.substringBetween( data, endToken, false );
      assertEquals( StringDecoder.decode(""), buf );
   }

   public void testFileCopy() {
      // Sets up two directories: a holds f1 and f1Copy, and b holds only f2 before the copy.
      File a  = new File( StringDecoder.decode(""), StringDecoder.decode("") );
      File b  = new File( StringDecoder.decode(""), StringDecoder.decode("") );
      a.mkdirs();
      b.mkdirs();

      try {
         File f1 = new File( a, StringDecoder.decode("") );
         final File f1Copy = new File( a, StringDecoder.decode("") );
         // f1 and f2 are created by separate createFileFast calls, and after the copy the test
         // expects their digests to differ.
         ArbitraryFile.createFileFast( f1, 1.0 );
         ArbitraryFile.createFileFast( f1Copy, 1.0 );

         assertTrue( f1.exists() );
         assertTrue( f1Copy.exists() );

         File f2 = new File( b, StringDecoder.decode("") );
         File f2Copy = new File( b, StringDecoder.decode("") );
         ArbitraryFile.createFileFast( f2, 1.0 );

         // Copies a into b with a null filter and the flag false. f2Copy must then exist in b with
         // the same digest as f1Copy in a.
         FileUtil.copyDirectoryFiltered( a, b, null, false );
         assertTrue( f2Copy.exists() );

         String digest1 = Digests.hashFile( f1Copy );
         String digest2 = Digests.hashFile( f2Copy );

         assertEquals( digest1, digest2 );

         digest1 = Digests.hashFile( f1 );
         digest2 = Digests.hashFile( f2  );

         assertFalse( digest1.equalsIgnoreCase( digest2 ) );

         // Both directory trees are removed only when every step above succeeds; any exception
         // goes to the catch block, which fails the test with its message.
         FileUtil.deleteRecursive( a );
         FileUtil.deleteRecursive( b );

      }catch( Exception ex ) {
         fail( ex.getMessage() );
      }

   }

   public void testSplitLengths() {
      // splitComponents must give 4 parts for the first input and 3 for each of the other three.
      assertEquals( 4, FileUtil.splitComponents( StringDecoder.decode("") ).length );
      assertEquals( 3, FileUtil.splitComponents( StringDecoder.decode("") ).length );
      assertEquals( 3, FileUtil.splitComponents( StringDecoder.decode("") ).length );
      assertEquals( 3, FileUtil.splitComponents( StringDecoder.decode("") ).length );
   }

   public void testDateParsing() {
      String data     = StringDecoder.decode("");
      // The calendar starts at the current moment, so the expected values are on today's date with
      // the time of day overwritten.
      Calendar cal    = new GregorianCalendar();
      long     result = FileUtil.parseTime( data );
      // The first input is expected to parse to 08:00:00.000 local time today. Seconds and
      // milliseconds are set to zero once here and stay zero for the later cases.
      cal.set( Calendar.HOUR_OF_DAY, 8 );
      cal.set( Calendar.MILLISECOND, 0 );
      cal.set( Calendar.SECOND, 0 );
      cal.set( Calendar.MINUTE, 0 );
      long     expected = cal.getTimeInMillis();
      assertEquals( expected, result );

      data     = StringDecoder.decode("");
      // Two inputs that cannot be parsed, and null, must all give 0 rather than an exception.
      assertEquals( 0, FileUtil.parseTime( data ) );

      data     = StringDecoder.decode("");
      assertEquals( 0, FileUtil.parseTime( data ) );

      data = null;
      assertEquals( 0, FileUtil.parseTime( data ) );

      data     = StringDecoder.decode("");
      result   = FileUtil.parseTime( data );
      // Only hour and minute are changed, so the expected values for these two inputs are
      // 23:59:00.000 and 00:00:00.000 on the same day.
      cal.set( Calendar.HOUR_OF_DAY, 23 );
      cal.set( Calendar.MINUTE, 59 );
      expected = cal.getTimeInMillis();
      assertEquals( expected, result );

      data     = StringDecoder.decode("");
      result   = FileUtil.parseTime( data );
      cal.set( Calendar.HOUR_OF_DAY, 0 );
      cal.set( Calendar.MINUTE, 0 );
      expected = cal.getTimeInMillis();
      assertEquals( expected, result );
   }

   public void testCurrentTimestamp() {
      long now = System.currentTimeMillis();
      // Start of day for the current time must be a positive epoch value.
      assertTrue( FileUtil.getDayStart( now ) > 0);
   }

   public void testCountOccurrences() {
      String data    = StringDecoder.decode("");
      // countChars must give 7 for this input, and 0 for both null and the empty string.
      assertEquals( 7, FileUtil.countChars( data ) );
      assertEquals( 0, FileUtil.countChars( null ) );
      assertEquals( 0, FileUtil.countChars( "" ) );

      assertEquals( 0, FileUtil.countChars( StringDecoder.decode("") ) );
      assertEquals( 4, FileUtil.countChars( StringDecoder.decode("") ) );
      assertEquals( 8, FileUtil.countChars( StringDecoder.decode("") ) );
      assertEquals( 7, FileUtil.countChars( StringDecoder.decode("") ) );
      assertEquals( 0, FileUtil.countChars( StringDecoder.decode("") ) );
   }

   public void testStringEquality() {
      boolean match = FileUtil.stringsEqual( StringDecoder.decode(""), StringDecoder.decode("") );
      assertTrue( match );
      // The empty string compared with this value must not count as equal.
      match = FileUtil.stringsEqual( "", StringDecoder.decode("") );
      assertFalse( match );
      match = FileUtil.stringsEqual( StringDecoder.decode(""), StringDecoder.decode("") );
      assertTrue( match );
      match = FileUtil.stringsEqual( StringDecoder.decode(""), StringDecoder.decode("") );
      assertTrue( match );
   }

   /**
    * Deletes right and dest first, so the move and the copy below start with no existing files at
    * those paths.
    */
   private void verifyMoveAndCopy( FileSystemApi fs ) {
      File left  = new File( StringDecoder.decode(""));
      File right = new File( StringDecoder.decode(""));
      File dest  = new File( StringDecoder.decode(""));

      if( right.exists()) {
         right.delete();
      }
      if( dest.exists()) {
         dest.delete();
      }

      fs.moveFile( left, right );
      assertEquals( left.length(), right.length() );

      // copyFile returns an Object; it is cast to Boolean and then unboxed into a primitive
      // boolean.
      boolean outcome  = (Boolean)fs.copyFile( right, dest, true );
      assertEquals( StringDecoder.decode(""), outcome );
      assertEquals( left.length(), dest.length());

      right.delete();
      dest.delete();
   }

   public void testNextMonthTimestamp() {
      Calendar calendar = Calendar.getInstance();
      // Calendar months are zero-based, so month 1 here is the second month of the year. Each case
      // expects getNextMonth to move the same day and time forward by exactly one month.
      calendar.set( 2020, 1, 15, 13, 0, 0 );
      long start = calendar.getTimeInMillis();
      calendar.set( 2020, 2, 15, 13, 0, 0 );
      long expected = calendar.getTimeInMillis();
      assertEquals( expected, FileUtil.getNextMonth(start) );

      start  = expected;
      calendar.set( 2020, 3, 15, 13, 0, 0 );
      expected = calendar.getTimeInMillis();
      assertEquals( expected, FileUtil.getNextMonth(start) );

      // Month index 12 is past the last month; the lenient calendar rolls it into the first month
      // of the following year, so this case crosses a year boundary.
      calendar.set( 2020, 12, 15, 13, 0, 0 );
      start  = calendar.getTimeInMillis();
      calendar.set( 2021, 1, 15, 13, 0, 0 );
      expected = calendar.getTimeInMillis();
      assertEquals( expected, FileUtil.getNextMonth(start) );
   }

   public void testTrimWithFlags() {
      String data      = StringDecoder.decode("");
      String expected  = StringDecoder.decode("");
      // With flags (false, true) the result must match the first expected string. With (true,
      // false) it must keep the input length and match the second.
      String value = FileUtil.shuffleChars( data, false, true);
      assertEquals( expected, value );

      expected = StringDecoder.decode("");
      value = FileUtil.shuffleChars( data, true, false);
      assertTrue( value.length() == data.length());
      assertEquals( expected, value );
   }

   public void testContainsAnyChar() {
      // The four positive inputs must each contain an underscore or a hyphen, and the two negative
      // ones must contain neither.
      char[] buf = new char[]{ '_', '-' };
      assertTrue( FileUtil.containsAnyChar(StringDecoder.decode(""), buf ));
      assertTrue( FileUtil.containsAnyChar(StringDecoder.decode(""), buf ));
      assertTrue( FileUtil.containsAnyChar(StringDecoder.decode(""), buf ));
      assertTrue( FileUtil.containsAnyChar(StringDecoder.decode(""), buf ));

      assertFalse( FileUtil.containsAnyChar(StringDecoder.decode(""), buf ));
      assertFalse( FileUtil.containsAnyChar(StringDecoder.decode(""), buf ));
   }

   public void testQuoteHandling() {
      String data = StringDecoder.decode("");
      String expected = StringDecoder.decode("");
      String value = FileUtil.stripQuotes( data, true);

      data        = StringDecoder.decode("");
      expected    = StringDecoder.decode("");
      value = FileUtil.stripQuotes( data, true);

      data = StringDecoder.decode("");
      expected = StringDecoder.decode("");
      value = FileUtil.stripQuotes( data, false);
      assertEquals( expected, value );

      data     = StringDecoder.decode("");
      expected = StringDecoder.decode("");
      value = FileUtil.stripQuotes( data, false);
      assertEquals( expected, value );

      data = StringDecoder.decode("");
      expected = StringDecoder.decode("");
      value = FileUtil.stripQuotes( data, false);
      assertEquals( expected, value );

      // The empty string with the flag false comes back as the empty string.
      assertEquals( "", FileUtil.stripQuotes( "", false) );

      data = StringDecoder.decode("");
      expected = StringDecoder.decode("");
      value = FileUtil.stripQuotes( data, false);
      assertEquals( expected, value );

      data = StringDecoder.decode("");
      expected = StringDecoder.decode("");
      value = FileUtil.stripQuotes( data, false);
      assertEquals( expected, value );
   }

   @Override
   protected void setUp() throws Exception {
      super.setUp();
   }

   /**
    * Creates left with the given count, copies it to right with copyFileContents and checks that
    * lengths and digests match. It then repeats the length check after a move through the given
    * file system.
    */
   private void verifyFileCopyOfSize( FileSystemApi fs, int bytes ) {
      File left  = new File( StringDecoder.decode(""));
      File right = new File( StringDecoder.decode(""));
      // Deleting both files first keeps createFileFast and the copy from starting with data left
      // over from an earlier run.
      left.delete();
      right.delete();
      try {
         ArbitraryFile.createFileFast( left, bytes );
         FileUtil.copyFileContents( left, right );
         assertEquals( left.length(), right.length() );

         assertEquals( Digests.hashFile( left ), Digests.hashFile( right ));
      }catch( Exception ex ) {
         fail( ex.getMessage() );
      }
      right.delete();
      fs.moveFile( left, right );

      assertEquals( left.length(), right.length() );

      right.delete();
      try {
         File   origin = new File( StringDecoder.decode("") );
         FileUtil.writeText( origin, StringDecoder.decode(""));
         // Copies from origin at offset length minus 5, and the resulting right must be 5 bytes
         // shorter than origin. For example, a 40-byte origin gives offset 35 and a 35-byte right.
         FileUtil.copyFromOffset( origin, right, origin.length() - 5 );
         assertEquals( origin.length()-5, right.length());
         origin.delete();

         // Each larger offset is tried only when left is longer than it, so length minus offset
         // stays positive. With the small counts 2 and 20 used by testSmallFileCopies, none of
         // these branches run.
         if( left.length() > 50 ) {
            FileUtil.copyFromOffset( left, right, left.length() - 50 );
            assertEquals( left.length()-50, right.length());
         }
         if( left.length() > 5000 ) {
            FileUtil.copyFromOffset( left, right, left.length() - 5000 );
            assertEquals( left.length()-5000, right.length());
         }
         if( left.length() > 500500 ) {
            FileUtil.copyFromOffset( left, right, left.length() - 500500 );
            assertEquals( left.length()-500500, right.length());
         }
         if( left.length() > 50000500 ) {
            FileUtil.copyFromOffset( left, right, left.length() - 50000500 );
            assertEquals( left.length()-50000500, right.length());
         }
      }catch( IOException ex ) {
         ex.printStackTrace();
      }

      right.delete();
      left.delete();
   }
}
