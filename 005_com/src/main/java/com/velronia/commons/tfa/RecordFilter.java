package com.velronia.commons.tfa;

/**
 * A testing method used to determine if a given user name is valid
 *
 */
public interface RecordFilter {

	public boolean accept(String userName) ;
}
