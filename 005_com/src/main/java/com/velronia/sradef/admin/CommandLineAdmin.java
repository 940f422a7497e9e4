/*
 * Runs an interactive console session that edits the configuration held by SecurityManager. main
 * prints the config file name, then calls runAdminCommand again and again until it returns false.
 * Each call prints a menu, with extra entries when roles are enabled, reads one choice and runs
 * the matching branch, which reads more input and calls SecurityManager. Branches that change
 * users, roles or the roles setting call saveConfig straight away, so each change is written
 * before the next prompt. One branch encrypts or decrypts a file by path instead of touching
 * users.
 */
package com.velronia.sradef.admin;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.config.SecurityManager;
import com.velronia.sradef.config.SecurityManager.RoleHolder;

import java.util.List;

import unnamed.StringDecoder;

public class CommandLineAdmin {

	/**
	 * Every command works on this one instance from SecurityManager.getInstance(), so state
	 * changed in one pass of the loop is still there in the next.
	 */
	private SecurityManager securityManager = SecurityManager.getInstance();

	public static void main(String[] args) {
        
		CommandLineAdmin admin = new CommandLineAdmin();
		System.out.println(StringDecoder.xorDecode("") + admin.securityManager.getConfigFileName());
        
		System.out.println(StringDecoder.xorDecode(""));
		System.out.println(StringDecoder.xorDecode(""));		
		// The loop ends only when runAdminCommand returns false: on the exit choice, or when the
		// level typed while adding a user is not a number.
		while (admin.runAdminCommand()) {
			System.out.println(StringDecoder.xorDecode(""));
		}
	}

