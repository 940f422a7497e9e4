package com.velronia.wefmanager.util;

import org.junit.After;
import org.junit.Before;

public class TestFixtureBase
{
  /**
   * Foundation for unit tests. 
   */
  public TestFixtureBase(){}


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

}
