/*
 * Implements LdapService by opening a fresh simple-authenticated JNDI context in each call through
 * openContext, running a subtree search and copying each result's mail, uid, displayName and
 * givenName attributes into LdapGroup2 objects. findUser and authenticate stop at the first entry
 * whose uid matches. searchEntries collects every entry that has a mail value, and getLoginNames
 * and getDisplayNames reduce its list to strings. Several methods return only an empty list, null
 * or a fixed pair. No state is kept between calls, and the normal return paths close the context
 * before returning.
 */
package com.velronia.commons.ldap;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;

public class LdapCommunication implements LdapService {

    /**
     * Looks up the entry whose uid matches the given one.
     * Returns the matching user, or null if none matches or the directory cannot be reached.
     */
    @Override
    public LdapGroup2 findUser(String uid, String password, String userDn, String hostName, String searchBase) {

        // The search name joins uid and searchBase with fixed pieces around them.
        String searchDn = unnamed.I.C("") + uid + unnamed.I.C("") + searchBase;

        try {
            // Binds with uid as the user name; openContext combines it with searchBase to form the
            // principal. The userDn argument plays no part in this method.
            DirContext dirContext = openContext(hostName, uid, password, searchBase);
            SearchControls searchControls = new SearchControls();
            searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            String filter = unnamed.I.C("");
            NamingEnumeration<SearchResult> enumeration = dirContext.search(searchDn, filter, searchControls);
            // Results are scanned in server order. A new LdapGroup2 is filled for each one and
            // kept only if its uid matches.
            while (enumeration.hasMoreElements()) {
                SearchResult current = enumeration.next();
                Attributes attributes = current.getAttributes();
                LdapGroup2 ret = new LdapGroup2();
                if (attributes != null) {
                    boolean found = false;
                    for (NamingEnumeration<?> smAccNames = attributes.getAll(); smAccNames.hasMoreElements(); ) {
                        Attribute attribute = (Attribute) smAccNames.next();
                        String id = attribute.getID();
                        // Only the first value decides whether the attribute is used. The cast
                        // assumes that value is a String.
                        String value = (String) attribute.get(0);
                        // Attributes whose first value is null are skipped entirely, including
                        // extra mail values behind that null.
                        if (value == null) {
                            continue;
                        }
                        // Attribute ids are matched without regard to case, so "Mail" and "MAIL"
                        // are treated the same.
                        if (id.equalsIgnoreCase("mail")) {
                            // the first address becomes the primary one, the rest are kept as additional values
                            NamingEnumeration<?> enumAttributes = attribute.getAll();
                            while (enumAttributes.hasMoreElements()) {
                                String add = enumAttributes.nextElement().toString();
                                if (ret.email == null) {
                                    ret.email = add;
                                } else {
                                    ret.addUniqueValue(add);
                                }
                            }
                        } else if (id.equalsIgnoreCase("uid")) {
                            ret.setName(value.toString());
                            // The comparison ignores case: for a uid argument "jdoe", an entry
                            // with uid "JDoe" counts as found.
                            if (ret.getName().equalsIgnoreCase(uid)) {
                                found = true;
                            }
                        } else if (id.equalsIgnoreCase("displayName")) {
                            ret.setDescription(value.toString());
                        } else if (id.equalsIgnoreCase("givenName")) {
                            // The givenName value is stored through setDn.
                            ret.setDn(value.toString());
                        }
                    } // end of for

                    // Without a matching uid the filled object is dropped and the next result is
                    // tried.
                    if (found) {
                        dirContext.close();
                        return ret;
                    }
                }
            }

            // The results ran out with no matching uid, so the caller gets null, the same as on a
            // directory error.
            dirContext.close();
            return null;
        } catch (NamingException ne) {
            // A NamingException, which includes a failed bind in openContext, is logged at two
            // levels and swallowed; the method then returns null.
            LoggingFW.log(10000, "LdapCommunication", unnamed.I.C("") + ne.getMessage());
            LoggingFW.log(40000, this, unnamed.I.C("") + ne.getMessage());
        }

        return null;
    }

    /**
     * Opens a simple-authenticated context on the given host.
     */
    private DirContext openContext(String hostName, String userDN, String password, String baseDN) throws NamingException {
        hostName = "ldap://" + hostName;

        // compose the principal from the user name and the base DN
        String dn = joinPath(userDN, baseDN);

        // Five environment entries: the provider value, the URL, the "simple" authentication
        // value, the joined principal and the password, each under a key from unnamed.I.C.
        Properties properties = new Properties();
        properties.put(unnamed.I.C(""), unnamed.I.C(""));
        properties.put(unnamed.I.C(""), hostName);
        properties.put(unnamed.I.C(""), "simple");
        properties.put(unnamed.I.C(""), dn);
        properties.put(unnamed.I.C(""), password);

        // Any NamingException raised while creating the context reaches the caller, which decides
        // whether to log or rethrow it.
        return new InitialLdapContext(properties, null);
    }

