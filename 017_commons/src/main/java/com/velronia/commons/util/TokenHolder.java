package com.velronia.commons.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Splits a string once, at construction, and exposes the tokens as a Collection backed by one
 * list, so the Collection methods change the tokens directly. Each constructor keeps the input in
 * original and a delimiter string used when tokens are joined back together.
 */
public class TokenHolder implements Collection<String> {
    
    /**
     * Prints how sample inputs are split by the different constructors.
     */
    public static void main(final String[] args) {

        String buff = "SyncrifyClient -allowMonitoring \"C:\\Program Files\\SyncrifyClient\\Run.exe\" lastParam";
        TokenHolder tokens = new TokenHolder(buff, " ", '"', false);
        for (int i = 0; i < tokens.getTokenCount(); i++) { 
            System.out.println("Token " + i + " = " + tokens.getTokenAt(i)+ " [Length: " + tokens.getTokenAt(i).length() + "]");
        }
        if(System.currentTimeMillis() > 111) {
            return;
        }

        buff = "OK|1272839795186|3|10|624|1|0| |0";
        tokens = new TokenHolder(buff,"|");
        System.out.println("4: [" + tokens.getTokenAt(4) + "]");
        System.out.println("5: [" + tokens.getTokenAt(5) + "]");
        System.out.println("6: [" + tokens.getTokenAt(6) + "]");
        System.out.println("7: [" + tokens.getTokenAt(7) + "]");
        System.out.println("8: [" + tokens.getTokenAt(8) + "]");
        System.out.println("9: [" + tokens.getTokenAt(9) + "]");
        System.out.println("----------------------------------");
        buff = "OK|1272839795186|3|10|624|1|0||0";
        tokens = new TokenHolder(buff,"|");
        System.out.println("4: [" + tokens.getTokenAt(4) + "]");
        System.out.println("5: [" + tokens.getTokenAt(5) + "]");
        System.out.println("6: [" + tokens.getTokenAt(6) + "]");
        System.out.println("7: [" + tokens.getTokenAt(7) + "]");
        System.out.println("8: [" + tokens.getTokenAt(8) + "]");
        System.out.println("9: [" + tokens.getTokenAt(9) + "]");

        String input = "397||^^||$$NULL_VALUE$$||^^||Welcome to banduk2 - HOME||^^||||^^||||^^||-1||^^||home||^^||banduk2||^^||" + 
        "2009-05-07 16:18:59.406||^^||2009-05-07 16:18:59.406||^^||0||^^||$$NULL_VALUE$$||^^||";
        tokens = new TokenHolder(input, "||^^||", true);
        for(int i = 0; i < tokens.getTokenCount(); i++) {
            System.out.println("Token " + i + " = " + tokens.getTokenAt(i)+ " [Length: " + tokens.getTokenAt(i).length() + "]");
        }

        System.out.println("------------------------------");
        input = "Hello|World||||Norvel|";
        tokens = new TokenHolder(input, "|", true);
        for(int i = 0; i < tokens.getTokenCount(); i++) {
            System.out.println("Token " + i + " = " + tokens.getTokenAt(i)+ " [Length: " + tokens.getTokenAt(i).length() + "]");
        }
        System.out.println("Token 6 = " + tokens.getTokenAt(6)+ " [Length: " + tokens.getTokenAt(6).length() + "]");
        System.out.println("------------------------------");
        String buffer = "Hello|World||Norvel";
        TokenHolder tk = new TokenHolder(buffer,'|', true);
        System.out.println("Total token: " + tk.getTokenCount());
        System.out.println("1 = " + tk.getTokenAt(0));
        System.out.println("2 = " + tk.getTokenAt(1));
        System.out.println("3 = " + tk.getTokenAt(2));
        System.out.println("4 = " + tk.getTokenAt(3));
        if(tk.getTokenCount() > 0)
            return;
        buffer = "asdf LIST \"\" \"%\"";
        buffer = TGlob.replaceStr(buffer, "\"\"" ,"\" \"");
        tk = new TokenHolder(buffer," ", '"', false);
        System.out.println("1 = " + tk.getTokenAt(0));
        System.out.println("2 = " + tk.getTokenAt(1));
        System.out.println("3 = " + tk.getTokenAt(2));
        System.out.println("4 = " + tk.getTokenAt(3));

        if(System.currentTimeMillis() > 0)
            return;

        tk = new TokenHolder("(FLAGS (\\Deleted \\Seen \\Answered))"," ()\\".toCharArray());
        System.out.println("1 = " + tk.getTokenAt(0));
        System.out.println("2 = " + tk.getTokenAt(1));
        System.out.println("3 = " + tk.getTokenAt(2));
        System.out.println("4 = " + tk.getTokenAt(3));
        System.out.println("10 = " + tk.getTokenAt(10));
        System.out.println(tk.getRemainingDataAfter(0));

        tk = new TokenHolder("8lxv SELECT \"INBOX/Sub Folder1/Sub Folder2\""," ", '"', false);
        System.out.println("1 = " + tk.getTokenAt(0));
        System.out.println("2 = " + tk.getTokenAt(1));
        System.out.println("3 = " + tk.getTokenAt(2));
        System.out.println("4 = " + tk.getTokenAt(3));
        System.out.println("10 = " + tk.getTokenAt(10));
        System.out.println(tk.getRemainingDataAfter(0));

        // The same input as above, with the quotes kept in the tokens this time.
        tk = new TokenHolder("8lxv SELECT \"INBOX/Sub Folder1/Sub Folder2\""," ", '"', true);
        System.out.println("1 = " + tk.getTokenAt(0));
        System.out.println("2 = " + tk.getTokenAt(1));
        System.out.println("3 = " + tk.getTokenAt(2));
        System.out.println("4 = " + tk.getTokenAt(3));
        System.out.println("10 = " + tk.getTokenAt(10));
        System.out.println(tk.getRemainingDataAfter(0));

        tk = new TokenHolder("A042 STATUS \"Inbox/Sub Folder1/Sub Folder 2\" (UIDNEXT MESSAGES UIDNEXT UIDVALIDITY UNSEEN)"," ", '"', false);
        System.out.println("1 = " + tk.getTokenAt(0));
        System.out.println("2 = " + tk.getTokenAt(1));
        System.out.println("3 = " + tk.getTokenAt(2));
        System.out.println("4 = " + tk.getTokenAt(3));
        System.out.println("10 = " + tk.getTokenAt(10));
        System.out.println(tk.getRemainingDataAfter(0));


        tk = new TokenHolder("fi4b LIST \"\" \"INBOX*\""," ", '"', false);
        System.out.println("1 = " + tk.getTokenAt(0));
        System.out.println("2 = " + tk.getTokenAt(1));
        System.out.println("3 = " + tk.getTokenAt(2));
        System.out.println("4 = " + tk.getTokenAt(3));
        System.out.println("10 = " + tk.getTokenAt(10));
        System.out.println(tk.getRemainingDataAfter(0));
    } 

    
    List<String> tokens;
    String delimiter;
    String original;

