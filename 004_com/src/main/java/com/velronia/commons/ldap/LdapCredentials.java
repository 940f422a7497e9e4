package com.velronia.commons.ldap;

/**
* This class provides encapsulation of credentials that are used to login with LDAP server
*/

public class LdapCredentials {

    private String user;
    private String password;

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String toString() {
        return user;
    }

    public String getUser() {
        return user;
    }
}
