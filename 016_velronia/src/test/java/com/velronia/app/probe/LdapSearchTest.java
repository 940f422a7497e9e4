/*
 * Runs one end-to-end pass over the directory service. It gets directories from DirectoryFactory
 * for the BASIC, USER and GROUP types and exercises name searches, single-entry lookups,
 * multi-entry searches and existence checks, asserting on the results and printing what it finds.
 * Every step runs in sequence inside one test method, sharing a login name and a matching pattern.
 * Any VelroniaException ends the test as a failure.
 */
package com.velronia.app.probe;

import java.util.Iterator;
import java.util.List;

import com.velronia.commons.exception.VelroniaException;
import junit.framework.TestCase;
import unnamed.ConstantStrings;

/**
 * JUnit 3 style case: test methods are found by their test prefix, and setUp and tearDown run
 * around each one.
 */
public class LdapSearchTest extends TestCase {

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Adds nothing to the base fixture, because testSearch builds its own directories and
	 * properties.
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	/*
	 * Exercises the directory search methods for users and groups.
	 */
	public void testSearch() {
		try {
			ConstantStrings.decode("");
			String loginName = ConstantStrings.decode("");
			String matchingRegExp = ConstantStrings.decode("");
			DirectoryService d = DirectoryFactory.getInstance().getDirectory(DirectoryType.BASIC);

			// Test default filter search
			List<String> userNames = d.searchNames(loginName);
			// Only null is checked, so an empty list of names still passes.
			assertNotNull(userNames);

			// Test static filter search
			System.setProperty(ConstantStrings.decode(""), ConstantStrings.decode(""));
			LdapEntry le = d.findEntry(ConstantStrings.decode(""), ConstantStrings.decode(""),
					ConstantStrings.decode(""), loginName, ConstantStrings.decode(""));
			assertNotNull(le);

			// Search with dynamic filter search
			String searchDynamic = "";
			// System properties are JVM-wide and tearDown does not clear them, so this value and
			// the one set earlier stay visible to every later lookup in the same JVM.
			System.setProperty(ConstantStrings.decode(""), searchDynamic);

			assertTrue(d.entryExists(ConstantStrings.decode(""), ConstantStrings.decode(""),
					ConstantStrings.decode(""), ConstantStrings.decode(""), loginName, ConstantStrings.decode("")));

			assertTrue(d.entryExists(ConstantStrings.decode(""), ConstantStrings.decode(""),
					ConstantStrings.decode(""), ConstantStrings.decode(""), loginName, ConstantStrings.decode("")));

			// Search and get back a single entry
			d = DirectoryFactory.getInstance().getDirectory(DirectoryType.USER);
			((LdapBaseTest)d).configure(ConstantStrings.decode(""), ConstantStrings.decode(""), ConstantStrings.decode(""));
			// Uses the USER directory just configured through the LdapBaseTest cast. That cast
			// throws ClassCastException for any other implementation, and the handler below does
			// not catch it.
			le = d.findEntry(ConstantStrings.decode(""), ConstantStrings.decode(""), ConstantStrings.decode(""),
					loginName, ConstantStrings.decode(""));
			assertNotNull(le);
			
			System.out.println(ConstantStrings.decode(""));
			System.out.println(ConstantStrings.decode(""));
			System.out.println(le.getName() + ConstantStrings.decode("") + le.getDescription());
			 
			// Search and get back a list of entries
			List<LdapEntry> ll = d.findEntries(loginName, ConstantStrings.decode(""), ConstantStrings.decode(""),
					ConstantStrings.decode(""));
			System.out.println(ConstantStrings.decode(""));
			System.out.println(ConstantStrings.decode(""));
			// A null list from findEntries would throw NullPointerException here, which surfaces
			// as a test error rather than a handled failure.
			for (Iterator<LdapEntry> i = ll.iterator(); i.hasNext();) {
				LdapEntry ln = i.next();
				System.out.println(ln.getType() + ConstantStrings.decode("") + ln.getName() + ConstantStrings.decode("")
						+ ln.getDescription());
			}
			System.out.println(ConstantStrings.decode(""));

			// Test the method call that checks for the entry's existence
			d = DirectoryFactory.getInstance().getDirectory(DirectoryType.USER);
			// Switches to a second login name, which both the findEntry and entryExists calls that
			// follow use.
			loginName = ConstantStrings.decode("");
			le = d.findEntry(ConstantStrings.decode(""), ConstantStrings.decode(""), "", loginName,
					ConstantStrings.decode(""));
			assertNotNull(le);
			assertTrue (d.entryExists(ConstantStrings.decode(""), "", ConstantStrings.decode(""),
					ConstantStrings.decode(""), loginName, ConstantStrings.decode("")));
			System.out.println(ConstantStrings.decode(""));
			System.out.println(ConstantStrings.decode(""));
			System.out.println(le.getName() + ConstantStrings.decode("") + le.getDescription());
			System.out.println(ConstantStrings.decode(""));

			// ------------------------------------------
			// Test GROUP search and retrieval
			// ------------------------------------------

 			DirectoryService g = DirectoryFactory.getInstance().getDirectory(DirectoryType.GROUP);
 			
			// Search for groups
			List<LdapEntry> groups = g.findEntries(matchingRegExp, "", "", ConstantStrings.decode(""));
			// Unlike the user searches, the group search must return at least one entry.
			assertTrue(groups.size() > 0);
			System.out.println(ConstantStrings.decode(""));
			System.out.println(ConstantStrings.decode(""));
			for (Iterator<LdapEntry> i = groups.iterator(); i.hasNext();) {
				LdapEntry ln = i.next();
				System.out.println(ln.getType() + ConstantStrings.decode("") + ln.getName() + ConstantStrings.decode("")
						+ ln.getDescription());
			}
			
			// Retrieve a group
			le = g.findEntry(ConstantStrings.decode(""), "", "", matchingRegExp, ConstantStrings.decode(""));
			assertNotNull(le);

			// Search multiple group names
			List<String> groupNames = g.searchNames(matchingRegExp);
			assertNotNull(groupNames);
			System.out.println(ConstantStrings.decode("") + matchingRegExp);
			for (Iterator<String> i = groupNames.iterator(); i.hasNext();) {
				String ln = i.next();
				System.out.println(ln);
			}
			System.out.println(ConstantStrings.decode(""));
		} catch (VelroniaException appException) {
			// Turns the checked exception into a test failure carrying its message, while runtime
			// exceptions escape and JUnit reports them as errors.
			fail(appException.getMessage());
		}		
	}
}
