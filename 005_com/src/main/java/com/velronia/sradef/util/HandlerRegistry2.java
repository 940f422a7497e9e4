/*
 * Lazily created singleton keeping ItemSource providers in registration order. getHandlers asks
 * each provider with the same request and keyword and concatenates the results into a new list.
 */
package com.velronia.sradef.util;

import com.velronia.sradef.interfaces.ContentItem;
import com.velronia.sradef.interfaces.ItemSource;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class HandlerRegistry2 {
	private List<ItemSource>         handlers                  = new ArrayList<>();
	private static HandlerRegistry2        instance            = null;

	private HandlerRegistry2() {
	}

	// ==========================
	public List<ContentItem> getHandlers(HttpServletRequest req, String keyword) { 
		List<ContentItem> handlerList = new ArrayList<>();
		for(ItemSource handler : handlers) {
			// addAll throws NullPointerException if a provider returns null instead of a
			// collection.
			handlerList.addAll( handler.listItems( req, keyword ));
		}
		return handlerList;
	}

	// ==========================
	public void addProvider( ItemSource handler ) {
		// Duplicates are not checked, so a provider added twice contributes its items twice.
		handlers.add(handler);
	}

	// ==========================
	public static HandlerRegistry2 getInstance() {
		if(instance == null) {
			instance = new HandlerRegistry2();
		}

		return instance;
	}
}
