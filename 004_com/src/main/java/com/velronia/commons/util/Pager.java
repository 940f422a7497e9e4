package com.velronia.commons.util;

/**
 * <p>
 * Class <code>Pager</code> helps in dividing a list into multiple pages.
 * 
 */
public class Pager
{
	private int pageSize = 20;
	private int itemCount;
	private boolean sliding;
	private boolean oneBased;
	
	public Pager(int items, int pageSize, boolean sliding) 
	{
		this(items, pageSize, sliding, false);
	}
	
	public boolean isSliding()
	{
		return sliding;
	}

	public boolean hasPageAfter(int i)
	{
		if (getPageCount() > i) return true;
		return false;
	}
	
	public void setPageSize(int i)
	{
		pageSize = i;
	}
	
	public int getPageOffset(int page)
	{
		if (sliding) return getSlidingOffset(page);
		page = clampPage(page);
		int offset = pageSize * (page -1);
		return (oneBased ? offset +1 : offset);
	}
	
	public boolean isPastFirst(int page)
	{
		if (page > 1) return true;
		return false;
	}
	
	public int getPageSize()
	{
		return pageSize;
	}
	
	public int getPageEnd(int page)
	{
		page = clampPage(page);
		int pageStart = getPageOffset(page);
		
		if (sliding)
		{
			int nextPageStart = getPageOffset(page -1);
			if (pageStart == nextPageStart)
				return (oneBased ? itemCount : itemCount -1);
		
			return nextPageStart -1;
		}
		else
		{
			if (pageStart + pageSize < itemCount) 
				return pageStart + pageSize -1;
				
			return (oneBased ? itemCount : itemCount -1);
		}
	}
	
	public void setItemCount(int c)
	{
		itemCount = c;
	}
	
	public Pager(int items, int pageSize, boolean sliding, boolean oneBased)
	{
		this.itemCount = items;
		this.pageSize = pageSize;
		this.sliding = sliding;
		this.oneBased = oneBased;
	}
	
	public void setSliding(boolean b)
	{
		this.sliding = b;
	}
	
	public int getItemCount()
	{
		return itemCount;
	}
	
	
	/**
	 * Returns the start index of the given page when the pages are counted
	 * from the end of the list: every page holds <code>pageSize</code> items,
	 * except the page with the largest number, which holds the remaining items.
	 * <P>
	 * For example, for a list of 9 items with page size = 5, page 1 starts
	 * at index 4 and page 2 starts at index 0.
	 * <p>
	 * If oneBased == true (for rows), then index starts at 1, otherwise it starts at 0.  
	 * 
	 * @param page the page number
	 * @return the start index of the page
	 */
	private int getSlidingOffset(int page)
	{
		// First page is always the default
		if (page <= 0)
			page = 1;
		
		int max = getPageCount();
		int ix = max - (page-1);

		// Special case 1: accessing past the last page
		if (ix <= 0) return 1;
		
		// Special case 2: the last page
		if (page >= max)
		{
			int start = (ix-1)*pageSize;
			return oneBased ? start +1 : start;
		}
	
		// Special case 3: everything fits on one page
		if (itemCount <= pageSize) 
		{
			if (oneBased) return 1; else return 0;
		}

		int offset = itemCount % pageSize; // How many items are shown on the last page
		if (offset == 0) offset = pageSize; // The last page is full
		int start = (ix-1)*pageSize - (pageSize -offset);
		return oneBased ? start +1 : start;
	}
	
	public int getPageCount()
	{
		if (pageSize <= 0) pageSize = 20;
		if (itemCount != 0 && itemCount % pageSize == 0)
			return itemCount / pageSize;
		return itemCount / pageSize +1;
	}
	
	private int clampPage(int page)
	{
		int lastPage = getPageCount();
		if (page <= 0) page = 1;
		if (page > lastPage) page = lastPage;
		return page;
	}
}