    /**
     * Splits on one character. Runs of the delimiter give empty tokens only when
     * includeEmptyTokens is set, so "a||b|" gives a, b, "" without them and a, "", b, "" with
     * them. A null or empty input gives no tokens.
     */
    public TokenHolder(final String input, final char token, final boolean includeEmptyTokens) {
        tokens = new ArrayList<String>(20);
        delimiter = new StringBuilder().append(token).toString();
        original = input;
        
        if (input == null || input.length() == 0) {
            return;
        }
        
        StringBuffer oneToken = new StringBuffer(64);
        char[] inputChars = input.toCharArray();
        
        for (int i = 0; i < inputChars.length; i++) {
            
            if (inputChars[i] == token) {
                if (oneToken.length() > 0 || includeEmptyTokens) {
                    tokens.add(oneToken.toString());
                    oneToken.setLength(0);
                }
                
            } else {
                oneToken.append(inputChars[i]);
            }
        }
        
        // Added unconditionally, so input ending in the delimiter always yields a trailing empty
        // token.
        tokens.add(oneToken.toString());
    }

    /**
     * Splits on any of the given delimiter characters; the first one is kept as the delimiter
     * used when joining tokens back together.
     */
    public TokenHolder(final String input, final char[] tokenList) {
        tokens = new ArrayList<String>(20);
        // An empty tokenList throws here, since one character is read from it.
        delimiter = new String(tokenList,0,1);
        original = input;
        
        if (input == null || input.length() == 0) {
            return;
        }
        
        String delimiters = new String(tokenList);
        StringBuffer oneToken = new StringBuffer(64);
        char[] inputChars = input.toCharArray();
        
        for (int i = 0; i < inputChars.length; i++) {
            if (delimiters.indexOf(inputChars[i]) >= 0) {
                // Empty tokens are never kept, not even at the end: "(FLAGS (\Deleted \Seen
                // \Answered))" with " ()\" gives FLAGS, Deleted, Seen, Answered.
                if (oneToken.length() > 0) {
                    tokens.add(oneToken.toString());
                    oneToken.setLength(0);
                }
                
            } else {
                oneToken.append(inputChars[i]);
            }
        }
        
        if (oneToken.length() > 0) {
            tokens.add(oneToken.toString());
        }
    }