    /**
     * Always returns an empty list.
     */
    @Override
    public List<String> getRootAttributeValues(String nodeName) throws VelroniaException {
        // A new list on each call, so callers may change it without affecting later results.
        List<String> arrList = new ArrayList<String>();
        return arrList;
    }

    @Override
    public List<String> getLoginNames(String hostName, String userDN, String password, String baseDN, boolean omitNoEmail) throws VelroniaException {

        List<String> arrList = new ArrayList<String>();
        // Only entries that had a mail value come back from searchEntries, so the result can never
        // list more names than that.
        List<LdapGroup2> lst = searchEntries(hostName, userDN, password, baseDN);

        for (int i = 0; i < lst.size(); i++) {
            LdapGroup2 lu = lst.get(i);
            // With omitNoEmail set, an entry lacking a primary email is logged at level 20000 and
            // left out; lu.name may still be null for an entry without uid.
            if (omitNoEmail && lu.email == null) {
                LoggingFW.log(20000, this, unnamed.I.C("") + lu.name + unnamed.I.C(""));
            } else {
                arrList.add(lu.name);
            }
        }
        return arrList;
    }

    /**
     * Not supported by this implementation; returns null.
     */
    @Override
    public List<LdapGroup> findGroups(String domainName, String searchBase, String nodeDN, String userDN, List<LdapGroup2> folders) throws VelroniaException {
        return null;
    }

    @Override
    public List<String> getDisplayNames(String hostName, String userDN, String password, String baseDN) throws VelroniaException {
        // Despite the method name, the list holds each entry's primary email address, in search
        // order.
        List<String> arrList = new ArrayList<String>();
        List<LdapGroup2> lst = searchEntries(hostName, userDN, password, baseDN);

        for (int i = 0; i < lst.size(); i++) {
            LdapGroup2 lu = lst.get(i);
            // Entries without a primary email are skipped rather than added as null.
            if (lst.get(i).getEmail() != null) {
                arrList.add(lu.getEmail());
            }
        }
        return arrList;
    }

    /**
     * Not supported by this implementation; returns null.
     */
    @Override
    public List<String> listUserNames(String hostName, String baseDN, String userDN, String password) throws VelroniaException {
        return null;
    }

    /**
     * Binds with the given credentials and checks that an entry with a matching uid exists.
     */
    @Override
    public boolean authenticate(String uid, String searchBase, String userDN, String password, String hostName, String baseDN) throws VelroniaException {
        // Unlike findUser, the search name is built from baseDN alone.
        String searchDn = unnamed.I.C("") + baseDN;
        try {
            // Binds as userDN and not as uid, so the credentials belong to the binding account.
            DirContext dirContext = openContext(hostName, userDN, password, baseDN);
            SearchControls searchControls = new SearchControls();
            searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // uid is lowercased and escaped before it is embedded, so "A*b" becomes "a\2ab" and
            // cannot widen the filter.
            String filter = unnamed.I.C("") + escapeFilterValue(uid.toLowerCase()) + unnamed.I.C("");
            NamingEnumeration<SearchResult> enumForUser = dirContext.search(searchDn, filter, searchControls);
            while (enumForUser.hasMoreElements()) {
                SearchResult oneUser = enumForUser.next();
                Attributes userAttr = oneUser.getAttributes();
                // Filled for each result, but only its name takes part in the decision below.
                LdapGroup2 sam = new LdapGroup2();
                if (userAttr != null) {
                    boolean modified = false;
                    NamingEnumeration<?> objUser = userAttr.getAll();
                    while (objUser.hasMoreElements()) {
                        Attribute nextUserAttr = (Attribute) objUser.next();
                        String attrName = nextUserAttr.getID();
                        String firstValue = (String) nextUserAttr.get(0);
                        if (firstValue == null) {
                            continue;
                        }
                        if (attrName.equalsIgnoreCase("mail")) {
                            NamingEnumeration<?> objAttr = nextUserAttr.getAll();
                            while (objAttr.hasMoreElements()) {
                                // Every mail value goes to addUniqueValue; no primary email is set
                                // here, unlike findUser and searchEntries.
                                sam.addUniqueValue(objAttr.nextElement().toString());
                            }
                        } else if (attrName.equalsIgnoreCase("uid")) {
                            sam.setName(firstValue.toString());
                            // The uid attribute is compared, ignoring case, with userDN and not
                            // with the uid argument.
                            if (sam.getName().equalsIgnoreCase(userDN)) {
                                modified = true;
                            }
                        } else if (attrName.equalsIgnoreCase("displayName")) {
                            sam.setDescription(firstValue.toString());
                        } else if (attrName.equalsIgnoreCase("givenName")) {
                            sam.setDn(firstValue.toString());
                        }
                    }
                    // The first entry that matches ends the search with true.
                    if (modified) {
                        dirContext.close();
                        return true;
                    }
                }
            }
            dirContext.close();
            return false;
        } catch (NamingException ne) {
            LoggingFW.log(10000, "LdapCommunication", unnamed.I.C("") + ne.getMessage());
            LoggingFW.log(40000, this, unnamed.I.C("") + ne.getMessage());
        }
        return false;
    }

