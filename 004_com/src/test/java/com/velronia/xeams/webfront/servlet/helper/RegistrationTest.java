/*
 * Integration test that swaps fixture files in for a live configuration file and a data file,
 * starts the server in-process, and posts form requests to its local web port. Each reply is
 * parsed as XML and its inner XML is loaded into DListMap or UserMap objects to check counts and
 * memberships. setUp renames the two live files to backups, copies the fixtures into their place
 * and then calls ServerStarter.main. tearDown deletes the copies and renames the backups back. The
 * static setUpDone flag stops setUp from repeating once it has finished. Every query helper builds
 * a parameter map and goes through sendRequest.
 */
package com.velronia.xeams.webfront.servlet.helper;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.net.HttpClient;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.mailadmin.DListMap;
import com.velronia.mailadmin.ListEntry;
import com.velronia.mailadmin.UserMap;
import com.velronia.xeams.ServerStarter;
import com.velronia.xeams.config.AppConfig;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class RegistrationTest {
	
	/**
	 * Fixture copied over activeConfig in setUp.
	 */
	private File configFixture;
	/**
	 * Live configuration file, renamed aside during the test and restored in tearDown.
	 */
	private File activeConfig;
	/**
	 * Holds the original activeConfig during the test; setUp asserts that it does not exist
	 * beforehand, so an earlier backup is never overwritten.
	 */
	private File renamedConfig;
	/**
	 * Live data file, replaced by sourceConfigCopy for the test.
	 */
	private File sourceDataFile;
	/**
	 * Holds the original sourceDataFile; like renamedConfig, it must not exist before setUp.
	 */
	private File originalConfigBackup;
	/**
	 * Fixture copied over sourceDataFile in setUp.
	 */
	private File sourceConfigCopy;

	/**
	 * Each copied file is deleted before its backup is renamed back, because File.renameTo can
	 * fail when the target exists. A failed rename is only printed to standard error, and the
	 * original stays at the backup path.
	 */
	@After
	public void tearDown() throws Exception {

		// Nothing is restored unless setUp ran to its end.
		if (setUpDone == false) {
			return;
		}

		activeConfig.delete();
		if (renamedConfig.renameTo(activeConfig)) {
			System.out.println(StringDecoder.decode(""));
		} else {
			System.err.println(StringDecoder.decode(""));
			System.err.println(StringDecoder.decode("") + renamedConfig);
			System.err.println(StringDecoder.decode(""));
		}
		
		sourceDataFile.delete();
		if (originalConfigBackup.renameTo(sourceDataFile )) {
			System.out.println(StringDecoder.decode(""));
		} else {
			System.err.println(StringDecoder.decode(""));
			System.err.println(StringDecoder.decode("") + originalConfigBackup);
			System.err.println(StringDecoder.decode(""));
		}
	}

	/**
	 * The expected sizes and members depend on the fixture data copied in setUp. An IOException
	 * from a fetch helper fails the test with its message.
	 */
	@Test
	public void testQueries() {
		try {
			final String group = StringDecoder.decode("");
			final String name = StringDecoder.decode("");
			final String userInAnotherGroup = StringDecoder.decode("");
			final String ghostUser = StringDecoder.decode("");

			DListMap map = queryAccount(name);
			Assert.assertEquals(2, map.size());
			
			map = queryDocument(name, StringDecoder.decode(""), StringDecoder.decode(""));
			Assert.assertEquals(3, map.size());
			
			map = queryStatus(name, StringDecoder.decode(""));
			Assert.assertEquals(3, map.size());

			map = queryStatus(name, StringDecoder.decode(""));
			Assert.assertEquals(2, map.size());

			// A query for an unknown account is expected to give an empty map, not null.
			map = queryAccount(StringDecoder.decode(""));
			Assert.assertEquals(0, map.size());
			
			Assert.assertNotNull(requestValue(name));
			
			// fetchSessionDetails sends no user parameter of its own, so the reply covers whatever
			// sendRequest adds for userId.
			UserMap um = fetchSessionDetails(name);
			Assert.assertTrue(um.size() > 0);
			Assert.assertTrue(um.getUsers().containsKey(StringDecoder.decode("")));
			Assert.assertTrue(um.getUsers().containsKey(""));
			Assert.assertTrue(um.getUsers().containsKey(StringDecoder.decode("")));

			um = fetchSessionDetails(userInAnotherGroup);
			Assert.assertEquals(1, um.size());

			um = fetchXmlForGroup(group, userInAnotherGroup);
			Assert.assertTrue(um.getUsers().containsKey(group));

			um = fetchGroup(userInAnotherGroup, group, StringDecoder.decode(""));
			ListEntry le = (ListEntry) um.getUsers().get(group);
			String[] users = le.getMembers();
			// Members are searched with a lower case name
			Arrays.sort(users);
			// binarySearch needs the sorted array from the line above; a non-negative index means
			// the lowercase login was found.
			int pos = Arrays.binarySearch(users, StringDecoder.decode("").toLowerCase());
			Assert.assertTrue(pos >= 0);	// login found

			um = fetchCategory(userInAnotherGroup, group, StringDecoder.decode(""));
			le = (ListEntry) um.getUsers().get(group);
			users = le.getMembers();
			Arrays.sort(users);
			pos = Arrays.binarySearch(users, StringDecoder.decode("").toLowerCase());
			Assert.assertTrue(pos < 0);	// negative value meaning - login not found...

			// fetchXml returns null when the server reports an error, so this asserts that an
			// unknown group gives an error reply.
			um = fetchXmlForGroup(ghostUser, userInAnotherGroup);
			Assert.assertNull(um);
			
			um = fetchAsMap(ghostUser, userInAnotherGroup);
			Assert.assertFalse(um.getUsers().containsKey(ghostUser));
		} catch (IOException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * JUnit builds a new instance for each test method, so these paths are rebuilt each time while
	 * setUpDone, being static, is not.
	 */
	public RegistrationTest() {
		activeConfig = new File("", StringDecoder.decode(""));
		renamedConfig = new File("", StringDecoder.decode(""));
		configFixture = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		sourceDataFile = new File("", StringDecoder.decode(""));
		originalConfigBackup = new File("", StringDecoder.decode(""));
		sourceConfigCopy = new File(StringDecoder.decode(""), StringDecoder.decode(""));
	}

	private String baseUrl() {
		
		// The port is read on each call from the AppConfig singleton.
		int port = AppConfig.getInstance().getWebServerPort();
		
		String url = StringDecoder.decode("") + port + StringDecoder.decode("");
		return url;
	}

	
    /**
     * Returns null after printing the stack trace on any exception. Callers that call size() on
     * the result then fail with NullPointerException rather than an assertion message.
     */
    private DListMap queryAccount(String account) {
    	Map<String, String> params = new HashMap<String, String>();
    	params.put("", account);
    	params.put("", "");
    	
		try {
			String xml = sendRequest(account, params);
	    	return new DListMap(xml);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
    }
    
    /**
     * Same as queryAccount, with two extra parameters.
     */
    private DListMap queryDocument(String project, String account, String fids) {
    	Map<String, String> params = new HashMap<String, String>();
    	params.put("", project);
    	params.put("", "");
    	params.put("", account);
    	params.put(StringDecoder.decode(""), fids);
    	
		try {
			String xml = sendRequest(project, params);
	    	return new DListMap(xml);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
    }
    
    private DListMap queryStatus(String project, String account) {
    	Map<String, String> params = new HashMap<String, String>();
    	params.put("", project);
    	params.put("", "");
    	params.put("", account);
    	
		try {
			String xml = sendRequest(project, params);
	    	return new DListMap(xml);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
    }
    
    /**
     * Returns the inner reply XML, or null when the server reports an error.
     */
    private String requestValue(String user) throws IOException {
    	Map<String, String> params = new HashMap<String, String>();
    	params.put("", user);
    	params.put("", "");
    	
		return sendRequest(user, params);
    }
    
    
    private UserMap fetchSessionDetails(String userId) throws IOException {
    	// Hashtable throws NullPointerException on a null key or value, so a null argument fails
    	// while the map is filled.
    	Map<String, String> params = new Hashtable<String, String>();
    	params.put("", "");

		return fetchXml(userId, params);
    }
    
    private UserMap fetchAsMap(String user, String group) throws IOException {
		Map<String, String> params = new Hashtable<String, String>();

		params.put("", "");
	   	params.put(StringDecoder.decode(""), user);

		return fetchXml(group, params);
    }

    private UserMap fetchXmlForGroup(String group, String user) throws IOException {
		Map<String, String> params = new Hashtable<String, String>();

		params.put("", "");
	   	params.put(StringDecoder.decode(""), group);
	   	params.put(StringDecoder.decode(""), StringDecoder.decode(""));
	   	params.put(StringDecoder.decode(""), StringDecoder.decode(""));

		return fetchXml(user, params);
    }
    
    private UserMap fetchGroup(String user, String group, String proj) throws IOException {
    	Map<String, String> params = new HashMap<String, String>();
    	params.put("", user);
    	params.put(StringDecoder.decode(""), group);
    	params.put(StringDecoder.decode(""), proj);
    	params.put("", "");
    	
		return fetchXml(user, params);
    }

    
    private UserMap fetchCategory(String user, String group, String proj) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		params.put("", user);
	   	params.put(StringDecoder.decode(""), group);
		params.put(StringDecoder.decode(""), proj);
		params.put("", "");

		return fetchXml(user, params);
    }
    
    /**
     * Returns null for an error reply. A parse failure fails the test through Assert.fail, which
     * throws AssertionError, so the following return is not reached.
     */
    private UserMap fetchXml(String value, Map<String, String> params) throws IOException {
		String xml = sendRequest(value, params);


    	UserMap um;
    	if (xml == null) {
    		return null;
    	}
		try {
			um = new UserMap(xml);
		} catch (InvalidInputException e1) {
			Assert.fail(e1.getMessage());
			return null;
		}
    	return um;
	}


    /**
     * Adds two entries to the caller's map, replacing any entries with the same keys, then posts
     * the map as a form to baseUrl.
     */
    private String sendRequest(String value, Map<String, String> params) throws IOException {

    	String url = baseUrl();

		HttpClient client = new HttpClient();
	
		params.put(StringDecoder.decode(""), StringDecoder.decode(""));
		params.put("", value);
		
		// Send data
		String result = client.postForm(url, params);
		XmlConfig config = new XmlConfig(result);
		// The reply must parse as XML. An error status is printed and turned into null instead of
		// failing here, so each caller decides how to handle it.
		Assert.assertTrue(config.isLoaded());
		if (config.getValue("").equals("") == false) {
			System.err.println(StringDecoder.decode("") + config.getValue(""));
			return null;
		}
		
		// Only the inner XML of the selected element is returned to the parsing helpers.
		return config.getDeeperXml("", false);
    }


	/**
	 * Static, so it survives the new test instance JUnit creates per method and keeps the server
	 * from being started twice.
	 */
	static boolean setUpDone = false;

	@Before
	public void setUp() throws Exception {

		if (setUpDone == true) {
			return;
		}

		// Each step is asserted, so a missing live file or an existing backup stops setup before
		// anything is renamed or copied over.
		Assert.assertTrue(activeConfig.exists());
		Assert.assertFalse(StringDecoder.decode(""), renamedConfig.exists());
		Assert.assertTrue(StringDecoder.decode(""), activeConfig.renameTo(renamedConfig));
		Assert.assertFalse(activeConfig.exists());
	
		TGlob.fileCopy(configFixture, activeConfig);
		Assert.assertTrue(activeConfig.exists());

		Assert.assertTrue(sourceDataFile.exists());
		Assert.assertFalse(StringDecoder.decode(""), originalConfigBackup.exists());
		Assert.assertTrue(StringDecoder.decode(""), sourceDataFile.renameTo(originalConfigBackup));
		Assert.assertFalse(sourceDataFile.exists());
		
		TGlob.fileCopy(sourceConfigCopy, sourceDataFile);
		Assert.assertTrue(sourceDataFile.exists());

		// Start the server
		String[] argArray = new String[1];
		argArray[0] = StringDecoder.decode("");
		// Both properties are set before ServerStarter.main, so they are already in place when it
		// runs.
		System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		ServerStarter.main(argArray);
		// Set last, so tearDown restores files only after the whole setup, server start included,
		// has finished.
		setUpDone = true;
	}

}
