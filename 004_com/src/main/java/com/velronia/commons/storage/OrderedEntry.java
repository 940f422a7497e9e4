/*
 * Holds an int sort key alongside a separate position, and orders entries by the key alone.
 */
package com.velronia.commons.storage;

public class OrderedEntry implements Comparable<OrderedEntry>{

	private int sortKey;
	private int position;
	
	
	public void setSortKey(int newVal){
		sortKey= newVal;
	}
	
	public int getPosition(){
		return position;
	}
	
	public int getSortKey(){
		return sortKey ;
	}
	
	@Override
	public int compareTo(OrderedEntry o) {
		if (sortKey - o.sortKey <0){
			return -1;
		}else if (sortKey - o.sortKey >0){
			return 1;
		}
		return 0;
	}

	public void setPosition(int position) {
		this.position = position;
	}
	
	
}
