/*
 * Extends BaseItem with a type code, a number, an alias, two boolean flags and an optional
 * ArchiveClassLoader, all plain mutable state with no validation. The number can be set from an
 * int or from text. toString returns the alias, so anything that prints an item shows its alias.
 */
package com.velronia.sradef.draft;

import com.velronia.commons.util.classloader.ArchiveClassLoader;

public class Item extends BaseItem {
	private boolean citrix;
	private boolean active;
	private int type;
	private int number;
	private String alias;
	private ArchiveClassLoader classLoader = null;
	
	public int getNumber() {
		return number;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public boolean isActive() {
		return active;
	}
	
	// Falls back to 0 when the text is not a number
	public void setNumber(String number) {
		try{
			// Integer.parseInt does not trim, so " 12" and a null argument both end at 0, while
			// "12" gives 12.
			this.number = Integer.parseInt(number);
		}catch(NumberFormatException ex){
			this.number = 0;
		}
	}
	
	public void setCitrix(boolean citrix) {
		this.citrix = citrix;
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}
	
	public int getType() {
		return type;
	}
	
	public String getAlias() {
		return alias;
	}
	
	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setClassLoader(ArchiveClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	public boolean isCitrix() {
		return citrix;
	}
	
	public void setNumber(int number) {
		this.number = number;
	}
	
	@Override
	public String toString() {
		// Returns null when no alias was set.
		return alias;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}
	
	public ArchiveClassLoader getClassLoader() {
		return classLoader;
	}
	
}
