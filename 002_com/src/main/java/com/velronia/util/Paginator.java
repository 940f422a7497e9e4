package com.velronia.util;

public class Paginator {

	private int itemCount;
	private int pageSize = 20;
	private boolean reversed;
	private boolean oneBased;

	
	public Paginator(int itemCount, int pageSize, boolean reversed) {
		this(itemCount, pageSize, reversed, false);
	}
	
	public Paginator(int itemCount, int pageSize, boolean reversed, boolean oneBased) {
		this.itemCount = itemCount;
		this.pageSize = pageSize; 
		this.reversed = reversed;
		this.oneBased = oneBased;
	}

	public int getOffset(int page) {		
		if  (reversed) {
			return getReverseOffset(page);
		}
		else
		{			
			int offset = pageSize * (clampPage(page)- 1);
			if (oneBased) {
				offset ++ ; 
			}
			return offset;
		}
	}
	
	
	private int getReverseOffset(int page) {
		if (page <= 0) {
			page = 1;
		}
		
		int pageCount = getPageCount();
		int reversePageNumber = pageCount - (page - 1);
		
		if (reversePageNumber <= 0) {
			// This is possible if the user has gone beyond the last page. For instance, 0 items in indexes
			// but in next page he falls on to page 1
			return 1;
		}
		else if (page >= pageCount) {
			// Case 2, last page
			int offset = (reversePageNumber- 1) * pageSize;
			if (oneBased) {
				offset ++ ; 
			}
			return offset;
		}
		else if (itemCount <= pageSize){
			// Case 3, no need to consider if this is not a last page
			if (oneBased) {
				return 1;
			}
			else {
			return 0;
			}
		}
		else
		{
			// Case 4
			int remainder = itemCount % pageSize;
			int offset = (reversePageNumber - 1) * pageSize;
			offset -= (pageSize - remainder);
			
			if (oneBased) {
				offset ++ ; 
			}
			
			return offset;
		}
		
		/*
		Case1: 
			When there are 20 items per page and only 17 items to display. 
				page 1 to display items from 0 to 16 (geninclusive). 
				page 2 to start with a new offset
				
		Case3: 
			Page Size=5, Item Count=3, Page=1; page offset is 0 & page size result is 3
		Case4:
			Page Size=5, Item Count=11, Page=2; page offset is 1 & page size result is 5
			Page Size=5, Item Count=11, Page=2; page offset is 1 & page size result is 5
		*/
	}
	
	private int clampPage(int page) {
		int pageCount = getPageCount();
		if (page <= 0) {
			page = 1;
		}
		if (page > pageCount) {
			page = pageCount;
		}
		return page;
	}
	
	public int getEndIndex(int page) {
		page = clampPage(page);
		int offset = getOffset(page);
		
		if (reversed) {		
			page = page - 1;
			int upset = getOffset(page);
			if (offset == upset) {
				if (oneBased) {
					return itemCount;
				}
				else
				{	
					return itemCount-1;
				}
			}
			return upset - 1;
		}
		else
		{
			if (offset + pageSize < itemCount) {
				return offset + pageSize - 1;
			}
			else
			{
				if (oneBased) {
					return itemCount;
				}
				else
				{
					return itemCount - 1;
				}
			}
		}
	}
	
	public void setReversed(boolean reversed) {
		this.reversed = reversed;
	}
	
	public boolean isReversed() {
		return reversed;
	}
	
	public int getPageCount() {
		if (pageSize <= 0) {
			pageSize = 20;
		}
		if (itemCount == 0 || itemCount % pageSize != 0) {
			return (itemCount / pageSize) + 1;
		}
		else
		{
			return itemCount / pageSize;
		}
	}
	
	public int getItemCount() {
		return itemCount;
	}

	public int getPageSize() {
		return pageSize;
	}

	public boolean hasPage(int page) {
		if (getPageCount() <= page) {
			return false;
		}
		return true;
	}

	public boolean hasMultiplePages(int minItemsPerPage) {
		if (minItemsPerPage > 1) {
			return true;
		}
		return false;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public void setItemCount(int itemCount) {
		this.itemCount = itemCount;
	}
}
