package com.velronia.xeams.util;

import com.velronia.livemonitor.shared.LiveMonMessageHolder;

import java.util.List;
import java.util.Vector;

/**
 * Paging values together with a list of message holders.
 */
public class MessagePage {
	int offset;
	int limit;
	int total;
	int size = 0;
	
	/**
	 * Messages held by this page.
	 */
	List<LiveMonMessageHolder> messages = new Vector<LiveMonMessageHolder>();
	
	public void setLimit(int limit){
		this.limit = limit;
	}
	
	
	public int getOffset(){
		return offset;
	}
	
	public void setOffset(int offset){
		this.offset = offset;
	}
	
	MessagePage(){
		size = 0;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}


	public int getLimit() {
		return limit;
	}
}
