/*
 * Exercises the PrefixedListStore singleton. It lists the entries for key 1, then adds an entry
 * under key 101 and lists that key. It asserts only that each result is non-null and prints every
 * entry; setUp and tearDown are empty.
 */
package com.velronia.xeams.util;

import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class FolderListTest {

  @After
  public void tearDown() throws Exception {
  }

  @Test
  public void testFolders() {
    List<String> list = PrefixedListStore.getInstance().getEntriesFor(1, true);
    Assert.assertNotNull(list);
    for (String s : list) {
      System.out.println(s);
    }

    PrefixedListStore.getInstance().addEntry(101, StringDecoder.decode(""));
    list = PrefixedListStore.getInstance().getEntriesFor(101, true);
    Assert.assertNotNull(list);
    for (String s : list) {
      System.out.println(s);
    }
  }

  @Before
  public void setUp() throws Exception {
  }

}
