/*
 * Lists nodes of type 5 or 7 under a root TreeNode, including the root itself, in depth-first
 * pre-order, when their name matches tagName. Nothing is cached: each call re-walks the tree.
 */
package com.velronia.dom;

import unnamed.ConstantStrings;

public class TagNodeList implements org.w3c.dom.NodeList {

	private TreeNode root = null;
	private TreeNode match = null;
	private String tagName = "";

	protected TagNodeList(TreeNode root, String tagName){
		this.root = root;
		this.tagName = tagName;	
	}
	/**
	 * count and index are scratch state shared with collectMatches. item and getLength reset them
	 * before every walk.
	 */
	private int count = 0;
	private int index = 0;

	// Depth-first walk that stops once the element at position index has been found.
	protected void collectMatches(TreeNode node) {
		if (node == null){
			return ;
		}
		if ( (node.type == 5 ||
			  node.type == 7) && count <= index) {
			if (tagName.equals(ConstantStrings.l("")) || tagName.equals( node.nodeName))  {
				count ++;
				match = node;
			}
		} 
		
		if (count > index)
			return;
		
		node = node.firstChild;
		while (node != null){
			collectMatches(node);
			node = node.nextSibling;
		}
	}

	@Override
	public org.w3c.dom.Node item(int index) {
		count = 0;
		this.index = index;
		collectMatches(root);
		if( count > this.index  && match != null) {
			return match.toDomNode();
		}
		return null;
	}

	@Override
	public int getLength() {
		count = 0;
		// An index of MAX_VALUE is never reached, so the walk visits every node and count ends as
		// the total number of matches.
		index = Integer.MAX_VALUE;
		collectMatches(root);
		
		return count;
	}
}
