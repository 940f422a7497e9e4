package com.velronia.commons.util;

/**
 * <p>
 * This class calculates the page number for a list of items given the total number of items per page.
 * Supports both forward (oldest items first) and backward (most recent items are at the top) page numbering. 
 * This class assumes the first page number is 1. If it is 0, then some numbers should be adjusted accordingly.
 */

public class PageNumberCalculator {

	/**
	 * Total number of items in the set.
	 */
	private int totalEntries;

	/**
	 * Total number of entries per page.
	 */
	private int totalEntriesPerPage = 20;

	/**
	 * If ordering is from oldest to newest then this value is false. If is it from newest to oldest then the value is true.
	 */
	private boolean reverse;

	/**
	 * Indicates whether first return index is 0 or 1. Default is 0. 
	 */
	private boolean firstReturnIndexIsAtOne; 
	
	/**
	 * Creates this class with the specified values
	 * @param totalEntries Total number of entries
	 * @param totalEntriesPerPage The number of entries per page
	 * @param reverse If ordering is from oldest to newest then this value should be false. If is it from newest to oldest then the value should be true.
	 */

	public PageNumberCalculator(int totalEntries, int totalEntriesPerPage, boolean reverse) {
		// Delegates with zero-based indexes, so the first entry is at index 0.
		this(totalEntries, totalEntriesPerPage, reverse, false); 
	}
	
	/**
	 * Creates this class with the specified values
	 * @param totalEntries Total number of entries
	 * @param totalEntriesPerPage The number of entries per page
	 * @param reverse If ordering is from oldest to newest then this value should be false. If is it from newest to oldest then the value should be true.
	 * @param firstReturnIndexIsAtOne Whether the first entry is at 0 or 1. Default implementation is 0 and this flag is false .
	 */

	public PageNumberCalculator(int totalEntries, int totalEntriesPerPage, boolean reverse, boolean firstReturnIndexIsAtOne) {

		this.totalEntries = totalEntries;
		this.totalEntriesPerPage = totalEntriesPerPage;
		this.reverse = reverse;
		this.firstReturnIndexIsAtOne = firstReturnIndexIsAtOne;
		
	}

	/**
	 * Internal routine to keep page number between some valid range. 
	 * @param pageNumber
	 * @return the adjust page number. 
	 */
	private int correctedPageNumber(int pageNumber){

		// Clamps into 1..totalPages. For a non-negative total, totalPages is at least 1, so with
		// 150 entries at 100 per page, page 0 becomes 1 and page 99 becomes 2.
		int totalPage = getTotalPages(); 

		if (pageNumber <= 0)
			pageNumber = 1;
		if (pageNumber > totalPage)
			pageNumber = totalPage;

		return pageNumber;
	}

	/**
	 * This method returns the index for most recent entry for the specified page number
	 * @param pageNumber The page number of which you want to find the ending index
	 * @return The index of the ending entry.
	 */

	public int getEndingPageIndex(int pageNumber){

		// Out-of-range pages are clamped first, so page 2 of a single-page set reports the same
		// ending index as page 1.
		pageNumber = correctedPageNumber(pageNumber); 

		int start = getStartingIndexForPageNumber(pageNumber);

		if (reverse){

			// Page pageNumber-1 is the next newer page. For page 1 it is 0, which the reverse
			// routine raises to 1, so both starts match and the newest index is returned.
			int nextStart = getStartingIndexForPageNumber(pageNumber-1);

			if (start == nextStart)
				return (firstReturnIndexIsAtOne ? totalEntries :  totalEntries - 1);
			else 
				return nextStart - 1;	
		}
		else {
			
			// Example, zero-based, 201 entries at 100 per page: page 2 starts at 100, and 200 <
			// 201, so it ends at 199. Page 3 falls through to 200.
			if (start + totalEntriesPerPage < totalEntries)
				return start + totalEntriesPerPage - 1;
			else
				return (firstReturnIndexIsAtOne ? totalEntries :  totalEntries - 1);
		}

	}

	/**
	 * This method returns the index of most recent entry within the specified page number.
	 * In reverse mode, if it is above the total pages then the method should return the index of the oldest entry.
	 * If it is less than zero then the method should always return the index of the newest entry. 
	 * 
	 * @param pageNumber The page number of which you want to find  the starting index
	 * @return The index of the starting entry.
	 */

