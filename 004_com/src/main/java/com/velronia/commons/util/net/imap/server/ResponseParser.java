/*
 * Turns a response string into a list of ResponseItem objects with a character state machine, then
 * checks the result by serializing it and comparing with the input. The constructor trims the
 * text, may wrap it, and runs parse once. getResponses either swaps a single recognized name for a
 * fixed expansion list, or returns null when serialize does not reproduce the text exactly. dump
 * lists the parsed items one per line.
 */
package com.velronia.commons.util.net.imap.server;

import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

import java.util.ArrayList;
import java.util.List;

public class ResponseParser {

	/**
	 * Holds the trimmed and possibly wrapped input; getResponses compares serialize output against
	 * it.
	 */
	String text = "";
	boolean wrapped = false;

	private List <ResponseItem> responses = new ArrayList<ResponseItem>();

	/**
	 * Follows the layout that parse reads: the name, a bracketed detail with items joined by
	 * single spaces, then size and sequence when both are set, with one blank between items.
	 * Anything lost in this round trip makes getResponses return null.
	 */
	public String serialize() {
		
		StringBuffer process = new StringBuffer();
		
		process.append ("");
		
		for (int i = 0; i < responses.size(); i++) { 
			ResponseItem rsi = responses.get(i);
			process.append (rsi.getName());
			
			if (rsi.getDetail() != null && rsi.getDetail().length() > 0) {
				process.append(StringDecoder.decode("") + rsi.getDetail());
				if (rsi.getItems().size() == 0)
					process.append(StringDecoder.decode(""));
				else {
					process.append (StringDecoder.decode(""));
					for (int j = 0; j < rsi.getItems().size(); j++) {
						if (j == 0)
							process.append (rsi.getItems().get(j));
						else
							process.append (" " + rsi.getItems().get(j));
					}
					process.append(StringDecoder.decode(""));
				}
			}
			if (rsi.getSize() >= 0 && rsi.getSequence() >= 0) {
				process.append(StringDecoder.decode("")).append(rsi.getSize()).append("").append(rsi.getSequence()).append(StringDecoder.decode(""));
			}
			if (i != responses.size() - 1)
				process.append (" ");
		}

		process.append ("");
		
		return process.toString();
	}
	
	/**
	 * Lists the parsed items, one per line.
	 */
	public String dump() {
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < responses.size(); i++) {
			ResponseItem item = responses.get(i);
			buff.append (StringDecoder.decode("")).append(item.getName()).append(StringDecoder.decode("") + item.getDetail());
			for (int j = 0; j < item.getItems().size(); j++)
				buff.append (""+item.getItems().get(j).toString()+" ");
			if (item.getSize() >= 0 ) buff.append (StringDecoder.decode("")).append(item.getSize()).append(StringDecoder.decode("")).append(item.getSequence());
			buff.append ("\n");
		}
		
