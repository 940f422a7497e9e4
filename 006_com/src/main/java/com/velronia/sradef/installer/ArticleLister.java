package com.velronia.sradef.installer;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Lists articles for a request.
 *
 */
public interface ArticleLister {

	/**
	 * The filter's meaning, including null or empty input, is left to implementations.
	 */
	public List<ArticleEntry> listArticles(HttpServletRequest req, String filter);


}
