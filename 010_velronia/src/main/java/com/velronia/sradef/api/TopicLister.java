/*
 * Declares a source that returns the topics for a user id within a request.
 */
package com.velronia.sradef.api;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public interface TopicLister {
	
	public List<Topic> listTopics(HttpServletRequest req, String userId);

}
