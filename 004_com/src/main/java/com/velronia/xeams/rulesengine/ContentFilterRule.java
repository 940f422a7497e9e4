/*
 * Holds the shared state of one content filter rule (value text, weight, operator code, kind, case
 * flag, expiration and timestamp) for subclasses that supply the type label, filter type and
 * clone. Operator codes map to and from display names through the static operatorCode and
 * operatorName pair, and getOperatorString and describe build text from them. Rules sort by
 * case-insensitive value but are equal only when their values match exactly, with case.
 */
package com.velronia.xeams.rulesengine;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.bean.ContentFilterBean;

import org.apache.commons.lang.StringEscapeUtils;

import unnamed.StringDecoder;

public abstract class ContentFilterRule implements Comparable<ContentFilterRule>, Cloneable, ContentFilterBean {

	protected int kind; // Kind of the rule, see getKind()
	protected String value;
	protected int weight;
	protected boolean matchCase = false;
	/**
	 * Defaults to 8, which operatorName shows as "Contains word".
	 */
	protected int operator = 8;
	/**
	 * Zero means the rule has no expiration, and getExpirationDateString then returns null.
	 */
	protected long expirationTime;
	protected long timestamp;
	
	@Override
	public String getOperatorString() {
		return operatorName(operator);
	}
		
	/**
	 * 
	 * @param val
	 * @param weight
	 * @param oper
	 */
	public ContentFilterRule(String val, int weight, int oper) {
		this.value = val;
		this.weight = weight;
		this.operator = oper;  
		this.expirationTime = 0;	
	} 
	
	/**
	 * {@inheritDoc}
	 */	
	@Override
	public boolean isMatchCase() {
		// Operator 7 is the regular-expression operator; for it the matchCase field is ignored and
		// true is reported.
		if (operator == 7) return true;
		return matchCase;
	}
	
	/**
	 * Copies the attributes of src into this rule.
	 */	
	public void copyFrom(ContentFilterRule src) {
		// Kind and case are read through their getters, so an unset kind of 0 arrives as 1 and a
		// regex source copies matchCase as true; timestamp is left unchanged.
		this.operator = src.getOperator();
		this.value = src.getValue();
		this.weight = src.getWeight();
		this.kind = src.getKind();
		this.matchCase = src.isMatchCase();
		this.expirationTime = src.expirationTime;
	}
    
	/**
	 * 
	 * @param val
	 * @param weight
	 */
	public ContentFilterRule(String val, int weight) {
		this.weight = weight;
		this.value = val;  
		this.expirationTime = 0;	
		operator = 8;
	} 
	
	
	/**
	 * @return the KIND of this rule..
	 * @see #setKind(int)
	 */
	public int getKind() {
		// An unset kind (0) becomes 1
		if (kind==0) {
			// The default is written back into the field, so later direct reads of kind also see
			// 1.
			kind =1;
		}
		return kind;
	}
	
	@Override
	public String getExpirationDateString() {
		if (expirationTime==0) return null;
		return TGlob.formatDateOnly(expirationTime);
	}

	public void setKind(int kind) {
		this.kind = kind;
	}	
	
	@Override
	public String toString() {
		return value;
	}

	public abstract String getTypeLabel();
	
	/**
	 * Returns the type of filter.
	 * 
	 * @return value for the current filter.
	 */
	@Override
	public abstract int getFilterType();
	
	@Override
	public int getWeight() {
		return weight;
	}
	
	/**
	 * Sets the expiration timestamp for this filter.
	 * 
	 * @param l
	 */
	public void setExpirationTime(long l) {
		this.expirationTime = l;
	}

	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	public long getTimestamp() {
		return timestamp;
	}

	public void setValue(String s) {
		this.value = s;
    }
	
	@Override
	public String getValue() {
		return this.value;
	}

	@Override
	public String getValueForWeb() {
		// Escapes HTML special characters, so a value of a<b is returned as a&lt;b.
		return StringEscapeUtils.escapeHtml(this.value);
    }
    
	public void setWeight(int w) {
		this.weight = w;
	}
	
	public long getExpirationTime() {
		return this.expirationTime;
	}
	
	public void setOperator(int oper) {
		this.operator = oper;
	}
	
	@Override
	public int getOperator() {
		return this.operator;
	}
	
	public String getHtmlValue() {
		return getValueForWeb();
	}
	
	/**
	 * 
	 * @param mc
	 */
	public void setMatchCase(boolean mc) {
		matchCase = mc;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ContentFilterRule)) return false;
		// Only value takes part, compared with case; weight, operator and kind are ignored, so
		// "Foo" and "foo" are unequal here although compareTo ranks them 0.
		return ((ContentFilterRule)obj).value.equals(this.value);
	}	
	
	/**
	 * Default constructor.
	 */
	public ContentFilterRule() {
		operator = 8;
		matchCase = false;
		// Only this constructor sets weight 50; the other constructors take the weight from the
		// caller.
		weight = 50;	
		expirationTime = 0;
	}
	
	@Override
	public int compareTo(ContentFilterRule filter2) {
		try { 
			// If the cast fails, the error is logged and -1 is returned.
			return this.value.compareToIgnoreCase(((ContentFilterRule)filter2).value);
		} catch (ClassCastException e) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));			
		}
		return -1;
	}

	// Abstract methods
	@Override
	public abstract Object clone();

	
	public static int operatorCode(String opertr) {
		// Names must match exactly, with case; any other text, such as "contains", yields -1.
		if (opertr.equals("Contains")) return 1;
		if (opertr.equals("Does not Contain")) return 4;
		if (opertr.equals("Ends with")) return 3;
		if (opertr.equals("Is blank")) return 5;
		if (opertr.equals("Starts with")) return 2;		
		if (opertr.equals("Regular expression")) return 7;
		if (opertr.equals("Contains word")) return 8;
		return -1;
	}

	public static String operatorName(int operator) {
		// Any code other than 1 to 8, such as the -1 that operatorCode returns, falls through to
		// the decoded default string.
		switch (operator) {
		case 1: 
			return "Contains"; 
		case 4: return "Does not Contain";
		case 3: return "Ends with";
		
		case 5: return "Is blank";
		case 6: return "Equals";
		case 2: return "Starts with";
		case 7: return "Regular expression";
		case 8: return "Contains word";
		}
		return StringDecoder.decode("");
	}
	
	/**
	 * Describes the filter in simple language.
	 * 
	 * @return a simple description of the filter rule.
	 */
	public String describe() {
		// Concatenates the type label, weight, operator name and value, interleaved with decoded
		// literal strings.
		return StringDecoder.decode("") + getTypeLabel() + StringDecoder.decode("") + getWeight() + StringDecoder.decode("") + getOperatorString() + StringDecoder.decode("") + getValue();
	}
	
}