		return buff.toString();
	}
	
	/**
	 * set the wrapped flag here as well
	 */
	public ResponseParser (String s) {
		// The prefix test decides whether the text is wrapped before parsing, and wrapped records
		// that it was.
		text = s.trim();
		if (!text.startsWith("")) {
			wrapped = true;
			text = "" + text + "";
		}
		parse(text);		
	}
	
	/**
	 * The single-name expansion is checked before the round trip, so a recognized name yields its
	 * list even if it would not serialize back to the text.
	 */
	public List <ResponseItem> getResponses() {
		
		// Clears and refills responses in place with three to five items, so later calls skip this
		// branch and go through the serialize check.
		if (responses.size() == 1) {
			String first = responses.get(0).toString();
			if (first.equalsIgnoreCase(StringDecoder.decode(""))) {
				responses.clear();
				responses.add(new ResponseItem(StringDecoder.decode("")));
				responses.add(new ResponseItem(StringDecoder.decode("")));
				responses.add(new ResponseItem(StringDecoder.decode("")));
				responses.add(new ResponseItem(StringDecoder.decode("")));
				return responses;

			} else if (first.equalsIgnoreCase(StringDecoder.decode(""))) {
				responses.clear();
				responses.add(new ResponseItem(StringDecoder.decode("")));
				responses.add(new ResponseItem(StringDecoder.decode("")));
				responses.add(new ResponseItem(StringDecoder.decode("")));
				return responses;

			} else if (first.equalsIgnoreCase(StringDecoder.decode(""))) {
				responses.clear();
				responses.add(new ResponseItem(StringDecoder.decode("")));
				responses.add(new ResponseItem(StringDecoder.decode("")));
				responses.add(new ResponseItem(StringDecoder.decode("")));
				responses.add(new ResponseItem(StringDecoder.decode("")));
				responses.add(new ResponseItem(""));
				return responses;
			}
		}

		// If the serialized version does not match the original, return null indicating non-complete response
		String s = serialize();
		// Any difference, including whitespace, makes the whole result null.
		if (!text.equals(s)) {
			return null;
		}

		return responses;
	}

	/**
	 * Uses five states: INIT until the first '(', NEXT while reading an item name, SUBN inside
	 * square brackets, SUBAR inside parentheses within brackets, and SUBT inside angle brackets.
	 * It returns false only when a ')' seen in NEXT is not the last character, and true in every
	 * other case. The constructor ignores the result.
	 */
	private boolean parse(String s) {
		
		char[] chars = s.toCharArray();

		int INIT = 0;
		int NEXT = 1;
		int SUBN = 2;
		int SUBAR = 3;
		int SUBT = 4;
		
		// Incremented at the top of each loop pass while in SUBN, before the character is handled.
		// For "[]" only the ']' is counted, giving 1.
		int bracketNest = 0;
		
		int status = INIT;
		
		StringBuffer buff = new StringBuffer();
		StringBuffer subn = new StringBuffer();
		StringBuffer subar = new StringBuffer();
		StringBuffer subt = new StringBuffer();

		
		ResponseItem ri = new ResponseItem();
		
		List<String> ar= new ArrayList<String>();
				
		boolean found = true;
		
		// Example: "(X[Y] Z)" goes from INIT to NEXT at '(', collects X, and stores detail Y at
		// ']'. The blank then adds item X. The final ')' adds item Z.
		for (int i = 0; i < s.length(); i++) {
			if (status == SUBN) {
				bracketNest++;
			}
			switch (chars[i]) {
				case '.':
					if (status == NEXT) buff.append (chars[i]);
					else if (status == SUBN) subn.append (chars[i]);
					else if (status == SUBT) {
						// A '.' inside angle brackets ends the size digits, and the digits up to
						// '>' become the sequence. So "<0.512>" gives size 0 and sequence 512.
						try {ri.setSize(Integer.parseInt(subt.toString()));}
						catch (Exception ex) {
							LoggingFW.log (30000, this, StringDecoder.decode("") + s + StringDecoder.decode("") + ex.getMessage());
						}
						subt = new StringBuffer();
					}
					else if (status == SUBAR) subar.append (chars[i]);
					break;
					
				// Entered from any state, so a '<' inside brackets also switches to size parsing.
				case '<':
					status = SUBT;
					break;
					
				case '>':
					if (status == SUBT) {
						try {ri.setSequence(Integer.parseInt(subt.toString()));}
						catch (Exception ex) {
							LoggingFW.log (30000, this, StringDecoder.decode("") + s);
						}
						subt = new StringBuffer();
						status = NEXT;
					}
					break;
					
				case '[':
					if (status == NEXT) {
						status = SUBN;
						bracketNest = 0;
					}
					break;

				case ']':
					// Empty brackets append fixed text to the name instead of setting a detail.
					// Whitespace-only content sets nothing.
					if (status == SUBN) {
						status = NEXT;
						// bracketNest == 1 means the brackets were empty
						if (bracketNest == 1)
							buff.append(StringDecoder.decode(""));
						else if (!subn.toString().trim().equals("")) {
							ri.setDetail(subn.toString());
						}
					}
					break;

				case '(':
					if (status == INIT) status = NEXT;
					else if (status == SUBN) status = SUBAR;
					break;
					
				case ')':
					if (status == NEXT) {
						if (i != s.length() - 1)
							return false;
						
						if (status == NEXT) {
							// Items are added only from NEXT, on a blank or on the final ')'. A
							// name still being read when the text ends without ')' is dropped.
							ri.setName(buff.toString());
							LoggingFW.log (10000, this, StringDecoder.decode("") + ri.toString());
							responses.add(ri);
							ri.setItems(ar);
							buff = new StringBuffer();
							subn = new StringBuffer();
							subar = new StringBuffer();
							ri = new ResponseItem();
							ar = new ArrayList<String>();

						}
					}
					else if (status == SUBAR) {
						// Inside a bracketed list, ')' stores the last element and returns to
						// bracket scanning.
						ar.add (subar.toString());
						subar = new StringBuffer();
						status = SUBN;
					}
					break;
					
				// Blanks inside angle brackets are skipped. Inside brackets a blank stores the
				// text so far as the detail, so "[A (x y)]" yields detail A and items x and y.
				case ' ':
					if (status != SUBT){
						if (status == NEXT) {
							ri.setName(buff.toString());
							ri.setItems(ar);
							LoggingFW.log (10000, this, StringDecoder.decode("") + ri.toString());
							responses.add(ri);
							buff = new StringBuffer();
							subn = new StringBuffer();
							subar = new StringBuffer();
							ri = new ResponseItem();
							ar = new ArrayList<String>();
						} else if (status == SUBN) {
							ri.setDetail(subn.toString());
							subn = new StringBuffer();
						} else if (status == SUBAR) {
							ar.add (subar.toString());
							subar = new StringBuffer();
						}
					}
					break;
				
				default:
					if (status == NEXT)
						buff.append (chars[i]);
					else if (status == SUBT)
						subt.append (chars[i]);
					else if (status == SUBN)
						subn.append (chars[i]);
					else if (status == SUBAR)
						subar.append (chars[i]);
					break;
			}
		}
		
		return found;
	}
		
	/**
	 * Prints the name and detail of each parsed item. getResponses is called again on every pass
	 * and access, which reruns serialize each time.
	 */
	public static void main (String[] args) {
		ResponseParser parser = new ResponseParser (StringDecoder.decode(""));
		for (int i = 0; i < parser.getResponses().size(); i++) {
			
			ResponseItem ri = parser.getResponses().get(i);
			System.out.println (StringDecoder.decode("") + ri.getName());
			System.out.println (StringDecoder.decode("") + ri.getDetail());
			System.out.println (StringDecoder.decode(""));
		}
	}

}
