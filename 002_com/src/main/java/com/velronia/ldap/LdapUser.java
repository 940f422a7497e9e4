/*
 * Holds one directory entry as LdapDirectory fills it: a primary mail plus a set of further mails,
 * uid, display name and a distinguished-name field. Tags and notes are free lists; addTag also
 * sets matched once a tag equals a decoded constant ignoring case. getValidMail prefers the
 * primary mail when ContentTypeParser accepts it.
 */
package com.velronia.ldap;

import com.velronia.mail.convert.ContentTypeParser;

import java.util.HashSet;
import java.util.Vector;

import unnamed.StringDecoder;

/**
 * A user entry read from an LDAP directory.
 */

public class LdapUser
{
	/**
	 * A HashSet, so repeated aliases are stored once and iteration order is not defined.
	 */
	HashSet<String> mails = new HashSet<String>();
	String primaryMail;
	String uid;
	String displayName;
	String distinguishedName;
	Vector<String> tags = new Vector<String>();
	boolean matched;
	Vector<String> notes = new Vector<String>();

	/**
	 * Add more mail ids associated with this user.
	 **/
	
	public void addMail( String m )
	{
		mails.add( m );
	}

	/**
	 * Add the provided id as a primary mail id overwriting what was set earlier 
	 **/

	public void setPrimaryMail( String m )
	{
		primaryMail = m;
	}


	public String getDomain()
	{
		String domain = null;
		
		// The field is lowercased in place, so later getDistinguishedName calls see the lowercase
		// form; a null value throws NullPointerException.
		distinguishedName = distinguishedName.toLowerCase();
		int index1 = distinguishedName.indexOf( StringDecoder.decode("") );
		if( index1 >= 0 )
		{
			// Takes the text from three characters after the first marker up to the next end
			// marker; if that end marker is absent, indexOf gives -1 and substring throws.
			domain = distinguishedName.substring( distinguishedName.indexOf( StringDecoder.decode("") ) + 3,
					distinguishedName.indexOf( StringDecoder.decode("") , distinguishedName.indexOf( StringDecoder.decode("") ) + 3 ) );
		}
		
		return domain;
	}

	
	public String getDisplayName()
	{
		return displayName;
	}

	
	public void setDisplayName( String displayName )
	{
		this.displayName = displayName;
	}

	
	public String getUid()
	{
		return uid;
	}

	public Object[] getMails()
	{
		// Returns a new array of the set's contents, in no defined order.
		return mails.toArray();
	}

	public Vector<String> getTags()
	{
		return tags;
	}
	
	public void setUid( String uid )
	{
		this.uid = uid;
	}
	
	public String getDistinguishedName()
	{
		return distinguishedName;
	}
	
	public void addTag( String tag ) {
		// matched is never reset once set, and the tag is stored either way.
		if( tag.equalsIgnoreCase(StringDecoder.decode(""))) {
			matched = true;
		}

		
		this.tags.add( tag );
	}

	public Vector<String> getNotes() {
		return notes;
	}
	
	@Override
	public String toString() {
		return uid;
	}
	
	public String getValidMail() {
		if( ContentTypeParser.isValidEmailAddress( primaryMail ))
			return primaryMail;

		// Only reached when the primary mail is rejected; with several valid aliases, which one is
		// returned depends on set order.
		for( Object o: getMails() )
			if( o != null && ContentTypeParser.isValidEmailAddress( o.toString() ))
				return o.toString();

		return null;
	}
	
	public boolean isMatched() {
		return matched;
	}

	
	public String getPrimaryMail() {
		return primaryMail;
	}
	
	public void addNote( String note ) {
		notes.add( note );
	}
	
	
	public void setDistinguishedName(String distinguishedName)
	{
		this.distinguishedName = distinguishedName;
	}
	
}
