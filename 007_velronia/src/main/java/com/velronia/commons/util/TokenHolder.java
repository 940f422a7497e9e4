package com.velronia.commons.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Given a string (raw data), it seperates the data into a token using a given delimiter(s).
 */ 
public class TokenHolder {
	 
	/**
	 * Parsed tokens
	 */
	List<String> tokens = null;
	
	/**
	 * Separator put back between tokens by getRemainingDataAfter. Each constructor sets it
	 * differently.
	 */
	String delimiter = null;
 
	/**
	 * Constructor to separate the given data based on the delimieter set provided.
	 * For example:
	 * tokenList would be &#32\"' : into array of (White Space, Double Quote, Single Quote)
	 */
	public TokenHolder(final String data, final char[] tokenList) {
		tokens = new ArrayList<String>(20);
		// Only the first character of tokenList is kept for rejoining. tokenList must hold at
		// least one character, or this line throws.
		delimiter = new String(tokenList,0,1);

		if (data == null || data.length() == 0) return; 
		
		String delimiters = new String(tokenList);

		StringBuffer oneToken = new StringBuffer(64);

		char[] dataChars = data.toCharArray();
		
		for (int i = 0; i < dataChars.length; i++) {
			// Runs of delimiters yield no empty tokens. For example, "(FLAGS (\Deleted" split on
			// space, '(' and '\' gives FLAGS and Deleted.
			if (delimiters.indexOf(dataChars[i]) >= 0) {
				if (oneToken.length() > 0) {
					tokens.add(oneToken.toString());
					oneToken.setLength(0);
				}
			} else {
				oneToken.append(dataChars[i]);
			}
		}
		// Text after the last delimiter is not added as a token
	}

	/**
	 * Data has to be separated sequentially by colon, period, semi-colon etc.
	 * The second parameter is the seperator to be used. The third parameter indicates sequential
	 * empty string to be treated as a single token or not.
	 */
	public TokenHolder(final String data, final char seperator, final boolean markNull) {
		tokens = new ArrayList<String>(20);
		delimiter = seperator+"";

		if (data == null || data.length() == 0) return; 
		
		StringBuffer oneToken = new StringBuffer(64);

		char[] dataChars = data.toCharArray();  
		for (int i = 0; i < dataChars.length; i++) {
			if (dataChars[i] == seperator) {
				// With markNull, every separator ends a token, so "Hello|World||Jordan" gives four
				// tokens with the third empty. Without markNull, that empty token is dropped.
				if (oneToken.length() > 0 || markNull) {
					tokens.add(oneToken.toString());
					oneToken.setLength(0);
				}
			} else {
				oneToken.append(dataChars[i]);
			}
		}
		
		// Add last token
		tokens.add(oneToken.toString());
	}

	/**
	 *
	 * @param data String
	 * @param delimiter String
	 */
	public TokenHolder(final String data, final String delimiter) {
        tokens = new ArrayList<String>(20);

        if (data == null) return;

        this.delimiter = delimiter;
        // StringTokenizer treats each character of delimiter as a separate separator and never
        // returns empty tokens.
        StringTokenizer st = new StringTokenizer(data, delimiter);
        while (st.hasMoreTokens()) tokens.add(st.nextToken());
    }
	
	/**
	 * This constructor expects that tokens are seperated by a known string pattern.
	 */
	public TokenHolder(final String data, final String iDelimiter, final boolean markNull) {
		tokens = new ArrayList<String>(20);
		delimiter = iDelimiter;

		if (data == null) return;
		
		final int dataLength = data.length();
		int offsetPos = 0;
		int pos = -1;
		
		// A trailing delimiter ends the loop at dataLength, so no empty last token is added. Empty
		// tokens between two delimiters are kept.
		while(offsetPos < dataLength) {
			// iDelimiter must be non-empty. An empty one matches at offsetPos every time, so
			// offsetPos never advances.
			pos = data.indexOf(iDelimiter,offsetPos);
			if (pos >= 0) {
				tokens.add(data.substring(offsetPos,pos));
				offsetPos = pos + iDelimiter.length();
			} else {
				tokens.add(data.substring(offsetPos));
				break;
			}
		}
	}
	
