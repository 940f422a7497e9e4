/*
 * Mutable record of one directory entry's attributes, filled through setters and read through
 * getters; only groups and aliases collect several values.
 */
package com.velronia.commons.ldap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class LdapEntry {

    String displayName, company, title, firstName, office, mail,
            department, phone, uid;
    /**
     * Because this is a set, adding the same group name twice keeps one copy, and getGroupsArray
     * returns the names in no fixed order.
     */
    HashSet<String> groups = new HashSet<String>();
    /**
     * Created on the first addAlias call, so getAliases returns null, not an empty list, for an
     * entry that has no aliases.
     */
    List<String> aliases;
    String manager;
    

    public LdapEntry() {
    }

    String location, commonName;

    public void setLocation(String location) {
        this.location = location;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public void resetManager(String manager) {
        
    }
    
    public String getPhone() {
        return phone;
    }

    public void addGroup(String cn) {
        groups.add(cn);
    }
    
    public String getManager() {
        return manager;
    }


    public String getUid() {
        return uid;
    }

    /**
     * The result is an Object array, so callers must cast each element to String.
     */
    public Object[] getGroupsArray() {
        return groups.toArray();
    }

    public void addAlias(String alias) {
        if (aliases == null) {
            aliases = new ArrayList<String>();
        }
        aliases.add(alias);
    }

    /**
     * Returns displayName, which stays null until setDisplayName is called.
     */
    @Override
    public String toString() {
        return displayName;
    }

    // Setters
    public void setDisplayName(String val) {
        this.displayName = val;
    }

    public void setFirstName(String val) {
        this.firstName = val;
    }

    public void setTitle(String val) {
        this.title = val;

    }

    public void setCompany(String val) {
        this.company = val;

    }

    public void setMail(String val) {
        this.mail = val;

    }

    public void setDepartment(String val) {
        this.department = val;
    }

    public void setUid(String val) {
        this.uid = val;
    }

    public void setPhone(String val) {
        phone = val;
    }

    public void setManager(String val) {
        manager = val;
    }
    
    // Getters
    public String getCompany() {
        return company;
    }

    public String getTitle() {
        return title;
    }

    public String getMail() {
        return mail;
    }

    public String getDepartment() {
        return department;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setOffice(String val) {
        office = val;
    }

   public List<String> getAliases() {
        return aliases;
    }
    
    public String getDisplayName() {
        return displayName;
    }

    public String getOffice() {
        return office;
    }
}
