/*
 * Exercises bulk import of users and aliases against the shared DistributionListRegistry
 * singleton: an XML fixture is read once, then parsed by BulkUserImporter under three different
 * flag pairs, and after each run the test checks which aliases exist and what their forward lists
 * hold. Every check goes through getInstance(), so lists added by one import stay in the registry
 * until removeAlias drops them. The count assertion is relative to the size taken before the first
 * import, so aliases already loaded from the config file do not affect it.
 */
package com.velronia.xeams.distlist;

import com.velronia.commons.util.TGlob;
import com.velronia.xeams.bean.DistributionListHolderBean;
import com.velronia.xeams.users.UserRepository;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class DistributionListRegistryTest {

	@Test
	public void testLoadsDistributionLists(){
		// Setting this to true dumps the alias list before and after the first import; no
		// assertion depends on it.
		boolean showOutput = false; 
		String  szUsersAndAliasesXML = null;
		try{
			// The whole fixture is held as one string so the same text can be parsed three times
			// by separate importers.
			szUsersAndAliasesXML = TGlob.getFileContents(new File(StringDecoder.decode(""), StringDecoder.decode("")));
			
		}catch (IOException ioe){
			ioe.printStackTrace();
			return;
		}
		
		/**
		 * Show the content; for debugging purpose
		 */
		if (showOutput){
			System.out.println(StringDecoder.decode("")); 
			for (String s : DistributionListRegistry.getInstance().getAliases()){
				System.out.println(new StringBuilder(StringDecoder.decode("")).append(s).append(StringDecoder.decode("")).toString());
			}
		}
		
		// Taken before any parsing, so the later equality measures only what the first import
		// adds.
		int initialCount = DistributionListRegistry.getInstance().getAliases().size();

		// Check for an alias - Expect to see null
		DistributionListHolderBean bean;
		// getByAlias lower-cases the key and returns null when no list is stored under it.
		Assert.assertNull(bean = DistributionListRegistry.getInstance().getByAlias(StringDecoder.decode("")));

		// Parsing the file loads its aliases into the registry
		BulkUserImporter importer = new BulkUserImporter(false, false);
		// Parsing writes the distribution lists into the registry singleton as a side effect; the
		// returned ForwardRules is used here just to print its pendingForwards, aliasList and
		// directRecipients.
		ForwardRules rules = importer.parse(szUsersAndAliasesXML);
		
		
		/**
		 * Get the number of entries... 
		 */
		int afterCount = DistributionListRegistry.getInstance().getAliases().size();
		if (showOutput){
			System.out.println(StringDecoder.decode(""));
			for (String s : DistributionListRegistry.getInstance().getAliases()){
				System.out.println(new StringBuilder(StringDecoder.decode("")).append(s).append(StringDecoder.decode("")).toString());
			}
		}
		
		// Four distribution lists are expected to be added
		Assert.assertEquals(initialCount + 4, afterCount);

		// Print out all the pending forwards... 
		System.out.println(StringDecoder.decode(""));
		for (String s : rules.pendingForwards){
			System.out.println(s);
		}

		
		// Print out all the aliases that were found 
		System.out.println(StringDecoder.decode(""));
		for (String s : rules.aliasList){
			System.out.println(s);
		}

		
		// Print out all the direct recipients 
		System.out.println(StringDecoder.decode(""));
		for (String s : rules.directRecipients){
			System.out.println(s);
		}
		
		// Check the forward lists
		Assert.assertNotNull(bean = DistributionListRegistry.getInstance().getByAlias(StringDecoder.decode("")));
		// forwardList is the CSV stored on the bean; csvToList splits it so membership can be
		// asserted one entry at a time.
		List<String> list = TGlob.csvToList(bean.forwardList); 
		Assert.assertTrue(list.contains(""));
		Assert.assertTrue(list.contains(StringDecoder.decode("")));
		Assert.assertTrue(list.contains(StringDecoder.decode("")));

		
		// Check the forward lists
		Assert.assertNotNull(bean = DistributionListRegistry.getInstance().getByAlias(StringDecoder.decode("")));
		list = TGlob.csvToList(bean.forwardList); 
		Assert.assertTrue(list.contains(""));
		Assert.assertTrue(list.contains(StringDecoder.decode("")));
		
		Assert.assertNotNull(bean = DistributionListRegistry.getInstance().getByAlias(StringDecoder.decode("")));
		list = TGlob.csvToList(bean.forwardList); 
		Assert.assertTrue(list.contains(""));
		// The assertFalse pins that one entry is left out of this list, not merely that others are
		// present.
		Assert.assertFalse(list.contains(StringDecoder.decode("")));
		
		Assert.assertNotNull(bean = DistributionListRegistry.getInstance().getByAlias(StringDecoder.decode("")));
		list = TGlob.csvToList(bean.forwardList); 
		Assert.assertTrue(list.contains(""));
		Assert.assertFalse(list.contains(StringDecoder.decode("")));
		
		// Remove all... 
		DistributionListRegistry.getInstance().removeAlias(StringDecoder.decode(""));
		DistributionListRegistry.getInstance().removeAlias(StringDecoder.decode(""));
		DistributionListRegistry.getInstance().removeAlias(StringDecoder.decode(""));
		DistributionListRegistry.getInstance().removeAlias(StringDecoder.decode(""));
		DistributionListRegistry.getInstance().removeAlias(StringDecoder.decode(""));
		
		// Check the forward lists
		importer = new BulkUserImporter(false, true);
		importer.parse(szUsersAndAliasesXML);
		Assert.assertNotNull(bean = DistributionListRegistry.getInstance().getByAlias(StringDecoder.decode("")));
		list = TGlob.csvToList(bean.forwardList); 
		Assert.assertTrue(list.contains(""));
		Assert.assertTrue(list.contains(StringDecoder.decode("")));
		
		// Remove all... 
		DistributionListRegistry.getInstance().removeAlias(StringDecoder.decode(""));
		DistributionListRegistry.getInstance().removeAlias(StringDecoder.decode(""));
		DistributionListRegistry.getInstance().removeAlias(StringDecoder.decode(""));
		DistributionListRegistry.getInstance().removeAlias(StringDecoder.decode(""));
		DistributionListRegistry.getInstance().removeAlias(StringDecoder.decode(""));
		
		// Check the forward lists
		importer = new BulkUserImporter( true, false);
		importer.parse(szUsersAndAliasesXML);
		
		// Only this third run is followed by a UserRepository lookup, which must find a user after
		// the parse.
		Assert.assertNotNull(UserRepository.getInstance().getUser(StringDecoder.decode("")));
		Assert.assertNotNull(bean = DistributionListRegistry.getInstance().getByAlias(StringDecoder.decode("")));
		list = TGlob.csvToList(bean.forwardList); 
		Assert.assertTrue(list.contains(""));
		Assert.assertTrue(list.contains(StringDecoder.decode("")));
	}
	
	/**
	 * Both hooks are empty, so the registry singleton keeps its state between tests and cleanup
	 * relies on the removeAlias calls inside the test.
	 */
	@After
	public void tearDown() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
	}

}