	/**
	 * Splits the data at the given delimiter string. Delimiters between two quote characters are not
	 * treated as delimiters. Empty tokens are skipped, except for the last one. If <i>includeQuote</i>
	 * is false, quote characters are left out of the tokens.
	 */
    public TokenHolder(final String data, final String iDelimiter, final char quoteChar, final boolean includeQuote) {
    	// data must be non-null and iDelimiter non-empty, since its charAt(0) is read for the
    	// first character.
    	final int dataLength = data.length();
    	final int delmiterLength = iDelimiter.length();

        tokens = new ArrayList<String>(20);
        delimiter = iDelimiter;

        final boolean ignoreEmptyData = true;

        StringBuffer consumedData = new StringBuffer(64);				// Actual data put here
        StringBuffer consumedToken = new StringBuffer(64);				// (Possibly) token is put here i.e.", "

        int delmiterIndex = 0;
		char ch;
        boolean state = false; 											// !State = not in quoted section, State = in quoted section.
        
        for (int i = 0; i < dataLength; i++) {
        	ch = data.charAt(i);
        	
        	// A quoteChar of 0 turns quoting off. Each quote flips state, so delimiters inside a
        	// quoted run stay part of the token.
        	if (quoteChar != 0 && ch == quoteChar) {
        		// Update the state
        		state = !state;
        		
        		if (!includeQuote) continue;	// would not include " in the data 
        	}

        	// Delimiter characters are matched one at a time. A partial match is held in
        	// consumedToken until it completes or fails.
        	if (!state && ch == iDelimiter.charAt(delmiterIndex)) {
        		if (delmiterIndex == delmiterLength-1) {
        			// This means entire delimter has been encountered.
        			// Once token has been encountered, copy data to array but don't add token
        			if (ignoreEmptyData) {
        				// Consecutive delimiters, or an empty quoted pair when includeQuote is
        				// false, add nothing here. For example, fi4b LIST "" "INBOX*" gives fi4b,
        				// LIST and INBOX*.
        				if (consumedData.length() > 0) tokens.add(consumedData.toString());
        			} else { 
        				tokens.add(consumedData.toString());
        			}
        			consumedData.setLength(0);	// Zap entire content
        			consumedToken.setLength(0);
        			
        			// reset delimiter
        			delmiterIndex = 0;
        		} else {
                    consumedToken.append(data.charAt(i));
                    ++delmiterIndex;        			
        		}
     		} else {
     			// That's part of data  
    			// A partially matched delimiter belongs to the data, move it there
    			if (consumedToken.length() > 0) {
    				consumedData.append(consumedToken);
    				consumedToken.setLength(0);
    			}
    			delmiterIndex = 0;
    			consumedData.append(data.charAt(i));
    		}
        }
        // The last token is always added, even when empty. For example, "a " split on " " gives
        // "a" and "".
        tokens.add(consumedData.toString());
    }
	
	/**
	 * Once data is intialized, tokens get separated. If you need to access all data after the given token index
	 * data, this method can come in handy.
	 * @param tokenIndex After which all data is needed
	 * @return String
	 */
	public String getRemainingDataAfter(final int tokenIndex) {
		StringBuffer answer = new StringBuffer(1024);
		
		int totalTokens = getTokenCount();
		// Rejoins the tokens after tokenIndex using delimiter. With tokens a, b, c and "|", index
		// 0 gives "b|c" and index -1 gives all three. Empty tokens dropped while parsing are not
		// restored.
		for (int i = tokenIndex+1; i < totalTokens; i++) {
			if (i == totalTokens-1) {
				answer.append(getTokenAt(i));
			} else {
				answer.append(getTokenAt(i)).append(delimiter);
			}
		}
 
		return answer.toString();
	}
	
	/**
	 * Returns the value of token at the given index. If the index is invalid or the token is 
	 * null, an empty string is returned.
	 * @param <var>iIndex</var>     index
	 * @return String
	 * @see #getTokenAt(int, String) 
	 */
	public String getTokenAt(final int iIndex) {
		// Negative indices pass this check and are caught below as IndexOutOfBoundsException.
		if (iIndex >= tokens.size()) return "";
		try {
			if (tokens.get(iIndex) == null) return "";
			return tokens.get(iIndex);
		} catch (IndexOutOfBoundsException ex) {
			return "";
		}
	} // getTokenAt

	/**
	 * Returns the value of token at the given index. If the index is invalid or the token is 
	 * null or empty, given <i>nullDefaultValue</i> is returned.
	 * @param <var>iIndex</var>     index
	 * @param <var>nullDefaultValue</var>    default value incase token is null
	 * @return String
	 * @see #getTokenAt(int) 
	 */
	public String getTokenAt(final int iIndex, final String nullDefaultValue) {
		String value = getTokenAt(iIndex);
		// Empty tokens also yield nullDefaultValue, because getTokenAt never returns null.
		if (value == null || value.length() == 0) return nullDefaultValue;
		return value;		
	} // getTokenAt

	 /**
	 * Returns the total number of tokens
	 * @return	int
	 */
	public int getTokenCount() {return tokens.size();}
	
	/**
	 * Convenient to get direct access to the list
	 * @return List
	 */
	public List<String> getTokenList() {return tokens;}
	
