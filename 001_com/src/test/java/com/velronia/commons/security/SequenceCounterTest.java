/*
 * Exercises AdminManager through getInstance: it adds a first admin when the count reads -1,
 * checks the role codes checkLogin returns for several credential sets, then adds a second admin
 * and checks the count and that admin's role. saveConfig is called after each add.
 */
package com.velronia.commons.security;

import com.velronia.commons.exception.InvalidInputException;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class SequenceCounterTest extends TestCase {

  @Override
  protected void setUp() throws Exception {
    super.setUp();
  }

  public void testCounterLimit() {
        
    // Create default admin    
    if ( AdminManager.getInstance().getAdminCount() == -1 ) {
      try {                                                  
        AdminManager.getInstance().addAdmin("", StringDecoder.decode(""), 1, 10, StringDecoder.decode(""));  
      } catch ( InvalidInputException inputException ) {
        inputException.printStackTrace();
      }
      AdminManager.getInstance().saveConfig();
    }
        
    assertEquals(1, AdminManager.getInstance().checkLogin(StringDecoder.decode(""), StringDecoder.decode(""), null).getRole() );
    // These three logins expect the negative codes -3, -2 and -1 rather than a real role.
    assertEquals(-3, AdminManager.getInstance().checkLogin("", StringDecoder.decode(""), StringDecoder.decode("")).getRole() );
    assertEquals(-2, AdminManager.getInstance().checkLogin("", StringDecoder.decode(""), StringDecoder.decode("")).getRole() );
    assertEquals(-1, AdminManager.getInstance().checkLogin(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")).getRole() );        

    try {                                                  
      AdminManager.getInstance().addAdmin(StringDecoder.decode(""), StringDecoder.decode(""), 2, 10, StringDecoder.decode(""));  
    } catch ( InvalidInputException inputException ) {
      inputException.printStackTrace();
    }
    AdminManager.getInstance().saveConfig();

    
    // Expects exactly two admins: the first one plus the one just added with role 2.
    assertEquals( 2, AdminManager.getInstance().getAdminCount() );
     
    assertEquals(2, AdminManager.getInstance().checkLogin(StringDecoder.decode(""), StringDecoder.decode(""), null).getRole() );
    
 }

  @Override
  protected void tearDown() throws Exception {
    super.tearDown();
  }

}
