/*
 * Keeps user accounts, roles and role-to-user assignments in memory, and loads them from an XML
 * file under the server home directory when the single instance is first built. save rebuilds and
 * writes that file, and most other mutators change only memory. Lookups scan lists in order, and
 * some match names exactly while others ignore case. authenticate combines a user's level with the
 * levels of the user's roles and falls back to an optional ValueChecker for unknown users.
 * UserEntry encodes or decodes its password according to its encrypted flag. Registered
 * RequestHandler listeners are told about adds, updates and removals.
 */
package com.velronia.sradef.settings;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.sradef.api.ValueChecker;
import com.velronia.util.ClientAddressResolver;
import com.velronia.util.FileEncryptor;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.util.NetworkUtils;
import com.velronia.util.Tokenizer;
import com.velronia.xml.XmlConfigBase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressWarnings("ucd")
public class UserStore extends XmlConfigBase {
   private static final String EMPTY_STRING = "";
   /**
    * Created on the first getInstance call and replaced by resetInstance.
    */
   private static UserStore instance = null;
   private static final String attrEncrypted = "encrypted";
   /**
    * ensurePublicRole creates this role at level 0 and assigns it to every user that lacks it.
    */
   public static final String publicRoleName = "public";
   private static final String attrName = "name";

   /**
    * One account; password holds the stored form, and encrypted tells getPassword and setPassword
    * whether it must be decoded or encoded.
    */
   private static class UserEntry {
      private boolean encrypted;
      /**
       * Milliseconds since the epoch; 0 means unset, and save replaces 0 with the current time.
       */
      private long lastLogin;
      private String password;
      private int level;
      private String name;
      private String allowedIP;

      /**
       * Uses 1 rather than 0 because save overwrites 0 with the current time; 1 survives and reads
       * as the oldest possible login.
       */
      public void markExpired() {
         lastLogin = 1;
      }

      /**
       * Checks the address against this user's own allowedIP list, using the same rules as the
       * static isAddressAllowed.
       */
      private boolean allowsAddress(String clientAddress) {
         return isAddressAllowed(allowedIP, clientAddress);
      }

      private UserEntry() {
      }

      /**
       * When encrypted, tries FileEncryptor.decryptSuffixed first and uses FileUtils.decodeHex if
       * that throws ErrorCodeException, so values stored by either branch of setPassword are
       * handled.
       */
      private String getPassword() {
         if (encrypted) {
            try {
               return FileEncryptor.decryptSuffixed(password);
            } catch (ErrorCodeException e) {
               return FileUtils.decodeHex(password, 32);
            }
         } else {
            return password;
         }
      }

