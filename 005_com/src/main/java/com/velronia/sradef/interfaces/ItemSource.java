package com.velronia.sradef.interfaces;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * <li><b>Purpose</b> Supplies ContentItem objects for a request.
 * 
 */

public interface ItemSource {

	List<ContentItem> listItems(HttpServletRequest request, String extraCondition);
}
