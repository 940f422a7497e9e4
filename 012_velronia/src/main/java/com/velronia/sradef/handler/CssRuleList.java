package com.velronia.sradef.handler;

import com.velronia.commons.util.DelimitedList;

import java.util.ArrayList;
import java.util.List;

/**
 * An object of this class holds css name and value pairs
 */
final class CssRuleList {

	List rules;
	private EditorCSS editor;

	CssRuleList (EditorCSS editor, String style) {

		this.editor = editor;
		rules       = new ArrayList (10);
		parseRules ( style);
	}

	/**
	 * Builds the list of rules from a simple style property, example:
	 *
	 * color:blue;
	 * font:arial
	 *
	 * or

	 *   color :	 blue ;	 font	: arial
	 *
	 * @param style
	 */
	private void parseRules(String style) {

		DelimitedList ruleSets = new DelimitedList(style, ";");
		for (int i = 0; i < ruleSets.size(); i++) {

			String ruleSetStr = ruleSets.get(i);
			DelimitedList ruleSet = new DelimitedList(ruleSetStr, ":");
			if (ruleSet.size() == 2) {

				rules.add (new CssRule( editor, ruleSet.get(0), ruleSet.get(1)));
			}
		}
	}
}