	/**
	 * For adhoc testing.
	 */
	public static void main(String args[]){
		String data = "397||^^||$$NULL_VALUE$$||^^||Welcome to demosite - HOME||^^||||^^||||^^||-1||^^||home||^^||demosite||^^||2009-05-07 16:18:59.406||^^||2009-05-07 16:18:59.406||^^||0||^^||$$NULL_VALUE$$||^^||";
		// The trailing "||^^||" adds no empty last token. The empty fields in between are kept.
		TokenHolder tokens = new TokenHolder(data,"||^^||",true);
		for (int i = 0; i < tokens.getTokenCount(); i++) {
			System.out.println("Token "+i+" = "+tokens.getTokenAt(i)+" [Length: "+tokens.getTokenAt(i).length()+"]");
		}

		System.out.println("------------------------------");
		data = "Hello|World||||Jordan|";
		tokens = new TokenHolder(data,"|",true);
		for (int i = 0; i < tokens.getTokenCount(); i++) {
			System.out.println("Token "+i+" = "+tokens.getTokenAt(i)+" [Length: "+tokens.getTokenAt(i).length()+"]");
		}
		// Six tokens are parsed (indices 0 to 5), so index 6 returns an empty string.
		System.out.println("Token 6 = "+tokens.getTokenAt(6)+" [Length: "+tokens.getTokenAt(6).length()+"]");
		
		System.out.println("------------------------------");
		String buffer = "Hello|World||Jordan";
		TokenHolder tk = new TokenHolder(buffer,'|',true);

		System.out.println("Total token: "+tk.getTokenCount());

		System.out.println("1 = "+tk.getTokenAt(0));
		System.out.println("2 = "+tk.getTokenAt(1));
		System.out.println("3 = "+tk.getTokenAt(2));
		System.out.println("4 = "+tk.getTokenAt(3));
		
		if(tk.getTokenCount() > 0) return; 
		
		buffer = "asdf LIST \"\" \"%\"";
		buffer = TGlob.replaceStr(buffer, "\"\"", "\" \"");
		tk = new TokenHolder(buffer," ",'\"',false);

		System.out.println("1 = "+tk.getTokenAt(0));
		System.out.println("2 = "+tk.getTokenAt(1));
		System.out.println("3 = "+tk.getTokenAt(2));
		System.out.println("4 = "+tk.getTokenAt(3));
		
		if (tk != null) return;
				
		tk = new TokenHolder("(FLAGS (\\Deleted \\Seen \\Answered))",new char[]{' ','(',')','\\'});

		System.out.println("1 = "+tk.getTokenAt(0));
		System.out.println("2 = "+tk.getTokenAt(1));
		System.out.println("3 = "+tk.getTokenAt(2));
		System.out.println("4 = "+tk.getTokenAt(3));
		System.out.println("10 = "+tk.getTokenAt(10));
		
		System.out.println(tk.getRemainingDataAfter(0));
				
		tk = new TokenHolder("8lxv SELECT \"INBOX/Sub Folder1/Sub Folder2\"", " ",'\"',false);

		System.out.println("1 = "+tk.getTokenAt(0));
		System.out.println("2 = "+tk.getTokenAt(1));
		System.out.println("3 = "+tk.getTokenAt(2));
		System.out.println("4 = "+tk.getTokenAt(3));
		System.out.println("10 = "+tk.getTokenAt(10));
		
		System.out.println(tk.getRemainingDataAfter(0));

				
		tk = new TokenHolder("8lxv SELECT \"INBOX/Sub Folder1/Sub Folder2\"", " ",'\"',true);

		System.out.println("1 = "+tk.getTokenAt(0));
		System.out.println("2 = "+tk.getTokenAt(1));
		System.out.println("3 = "+tk.getTokenAt(2));
		System.out.println("4 = "+tk.getTokenAt(3));
		System.out.println("10 = "+tk.getTokenAt(10));
		
		System.out.println(tk.getRemainingDataAfter(0));

			
		tk = new TokenHolder("A042 STATUS \"Inbox/Sub Folder1/Sub Folder 2\" (UIDNEXT MESSAGES UIDNEXT UIDVALIDITY UNSEEN)", " ",'\"',false);

		System.out.println("1 = "+tk.getTokenAt(0));
		System.out.println("2 = "+tk.getTokenAt(1));
		System.out.println("3 = "+tk.getTokenAt(2));
		System.out.println("4 = "+tk.getTokenAt(3));
		System.out.println("10 = "+tk.getTokenAt(10));
		
		System.out.println(tk.getRemainingDataAfter(0));

					
		tk = new TokenHolder("fi4b LIST \"\" \"INBOX*\"", " ",'\"',false);

		System.out.println("1 = "+tk.getTokenAt(0));
		System.out.println("2 = "+tk.getTokenAt(1));
		System.out.println("3 = "+tk.getTokenAt(2));
		System.out.println("4 = "+tk.getTokenAt(3));
		System.out.println("10 = "+tk.getTokenAt(10));
		
		System.out.println(tk.getRemainingDataAfter(0));
		
	} // main
 
} // TokenHolder
