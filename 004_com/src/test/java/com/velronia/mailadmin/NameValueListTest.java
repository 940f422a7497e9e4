/*
 * Round-trips NameValueList through serialize and the string constructor, checking the pair count
 * and each name and value.
 */
package com.velronia.mailadmin;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class NameValueListTest {

	@Test
	public void testSerializeRoundTrip() {
		NameValueList nvl = new NameValueList();
		nvl.add( StringDecoder.decode( "" ), "" );
		// add ignores a null name, so this call adds nothing and the list holds two pairs, which
		// the size assertion below expects.
		nvl.add( null, null );
		// A null value is stored as "". The first pair also has an empty value, so the serialized
		// text contains lines that end right after the comma.
		nvl.add( StringDecoder.decode( "" ), null );
		
		String s = nvl.serialize();
		nvl = new NameValueList( s );		
		// pairs has package access, so this test in the same package reads it directly.
		Assert.assertEquals(  2, nvl.pairs.size() );
		Assert.assertEquals( StringDecoder.decode( "" ), nvl.pairs.get( 0 ).getName() );
		Assert.assertEquals( "", nvl.pairs.get( 0 ).getValue() );
		
		// The second case uses a non-empty value, checking that the text after the comma parses
		// back as the value.
		nvl = new NameValueList();
		nvl.add( StringDecoder.decode( "" ), StringDecoder.decode( "" )  );
		 s = nvl.serialize();
		 nvl = new NameValueList( s );		
		Assert.assertEquals(  1, nvl.pairs.size() );
		Assert.assertEquals( StringDecoder.decode( "" ), nvl.pairs.get( 0 ).getName() );
		Assert.assertEquals( StringDecoder.decode( "" ), nvl.pairs.get( 0 ).getValue() );
		
	}

///////////////////////////////////////////////////////////////////////////////
// Runs before each test.
///////////////////////////////////////////////////////////////////////////////

	@Before
	public void setUp( ) throws Exception {
	}
///////////////////////////////////////////////////////////////////////////////
// Runs after each test.
///////////////////////////////////////////////////////////////////////////////

	@After
	public void tearDown( ) throws Exception {
	}
}
