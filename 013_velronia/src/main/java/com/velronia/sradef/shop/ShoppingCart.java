package com.velronia.sradef.shop;

import java.util.ArrayList;
import java.util.List;

/**
 * The items a session has put in its cart.
 */
public class ShoppingCart {

	private final List items = new ArrayList();

	public synchronized void clear() {
		items.clear();
	}
}
