/*
 * Integration test for the providers returned by LdapDirectoryFactory, run against live directory
 * servers. Four blocks use the LOCAL, EXTERNAL (twice) and INTERNAL providers. Each block looks up
 * a user, lists entries or names, and asserts the results are non-null or non-empty. It also
 * checks verifyUser and prints what it finds. Any ErrorCodeException from these calls is turned
 * into a test failure with its message.
 */
package com.velronia.ldap;

import java.util.Iterator;
import java.util.List;

import junit.framework.TestCase;

import com.velronia.crypto.ErrorCodeException;
import unnamed.StringDecoder;

public class ModelTest extends TestCase {

	/**
	 * Adds nothing beyond the JUnit base setup.
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	/**
	 * Adds nothing beyond the JUnit base teardown.
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testExport() {
		
		try {
			// The decoded value is discarded.
			StringDecoder.decode("");
			String jeHost = StringDecoder.decode("");
			String jePort = StringDecoder.decode("");
			// The search base starts as the jeHost value and is reassigned before each later block
			// that needs a different one.
			String baseSearch = jeHost;
			{
				DirectoryService2 local =  LdapDirectoryFactory.getInstance().getProvider(DirectoryType.LOCAL);
				List names = local.listNames(baseSearch);
				assertNotNull(names);
				
				// A system property is set before the lookup and changed again before the
				// verifyUser checks.
				System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
				LdapUser jeUser = local.findEntry(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), baseSearch, StringDecoder.decode(""));
				assertNotNull(jeUser);

				System.setProperty(StringDecoder.decode(""), "");
				// Both checks call verifyUser on the same LOCAL provider, and each must return
				// true.
				assertTrue(local.verifyUser(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), baseSearch, StringDecoder.decode("")));
				assertTrue(local.verifyUser(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), baseSearch, StringDecoder.decode("")));
			}
			
			// Reset, because the LOCAL block could in principle have been edited to change it.
			baseSearch = jeHost;

			{
				DirectoryService2 zimbra = LdapDirectoryFactory.getInstance().getProvider(DirectoryType.EXTERNAL);
				((LdapCommunication) zimbra).configure(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
				LdapUser zimbraUser = zimbra.findEntry(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), baseSearch, StringDecoder.decode(""));
				assertNotNull(zimbraUser);
				
				System.out.println(StringDecoder.decode(""));
				System.out.println(StringDecoder.decode(""));
				System.out.println(zimbraUser.getDisplayName()+ StringDecoder.decode("") + zimbraUser.getPrimaryMail());
				
				
				// The listing is only printed; nothing is asserted about its size.
				List zimbraUserList = zimbra.listEntries(baseSearch, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
				System.out.println(StringDecoder.decode(""));
				System.out.println(StringDecoder.decode(""));
				
				LdapUser user;
				for (Iterator zimbraUsers = zimbraUserList.iterator(); zimbraUsers.hasNext(); ) {
					user = (LdapUser)zimbraUsers.next();
					System.out.println(user.getUid() + StringDecoder.decode("") + user.getDisplayName() + StringDecoder.decode("") + user.getPrimaryMail());
				}
			}

			System.out.println(StringDecoder.decode(""));
			
			{
				// The EXTERNAL provider is requested again, this time with no configure call, and
				// a new search base is set next.
				DirectoryService2 jeServer = LdapDirectoryFactory.getInstance().getProvider(DirectoryType.EXTERNAL);
				baseSearch = StringDecoder.decode("");
				// The third lookup argument is passed as an empty string.
				LdapUser jeUser = jeServer.findEntry(StringDecoder.decode(""), StringDecoder.decode(""), "", baseSearch, StringDecoder.decode(""));
				assertNotNull(jeUser);
				assertTrue(jeServer.verifyUser(StringDecoder.decode(""), "", StringDecoder.decode(""), StringDecoder.decode(""), baseSearch, StringDecoder.decode("")));

				System.out.println(StringDecoder.decode(""));
				System.out.println(StringDecoder.decode(""));
				System.out.println(jeUser.getDisplayName()+ StringDecoder.decode("") + jeUser.getPrimaryMail());
				System.out.println(StringDecoder.decode(""));
			}
			{
				DirectoryService2 intLdap = LdapDirectoryFactory.getInstance().getProvider(DirectoryType.INTERNAL);
				// The jePort value is used as the search base here and again for listNames below.
				baseSearch = jePort;
				List users;
				// The assignment inside assertTrue keeps the list for printing; the list must have
				// at least one entry.
				assertTrue((users = intLdap.listEntries(baseSearch, "", "", StringDecoder.decode(""))).size() > 0);
				
				System.out.println(StringDecoder.decode(""));
				System.out.println(StringDecoder.decode(""));
				LdapUser user;
				for (Iterator intLdapUSers = users.iterator(); intLdapUSers.hasNext(); ) {
					user = (LdapUser)intLdapUSers.next();
					System.out.println(user.getUid() + StringDecoder.decode("") + user.getDisplayName() + StringDecoder.decode("") + user.getPrimaryMail());
				}
				
				// Looks up a single entry with two empty arguments; only a non-null result is
				// required.
				assertNotNull(intLdap.findEntry(StringDecoder.decode(""), "", "", baseSearch, StringDecoder.decode("")));

				List liteNames;
				liteNames = intLdap.listNames(jePort);
				
				assertNotNull(liteNames);
				System.out.println(StringDecoder.decode("")+ jePort);
				for (Iterator names = liteNames.iterator(); names.hasNext(); ) {
					System.out.println((String)names.next());
				}
				System.out.println(StringDecoder.decode(""));
			}

		}catch (ErrorCodeException ecx) {
			// Converts the checked error into a failure carrying its message; unchecked exceptions
			// propagate and JUnit reports them as errors.
			fail(ecx.getMessage());
		}
		return;
	}
	
}