	private boolean runAdminCommand() {
		// Read once, before the menu is printed, so a roles change made in this pass only shows in
		// the menu on the next pass.
		boolean isRoleEnabled = securityManager.isRolesEnabled();
		
		System.out.println(StringDecoder.xorDecode(""));
		System.out.println(StringDecoder.xorDecode(""));
		System.out.println(StringDecoder.xorDecode(""));
		System.out.println(StringDecoder.xorDecode(""));
		
		if (isRoleEnabled) {
			System.out.println(StringDecoder.xorDecode(""));
			System.out.println(StringDecoder.xorDecode(""));
			System.out.println(StringDecoder.xorDecode(""));
		} else {
			System.out.println(StringDecoder.xorDecode("")); 
		}
		System.out.println(StringDecoder.xorDecode(""));
		String result = null;
		// The choice is assigned inside the condition so the branches below can test the same
		// value after the exit check fails.
		if ((result = CommonUtil.readInput(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""))).equals(StringDecoder.xorDecode(""))) {						
			return false;
		}
		if (result.equals("")) { // add user
			String user = CommonUtil.readInput(StringDecoder.xorDecode(""), "");
			String pwd = CommonUtil.readInput(StringDecoder.xorDecode(""), "");
			String ip = CommonUtil.readInput(StringDecoder.xorDecode(""), "");
			// If parsing fails, nothing is added and the method returns false, which ends the
			// whole session in main, not just this command.
			int level = 0;
			try {
				level = Integer.parseInt(CommonUtil.readInput(StringDecoder.xorDecode(""), ""));
			} catch (NumberFormatException e) {
				System.err.println(StringDecoder.xorDecode(""));
				return false;
			}
			// saveConfig runs right after addUser so the new user is written at once.
			securityManager.addUser(user, pwd, ip, level);
			securityManager.saveConfig();
			
		} else if (result.equals(StringDecoder.xorDecode(""))) { // change user's (pass)word
			String user = CommonUtil.readInput(StringDecoder.xorDecode(""), "");            
			String oldPwd = CommonUtil.readInput(StringDecoder.xorDecode(""), "");
			String newPwd = CommonUtil.readInput(StringDecoder.xorDecode(""), "");
			// The configuration is saved only when alterPwd returns true; on false nothing is
			// written.
			if (securityManager.alterPwd(user, oldPwd, newPwd)) {
				System.out.println(StringDecoder.xorDecode(""));
				securityManager.saveConfig();
			} else {
				System.out.println(StringDecoder.xorDecode(""));
			}
			
		} else if (result.equals(StringDecoder.xorDecode(""))) { // view users
			String users[] = null;
			// A null result prints the message below, while an empty array still takes this branch
			// and prints a count of 0.
			if ((users = securityManager.getAllUsers()) != null) {
				System.out.println(StringDecoder.xorDecode("") + users.length 
						+ StringDecoder.xorDecode(""));
                
				for (int i =0; i < users.length; i++) {
					// Each line joins the user name, level and IP restriction with separators.
					// When roles are enabled, each role name is appended followed by a separator,
					// so the line ends with one.
					String json = users[i]
							+ StringDecoder.xorDecode("")
							+ securityManager.getUserLevel(users[i])
							+ StringDecoder.xorDecode("")
							+ securityManager.getIPRestriction(users[i])
							+ StringDecoder.xorDecode("");
					if (securityManager.isRolesEnabled()) {
						List<RoleHolder> roles = securityManager.getRolesForUser(users[i]);
						json += StringDecoder.xorDecode("");
						for (int j = 0; j < roles.size(); j++) {
							json += roles.get(j).getRoleName() + StringDecoder.xorDecode("");
						}                                       
					}                    
					System.out.println(json);
				}
				System.out.println("");
			} else {
				System.out.println(StringDecoder.xorDecode(""));
			}
			
		} else if (result.equals(StringDecoder.xorDecode(""))) {
			String path = CommonUtil.readInput(StringDecoder.xorDecode(""),"");
			System.out.println("");
			// A path with the cipher suffix is decrypted first; if decryptFile throws
			// VelroniaException, the same path is encrypted instead. Any other path goes straight
			// to encrypt, with the same argument 32.
			if (path.endsWith(AesFileCipher.suffix)) {
				try {
					System.out.println(StringDecoder.xorDecode("") + CommonUtil.decryptFile(path));
					
				} catch (VelroniaException se) {                
					System.out.println(StringDecoder.xorDecode("") + CommonUtil.encrypt(path, 32)); 		                
				}
				
			} else {
				System.out.println(StringDecoder.xorDecode("") + CommonUtil.encrypt(path, 32));
			}
			System.out.println("");
			System.out.println("");
			
		} else if (result.equals(StringDecoder.xorDecode(""))) { // Enable roles
			securityManager.setRolesEnabled(true);
			// ensurePublicRole runs before saveConfig so whatever it adds is in the saved file.
			securityManager.ensurePublicRole();
			securityManager.saveConfig();			
			System.out.println(StringDecoder.xorDecode(""));
			
		} else if (result.equals(StringDecoder.xorDecode(""))) { // Disable roles
			// Only the flag is cleared; no role is removed here.
			securityManager.setRolesEnabled(false);
			securityManager.saveConfig();			
			System.out.println(StringDecoder.xorDecode(""));
			
		} else if (result.equals(StringDecoder.xorDecode(""))) { // View all roles
			List roles = securityManager.getAllRoles();
			for (int i = 0; i < roles.size(); i++) {
				// The raw List is cast element by element, so an element that is not a String
				// would throw ClassCastException.
				System.out.println((String) roles.get(i));
			}
			
		} else if (result.equals(StringDecoder.xorDecode(""))) { // Add role
			String role  = CommonUtil.readInput(StringDecoder.xorDecode(""), "");
			String level = CommonUtil.readInput(StringDecoder.xorDecode(""), "");
			// An empty role name or a level that fails isNumeric is ignored without a message, and
			// the menu appears again.
			if (role.length() > 0 && CommonUtil.isNumeric(level)) {
				securityManager.addRole(role, Integer.parseInt(level));
				securityManager.saveConfig();				
			}
		}
		// Any choice that matches no branch also returns true, so the menu is simply shown again.
		return true;
	}
}