    public TokenHolder(final String input, final String token) {
        this(input, token, false);
    }

    /**
     * Splits on the whole delimiter string, matched literally. Adjacent delimiters give an empty
     * token but a trailing one does not: "a..b." with "." gives a, "", b. A null or empty input
     * gives no tokens.
     */
    public TokenHolder(final String input, final String delimiter, final boolean includeEmptyTokens) {
        tokens = new ArrayList<String>(20);
        this.delimiter = delimiter;
        original = input;
        if (input == null) {
            return;
        }
        
        final int length = input.length();
        int lastPos = 0;
        
        while (true) {
            // Stopping here when the last delimiter ends the input is why no trailing empty token
            // appears.
            if (lastPos >= length) {
                break;
            }
            
            // The delimiter must be non-empty: indexOf of an empty string returns lastPos, so
            // lastPos would never advance.
            int onePos = input.indexOf(delimiter, lastPos);
            
            if (onePos < 0) {
                tokens.add(input.substring(lastPos));
                break;
            }
            
            tokens.add(input.substring(lastPos, onePos));
            lastPos = onePos + delimiter.length();
        }
    }
    
    
    /**
     * @param data text to split; nested quoted strings are not supported
     * @param delimiter
     * @param quoteChar delimiters between two quote characters are ignored; '\0' disables quoting
     * @param includeQuote whether the quote characters are kept in the tokens
     */
    public TokenHolder(final String data, final String delimiter, final char quoteChar, final boolean includeQuote) {
        // data and delimiter are read before any check, so both must be non-null and the delimiter
        // non-empty.
        int totalLength = data.length();
        int delimLength = delimiter.length();
        // dIndex counts the delimiter characters matched so far; cToken holds them until the match
        // completes or fails.
        int dIndex = 0, i=0;
        tokens = new ArrayList<String>(20);
        this.delimiter = delimiter;
        original = data;
        // Never changed, so empty tokens between delimiters are always dropped and only the final
        // token may be empty: "one  two three " with " " gives one, two, three, "".
        boolean ignoreEmptyData = true;
        StringBuffer cData = new StringBuffer(64);
        StringBuffer cToken = new StringBuffer(64);
        boolean stateQuote = false;
        
        for (i = 0; i < totalLength; i++) {
            // toggle the quoted state on every quote character
            if (quoteChar != 0 && data.charAt(i) == quoteChar) {
                // An unmatched quote leaves every later delimiter ignored, so the rest of the
                // input becomes one token.
                stateQuote = !stateQuote;
                if(!includeQuote) {
                    // The quote is skipped before the delimiter test, so it never reaches a token.
                    continue;
                }
            }
            
            if (!stateQuote && data.charAt(i) == delimiter.charAt(dIndex)) {
                // if it reached end of delimiter then
                if (dIndex == delimLength - 1) {
                    /* This is the token */
                    if(ignoreEmptyData) {
                        if (cData.length() > 0) {   // empty data gets ignored
                            tokens.add(cData.toString());
                        }
                    } else {
                        tokens.add(cData.toString());
                    }
                    cData.setLength(0); // Clear for next run
                    cToken.setLength(0);
                    dIndex = 0;
                    
                } else {
                    /* Collect the token in cToken buffer. */
                    cToken.append(data.charAt(i));
                    dIndex++;
                }
            }

            /* The current char did not match anything */
            else {
                /* Add the left over cToken data to main cData buffer */
                if (cToken.length() > 0) {
                    // A failed partial match is real data and goes back in ahead of the current
                    // character: with "||^^||", the text "a||b" stays one token.
                    cData.append(cToken);
                    cToken.setLength(0);    // Clear for next run
                }
                dIndex = 0;

                /* Keep collecting into the CData */
                cData.append(data.charAt(i));
            }
        }

        /* Write the final cData into the tokens array list; this may be an empty entry */
        tokens.add(cData.toString());
    }
    
    
    @Override
    public boolean add(String e) {
        return tokens.add(e);
    }

