/*
 * Stand-in for the vendor's tips-and-tricks feed (com.velronia.tipsntricks.TipCollection), which the admin pages
 * load the tips they show from: the vendor's service is not rebuilt, so a loaded collection holds no tips and the
 * tips page goes on to the home page. Only the members TipsNTricks calls.
 */
package com.velronia.tipsntricks;

import java.util.ArrayList;
import java.util.List;

public class TipCollection {

	/** The audiences the feed has tips for */
	public enum TipType { SyncrifyAdmin }

	private final List<ExpirableValue> tips = new ArrayList<ExpirableValue>();

	/** Loads the tips of the given audience from the vendor's feed: none here */
	public void load(TipType type) {
		tips.clear();
	}

	public List<ExpirableValue> getTips() {
		return tips;
	}
}
