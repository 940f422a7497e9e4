/*
 * Checks that a ListEntry keeps its name, members and flag through serialize followed by the
 * parsing constructor. It runs two cases: three members with the flag enabled, and one member with
 * it disabled.
 */
package com.velronia.mailadmin;

import com.velronia.commons.exception.InvalidInputException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class ListEntryTest {

	@Test
	public void testSerializeRoundTrip() {
		String name = StringDecoder.decode( "" );
		String[] members = { StringDecoder.decode( "" ), StringDecoder.decode( "" ), StringDecoder.decode( "" ) };
		ListEntry le = new ListEntry( name, members, true );
		
		try {
			// serialize throws no checked exception. The try block exists for the parsing
			// constructor's InvalidInputException, which the catch turns into a test failure.
			String serialized = le.serialize();
			ListEntry parsed = new ListEntry( serialized );
			Assert.assertEquals( name, parsed.getName());
			Assert.assertArrayEquals( members, le.getMembers() );
			Assert.assertEquals( true, parsed.isEnabled() );
			
			// The second case reuses the variables with a single member and enabled false. This
			// covers the path where the flag token does not match the enabled constant.
			name = StringDecoder.decode( "" );
			members = new String[] { StringDecoder.decode( "" ) };
			le = new ListEntry( name, members, false );
			serialized = le.serialize();
			parsed = new ListEntry( serialized );
			Assert.assertEquals( name, parsed.getName() );
			Assert.assertArrayEquals( members, le.getMembers() );
			Assert.assertEquals( false, parsed.isEnabled() );
		} catch ( InvalidInputException ex ) {
			Assert.fail( ex.getMessage() );
		}
	}
///////////////////////////////////////////////////////////////////////////////
// Runs after each test.
///////////////////////////////////////////////////////////////////////////////

	@After
	public void tearDown( ) throws Exception {
	}

///////////////////////////////////////////////////////////////////////////////
// Runs before each test.
///////////////////////////////////////////////////////////////////////////////

	@Before
	public void setUp( ) throws Exception {
	}
}
