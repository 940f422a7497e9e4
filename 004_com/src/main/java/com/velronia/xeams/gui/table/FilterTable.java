/*
 * Lists content filter rules in a sortable table whose columns depend on the type chosen at
 * construction. Every table gets search-for, operator, match-case and weight columns. Only a
 * TT_BODY table also gets a pre-process column, which addRow fills from BodyFilter rules.
 */
package com.velronia.xeams.gui.table;

import com.velronia.commons.gui.table.CustomTable;
import com.velronia.xeams.rulesengine.BodyFilter;
import com.velronia.xeams.rulesengine.ContentFilterRule;

import java.util.ArrayList;

import unnamed.StringDecoder;

public class FilterTable extends CustomTable 
{
	static final private String WEIGHT = "Weight";
	static final private String SEARCHSTR = "Search For";
    static final private String PREPROCESSOR = "Pre-Process";
    static final private String MATCH_CASE = "Match Case";
    static final private String OPERATOR = "Operator";
	
	public static final int TT_SUBJECT = 1;
	public static final int TT_SENDER = 2;
	public static final int TT_BODY = 3;
	public static final int TT_HEADER = 4;
	public static final int TT_LANGUAGE = 5;
	
	private int tableType = TT_SUBJECT;
	
	@SuppressWarnings("unchecked")
	public void addRow(ContentFilterRule rule) {
		Object [] data = new Object[5];
		String language = "";
		// Only body filters carry a pre-process flag, so for any other rule the fifth slot stays
		// an empty string.
		if (rule instanceof BodyFilter)
			language = ((BodyFilter)rule).isPreProcessor()? StringDecoder.decode("") : StringDecoder.decode("");
		
		// Slots 0 to 4 follow the column order built by addColumns and then init.
		data[0] = rule.getValue(); 
		data[1] = rule.getOperatorString(); 
		data[2] = rule.isMatchCase()? StringDecoder.decode("") : StringDecoder.decode("");
		data[3] = rule.getWeight() + "";
		data[4] = language;
		
		model.addRow(data);
	}

	private void addColumns() {
		model.addColumn(SEARCHSTR);
		model.addColumn(OPERATOR);
		model.addColumn(MATCH_CASE);
		model.addColumn(WEIGHT);
	}
	    
    public FilterTable() {
    	super(new ArrayList(5));
    	this.tableType = TT_SUBJECT;
    	init();
    }
	
	public FilterTable(int tableType) {
    	super(new ArrayList(5));
    	this.tableType = tableType;
    	init();
    }
	
	private void init() {
		setSortable();
    	addColumns();

    	// Any type other than TT_BODY, including an unknown value, keeps just the four shared
    	// columns.
    	switch (tableType) {
			case TT_BODY :
				model.addColumn(PREPROCESSOR);
	            return;
			default :
				break;
		}
	}
}
