package com.velronia.commons.util;

/**
 * Tells a submission to the vendor's web service whether it may go without the licence details.
 */
public interface AnonymousPolicy {

	boolean isAnonymousAllowed();
}
