package com.velronia.commons.util;

/**
 * This is helper class to help with pagination of large list of items. This class is 
 * NOT thread safe.
 *
 */
public class Paginator {
	private boolean reversed;
	private boolean zeroBased;
	private int itemCount;
	private int pageSize = 20;	// Default

	/**
	 * Constructor
	 * 
	 * @param itemCount
	 * @param pageSize
	 * @param reversed
	 */
	public Paginator(int itemCount, int pageSize, boolean reversed) {
		this(itemCount, pageSize, reversed, false);
	}

	/**
	 * Constructor
	 * 
	 * @param itemCount
	 * @param pageSize
	 * @param reversed
	 * @param zeroBased - if true, the start and end indexes are shifted up by one.
	 */
	public Paginator(int itemCount, int pageSize, boolean reversed, boolean zeroBased) {
		this.itemCount = itemCount;
		this.pageSize = pageSize;
		this.reversed = reversed;
		this.zeroBased = zeroBased;
	}

	public int getItemCount() {
		return itemCount;
	}
	
	/**
	 * Returns the index marking the end of the specified page.
	 * 
	 * @param pageNum
	 * @return
	 */
	public int getPageEndIndex(int pageNum) {
		pageNum = clampPageNum(pageNum);
		int pageStartIndex = getPageStartIndex(pageNum);
		if (!reversed) {
			if (pageStartIndex + pageSize < itemCount) {
				return pageStartIndex + pageSize - 1;
			} else {
				if (zeroBased) {
					return (itemCount);
				} else {
					return (itemCount - 1);
				}
			}
		} else {
			int tempStartIndex = getPageStartIndex(pageNum-1);
			if (pageStartIndex == tempStartIndex) {
				if (zeroBased) {
					return (itemCount);
				} else {
					return (itemCount - 1);
				}
			} else {
				return tempStartIndex-1;
			}
		}
	}

	/**
	 * It determines the index marking the start of this page.
	 * 
	 * @param pageNum - the 1 based page number. If the caller wants 2nd page, 
	 * they pass 2, which is subtracted by 1 and the result is multiplied by the page-size and returned.
	 * @return the index corresponding to the starting page. Eg. if the callers asks for page 2, this method will return
	 * 20 (assuming a page-size of 20). 
	 */
	public int getPageStartIndex(int pageNum) {
		if (reversed) {
			return getReversePageStartIndex(pageNum);
		}

		pageNum = clampPageNum(pageNum);
		int index = pageSize * (pageNum - 1);
		if (zeroBased) {
			index++;
		}
		return index;
	}

	public boolean hasNextPage(int pageNum) {
		if (getPageCount() > pageNum) {
			return true;
		}
		return false;
	}

	/**
	 * It determines the number of pages that will be required to render all
	 * the displayed items.
	 * 
	 * @return the number of pages based on the 'item-count' and the 'page size'
	 */
	public int getPageCount() {
		if (pageSize <= 0) {
			pageSize = 20;
		}
		if (itemCount != 0 && itemCount % pageSize == 0) {
			return (itemCount/pageSize);
		} else {
			return (itemCount/pageSize+1);
		}
	}

	public void setItemCount(int itemCount) {
		this.itemCount = itemCount;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setReversed(boolean reversed) {
		this.reversed = reversed;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * Keeps the page number between 1 and the page count.
	 *  
	 * @return the corrected page number.
	 */
	private int clampPageNum(int pageNum) {
		int pageCount = getPageCount();
		if (pageNum <= 0) {
			pageNum = 1;
	}
		if (pageNum > pageCount){
			pageNum = pageCount;	
		}
		return pageNum;
	}
	
	public boolean isReversed() {
		return reversed;
	}

	public boolean isPastFirstPage(int pageNum) {
		if (pageNum > 1) {
			return true;
		} else {
			return false;
		}
	}

	/* 
	 * Start index of a page when the pages are counted from the end of the list.
	 */
	private int getReversePageStartIndex(int pageNum) {
		if (pageNum <= 0) { pageNum = 1;	}
		int totalPages = getPageCount();
		int navigationPageNum = totalPages-(pageNum-1);

		if (navigationPageNum <= 0) {
			return 1;
		}
		if (pageNum >= totalPages) {
			int index = (navigationPageNum-1)*pageSize;
			if (zeroBased ) {
				index = index + 1;
			}
			return index;
		} else {
			if (itemCount <= pageSize) {
				if (zeroBased ) {
					return 1;
				} else {
					return 0;
				}
			}

			int moreItemsInAdditionalPage=itemCount % pageSize;
			int pageStartIndex = (navigationPageNum-1)*pageSize - (pageSize - moreItemsInAdditionalPage);
			
			if (zeroBased ) {
				pageStartIndex = pageStartIndex + 1;
			}
			
			return pageStartIndex;
		}
	}
}
