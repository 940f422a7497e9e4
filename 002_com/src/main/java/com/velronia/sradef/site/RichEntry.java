/*
 * Extends the name and active flag with a title, tree depth, cached and visible flags, a numeric
 * rank and the DataItem it came from; toString returns the title, so it can be null.
 */
package com.velronia.sradef.site;

import com.velronia.common.util.data.DataItem;

public class RichEntry extends NamedFlag {
	private String title;
	private int depth;
	private boolean cached;
	private boolean visible;
	private int rank;
	private DataItem source = null;
	
	public void setRank(int rank) {
		this.rank = rank;
	}
	public DataItem getSource() {
		return source;
	}
	public int getDepth() {
		return depth;
	}
	@Override
	public String getName() {
		return name;
	}
	public boolean isCached() {
		return cached;
	}
	public String getTitle() {
		return title;
	}
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	public boolean isVisible() {
		return visible;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setDepth(int depth) {
		this.depth = depth;
	}
	public void setSource(DataItem source) {
		this.source = source;
	}
	
	@Override
	public String toString() {
		return title;
	}
	/**
	 * Text that is not a plain integer, null included, gives rank 0 instead of an exception; for
	 * example "7" gives 7 and "7a" gives 0.
	 */
	public void setRank(String rank) {
		try {
			this.rank = Integer.parseInt(rank);
		} catch (NumberFormatException e) {
			this.rank = 0;
		}
	}
	public void setCached(boolean cached) {
		this.cached = cached;
	}
	public int getRank() {
		return rank;
	}
	@Override
	public void setName(String name) {
		this.name = name;
	}
}