    @Override
    public boolean addAll(Collection<? extends String> c) {
        return tokens.addAll(c);
    }

    @Override
    public void clear() {
        tokens.clear();
    }

    @Override
    public boolean contains(final Object o) {
        // Uses each stored token's equals, so a null argument never matches and every stored token
        // must be non-null.
        for(int i=0;i<tokens.size();i++) {
            if(tokens.get(i).equals(o)) return true;
        }
        
        return false;
    }

    @Override
    public boolean containsAll(final Collection<?> c) {
        return tokens.containsAll(c);
    }

    public String[] getAsStringArray() {
        return getAsStringArray(false);
    }
    
    public String[] getAsStringArray(final boolean trim) {
        if(trim) {
            // Goes through getTokenAt, so null entries come out as empty strings; the token text
            // itself is not changed.
            final String[] answer = new String[tokens.size()];
            
            for(int i=0; i< tokens.size(); i++) {
               answer[i] = getTokenAt(i);
            }
            
            return answer;
        }
        
        // For an empty holder ArrayList.toArray fills this one-slot array with null and returns
        // it, so the result is {null}, not a zero-length array.
        final String[] answer = new String[1];
        return tokens.toArray(answer);
    }
    
    /**
     * Returns the tokens, leaving out null and blank values.
     */
    public String[] getAsStringArrayWithoutEmptyValues() {
        // Filtering out nulls also covers the {null} array returned for an empty holder.
        final String[] candidate = getAsStringArray();
        
        final List<String> result = new ArrayList<String>();
        for(final String string: candidate) {
            if(string != null && !string.trim().isEmpty()) {
                result.add(string);
            }
        }
        
        final String[] answer = new String[0];
        return result.toArray(answer);
    }
    
    /**
     * Returns the last given number of tokens joined by the delimiter. If the number covers
     * all tokens, the original input is returned.
     * 
     * @param number how many tokens to be returned
     * @return
     */
    public String getLastTokensCombined(final int number) {
        // A negative number gives an empty string, and for a null input the original null comes
        // back. Joining uses the delimiter, so quotes and dropped empty tokens are not restored.
        final int total = getTokenCount();
        
        // If request number is >= total, return the whole input
        if(number >= total) return original;
        
        final StringBuffer buffer = new StringBuffer();
        // starting position is obtained by counting back from the end
        final int startIndex = total - number;
        // For "a.b.c.d" and 2, total is 4 and joining starts at index 2, giving "c.d".
        for(int i=startIndex; i<total; i++) {
            // Add the delimiter back between tokens
            if (i > startIndex) { buffer.append(delimiter); }
            buffer.append(getTokenAt(i));
        }
        
        return buffer.toString();
    }
    
    
    
    /**
     * Retrieve all tokens after the specified index, joined by the delimiter
     * @param index
     * @return
     */
    public String getRemainingDataAfter(final int index) {
        final StringBuffer answer = new StringBuffer(1024);
        final int totalTokens = getTokenCount();
        
        // An index of -1 returns every token, and one at or past the last token gives "". Only the
        // stored delimiter joins: "(FLAGS (\Deleted \Seen \Answered))" split on " ()\" gives
        // "Deleted Seen Answered" after index 0.
        for (int i = index+1; i < totalTokens; i++) {
            // no delimiter after the last token
            if(i == totalTokens-1) {                
                answer.append(getTokenAt(i));
            } else {
                answer.append(getTokenAt(i)).append(delimiter);
            }
        }
        
        return answer.toString();
    }
    
    /**
     * Never returns null. An index past the end returns "" before the list is touched; a negative
     * index throws inside get and is caught below.
     */
    public String getTokenAt(final int index) {
        if (index >= tokens.size()) {
            // a zero length string instead of null avoids null checks in callers
            return "";
        }
        
        try {
            // Constructors never store null; it can come in through the Collection methods,
            // setTokenAt or the list from getTokenList.
            if (tokens.get(index) == null) {
                return "";
            }           
            return tokens.get(index);
            
        } catch (IndexOutOfBoundsException ex) {
            return "";
        } 
    }
    
