package com.velronia.commons.ldap;

/**
 * Implementation for the ApacheLDAP Directory server.
 *
 */
public class ApacheDSLdap extends GenericLdap {

}
