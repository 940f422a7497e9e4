package com.velronia.xeams.rulesengine;

import com.velronia.xeams.plugin.CustomFilter;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * This class is used to keep a list of all the filters and also perform lookups of
 * any filter
 */
public class FilterLookup {
	private HashMap<String, ContentFilterRule> bodyFilters,   
											   subjectFilters, 
											   filtersTypeTwo,
											   filtersTypeThree,
											   filtersTypeFive;

	public final static int BODY_TYPE = 1;
	public final static int TYPE_TWO = 2;
	public final static int TYPE_THREE = 3;
	public final static int SUBJECT_TYPE = 4; 
	public final static int TYPE_FIVE = 5;
	
	public int indexOfFilterName(Vector<CustomFilter> filterList, String filtername){
		int i = 0;
		while ( i < filterList.size()){
			CustomFilter filter = (CustomFilter) filterList.get(i);
			if ( filter.getFilterName().equalsIgnoreCase(filtername)){
				return i;
			}
			i++;
		}
		return -1;
	}

	/**
	 * Loads all the filters and warnings from the RulesEngine. Each list is stored
	 * in its own lookup table.
	 * @param engine
	 */
	public void loadFilters(RulesEngine engine){		
		storeFilters(BODY_TYPE, engine.getFilterList3());
		storeFilters(TYPE_TWO, engine.getFilters());
		storeFilters(TYPE_THREE, engine.getWarnings());
		storeFilters(SUBJECT_TYPE, engine.getNoticeList());
		storeFilters(TYPE_FIVE, engine.getRuleSet());		
	}
	
	/**
	 * Given the list of filters, search (linear search) for a matching value. If caseSensitivity
	 * is true, the search is case-sensitive. 
	 * @param list List of filters (this is same as list of regular expressions)
	 * @param value Value to lookup
	 * @param caseSensitivity If true, then the search is case-sensitive
	 * @return Found filter or null.
	 */
	public static ContentFilterRule findByValue(List<? extends ContentFilterRule> list, String value, boolean caseSensitivity){
		if ( list == null){
			return null;
		}
		
		ContentFilterRule r = null;
		int i = 0;
		while ( i < list.size() ){
			r = list.get(i);
			if ( caseSensitivity == true ){
				if ( r.getValue().equals(value)){
					return r;
				}
			}else {
				if ( r.getValue().equalsIgnoreCase(value)){
					return r;
				}
				
			}
			i++;
		}
		
		return null;
	}
	
	/**
	 *  Searches for an RBL. The search is based on the Full Name. The FullName is the name of the RBL.
	 * @param arr RBL list that needs to be searched
	 * @param text The name to search for.
	 * @return Index of the blacklist server, if found. If none found, returns -1
	 */
	public int indexOfBlacklistServer(List<BlacklistServer> arr, String text){
		int i = 0;
		BlacklistServer e = null;
		
		while ( i < arr.size() ){
			e = (BlacklistServer) arr.get(i);
			if ( e.getFullName().equalsIgnoreCase(text) ){
				return i; 
			}
			i++;
		}
		return -1;
	}
	
	/**
	 * Convenience method to store all the filters in a HashMap. Each filter type is treated 
	 * as an individual list and a corresponding HashMap is constructed. 
	 * @param type
	 * @param arr
	 */
	private void storeFilters(int type, Vector<? extends ContentFilterRule> arr){
		if ( type == BODY_TYPE ){
			bodyFilters = new HashMap<String, ContentFilterRule>(arr.size());
			int i = 0;
			while ( i < arr.size()){
				bodyFilters.put(((ContentFilterRule) arr.get(i)).getValue(), (ContentFilterRule) arr.get(i) );
				i++;
			}
			
			return;
		}
		
		if ( type == TYPE_TWO){
			filtersTypeTwo = new HashMap<String, ContentFilterRule>(arr.size());
			int i = 0;
			while ( i < arr.size()){
				filtersTypeTwo.put(((ContentFilterRule) arr.get(i)).getValue(), (ContentFilterRule) arr.get(i) );
				i++;
			}
			
			return;			
		}
		
		if ( type == TYPE_THREE){
			filtersTypeThree = new HashMap<String, ContentFilterRule>(arr.size());
			int i = 0;
			while ( i < arr.size()){
				filtersTypeThree.put(((ContentFilterRule) arr.get(i)).getValue(), (ContentFilterRule) arr.get(i) );
				i++;
			}
			
			return;			
		}
		
		if ( type == SUBJECT_TYPE){
			subjectFilters = new HashMap<String, ContentFilterRule>(arr.size());
			int i = 0;
			while ( i < arr.size()){
				subjectFilters.put(((ContentFilterRule) arr.get(i)).getValue(), (ContentFilterRule) arr.get(i) );
				i++;
			}
			
			return;			
		}
		
		if ( type == TYPE_FIVE ){
			filtersTypeFive = new HashMap<String, ContentFilterRule>(arr.size());
			int i = 0;
			while ( i < arr.size()){
				filtersTypeFive.put(((ContentFilterRule) arr.get(i)).getValue(), (ContentFilterRule) arr.get(i) );
				i++;
			}
			
			return;						
		}
	}
	
	public ContentFilterRule getFilter(int filterType, String value){
		if ( filterType == BODY_TYPE ){
			return bodyFilters.get(value);
		}
		
		if ( filterType == TYPE_TWO){
			return filtersTypeTwo.get(value);
		}
		
		if ( filterType == TYPE_THREE){
			return filtersTypeThree.get(value);
		}
		
		if ( filterType == SUBJECT_TYPE){
			return subjectFilters.get(value);
		}
		
		if ( filterType == TYPE_FIVE ){
			return filtersTypeFive.get(value);
		}
		
		return null;
	}
}