      /**
       * Reads the encrypted flag, so callers must set that flag before calling this. An
       * unencrypted entry keeps the plain text as given.
       */
      private void setPassword(String password) {
         if (encrypted) {
            // The system-property comparison decides whether FileEncryptor is tried first or
            // FileUtils.encrypt is used directly.
            if (System.getProperty(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""))
                  .equals(unnamed.StringDecoder.decode(""))) {
               try {
                  this.password = FileEncryptor.encryptWithSuffix(password);
               } catch (ErrorCodeException e) {
                  this.password = FileUtils.encrypt(password, 32);
               }
            } else {
               this.password = FileUtils.encrypt(password, 32);
            }
         } else {
            this.password = password;
         }
      }
   }

   private static final String elementUser = "user";
   private static final String attrLevel = "level";
   private static final String attrPassword = "password";
   private static final String attrAllowedIP = "allowedIP";
   /**
    * Stays null until the first addListener call; logEvent returns early while it is null.
    */
   private List<RequestHandler> listeners;
   /**
    * Kept in insertion order, which save preserves in the file; load drops later entries whose
    * names repeat exactly.
    */
   private List<UserEntry> users;
   /**
    * Optional fallback, consulted by authenticate, getAllowedIP and getDecodedPassword only when
    * no local user matches.
    */
   private ValueChecker valueChecker;
   private List<RoleEntry> roles;
   /**
    * Computed when the class initializes, from the ServerConfig home directory plus a fixed
    * suffix, so ServerConfig must be usable by then.
    */
   private static final String filePath = new StringBuilder(String.valueOf(ServerConfig.getInstance().getHomeDirectoryPath())).append(unnamed.StringDecoder.decode("")).toString();
   /**
    * Read from the file by load. While false, save writes no roles or assignments, authenticate
    * ignores roles and ensurePublicRole does nothing.
    */
   private boolean rolesEnabled = false;
   private static final String elementUsers = "users";

   /**
    * Changes every user with exactly this level, not only the first, trims the value and turns
    * null into an empty list. It returns whether any user matched.
    */
   public boolean setAllowedIPByLevel(int level, String allowedIP) {
      boolean found = false;
      for (int i = 0; i < users.size(); i++) {
         UserEntry user = users.get(i);
         if (user.level == level) {
            if (allowedIP != null) {
               user.allowedIP = allowedIP.trim();
            } else {
               user.allowedIP = "";
            }
            found = true;
         }
      }
      return found;
   }

   /**
    * Links a role to a user. The user name is matched exactly, while findRole resolves the role
    * name ignoring case.
    */
   private static class RoleAssignment {
      private String roleName;
      private String userName;
   }

   /**
    * Each entry is RoleEntry.toString, the name and the level joined by a fixed separator.
    */
   public List<String> listRoles() {
      final List<String> roles = new ArrayList<String>();
      for (int i = 0; i < this.roles.size(); i++) {
         RoleEntry entry = this.roles.get(i);
         roles.add(entry.toString());
      }
      return roles;
   }

   public List<String> listUserNamesByLevel(int level) {
      final List<String> users = new ArrayList<String>();
      for (UserEntry user : this.users) {
         if (user.level == level) {
            users.add(user.name);
         }
      }
      return users;
   }

   /**
    * The first user in list order whose name matches ignoring case, whose password matches
    * exactly, and whose address is allowed wins. The address test is skipped when there is no
    * request or the resolved address is empty. Returns -1 when nothing matches and no ValueChecker
    * is set.
    */
   public int authenticate(String userName, String requestPassword, HttpServletRequest request) {
      String clientAddress = null;
      if (request != null) {
         clientAddress = ClientAddressResolver.getClientAddress(request);
      }
      boolean allIPsAllowed = false;
      for (int i = 0; i < users.size(); i++) {
         final UserEntry user = users.get(i);
         if (user.name.equalsIgnoreCase(userName) && (allIPsAllowed || user.getPassword().equals(requestPassword)) && (clientAddress == null || clientAddress.length() <= 0 || user.allowsAddress(clientAddress))) {
            int levels = user.level;
            if (rolesEnabled) {
               final List<RoleEntry> roles = listRolesForUser(user.name);
               for (int j = 0; j < roles.size(); j++) {
                  final RoleEntry role = roles.get(j);
                  // Levels are combined as bit flags; for example, a user at level 2 with roles at
                  // levels 4 and 8 yields 2|4|8 = 14.
                  levels |= role.level;
               }
            }
            return levels;
         }
      }
      if (valueChecker != null) {
         return valueChecker.checkValue(userName, requestPassword, clientAddress, request);
      } else {
         return -1;
      }
   }

   /**
    * Passes a null request, so listeners receive null for the request.
    */
   public boolean removeUser(String userName) {
      return removeUserAndRoles(null, userName);
   }

   /**
    * Matches the name exactly and re-encodes the password under the entry's current encrypted
    * flag. It also stamps lastLogin with the current time and notifies listeners with UPDATED.
    * Returns false without notifying anyone when no user matches.
    */
   public boolean updateUser(HttpServletRequest request, String userName, String password, String allowedIP) {
      for (int i = 0; i < users.size(); i++) {
         UserEntry user = users.get(i);
         if (user.name.equals(userName)) {
            user.setPassword(password);
            user.lastLogin = System.currentTimeMillis();
            if (allowedIP != null) {
               user.allowedIP = allowedIP.trim();
            } else {
               user.allowedIP = "";
            }
            logEvent(request, ResponseSink.UPDATED, userName);
            return true;
         }
      }
      return false;
   }

   /**
    * Its fields are set only by addRole and load.
    */
   public static class RoleEntry {
      private String name;
      private int level;

      public String getName() {
         return name;
      }

      @Override
      public String toString() {
         return new StringBuilder(String.valueOf(name)).append(unnamed.StringDecoder.decode("")).append(level).toString();
      }

      public int getLevel() {
         return level;
      }

   }

   /**
    * Ignores case and returns the first match, or null when no role has that name.
    */
   private RoleEntry findRole(String name) {
      for (int i = 0; i < roles.size(); i++) {
         if (roles.get(i).name.equalsIgnoreCase(name)) {
            return roles.get(i);
         }
      }
      return null;
   }

   /**
    * Adds the public role if getRoleLevel reports it missing, then appends an assignment for each
    * user without one. It saves only when something was added.
    */
   public void ensurePublicRole() {
      if (!rolesEnabled) {
         return;
      }
      boolean modified = false;
      // Level 0 adds no bits in authenticate's OR, so the public role grants nothing beyond
      // membership.
      if (getRoleLevel(publicRoleName) == -1) {
         addRole(publicRoleName, 0);
         modified = true;
      }
      for (int i = 0; i < users.size(); i++) {
         boolean hasPublicRole = false;
         final List<RoleEntry> roles = listRolesForUser(users.get(i).name);
         for (int j = 0; j < roles.size(); j++) {
            if (roles.get(j).name.equals(publicRoleName)) {
               hasPublicRole = true;
               break;
            }
         }
         if (!hasPublicRole) {
            final RoleAssignment assignment = new RoleAssignment();
            assignment.roleName = publicRoleName;
            assignment.userName = users.get(i).name;
            this.roleAssignments.add(assignment);
            modified = true;
         }
      }
      if (modified) {
         save();
      }
   }

   public void setValueChecker(ValueChecker valueChecker) {
      this.valueChecker = valueChecker;
   }

   /**
    * Names are compared exactly. For users [a, b, a], toDelete is [a], and removeUser("a") removes
    * the first entry, leaving [b, a]. It also drops every role assignment named a.
    */
   public boolean removeDuplicateUsers() {
      boolean duplicatesFound = false;
      Set<String> dupes = new HashSet<String>();
      List<String> toDelete = new ArrayList<String>();
      for (int i = 0; i < this.users.size(); i++) {
         UserEntry user = this.users.get(i);
         if (dupes.contains(user.name)) {
            toDelete.add(user.name);
         } else {
            dupes.add(user.name);
         }
      }
      for (int j = 0; j < toDelete.size(); j++) {
         this.removeUser(toDelete.get(j));
      }
      if (toDelete.size() > 0) {
         duplicatesFound = true;
      }
      return duplicatesFound;
   }

   /**
    * Exact, case-sensitive match; returns null when absent.
    */
   private UserEntry findUser(String userName) {
      for (int i = 0; i < users.size(); i++) {
         final UserEntry user = users.get(i);
         if (user.name.equals(userName)) {
            return user;
         }
      }
      return null;
   }

   /**
    * Uses the case-sensitive lookup, so "Admin" does not find a user stored as "admin".
    */
   public String getPassword(String userName) {
      return getDecodedPassword(userName, true);
   }

   /**
    * Renames only the first exact match. Role assignments keep the old name, so listRolesForUser
    * finds none under the new name, and listeners are not notified.
    */
   public boolean renameUser(String oldname, String newname) {
      for (int i = 0; i < users.size(); i++) {
         UserEntry user = users.get(i);
         if (user.name.equals(oldname)) {
            user.name = newname;
            return true;
         }
      }
      return false;
   }

   /**
    * Passes no request, so addUserLogged notifies no listener.
    */
   public UserEntry addUserWithEncryption(String userName, String password, String allowedIP, int level, boolean encrypted) {
      return addUserLogged(null, userName, password, allowedIP, level, encrypted);
   }

   /**
    * Compares levels for equality, not bits; a level-3 user is not counted for level 1.
    */
   public int countUsersByLevel(int level) {
      int count = 0;
      for (int i = 0; i < users.size(); i++) {
         UserEntry user = users.get(i);
         if (user.level == level) {
            count++;
         }
      }
      return count;
   }

   /**
    * Matches names ignoring case and turns a null allowedIP into an empty string. Unknown names go
    * to valueChecker.lookupValue, or return empty when no checker is set.
    */
   public String getAllowedIP(String userName) {
      for (int i = 0; i < users.size(); i++) {
         UserEntry user = users.get(i);
         if (user.name.equalsIgnoreCase(userName)) {
            if (user.allowedIP != null) {
               return user.allowedIP;
            } else {
               return "";
            }
         }
      }
      if (valueChecker != null) {
         return valueChecker.lookupValue(userName);
      } else {
         return "";
      }
   }

   /**
    * Returns the list of the first user with exactly this level, or empty when none has it.
    */
   public String getAllowedIPByLevel(int level) {
      for (int i = 0; i < users.size(); i++) {
         final UserEntry user = users.get(i);
         if (user.level == level) {
            if (user.allowedIP != null) {
               return user.allowedIP;
            } else {
               return "";
            }
         }
      }
      return "";
   }

   /**
    * Builds a fresh document from memory, replacing the inherited one, and writes it to filePath.
    * result is never changed, so it returns true. Saving also changes memory: unencrypted
    * passwords are re-encoded and zero lastLogin values are stamped.
    */
   public boolean save() {
      boolean result = true;
      LoggingFW.log(10000, this, new StringBuilder(unnamed.StringDecoder.decode("")).append(filePath).toString());
      document = createDocument();
      final Element root = document.createElement(unnamed.StringDecoder.decode(""));
      document.appendChild(root);
      // The flag is written as the text of the boolean, and load compares it when reading.
      appendTextElement(root, unnamed.StringDecoder.decode(""), new StringBuilder().append(rolesEnabled).toString(), 1);
      final Node usersNode = document.createElement(elementUsers);
      root.appendChild(createIndent(1));
      root.appendChild(usersNode);
      for (int i = 0; i < users.size(); i++) {
         final UserEntry user = users.get(i);
         final Element eUser = document.createElement(elementUser);
         // Passwords are always written encrypted
         if (!user.encrypted) {
            // The flag must be set before setPassword runs, or the plain text would be stored
            // unchanged.
            final String temp = user.password;
            user.encrypted = true;
            user.setPassword(temp);
         }
         if (user.lastLogin == 0) {
            user.lastLogin = System.currentTimeMillis();
         }
         eUser.setAttribute(attrName, user.name);
         eUser.setAttribute(attrPassword, user.password);
         // A null allowedIP is written as an empty attribute, which isAddressAllowed treats as
         // allowing any address.
         eUser.setAttribute(attrAllowedIP, (user.allowedIP == null) ? "" : user.allowedIP);
         eUser.setAttribute(attrLevel, new StringBuilder().append(user.level).toString());
         eUser.setAttribute(attrEncrypted, new StringBuilder().append(user.encrypted).toString());
         eUser.setAttribute("", new StringBuilder().append(user.lastLogin).toString());
         usersNode.appendChild(createIndent(2));
         usersNode.appendChild(eUser);
      }
      usersNode.appendChild(createIndent(1));
      // When roles are disabled, roles and assignments held in memory are left out of the file.
      if (rolesEnabled) {
         final Node rolesNode = document.createElement(unnamed.StringDecoder.decode(""));
         root.appendChild(createIndent(1));
         root.appendChild(rolesNode);
         for (int i = 0; i < roles.size(); i++) {
            final RoleEntry role = roles.get(i);
            final Element eRole = document.createElement("role");
            eRole.setAttribute(unnamed.StringDecoder.decode(""), role.name);
            eRole.setAttribute(attrLevel, new StringBuilder().append(role.level).toString());
            rolesNode.appendChild(createIndent(2));
            rolesNode.appendChild(eRole);
         }
         rolesNode.appendChild(createIndent(1));
         final Node roleAssignments = document.createElement(unnamed.StringDecoder.decode(""));
         root.appendChild(createIndent(1));
         root.appendChild(roleAssignments);
         for (int i = 0; i < this.roleAssignments.size(); i++) {
            RoleAssignment assignment = this.roleAssignments.get(i);
            final Element eAssignment = document.createElement(unnamed.StringDecoder.decode(""));
            eAssignment.setAttribute(unnamed.StringDecoder.decode(""), assignment.roleName);
            eAssignment.setAttribute("userName", new StringBuilder(String.valueOf(assignment.userName)).toString());
            roleAssignments.appendChild(createIndent(2));
            roleAssignments.appendChild(eAssignment);
         }
         roleAssignments.appendChild(createIndent(1));
      }
      // Adds the closing whitespace before the root's end tag.
      root.appendChild(createIndent(0));
      writeFile(filePath);
      return result;
   }

   /**
    * Upserts by exact name: an existing entry is overwritten in place and keeps its position and
    * lastLogin. ADDED is sent to listeners whenever a request is given, even for an existing user.
    */
   public UserEntry addUserLogged(HttpServletRequest request, String userName, String password, String allowedIP, int level, boolean encrypted) {
      UserEntry user = findUser(userName);
      if (user == null) {
         user = new UserEntry();
         users.add(user);
      }
      // encrypted is assigned before setPassword, because setPassword reads it to choose how to
      // encode.
      user.encrypted = encrypted;
      user.name = userName;
      user.allowedIP = (allowedIP == null) ? "" : allowedIP;
      user.level = level;
      user.setPassword(password);
      if (request != null) {
         logEvent(request, ResponseSink.ADDED, userName);
      }
      return user;
   }

   /**
    * The lists are created before load so load can append to them. Assigning roleAssignments here
    * keeps ensurePublicRole and save from meeting null.
    */
   private UserStore() {
      valueChecker = null;
      users = new Vector<UserEntry>(10);
      roles = new Vector<RoleEntry>(10);
      this.roleAssignments = new Vector<RoleAssignment>(10);
      // The result of load is ignored; a missing or unreadable file leaves an empty store.
      load();
   }

   /**
    * Exact match; returns the stored level only, without roles or the ValueChecker, and -1 when
    * absent.
    */
   public int getLevel(String userName) {
      for (int i = 0; i < users.size(); i++) {
         UserEntry user = users.get(i);
         if (user.name.equals(userName)) {
            return user.level;
         }
      }
      return -1;
   }

   /**
    * Changes only the first exact match, trimming the value or clearing it on null.
    */
   public boolean setAllowedIP(String userName, String allowedIP) {
      for (int i = 0; i < users.size(); i++) {
         UserEntry user = users.get(i);
         if (user.name.equals(userName)) {
            if (allowedIP != null) {
               user.allowedIP = allowedIP.trim();
            } else {
               user.allowedIP = "";
            }
            return true;
         }
      }
      return false;
   }

   /**
    * Passes no request, so listeners get null for it.
    */
   public boolean setUserCredentials(String userName, String password, String ipAddressList) {
      return updateUser(null, userName, password, ipAddressList);
   }

   public String getFilePath() {
      return filePath;
   }

   public boolean isRolesEnabled() {
      return rolesEnabled;
   }

   /**
    * Duplicates are kept, so a listener added twice is called twice per event.
    */
   public void addListener(RequestHandler listener) {
      if (listeners == null) {
         listeners = new ArrayList<RequestHandler>();
      }
      listeners.add(listener);
   }

   /**
    * Ignores case; -1 means no such role.
    */
   public int getRoleLevel(String roleName) {
      for (int i = 0; i < roles.size(); i++) {
         String name = roles.get(i).name;
         if (name.equalsIgnoreCase(roleName)) {
            return roles.get(i).level;
         }
      }
      return -1;
   }

   /**
    * Removes the first exact-name user and every assignment with that name, even when no user
    * matches. Listeners hear REMOVED before the entry is taken out. Returns true only when a user
    * was found.
    */
   public boolean removeUserAndRoles(HttpServletRequest request, String userName) {
      boolean deleted = true;
      int index = -1;
      for (int i = 0; i < users.size(); i++) {
         if (users.get(i).name.equals(userName)) {
            index = i;
            break;
         }
      }
      // Walking backwards means a removal shifts only indices that were already visited.
      for (int i = roleAssignments.size() - 1; i >= 0; i--) {
         if (roleAssignments.get(i).userName.equals(userName)) {
            roleAssignments.remove(i);
         }
      }
      if (index >= 0) {
         logEvent(request, ResponseSink.REMOVED, userName);
         users.remove(index);
         deleted = true;
      } else {
         deleted = false;
      }
      return deleted;
   }

   /**
    * The first call builds the store and reads the file.
    */
   public static UserStore getInstance() {
      if (instance == null) {
         instance = new UserStore();
      }
      return instance;
   }

   /**
    * The user name is matched exactly and role names are resolved through findRole. Assignments
    * naming an unknown role are skipped, and two assignments to one role give two entries.
    */
   public List<RoleEntry> listRolesForUser(String userName) {
      final List<RoleEntry> roles = new ArrayList<RoleEntry>();
      RoleEntry role = null;
      for (int i = 0; i < this.roleAssignments.size(); i++) {
         if (this.roleAssignments.get(i).userName.equals(userName)) {
            role = findRole(this.roleAssignments.get(i).roleName);
            if (role != null) {
               roles.add(role);
            }
         }
      }
      return roles;
   }

   /**
    * Ignores case; returns -1 for an unknown user.
    */
   public long getLastLoginTime(String userName) {
      for (int i = 0; i < users.size(); i++) {
         final UserEntry user = users.get(i);
         if (user.name.equalsIgnoreCase(userName)) {
            return user.lastLogin;
         }
      }
      return -1;
   }

   /**
    * The new instance starts without listeners or a ValueChecker; callers holding the old one keep
    * using it.
    */
   public void resetInstance() {
      instance = new UserStore();
   }

   /**
    * With forceOverwrite, deletes the existing file. Deleting the file does not clear memory, so
    * users loaded earlier are saved again next to the admin.
    */
   public boolean initialize(String adminUserName, String adminPassword, boolean forceOverwrite) {
      String path = filePath;
      boolean result = false;
      File file;
      if ((file = new File(path)).exists() && forceOverwrite) {
         file.delete();
      }
      // Checks again because the delete may have failed; if the file remains, nothing is written
      // and false is returned.
      if (!(file = new File(path)).exists()) {
         // Level 1 with an empty allowedIP, which lets the admin in from any address.
         addUser(adminUserName, adminPassword, "", 1);
         result = save();
      } else {
         result = false;
      }
      return result;
   }

   /**
    * Names come in list order, with no ValueChecker names included.
    */
   public String[] listUserNames() {
      String[] userNames = new String[users.size()];
      for (int i = 0; i < users.size(); i++) {
         UserEntry user = users.get(i);
         userNames[i] = user.name;
      }
      return userNames;
   }

   /**
    * Defaults to encrypted storage.
    */
   public UserEntry addUser(String userName, String password, String allowedIP, int level) {
      return addUserWithEncryption(userName, password, allowedIP, level, true);
   }

   /**
    * Calls listeners in registration order; the request may be null for calls made without one.
    */
   private void logEvent(HttpServletRequest request, ResponseSink what, String target) {
      if (listeners == null) {
         return;
      }
      for (RequestHandler listener : listeners) {
         listener.handle(request, what, target);
      }
   }

   /**
    * Checks run in order, and the first match allows the address. An empty client address is
    * allowed, then two fixed prefixes, then any address when the list is blank. Keyword tests for
    * local or private addresses follow, and finally each token of the list is tested. Returns
    * false only when every check fails.
    */
   public static boolean isAddressAllowed(String allowedIPList, String clientIP) {
      if (clientIP == null || clientIP.length() == 0) {
         return true;
      }
      if (clientIP.startsWith(unnamed.StringDecoder.decode("")) || clientIP.startsWith(unnamed.StringDecoder.decode(""))) {
         return true;
      }
      if (allowedIPList == null || allowedIPList.trim().length() == 0) {
         return true;
      }
      // This is a substring test, so "localhost" anywhere in the list counts.
      if (allowedIPList.toLowerCase().indexOf("localhost") >= 0) {
         if (NetworkUtils.isLocalAddress(clientIP)) {
            return true;
         }
      }
      if (allowedIPList.toLowerCase().indexOf(unnamed.StringDecoder.decode("")) >= 0) {
         if (NetworkUtils.isLocalAddress(clientIP)) {
            return true;
         } else if (NetworkUtils.isPrivateAddress(clientIP)) {
            return true;
         } else if (clientIP.startsWith(unnamed.StringDecoder.decode("")) || clientIP.startsWith(unnamed.StringDecoder.decode(""))) {
            return true;
         }
      }
      final Tokenizer tec = new Tokenizer(allowedIPList, unnamed.StringDecoder.decode(""));
      for (int i = 0; i < tec.getTokenCount(); i++) {
         final String ip = tec.getToken(i);
         // A trailing wildcard matches by prefix
         if (ip.endsWith(unnamed.StringDecoder.decode(""))) {
            if (clientIP.indexOf(ip.substring(0, ip.length() - 1)) == 0) {
               return true;
            }
         } else {
            // A plain string comparison, with no ranges or name resolution.
            if (ip.equals(clientIP)) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Rejects null or empty names and names that differ only by case. It renames the first
    * case-insensitive match and stores the new name lowercased, so renaming "Bob" to "Alice"
    * stores "alice". It does not check that the new name is free.
    */
   public boolean renameUserCaseInsensitive(String oldname, final String newname) {
      if (newname == null || newname.isEmpty()) {
         return false;
      }
      if (oldname == null || oldname.isEmpty()) {
         return false;
      }
      if (oldname.equalsIgnoreCase(newname)) {
         return false;
      }
      for (final Iterator<UserEntry> iter = users.iterator(); iter.hasNext();) {
         final UserEntry user = iter.next();
         if (user.name.equalsIgnoreCase(oldname)) {
            user.name = newname.toLowerCase();
            return true;
         }
      }
      return false;
   }

   /**
    * caseSensitive chooses between equals and equalsIgnoreCase. Unknown names go to
    * valueChecker.normalizeValue, and null is returned when no checker is set.
    */
   public String getDecodedPassword(String userName, boolean caseSensitive) {
      for (int i = 0; i < users.size(); i++) {
         UserEntry user = users.get(i);
         if (caseSensitive) {
            if (user.name.equals(userName)) {
               return user.getPassword();
            }
         } else {
            if (user.name.equalsIgnoreCase(userName)) {
               return user.getPassword();
            }
         }
      }
      if (valueChecker != null) {
         return valueChecker.normalizeValue(userName);
      }
      return null;
   }

   /**
    * Only sets the flag; it takes effect at the next authenticate or save and does not call
    * ensurePublicRole.
    */
   public void setRolesEnabled(boolean rolesEnabled) {
      this.rolesEnabled = rolesEnabled;
   }

   /**
    * Filled by ensurePublicRole, emptied per user by removeUserAndRoles, and written by save only
    * while roles are enabled.
    */
   private List<RoleAssignment> roleAssignments;

   /**
    * Returns false when the file is missing or loadFile fails. Any exception is logged and returns
    * false, and users already added by then stay in the list.
    */
   private boolean load() {
      if (!new File(filePath).exists()) {
         return false;
      }
      if (loadFile(filePath)) {
         // Defaults to "false" when the setting is absent.
         rolesEnabled = getValue(unnamed.StringDecoder.decode(""), "false").equals(unnamed.StringDecoder.decode(""));
         try {
            Node eUsers = null;
            eUsers = findNode(elementUsers, 2);
            NodeList list = eUsers.getChildNodes();
            Node node;
            Set<String> names = new HashSet<String>();
            for (int i = 0; i < list.getLength(); i++) {
               if ((node = list.item(i)).getNodeType() == Node.ELEMENT_NODE) {
                  Element eUser = (Element) node;
                  // An element missing any of these four attributes is logged and skipped.
                  if (eUser.hasAttribute(attrName) && eUser.hasAttribute(attrPassword) && eUser.hasAttribute(attrEncrypted) && eUser.hasAttribute(attrLevel)) {
                     final UserEntry user = new UserEntry();
                     user.name = eUser.getAttribute(attrName);
                     user.password = eUser.getAttribute(attrPassword);
                     // A non-numeric level throws NumberFormatException, which ends the whole load
                     // through the catch below.
                     user.level = Integer.parseInt(eUser.getAttribute(attrLevel));
                     user.encrypted = eUser.getAttribute(attrEncrypted).equalsIgnoreCase(unnamed.StringDecoder.decode(""));
                     if (user.name != null) {
                        user.name = user.name.trim();
                     }
                     if (eUser.hasAttribute(attrAllowedIP)) {
                        user.allowedIP = eUser.getAttribute(attrAllowedIP);
                     } else {
                        user.allowedIP = "";
                     }
                     if (eUser.hasAttribute("")) {
                        // Without the attribute lastLogin stays 0, which the next save replaces
                        // with the current time.
                        user.lastLogin = FileUtils.parseLong(eUser.getAttribute(""), 0);
                     } else {
                        user.lastLogin = 0;
                     }
                     // Duplicates are found after trimming, with exact case; the first entry is
                     // kept and later ones are only logged.
                     if (!names.contains(user.name)) {
                        names.add(user.name);
                        users.add(user);
                     } else {
                        LoggingFW.log(20000, this, new StringBuilder(unnamed.StringDecoder.decode("")).append(user.name).append(unnamed.StringDecoder.decode("")).toString());
                     }
                  } else {
                     LoggingFW.log(30000, this, unnamed.StringDecoder.decode(""));
                  }
               }
            }
            if (rolesEnabled) {
               Node eRoles = findNode(unnamed.StringDecoder.decode(""), 2);
               // The roles element is optional; without it roles stays empty.
               if (eRoles != null) {
                  list = eRoles.getChildNodes();
                  for (int i = 0; i < list.getLength(); i++) {
                     if ((node = list.item(i)).getNodeType() == Node.ELEMENT_NODE) {
                        Element eRole = (Element) node;
                        if (eRole.hasAttribute(unnamed.StringDecoder.decode("")) && eRole.hasAttribute(attrLevel)) {
                           final RoleEntry e = new RoleEntry();
                           e.name = eRole.getAttribute(unnamed.StringDecoder.decode(""));
                           e.level = Integer.parseInt(eRole.getAttribute(attrLevel));
                           roles.add(e);
                        } else {
                           LoggingFW.log(30000, this, unnamed.StringDecoder.decode(""));
                        }
                     }
                  }
               }
            }
         } catch (Exception e) {
            LoggingFW.log(40000, this, e.getMessage());
            return false;
         }
         return true;
      } else {
         return false;
      }
   }

   /**
    * Appends without checking for an existing name; findRole and getRoleLevel return the first
    * match, so a later role with the same name is never found.
    */
   public void addRole(String roleName, int level) {
      final RoleEntry role = new RoleEntry();
      role.name = roleName;
      role.level = level;
      roles.add(role);
   }

}
