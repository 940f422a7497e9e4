/*
 * Pairs a template group's name with the number of templates counted under it.
 */
package com.velronia.sradef.template;

public class TemplateGroup {
	private int count;
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCount(int tempCount) {
		this.count = tempCount;
	}

	public int getCount() {
		return count;
	}

}
