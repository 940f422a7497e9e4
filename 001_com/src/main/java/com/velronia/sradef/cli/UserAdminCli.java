/*
 * Runs an interactive console loop that administers users and roles through the shared
 * SecurityManager. main prints the config file name and a header, then calls processCommand
 * repeatedly until it returns false. Each call prints a menu, whose role lines depend on whether
 * roles are enabled, reads one command and dispatches it through an if/else chain: add user,
 * change password, list users, decrypt or encode a value, enable or disable roles, list roles, or
 * add a role. Branches that change users or roles call saveConfig right away, so each change is
 * written before the next prompt.
 */
package com.velronia.sradef.cli;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.SecurityManager;

import java.util.List;

import unnamed.StringDecoder;

/**
 * Class to manage application users from command line.
 */
public class UserAdminCli {
    /**
     * Taken from the SecurityManager singleton when the object is built; every branch of
     * processCommand reads and writes through this one instance.
     */
    private SecurityManager securityManager = SecurityManager.getInstance();

    /**
     * Default Constructor
     */
    public UserAdminCli() {
    }

    /**
     * @param args
     *            Parameters pass to the program
     */
    public static void main(String[] args) {
        UserAdminCli userAdmin = new UserAdminCli();

        System.out.println(StringDecoder.decode("") + userAdmin.securityManager.getConfigFileName());
        System.out.println(StringDecoder.decode(""));
        System.out.println(StringDecoder.decode(""));

        // A true result redisplays the menu; false, from the exit command or a bad level, ends
        // main.
        while (userAdmin.processCommand()) {
            System.out.println(StringDecoder.decode(""));
        }
    }

