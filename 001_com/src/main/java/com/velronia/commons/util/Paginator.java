package com.velronia.commons.util;

/**
 * Paginator class is used to, well, well paginate!
 * 
 */
public class Paginator {
	private int totalItems;
	private int pageSize = 20;
	private boolean reverseOrder;
	private boolean oneBased;

	/**
	 * Constructor - ranges are numbered starting at 0
	 */
	public Paginator(int totalItems, int pageSize, boolean reverseOrder){
		this(totalItems, pageSize, reverseOrder, false);
	}
	/**
	 * Constructor
	 * 
	 * @param	int		totalItems		 		Total number of items
	 * @param	int		pageSize		 		How many items per page
	 * @param	boolean	reverseOrder	  		TRUE to count pages backwards from the end
	 * @param	boolean	oneBased				Assumes ranges are numbered starting at 1 instead of 0
	 */
	public Paginator(int totalItems, int pageSize, boolean reverseOrder, boolean oneBased){
		this.totalItems = totalItems;
		this.pageSize = pageSize;
		this.reverseOrder = reverseOrder;
		this.oneBased = oneBased;
	}
	/**
	 * Start of a page when pages are counted backwards from the end
	 * 
	 * @param pageNumber
	 * @return start index of the page
	 */
	private int getPageOffset(int pageNumber){
		if (pageNumber <= 0)
			pageNumber = 1;
		
		int totalPages = getPageCount();
		int diff = totalPages - (pageNumber - 1);
		
		if (diff <= 0){
			return 1;
		}else if (pageNumber >= totalPages){
			/*
			 * Always returns 0 which works great for pages 2, 3 etc but not page one
			 * If pageNum is 1, we should return one below the previous page
			 * offset value (i.e. if diff is 1 then we want the value to be ((diff - 1) * pageSize) }
			*/
			int val = ((diff - 1) * pageSize);
			if (oneBased)
				++val;
			return val;
		}else if (totalItems <= pageSize){
			//---------------------------------------------------------
			// Fetch all in one pass
			//---------------------------------------------------------
			if (oneBased)
				return 1;
			else
				return 0;
		}
		//-----------------------------------------------
		// Not the last page
		//-----------------------------------------------
		int pageSizeMod = totalItems % pageSize;
		int value = ((diff - 1) * pageSize) - (pageSize - pageSizeMod);
		
		if (oneBased)
			++value;
		
		return value;
	}
	/**
	 * @return	int		Get the number of items per page (aka limit)
	 */
	public int getPageSize() {
		return pageSize;
	}
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
	/**
	 * @return	int		Get the total number of items
	 */
	public int getTotalItems() {
		return totalItems;
	}
	public void setTotalItems(int totalItems) {
		this.totalItems = totalItems;
	}
	public boolean getReverseOrder() {
		return reverseOrder;
	}
	public void setReverseOrder(boolean reverseOrder) {
		this.reverseOrder = reverseOrder;
	}
	public int getPageCount(){
		if (pageSize <= 0)
			pageSize = 20;

		if (totalItems != 0 && (totalItems % pageSize) == 0)
			return totalItems / pageSize;
		return (totalItems / pageSize) + 1;
	}
	public boolean hasNextPage(int currentPageNumber){
		if (getPageCount() > currentPageNumber)
			return true;

		return false;
	}
	public boolean hasPreviousPage(int currentPageNumber){
		if (currentPageNumber > 1)
			return true;

		return false;
	}
	/**
	 * Returns the index of the first item of a page
	 * 
	 * @param int pageNumber Page number 
	 * @return int Page start
	 */
	public int getPageStart(int pageNumber) {
			
		if (reverseOrder){	   
			return getPageOffset(pageNumber);
		}else{
			pageNumber = clampPage(pageNumber);
            int retVal = pageSize*(pageNumber - 1);

            if (oneBased)
            	retVal++;

			return retVal;
		}
	}
	private int clampPage(int pageNumber){
		int max = getPageCount();
		if (pageNumber <= 0)
			pageNumber = 1;
		if (pageNumber > max) // pageOffset may be pointing to an exceeding page
			pageNumber = max;
		return pageNumber;
	}
	
	public int getPageEnd(int pageNumber) {
		
		pageNumber = clampPage(pageNumber);
				
		// find out where this page starts
		int start = getPageStart(pageNumber);
		
		//---------------------------------------------------------------
		// If Reverse Order is true, then we gotta go backwards!
		// To find out this page's end, find out next page's start and
		// then subtract one! If this page is last page then last item
		// in that page is end of the page
		//---------------------------------------------------------------
		if (reverseOrder){			
			int nextPageStart = getPageStart(pageNumber - 1);
			if (start == nextPageStart){ 
					// this is last page, use totalItems - 1 as the page end
				if (oneBased)
                	return totalItems;

				return totalItems - 1;
			}
			return nextPageStart - 1;
		}
		//---------------------------------------------------------------
		// With Reverse Order false, the start of next page minus one is
		// the end of this page OR if this page is the last page then
		// use totalItems - 1 as last item for this page
		//---------------------------------------------------------------
		if ((start + pageSize) < totalItems) {
			return start + (pageSize)-1;		
		}
		
        if (oneBased)
        	return totalItems;

		return totalItems - 1;
	}
}