    /**
     * Escapes the characters that have a special meaning in an LDAP search filter.
     */
    private static String escapeFilterValue(String value) {
        // Each of the five special characters becomes a backslash plus two hex digits, and every
        // other character is copied unchanged: "a(b)" gives "a\28b\29". An empty value gives an
        // empty string, and a null value throws NullPointerException from toCharArray.
        StringBuilder sb = new StringBuilder();
        for (char ch : value.toCharArray()) {
            switch (ch) {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\0':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Combines the user name and the base DN.
     */
    private String joinPath(String org, String ext) {
        // Plain concatenation of org and ext between fixed pieces; neither part is escaped.
        return unnamed.I.C("") + org + unnamed.I.C("") + ext;
    }

    @Override
    public List<String[]> listAttributePairs(String domainName, String searchBase, String baseDN, String userDN) throws VelroniaException {
        // The result depends only on userDN: a one-element list holding a two-string pair whose
        // second string contains userDN.
        List<String[]> cont = new ArrayList<String[]>();
        String[] rs = new String[] { unnamed.I.C(""),
                unnamed.I.C("") + userDN };
        cont.add(rs);
        return cont;
    }

    /**
     * Returns every entry below the base DN that has at least one mail address.
     */
    @Override
    public List<LdapGroup2> searchEntries(String hostName, String userDN, String password, String baseDN) throws VelroniaException {
        List<LdapGroup2> ret = new ArrayList<LdapGroup2>();
        // Like authenticate, the search name is built from baseDN alone.
        String searchDn = unnamed.I.C("") + baseDN;
        try {
            DirContext dirContext = openContext(hostName, userDN, password, baseDN);
            LdapGroup2 sam;
            SearchControls searchControls = new SearchControls();
            searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            boolean modified;
            String filter = unnamed.I.C("");
            NamingEnumeration<SearchResult> enumeration = dirContext.search(searchDn, filter, searchControls);
            while (enumeration.hasMoreElements()) {
                SearchResult items = enumeration.next();
                Attributes attrs = items.getAttributes();
                // A fresh object and a reset flag for every result, so values never carry over
                // between entries.
                sam = new LdapGroup2();
                if (attrs != null) {
                    modified = false;
                    NamingEnumeration<?> objUser = attrs.getAll();
                    while (objUser.hasMoreElements()) {
                        Attribute nextUserAttr = (Attribute) objUser.next();
                        String attrName = nextUserAttr.getID();
                        String firstValue = (String) nextUserAttr.get(0);
                        if (firstValue == null) {
                            continue;
                        }
                        if (attrName.equalsIgnoreCase("mail")) {
                            NamingEnumeration<?> objAttr = nextUserAttr.getAll();
                            while (objAttr.hasMoreElements()) {
                                String allAttr = objAttr.nextElement().toString();
                                // The first mail value becomes the primary email, and later values
                                // go to addUniqueValue.
                                if (sam.email == null) {
                                    sam.email = allAttr;
                                } else {
                                    sam.addUniqueValue(allAttr);
                                }
                            }
                            // An entry is kept only if it had a mail attribute with a non-null
                            // first value.
                            modified = true;
                        } else if (attrName.equalsIgnoreCase("uid")) {
                            sam.setName(firstValue.toString());
                        } else if (attrName.equalsIgnoreCase("displayName")) {
                            sam.setDescription(firstValue.toString());
                        } else if (attrName.equalsIgnoreCase("givenName")) {
                            sam.setDn(firstValue.toString());
                        }
                    }
                    if (modified)
                        ret.add(sam);
                }
            }
            dirContext.close();
        } catch (NamingException ne) {
            // Unlike findUser and authenticate, a NamingException here is wrapped and thrown, with
            // the original attached as the cause.
            throw new VelroniaException(ne.getMessage(), ne);
        }
        return ret;
    }

}
