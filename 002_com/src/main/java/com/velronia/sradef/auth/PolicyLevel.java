package com.velronia.sradef.auth;

/** The access policy a page servlet applies; its callers use the default one. Written from its callers. */
public enum PolicyLevel {
	DEFAULT
}
