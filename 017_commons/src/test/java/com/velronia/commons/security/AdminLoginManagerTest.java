package com.velronia.commons.security;

import com.velronia.commons.exception.InvalidInputException;

import junit.framework.TestCase;

public class AdminLoginManagerTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Tests {@link AdminLoginMgr#addLogin(String, String, int, int, String)} and
	 * {@link AdminLoginMgr#authenticate(String, String, String)}
	 */
	public void testAddLogin() {
		LoginToken role; 
		
		if (AdminLoginMgr.getInstance().getAdminCount() == -1) {
			try {
				AdminLoginMgr.getInstance().addLogin("admin", "MyPass", 1, 10, "127.0.0.1|192.168.1.0/29");				
			} catch (InvalidInputException e) {
				e.printStackTrace();
			}
			AdminLoginMgr.getInstance().saveAdmins();
		}
		
		// Successful login without IP check
		role = AdminLoginMgr.getInstance().authenticate("Admin", "MyPass", null);
		assertEquals(1, role.getRole());
		
		// Test IP restriction with IP not allowed
		role = AdminLoginMgr.getInstance().authenticate("admin", "MyPass", "10.11.12.13");
		assertEquals(-3, role.getRole());
				
		// No match of password
		role = AdminLoginMgr.getInstance().authenticate("admin", "Mypass", "10.11.12.13");
		assertEquals(-2, role.getRole());
		
		// User ID does not match
		role = AdminLoginMgr.getInstance().authenticate("admina", "MyPass", "10.11.12.13");
		assertEquals(-1, role.getRole());
		
		// Add a new user successfully
		try {
			AdminLoginMgr.getInstance().addLogin("jeffrey", "peterParker", 2, 10, "127.0.0.1|192.168.1.0/29");
		} catch (InvalidInputException e) {
			e.printStackTrace();
		}
		AdminLoginMgr.getInstance().saveAdmins();
		assertEquals(2, AdminLoginMgr.getInstance().getAdminCount());		
		role = AdminLoginMgr.getInstance().authenticate("jeffrey", "peterParker", null);
		assertEquals(2, role.getRole());
		
	}

}
