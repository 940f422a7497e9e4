/*
 * Pairs an id with an order value; compareTo ranks entries by order alone, ascending, so sorting
 * ignores id and equal orders compare as 0.
 */
package com.velronia.store;

public class SequenceEntry implements Comparable<SequenceEntry> {

	private int id;

	private int order;

	public int getId() {
		return id;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Override
	public int compareTo(SequenceEntry tempSequenceEntry) {
		if (this.order - tempSequenceEntry.order < 0) {
			return -1;
		}
		if (this.order - tempSequenceEntry.order > 0) {
			return 1;
		}
		return 0;
	}
}
