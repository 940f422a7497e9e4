/*
 * Checks that a domain entry added to AdDirectoryList can be read back by a fresh AdDirectoryList
 * with its fields unchanged. setUp copies the live config file to a backup in the config folder
 * before each test, and tearDown copies the backup back, so entries the test adds do not remain
 * afterwards.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.util.fileio.FileInspector;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class DomainConfigTest
{
  /**
   * @throws java.lang.Exception
   */
  @Before
  public void setUp() throws Exception
  {
	  File src = AdDirectoryList.getConfigFile();
	  File dst = new File(StaticConfig.getInstance().getConfigFolder(), unnamed.I.C(""));
	  // The old backup is deleted first, so the copy replaces it with the current file.
	  dst.delete();
	  FileInspector.createFileSystem().copyFile(src, dst);
	  if (src.exists())
		System.out.println(unnamed.I.C(""));
  }

  /**
   * @throws java.lang.Exception
   */
  @After
  public void tearDown() throws Exception
  {
	  File src = AdDirectoryList.getConfigFile();
	  File dst = new File(StaticConfig.getInstance().getConfigFolder(), unnamed.I.C(""));
	  // Deleting the changed file before copying restores the state that setUp saved.
	  src.delete();
	  FileInspector.createFileSystem().copyFile(dst, src);		  
  }

  /**
   * Test method for {@link AdDirectoryList#addEntry(DomainEntry)}.
   */
  @Test
  public void testAddAndReadEntry()
  {
	  AdDirectoryList list = new AdDirectoryList();
	  List<DomainEntry> se = list.getEntries();
	  DomainEntry d = new DomainEntry();
	  d.domain = "ForYourDomain.com";
	  d.hostName = "YourHostName";
	  d.userName = "";
	  d.password = "";
	  list.addEntry(d);
	  // Expecting exactly one entry assumes the config file held no entries before the test.
	  Assert.assertEquals(1, list.getEntries().size());
	  // These asserts on a new AdDirectoryList pass only if the added entry was stored where a
	  // fresh instance reads it.
	  list = new AdDirectoryList();
	  se = list.getEntries();
	  Assert.assertTrue(se.size() == 1);
	  Assert.assertEquals("ForYourDomain.com", se.get(0).domain);
	  Assert.assertEquals("YourHostName", se.get(0).hostName);
	  Assert.assertEquals("", se.get(0).userName);
	  Assert.assertEquals("", se.get(0).password);
  }

  
}
