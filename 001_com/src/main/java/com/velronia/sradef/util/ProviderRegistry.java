/*
 * Keeps one shared, lazily created registry of article searchers and merges their search results
 * into a single list. Providers stay in the order they were added, and collectItems queries each
 * one with the same request and username.
 */
package com.velronia.sradef.util;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import com.velronia.sradef.api.Article;
import com.velronia.sradef.api.ArticleSearcher;

/**
 * Class holds the list of providers
 *
 */
public class ProviderRegistry {
	private List<ArticleSearcher> providers = new ArrayList<ArticleSearcher>();
	private static ProviderRegistry instance = null;

	private ProviderRegistry () {}

	public static ProviderRegistry getInstance (){
		if (null == instance){
			instance = new ProviderRegistry ();	
		}
		return instance;
	}



	/**
	 * Adds the given provider 
	 * @param provider
	 */
	public void addProvider (ArticleSearcher provider) {
		providers.add(provider);
	}

	/**
	 * Collects all articles from all providers
	 * @return
	 */
	public List<Article> collectItems (HttpServletRequest request, String username) {
		List<Article> l = new ArrayList<Article>();
		for (ArticleSearcher itemProvider: providers){
			// Each provider's results are appended as returned, so the same article from two
			// providers appears twice.
			l.addAll (itemProvider.search(request, username));
		}
		return l;
	}
}
