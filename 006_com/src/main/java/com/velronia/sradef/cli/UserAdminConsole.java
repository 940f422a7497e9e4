/*
 * Runs an interactive console that administers users and roles through the shared SecurityManager
 * singleton. main prints the configuration file name, then calls runCommand repeatedly until it
 * returns false. Each call prints a menu, reads one choice and runs the matching branch: add a
 * user, change a password, list users, convert a token, switch roles on or off, list roles, or add
 * a role. Branches that change settings call saveConfig after the change, and some do so only when
 * the change succeeds.
 */
package com.velronia.sradef.cli;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileCipher;
import com.velronia.commons.util.FileUtils;

import java.util.List;

import unnamed.StringDecoder;

public class UserAdminConsole {

    /**
     * Taken from getInstance when the console is built; every command reads and changes this one
     * object, and changes reach the configuration file only through saveConfig.
     */
    private com.velronia.sradef.config.SecurityManager securityManager =
        com.velronia.sradef.config.SecurityManager.getInstance();
    
    /**
     * Returns false only for the exit choice or for a non-numeric level while adding a user; any
     * other choice, including one that matches no branch, returns true so main keeps looping.
     */
    private boolean runCommand() {
        // Read once before the menu is printed, so the extra role lines reflect the setting at the
        // start of this round.
        boolean isRoles = securityManager.isRolesEnabled();
        System.out.println(StringDecoder.decode(""));
        System.out.println(StringDecoder.decode(""));
        System.out.println(StringDecoder.decode(""));
        System.out.println(StringDecoder.decode(""));
        if (isRoles) {
            System.out.println(StringDecoder.decode(""));
            System.out.println(StringDecoder.decode(""));
            System.out.println(StringDecoder.decode(""));
        } else {
            System.out.println(StringDecoder.decode(""));
        }

        System.out.println(StringDecoder.decode(""));
        String choice = FileUtils.prompt(StringDecoder.decode(""), StringDecoder.decode(""));

        if (choice.equals(StringDecoder.decode(""))) {
            return false;
        } else if (choice.equals("")) {
            String username = FileUtils.prompt(StringDecoder.decode(""), "");
            String pwd = FileUtils.prompt(StringDecoder.decode(""), "");
            String perm = FileUtils.prompt(StringDecoder.decode(""), "");
            int iperm = 0;
            // The level must parse as an int; text such as "abc" prints an error and returns
            // false, which ends the console without adding or saving the user.
            try {
                iperm = Integer.parseInt(FileUtils.prompt(StringDecoder.decode(""), ""));
            } catch (NumberFormatException x) {
                System.err.println(StringDecoder.decode(""));
                return false;
            }
            // The user is added first and saveConfig is called afterwards, so the file is written
            // only after all four prompts are answered.
            securityManager.addUser(username, pwd, perm, iperm);
            securityManager.saveConfig();
        } else if (choice.equals(StringDecoder.decode(""))) {
            String username = FileUtils.prompt(StringDecoder.decode(""), "");
            String pwd = FileUtils.prompt(StringDecoder.decode(""), "");
            String pwd2 = FileUtils.prompt(StringDecoder.decode(""), "");
            // Both password entries go to alterPwd, and the configuration is saved only when it
            // returns true.
            if (securityManager.alterPwd(username, pwd, pwd2)) {
                System.out.println(StringDecoder.decode(""));
                securityManager.saveConfig();
            } else {
                System.out.println(StringDecoder.decode(""));
            }
        } else if (choice.equals(StringDecoder.decode(""))) {
            String[] usernames = securityManager.getAllUsers();
            // getAllUsers may return null, and then a message is printed instead of the list.
            if (usernames != null) {
                System.out.println(new StringBuilder(StringDecoder.decode("")).append(usernames.length).append(StringDecoder.decode("")).toString());
                for (int i = 0; i < usernames.length; i++) {
                    // Each line holds the user name, its level and its IP restriction; when roles
                    // are enabled, the names of the user's roles are appended after them.
                    String s = new StringBuilder(String.valueOf(usernames[i])).append(StringDecoder.decode(""))
                            .append(securityManager.getUserLevel(usernames[i]))
                            .append(StringDecoder.decode(""))
                            .append(securityManager.getIPRestriction(usernames[i]))
                            .append(StringDecoder.decode("")).toString();
                    if (securityManager.isRolesEnabled()) {
                        List roles = securityManager.getRolesForUser(usernames[i]);
                        s = new StringBuilder(String.valueOf(s)).append(StringDecoder.decode("")).toString();
                        for (int t = 0; t < roles.size(); t++) {
                            s = new StringBuilder(String.valueOf(s))
                                    .append(((com.velronia.sradef.config.SecurityManager.RoleHolder) roles
                                            .get(t)).getRoleName()).append("")
                                    .toString();
                        }
                    }
                    System.out.println(s);
                }
                System.out.println("");
            } else {
                System.out.println(StringDecoder.decode(""));
            }
        } else if(choice.equals(StringDecoder.decode(""))) {
            String token = FileUtils.prompt(StringDecoder.decode(""), "");
            // decrypt, if in token form, otherwise encrypt it
            System.out.println("");
            // Input ending in FileCipher.tokenSuffix is treated as a token and decrypted; if
            // decryption throws VelroniaException, the same text is encrypted instead, just as
            // input without the suffix is.
            if (token.endsWith(FileCipher.tokenSuffix)) {
                try {
                    System.out.println(new StringBuilder(StringDecoder.decode("")).append(FileUtils.decrypt(token)).toString());
                } catch(VelroniaException x){
                    System.out.println(new StringBuilder(StringDecoder.decode("")).append(FileUtils.encrypt(token, 32)).toString());
                }
            } else {
                System.out.println(new StringBuilder(StringDecoder.decode("")).append(FileUtils.encrypt(token, 32)).toString());
            }
            System.out.println("");
            System.out.println("");
        } else if (choice.equals(StringDecoder.decode(""))) {
            // Turning roles on also calls ensurePublicRole before saving, so the saved
            // configuration includes that role.
            securityManager.setRolesEnabled(true);
            securityManager.ensurePublicRole();
            securityManager.saveConfig();
            System.out.println(StringDecoder.decode(""));
        } else if (choice.equals(StringDecoder.decode(""))) {
            securityManager.setRolesEnabled(false);
            securityManager.saveConfig();
            System.out.println(StringDecoder.decode(""));
        } else if (choice.equals(StringDecoder.decode(""))) {
            List names = securityManager.getAllRoles();
            for (int i = 0; i < names.size(); i++) {
                System.out.println((String) names.get(i));
            }
        } else if (choice.equals(StringDecoder.decode(""))) {
            String rolename = FileUtils.prompt(StringDecoder.decode(""), "");
            String level = FileUtils.prompt(StringDecoder.decode(""), "");
            // A role is added only when the name is non-empty and FileUtils.isInteger accepts the
            // level; otherwise the choice does nothing and nothing is saved.
            if (rolename.length() > 0 && FileUtils.isInteger(level)) {
                securityManager.addRole(rolename, Integer.parseInt(level));
                securityManager.saveConfig();
            }
        }
        return true;
    }
    
    /**
     * Main method for the user administration console. Commands are read
     * interactively until the exit choice is entered.
     * @param argv command-line arguments, not used
     */
    public static void main(String[] argv) {
        UserAdminConsole console = new UserAdminConsole();
        System.out.println(new StringBuilder(StringDecoder.decode("")).append(console.securityManager.getConfigFileName()).toString());
        System.out.println(StringDecoder.decode(""));
        System.out.println(StringDecoder.decode(""));
        // A separator line is printed after each command that keeps the loop running; after the
        // command that ends it, nothing more is printed.
        while(console.runCommand()) {
            System.out.println(StringDecoder.decode(""));
        }
    }
}
