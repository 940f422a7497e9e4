/*
 * Base for items that pair a name with a time that can be added to; subclasses supply describe and
 * createItem. Sorting puts larger times first, while equality and hashing use only the name.
 */
package com.velronia.wefmanager.branding;

import com.velronia.util.FileUtils;

public abstract class NamedTimedItem implements Comparable<NamedTimedItem> {

	protected String name;
	protected long time;
	
	public NamedTimedItem( String name,  long time) {
		this.name = name;
		this.time = time;
	}
	
	public String getName() {
		return name;
	}

	public void setName( String name) {
		this.name = name;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
	
	public void addTime(long time) {
		this.time += time;
	}


	@Override
	public int compareTo(NamedTimedItem o) {
		
		// The arguments are swapped to sort in descending order: an item with time 50 sorts before
		// one with time 10.
		return Long.compare(o.time, this.time);
	}

			
	@Override
	public boolean equals(Object o) {
		// Two items with the same name are equal even when their times differ. The name must be
		// non-null, since equals and hashCode call it directly.
		if( o instanceof NamedTimedItem) {
			return this.name.equals(((NamedTimedItem) o).name);
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return name.hashCode();
	}
	
	public abstract String describe();
	
	public abstract TimedItemKind createItem();

	public String getFormattedTime() { 
		return FileUtils.formatSize(time);
	}
}
