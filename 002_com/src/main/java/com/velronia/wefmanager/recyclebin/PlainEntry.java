/*
 * A NamedTimedItem that reports its item type as PLAIN and describes itself as a fixed prefix
 * followed by its name.
 */
package com.velronia.wefmanager.recyclebin;

import com.velronia.wefmanager.branding.ItemType;
import com.velronia.wefmanager.branding.NamedTimedItem;

import unnamed.StringDecoder;

public class PlainEntry extends NamedTimedItem{
	@Override
	public String describe(){
		// The name is appended exactly as stored, with no encoding.
		return new StringBuilder( StringDecoder.decode( "")).append( name).toString();
	}public PlainEntry( String _name, long _timeStamp){
		super( _name, _timeStamp);
	}@Override
	public ItemType createItem(){
		return ItemType.PLAIN;
	}
}
