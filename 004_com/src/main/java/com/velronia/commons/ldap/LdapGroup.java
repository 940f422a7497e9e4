/*
 * Holds one directory group whose package-private fields LdapClient2.searchGroups fills directly.
 * getMailAddresses asks each member for a valid address and skips members that return null.
 * toString delegates to getDisplayName.
 */
package com.velronia.commons.ldap;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class LdapGroup {
	String dn;
	String uid;
	String name;
	List<String> aliases = new ArrayList<String>(); 
	String description;
	List<LdapUser> members = new ArrayList<LdapUser>();
	
	public List<String> getMailAddresses(){
		List<String> list = new ArrayList<String>();
		for( LdapUser user : members ){
			String mail = user.getValidMail();
			if( mail != null ){
				list.add( mail ); 
			}
		}
		return list;
	}
	
	public String getName(){
		return name;
	}

	public String getDisplayName(){
		if( description != null ){
			return description;
		}
		// Without a description, takes the dn from just after the first occurrence of a decoded
		// marker up to the first comma. If the marker is absent, indexOf gives -1 and the text
		// starts at index 0.
		return dn.substring(dn.indexOf( StringDecoder.decode("")) + 1, dn.indexOf(",") );
	}

	public void setName(String name){
		this.name = name;
	}
	
	public String getDn(){
		return dn;
	}
	
	public void setDn( String dn ){
		this.dn = dn;
	}


	public String getUid(){
		return uid;
	}
	
	@Override
	public String toString(){
		return getDisplayName();
	}
}
