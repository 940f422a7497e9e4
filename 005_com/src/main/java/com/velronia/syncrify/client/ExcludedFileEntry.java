/*
 * Describes a named entry with an optional prefix and an on/off flag. toString joins the prefix
 * and name with a hyphen, for example prefix "a" and name "b" give "a-b". Equality depends on the
 * name and prefix only.
 */
package com.velronia.syncrify.client;

public class ExcludedFileEntry {
	
	private String name;

	private String prefix;
	
	private boolean enabled = false;
	
	public void setName( String aName){
		this.name = aName;
	}
	
	public void setPrefix( String aPrefix ){
		this.prefix = aPrefix;
	}

	public String getName(){
		return name;
	}
	
	public String getPrefix(){
		return prefix;
	}

	@Override
	public String toString(){
		if( prefix == null )
			return name;
		return prefix + "-" + name;
	}
	
	public void setEnabled( boolean aEnabled ){
		this.enabled = aEnabled;
	}
	
	/**
	 * The enabled flag plays no part in equality. An entry with a null name is never equal to
	 * anything, including itself. When both prefixes are null, only the names are compared; if
	 * this prefix is null and the other one is not, the entries differ.
	 */
	@Override
	public boolean equals( Object obj ){
		if( !(obj instanceof ExcludedFileEntry ))
			return false;
		
		ExcludedFileEntry replica = (ExcludedFileEntry) obj;
		if( name == null ) 
			return false;

		if( prefix == null && replica.prefix == null )
			return name.equals( replica.name );
		
		if( prefix == null )
			return false;
		
		if( name.equals( replica.name ) && prefix.equals( replica.prefix ))
			return true;
		
		return false;
	}

	public boolean isEnabled(){
		return enabled;
	}
}
