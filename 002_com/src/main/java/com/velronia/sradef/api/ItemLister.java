package com.velronia.sradef.api;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Retrieves a list of records for a request.
 */

public interface ItemLister {
	public List<RecordInfo> list( HttpServletRequest request, String Action);
}
