/*
 * Pairs a login with a full name, and getFullName shows the two together. Sorting compares full
 * names only, so two users with the same name compare as equal.
 */
package com.velronia.wefmanager.bean;

import unnamed.StringDecoder;

public class UserLoginBean implements Comparable<UserLoginBean>
{
	public String login;
	public String fullName;
	
	public String getFullName()
	{
		return fullName + StringDecoder.decode("") + login + StringDecoder.decode("");
	}
	@Override
	public int compareTo(UserLoginBean x)
	{
		return fullName.compareTo( x.fullName );
	}
	
}
