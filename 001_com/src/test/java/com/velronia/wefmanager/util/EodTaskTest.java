/*
 * Runs the temp file cleanup used by the end-of-day task and expects it to delete at least one
 * file.
 */
package com.velronia.wefmanager.util;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class EodTaskTest
{
  /**
   * @throws java.lang.Exception
   */
  @Before
  public void setUp() throws Exception
  {
  
  }

  /**
   * @throws java.lang.Exception
   */
  @After
  public void tearDown() throws Exception
  {
  
  }

  @Test
  public void testEodTaskStatus()
  {
    TempFileCleaner cleaner = new TempFileCleaner();
    int total = cleaner.deleteMatchingFiles();
    // Passes only when matching files exist before the run.
    Assert.assertTrue(total > 0 );
  }

}
