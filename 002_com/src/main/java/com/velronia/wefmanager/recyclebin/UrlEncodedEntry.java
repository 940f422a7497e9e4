/*
 * A NamedTimedItem that reports its item type as ENCODED and describes itself as a fixed prefix
 * followed by the URL-encoded name.
 */
package com.velronia.wefmanager.recyclebin;

import com.velronia.wefmanager.branding.ItemType;
import com.velronia.wefmanager.branding.NamedTimedItem;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import unnamed.StringDecoder;

public class UrlEncodedEntry extends NamedTimedItem{

	@Override
	public ItemType createItem(){
		return ItemType.ENCODED;
	}public UrlEncodedEntry( String _key, long _timeStamp){
		super( _key, _timeStamp);
	}
	
	@Override
	public String describe(){
		String encodedName = name;
		// encodedName starts as the raw name, so if UTF-8 were rejected the unencoded name would
		// still be described.
		try{
			// URLEncoder form-encodes, so a space becomes '+': "a b" gives "a+b".
			encodedName = URLEncoder.encode( encodedName, "UTF-8");
		}catch( UnsupportedEncodingException ex){}
		return new StringBuilder( StringDecoder.decode( "")).append( encodedName).toString();
	}
}
