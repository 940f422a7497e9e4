/*
 * Declares a search that maps a servlet request and query string to a list of articles.
 */
package com.velronia.sradef.api;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public interface ArticleSearcher {

	public List<Article> search(HttpServletRequest request, String queryString);

}
