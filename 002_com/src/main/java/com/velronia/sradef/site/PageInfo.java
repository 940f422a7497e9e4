/*
 * Describes a page by order number, label and path. The (order, path) constructor treats its
 * second argument as raw text and extracts path and label from it with two decoded regular
 * expressions, while the (label, path, order) constructor stores its values as given.
 */
package com.velronia.sradef.site;

import com.velronia.text.regex.MatchResult;
import com.velronia.text.regex.RegexUtils;

import java.util.ArrayList;
import java.util.List;

import strings.StringDecoder;

public class PageInfo {
	private int order;
	private String label;
	private String path;
	
	public void setOrder(int order) {
		this.order = order;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public PageInfo(int order, String path) {
		this.order = order;
		parse(path);
	}
	public String getPath() {
		return path;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public PageInfo(String label, String path, int order) {
		this.label = label;
		this.path = path;
		this.order = order;
	}
	/**
	 * Each field is taken from group 1 only when its pattern matches exactly once and the match
	 * reports more than one group; otherwise it stays null, and the raw text is never kept as the
	 * path.
	 */
	private void parse(String path) {
		int start = -1;
		int end = -1;
		List<MatchResult> list = new ArrayList<MatchResult>();
		RegexUtils.findAll(
				path,
				StringDecoder.decode(""),
				list);
		if (list.size() == 1) {
			if (list.get(0).groupCount() > 1) {  // validate our Regex
				this.path = list.get(0).getGroup(1);
			}
		}
		list = new ArrayList<MatchResult>();
		RegexUtils.findAll(path, StringDecoder.decode(""), list);
		if (list.size() == 1) {
			if (list.get(0).groupCount() > 1) {  // validate our Regex
				this.label = list.get(0).getGroup(1);
			}
		}
	}
	public int getOrder() {
		return order;
	}
	public String getLabel() {
		return label;
	}
}
