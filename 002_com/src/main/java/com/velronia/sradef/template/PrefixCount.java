/*
 * Pairs one folder-name prefix with the number of templates using it, as the registry's prefix
 * counting fills it.
 */
package com.velronia.sradef.template;

public class PrefixCount {
	private int count;
	private String name;
	public void setCount(int count) {
		this.count = count;
	}
	public int getCount() {
		return count;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