    private boolean processCommand() {
        // Read once per call only to choose which menu lines to print; the user listing checks the
        // flag again for itself.
        boolean rolesEnabled = securityManager.isRolesEnabled();

        System.out.println(StringDecoder.decode(""));
        System.out.println(StringDecoder.decode(""));
        System.out.println(StringDecoder.decode(""));
        System.out.println(StringDecoder.decode(""));

        if (rolesEnabled) {
            System.out.println(StringDecoder.decode(""));
            System.out.println(StringDecoder.decode(""));
            System.out.println(StringDecoder.decode(""));
        } else {
            System.out.println(StringDecoder.decode(""));
        }

        System.out.println(StringDecoder.decode(""));
        String command = FileUtil.readInput(StringDecoder.decode(""), StringDecoder.decode(""));

        // Returning false is the only normal way out of the loop in main.
        if (command.equals(StringDecoder.decode(""))) {
            return false; // End
        }

        // 1 ---------- Add User
        if (command.equals("")) {
            String name = FileUtil.readInput(StringDecoder.decode(""), "");
            String pwd = FileUtil.readInput(StringDecoder.decode(""), "");
            String ip = FileUtil.readInput(StringDecoder.decode(""), "");
            int level;
            try {
                // Input that is not an integer, such as "abc", raises NumberFormatException; the
                // error is printed and false is returned, which ends the whole program, not just
                // this command.
                level = Integer.parseInt(FileUtil.readInput(StringDecoder.decode(""), ""));
            } catch (NumberFormatException nfe) {
                System.err.println(StringDecoder.decode(""));
                return false;
            }
            // The new user exists only in memory until saveConfig on the next line writes it.
            securityManager.addUser(name, pwd, ip, level);
            securityManager.saveConfig();
        } else

        // 2 ---------- Alter Password
        if (command.equals(StringDecoder.decode(""))) {
            String name = FileUtil.readInput(StringDecoder.decode(""), "");
            String oldPwd = FileUtil.readInput(StringDecoder.decode(""), "");
            String newPwd = FileUtil.readInput(StringDecoder.decode(""), "");
            // alterPwd reports whether the change was accepted; the config is saved only on
            // success.
            boolean success = securityManager.alterPwd(name, oldPwd, newPwd);
            if (success) {
                System.out.println(StringDecoder.decode(""));
                securityManager.saveConfig();
            } else {
                System.out.println(StringDecoder.decode(""));
            }
        } else 

        // 3 ---------- List Users
        if (command.equals(StringDecoder.decode(""))) {
            // A null array skips the listing and falls through to the message after the block.
            String[] array = securityManager.getAllUsers();
            if(array != null) {
            System.out.println(StringDecoder.decode("") + array.length + StringDecoder.decode(""));
            for (int i = 0; i < array.length; i++) {
                String entry = array[i] + StringDecoder.decode("") + securityManager.getUserLevel(array[i]) + StringDecoder.decode("")
                        + securityManager.getIPRestriction(array[i]) + StringDecoder.decode("");
                if(securityManager.isRolesEnabled()) {
                    // The list is raw, so each element is cast to RoleHolder and its role name
                    // appended to the row.
                    List roles = securityManager.getRolesForUser(array[i]);
                    entry += StringDecoder.decode("");
                    for(int j = 0; j < roles.size(); j++) {
                        SecurityManager.RoleHolder holder = (SecurityManager.RoleHolder) roles.get(j);
                        entry += holder.getRoleName() + "";
                    }
                }
                System.out.println(entry);
            }
            System.out.println("");
            // Returns at once after the listing, with the same result as the shared return at the
            // end.
            return true;
            } 
            System.out.println(StringDecoder.decode(""));
        } else

        // 4 ---------- Decrypt / encode the given value
        if (command.equals(StringDecoder.decode(""))) {
            String fileName = FileUtil.readInput(StringDecoder.decode(""), "");
            System.out.println("");

            // The suffix decides the path: a matching name is decrypted, and if decryption throws
            // VelroniaException it is encoded with 32 instead, so a line is printed either way.
            if(fileName.endsWith(AesFileCipher.suffix)) {
                try {
                    System.out.println(StringDecoder.decode("") + FileUtil.decrypt(fileName));
                } catch (VelroniaException sex) {
                    System.out.println(StringDecoder.decode("") + FileUtil.encode(fileName, 32));
                }
            } else {
                System.out.println(StringDecoder.decode("") + FileUtil.encode(fileName, 32));
            }
            System.out.println("");
            System.out.println("");
        } else

            // Enable Roles
            if (command.equals(StringDecoder.decode(""))) {
                securityManager.setRolesEnabled(true);
                // Called before saveConfig so its result is saved together with the enabled flag.
                securityManager.ensurePublicRole();
                securityManager.saveConfig();
                System.out.println(StringDecoder.decode(""));
            } else
            // Disable Roles
            if (command.equals(StringDecoder.decode(""))) {
                securityManager.setRolesEnabled(false);
                // Disabling only clears the flag; the roles themselves are left in the config.
                securityManager.saveConfig();
                System.out.println(StringDecoder.decode(""));
            } else
            // List Roles (Only the name)
            if (command.equals(StringDecoder.decode(""))) {
               // Elements are cast to String, so getAllRoles must hold role names only.
               List roles = securityManager.getAllRoles();
               for(int i = 0; i < roles.size(); i++) {
                   System.out.println((String) roles.get(i));
               }
               return true;
              // Add a new role
            } else if (command.equals(StringDecoder.decode(""))) {
               String name = FileUtil.readInput(StringDecoder.decode(""), "");
               String levelAsText = FileUtil.readInput(StringDecoder.decode(""), "");
               // The role is added only when the name is non-empty and the level text passes
               // FileUtil.isInteger; otherwise nothing is stored and no message is shown.
               if(name.length() > 0 && FileUtil.isInteger(levelAsText)) {
                   securityManager.addRole(name, Integer.parseInt(levelAsText));
                   securityManager.saveConfig();
               }
            }
        // Every other command, unrecognised ones included, keeps the loop going.
        return true;
    }
}