	public int getStartingIndexForPageNumber(int pageNumber) {

		if (reverse)
			return getStartingIndexForPageNumberReverse(pageNumber);

		// Forward mode clamps the page here; the reverse routine only raises pages below 1.
		pageNumber = correctedPageNumber(pageNumber); 

		int startIndex = totalEntriesPerPage * (pageNumber-1);

		if (firstReturnIndexIsAtOne)
			startIndex++; 
		
		return startIndex;  
	}


	/**
	 * Internal routine just to get the index if needed in order.
	 * @param pageNumber
	 * @return The start index of the specified page
	 */
	private int getStartingIndexForPageNumberReverse(int pageNumber) {

		if (pageNumber <= 0)
			pageNumber = 1;

		int totalPages = getTotalPages(); 
		// actualPageNumber counts pages from the oldest end, so with 3 pages, page 1 is the third
		// from the oldest.
		int actualPageNumber = totalPages - (pageNumber - 1);

		if (actualPageNumber <= 0) // This can happen if the number of posts per page is huge
			return 1;
		else if (pageNumber >= totalPages){

			// This is the oldest page. It starts at index 0, or 1 with one-based indexes, and
			// holds any partial page.
			int ans = (actualPageNumber - 1) * totalEntriesPerPage;
			if (firstReturnIndexIsAtOne)
				ans++; 
			return ans;
		}
		else if (totalEntries <= totalEntriesPerPage)
			return (firstReturnIndexIsAtOne ? 1 :  0);

		// Newer pages are shifted back by the empty slots of the partial oldest page. Example: 201
		// entries at 100 per page leave a remainder of 1, so page 1 gives 2*100 - 99 = 101 and
		// page 2 gives 100 - 99 = 1.
		int messagesOnLastPage = totalEntries % totalEntriesPerPage;
		int answer = (actualPageNumber - 1) * totalEntriesPerPage - (totalEntriesPerPage - messagesOnLastPage);

		if (firstReturnIndexIsAtOne)
			answer++; 
		
		return answer;	
	}

	/**
	 * Get the total number of entries 
	 */
	public int getTotalEntries() {
		return totalEntries;
	}

	/**
	 *  Get the totat number of entries per page
	 */
	public int getTotalEntriesPerPage() {
		return totalEntriesPerPage;
	}

	/**
	 * This routine returns the total number of pages given by the total number of entires and the total entries per page.
	 * @return Total number of page.
	 */
	public int getTotalPages(){

		// A non-positive page size is replaced by 20 in the field itself, so later calls and
		// getTotalEntriesPerPage also see 20.
		if (totalEntriesPerPage <= 0)
			totalEntriesPerPage = 20;

		// Zero entries still give one page. 103 entries at 100 per page give 2 pages, and 100
		// entries give 1.
		if (totalEntries == 0 || totalEntries % totalEntriesPerPage != 0)
			return totalEntries / totalEntriesPerPage + 1;
		else
			return totalEntries / totalEntriesPerPage; 
	}

	/**
	 * Returns <code>true<code> if there is at least one more page and <code>false<code> otherwise. 
	 * @param currentPageNumber
	 * @return <code>true<code> if next page exists <code>false<code> otherwise.
	 */

	public boolean hasNextPage(int currentPageNumber){

		int totalPages = getTotalPages();

		// The page number is not clamped, so any value below the page count, including 0 or a
		// negative number, reports a next page.
		if (totalPages > currentPageNumber)
			return true;
		else
			return false;
	}

	/**
	 * Returns <code>true<code> if there is a page prior to this page and <code>false<code> otherwise. 
	 * @param currentPageNumber
	 * @return <code>true<code> if this page is not number 1 <code>false<code> otherwise.
	 */
	public boolean hasPreviousPage(int currentPageNumber){
		if (currentPageNumber > 1)
			return true;
		else
			return false;
	}

	public boolean isReverse() {
		return reverse;
	}

	public void setReverse(boolean reverse) {
		this.reverse = reverse;
	}

	public void setTotalEntries(int totalEntries) {
		this.totalEntries = totalEntries;
	} 

	public void setTotalEntriesPerPage(int totalEntriesPerPage) {
		// A non-positive value is reset to 20 only when getTotalPages next runs.
		this.totalEntriesPerPage = totalEntriesPerPage;
	}


}
