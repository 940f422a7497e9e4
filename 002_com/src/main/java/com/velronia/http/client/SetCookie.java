package com.velronia.http.client;

import com.velronia.commons.util.logging.LoggingFW;
import java.util.BitSet;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import unnamed.StringDecoder;

/**
 * Parsed form of a cookie header: a name, a value and optional attributes.
 * parse() builds an array of SetCookie objects from a header value that may hold several cookies.
 */
public class SetCookie extends KeyValuePair {
	// control characters and other characters that are unsafe in attribute values
    @SuppressWarnings("unused")
	private static final BitSet unsafeChars = new BitSet(128);
    private KeyValuePair[] attributes = null;
    private static final String emptyString = "";

    // separator characters, and the printable ASCII characters that are not separators
    private static final BitSet separators = new BitSet(128);
    private static final BitSet tokenChars = new BitSet(128); 
    static {
    	separators.set('(');	separators.set(')');	separators.set('<');	separators.set('>');
    	separators.set('@');	separators.set(',');	separators.set(';');	separators.set(':');
    	separators.set('\\');	separators.set('\"');	separators.set('/');	separators.set('[');
    	separators.set(']');	separators.set('?');	separators.set('=');	separators.set('{');
    	separators.set('}');	separators.set(' ');	separators.set('\t');
        for (int i = 32; i < 127; i++) tokenChars.set(i);
        tokenChars.xor(separators);

        for (int i = 0; i < 32; i++) unsafeChars.set(i);
        unsafeChars.set(' ');	unsafeChars.set('<');	unsafeChars.set('>');	unsafeChars.set('"');
        unsafeChars.set('{');	unsafeChars.set('}');	unsafeChars.set('|');	unsafeChars.set('\\');
        unsafeChars.set('^');	unsafeChars.set('~');	unsafeChars.set('[');	unsafeChars.set(']');
        unsafeChars.set('`');	unsafeChars.set((char) 127);
    }
    /** Returns true if the string holds an odd number of double quotes */
    private static final boolean hasUnclosedQuote(String s) {
        boolean q = false; int i = -1;
        for (; (i = s.indexOf('\"', i+1)) != -1; q = !q);
        return q;
    }

    /**
     * Parse a complete header value that contains an arbitrary number of cookies. 
     * An array of SetCookie instances are returned. 
     * @param value the unparsed header value. 
     */ 
    public static final SetCookie[] parse(String value) throws HeaderParseException {
    	LoggingFW.log(10000, emptyString, StringDecoder.decode(""));
        if (value == null) return null;
        Vector v = new Vector();
        for (StringTokenizer st = new StringTokenizer(value.trim(),StringDecoder.decode("")); st.countTokens() > 0; ) { 
            String cv = st.nextToken();
            try { 
                while (hasUnclosedQuote(cv)) cv = cv + StringDecoder.decode("") + st.nextToken();
            } catch (NoSuchElementException e) { throw new HeaderParseException(StringDecoder.decode("")); } 
            // join the next token when the current one ends with one of the known suffixes
            try { String lcv;
                if (st.hasMoreTokens() && (
                    (lcv = cv.toLowerCase()).endsWith(StringDecoder.decode("")) || lcv.endsWith(StringDecoder.decode("")) || lcv.endsWith(StringDecoder.decode("")) ||
                    lcv.endsWith(StringDecoder.decode("")) || lcv.endsWith(StringDecoder.decode("")) || lcv.endsWith(StringDecoder.decode("")) ||
                    lcv.endsWith(StringDecoder.decode("")) || lcv.endsWith(StringDecoder.decode("")) || lcv.endsWith(StringDecoder.decode("")) ||
                    lcv.endsWith(StringDecoder.decode("")) || lcv.endsWith(StringDecoder.decode("")) || lcv.endsWith(StringDecoder.decode("")) ||
                    lcv.endsWith(StringDecoder.decode("")) || lcv.endsWith(StringDecoder.decode("")))) {
                    cv = cv + StringDecoder.decode("") + st.nextToken();
                }
            } catch (NoSuchElementException e) { throw new HeaderParseException(StringDecoder.decode("")); }
            String line = cv.trim();
            if (!line.endsWith(StringDecoder.decode(""))) line = line + StringDecoder.decode("");
            char[] car = line.toCharArray(); 
            int start = 0; boolean quoted = false;
            SetCookie cook = new SetCookie(); Vector av = new Vector();
            for (int i = 0; i < car.length; i++) { 
            	if (car[i] == ';' && !quoted) {
                	KeyValuePair attr = parseNameValue(car, start, i);
                	if (attr == null) throw new HeaderParseException(StringDecoder.decode("") + cv);
                	if (start == 0) { cook.setName(attr.getName()); cook.setValue(attr.getValue()); }
                	else av.addElement(attr);
                	start = i+1; 
                } else if (car[i]=='"' && (!quoted || i<=0 || car[i-1] != '\\')) quoted=(!quoted);
            }
            if (av.size() > 0) { 
                KeyValuePair[] kvp = new KeyValuePair[av.size()];
                av.copyInto(kvp); cook.setAttributes(kvp); av.removeAllElements();
            } v.addElement(cook);
        } SetCookie[] pp = new SetCookie[v.size()]; v.copyInto(pp); return pp;
    }

    public SetCookie(String name, String value) { this(name, value, null); }
    protected void setAttributes(KeyValuePair[] pp) { attributes = pp; }
    /**
     * Retrieve an attribute by its name. The check for matching names is not case sensitive.
     * @param attributeName the attribute to retrieve
     * @return the attribute, or null
     */
    public KeyValuePair getAttribute(String attributeName) {
        if (attributeName == null) throw new NullPointerException(StringDecoder.decode(""));
        KeyValuePair kv = null; KeyValuePair[] pp;
        if ((pp = getAttributes()) == null) return null;
        for (int i=0; i<pp.length; i++) 
            if (pp[i].getName().equalsIgnoreCase(attributeName)) { kv = pp[i]; break; }
        return kv;
    }
    public SetCookie(String name, String value, KeyValuePair[] attrs) { super(name, value); setAttributes(attrs); }
    public KeyValuePair[] getAttributes() { return attributes; }
    public SetCookie() { this(null,null,null); }
    /** Parses one name-value pair, or a bare name, from the given range of characters */
    private static final KeyValuePair parseNameValue(char[] car, int from, int to) {
    	LoggingFW.log(10000, emptyString, StringDecoder.decode(""));
        String f = new String(car, from, to-from).trim(); String rest = null; int ix = -1;
        if ((ix = f.indexOf(StringDecoder.decode(""))) >= 0) { 
            if (ix+1 < f.length()) {
                rest = f.substring(ix+1).trim(); 
                if (rest.startsWith("") && rest.endsWith("")) rest = rest.substring(1, rest.length()-1);
            } f = f.substring(0,ix).trim();
        }
        return new KeyValuePair(f, rest);
    }
}
