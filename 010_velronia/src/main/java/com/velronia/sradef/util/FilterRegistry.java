/*
 * Keeps one process-wide list of TopicLister objects and merges their output: collectFromFilters
 * asks each registered lister, in registration order, with the same request and text, then joins
 * all returned topics into one fresh list.
 */
package com.velronia.sradef.util;

import com.velronia.sradef.api.Topic;
import com.velronia.sradef.api.TopicLister;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class FilterRegistry {

	private static FilterRegistry instance = null;
	private List<TopicLister> filters = new ArrayList<TopicLister>();
	
	public static FilterRegistry getInstance(){
		if( instance == null )
			instance = new FilterRegistry();
		return instance;
		}
	
	public void addFilter( TopicLister filter ){
		filters.add(filter);
		}
	
	/**
	 * Topics returned by several listers are all kept; with nothing registered the result is an
	 * empty list.
	 */
	public List<Topic> collectFromFilters( HttpServletRequest request, String secondaryText ){
		List<Topic> temp2 = new ArrayList<Topic>();
		for (Iterator iterator = filters.iterator(); iterator.hasNext();) {
			TopicLister theFilter = (TopicLister) iterator.next();
			List<Topic> temp = theFilter.listTopics( request, secondaryText );
			temp2.addAll(temp);
			}
		
		return temp2;
		}
	private FilterRegistry(){}
	}