    /**
     * Similar to above, but returns the provided value if the token is null or an empty string.
     */
    public String getTokenAt(final int index, final String defaultValue) {
        final String candidate = getTokenAt(index);
        
        if(candidate == null || candidate.length() == 0) {
            return defaultValue;            
        } else {
            return candidate;
        }
    }
    
    /**
     * Similar to above method, get the string value for the token at desired position and convert it into int
     * primitive.
     */
    public int getTokenAtAsInt(final int index, final int defaultValue) {
        // The default is passed as text, so a missing or empty token is replaced by the default's
        // own text before conversion.
        final String candidate = getTokenAt(index, defaultValue+"");
        return TGlob.strToInt(candidate, defaultValue);
    }
    
    /**
     * Similar to above method, get the string value for the token at desired position and convert it into long
     * primitive.
     */
    public long getTokenAtAsLong(final int index, final int defaultValue) {
        // The default is an int, widened to long for the conversion.
        final String candidate = getTokenAt(index, defaultValue+"");
        return TGlob.strToLong(candidate, defaultValue);
    }
    
    public int getTokenCount() {
        return tokens.size();
    }
    
    /*
     * Returns the backing list itself, so changes to it affect this holder. Make a copy if it needs changing.
     */
    public List<String> getTokenList() {
        return tokens;
    }
    
    public String[] getTokensAsStringArray() {
        final int totalTokens = getTokenCount();
        // Same result as getAsStringArray(true): one entry per token, null entries as "", and a
        // zero-length array when there are no tokens.
        final String[] answer = new String[totalTokens];
        
        for (int i = 0; i < totalTokens; i++) {
            answer[i] = getTokenAt(i);
        }
        
        return answer;
    }
    
    @Override
    public boolean isEmpty() {
        if(tokens == null || tokens.size()==0) {
            return true;
        }
        return false;
    }

    @Override
    public Iterator<String> iterator() {
        // The list's own iterator, so removing through it changes this holder.
        return tokens.iterator();
    }

    public void printToStdout() {
        for (int i = 0; i < getTokenCount(); i++) {
            System.out.println("Index " + i + " [" + getTokenAt(i) + "]");
        }
    }
    
    @Override
    public boolean remove(final Object o) {
        return tokens.remove(o);
    }

    @Override
    public boolean removeAll(final Collection<?> c) {
        return tokens.removeAll(c);
    }

    @Override
    public boolean retainAll(final Collection<?> c) {
        return tokens.retainAll(c);
    }
    
    public void setTokenAt(final String tValue, final int index) {
        // Out-of-range indexes are ignored: past the end returns here and a negative index is
        // caught below. The value comes first, the index second.
        if (index >= tokens.size()) {
            return;
        }
        
        try {
            tokens.set(index, tValue);
        } catch (IndexOutOfBoundsException ex) {
            
        }
    }
    
    @Override
    public int size() {
        return getTokenCount();
    }
    
    @Override
    public Object[] toArray() {
        return tokens.toArray();
    }

    @Override
    public <T> T[] toArray(final T[] a) {
        return tokens.toArray(a);
    }


    // ---- the names part 004's callers use for the members above (they called this class DelimitedList) ----

    public String get(final int index) {
        return getTokenAt(index);
    }

    public String getToken(final int index) {
        return getTokenAt(index);
    }

    public String getToken(final int index, final String defaultValue) {
        return getTokenAt(index, defaultValue);
    }

    public String getString(final int index) {
        return getTokenAt(index);
    }

    public String getItem(final int index) {
        return getTokenAt(index);
    }

    public String getField(final int index) {
        return getTokenAt(index);
    }

    public String getOr(final int index, final String defaultValue) {
        return getTokenAt(index, defaultValue);
    }

    public int getInt(final int index, final int defaultValue) {
        return getTokenAtAsInt(index, defaultValue);
    }

    public long getLong(final int index, final long defaultValue) {
        try {
            return Long.parseLong(getTokenAt(index).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public int getCount() {
        return getTokenCount();
    }

    public int count() {
        return getTokenCount();
    }

    public int countTokens() {
        return getTokenCount();
    }

    public String rest(final int index) {
        return getRemainingDataAfter(index);
    }

    public List<String> toList() {
        return getTokenList();
    }

    public String[] getTokens() {
        return getTokensAsStringArray();
    }

    public String[] getValues(final boolean trim) {
        return getAsStringArray(trim);
    }

    public String[] toArray(final boolean trim) {
        return getAsStringArray(trim);
    }
}
