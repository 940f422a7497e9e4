/*
 * Parses delimited attribute entries into ImapAttribute objects and prints them for a run of
 * built-in samples. main passes each decoded sample to parseEntries, which groups raw tokens into
 * complete entries and hands each one to parseEntry. parseEntry splits one entry into type, value
 * and description, calling stripDelimiters to remove surrounding marks. The instance holds no
 * fields, so its parsing methods can be called repeatedly and in any order on one object.
 */
package com.velronia.commons.util.net.imap.server;

import com.velronia.commons.util.TokenHolder;
import unnamed.StringDecoder;

import java.util.ArrayList;

public class ImapEntryDemo {

    /**
     * Runs ten passes with the same steps. Each pass decodes one sample, parses it and echoes the
     * raw input, then prints the name, description, type and value of every attribute with a
     * separator line after each.
     */
    public static void main(String[] args) {
        ImapEntryDemo demo = new ImapEntryDemo();
        String entries = StringDecoder.decode("");
        // parseEntries always returns an array, never null. An input that yields no complete entry
        // gives an empty array, and the loop below then prints nothing for it.
        ImapAttribute[] attributes = demo.parseEntries(entries);
        System.out.println(StringDecoder.decode("")+entries );
        for(int i=0; i<attributes.length; i++) {
            ImapAttribute imapAttribute = attributes[i];
            System.out.println(StringDecoder.decode("")+imapAttribute.getName());
            System.out.println(StringDecoder.decode("")+imapAttribute.getDescription());
            System.out.println(StringDecoder.decode("")+imapAttribute.getType());
            System.out.println(StringDecoder.decode("")+imapAttribute.getValue());
            System.out.println(StringDecoder.decode(""));
        }
        // Separates one pass from the next. The blocks that follow repeat the same steps on
        // different sample input.
        System.out.println(StringDecoder.decode(""));
        // Reusing entries and attributes across passes works because each pass overwrites both
        // before reading them.
        entries = StringDecoder.decode("");
        attributes = demo.parseEntries(entries);
        System.out.println(StringDecoder.decode("")+entries );
        for(int i=0; i<attributes.length; i++) {
            ImapAttribute imapAttribute = attributes[i];
            System.out.println(StringDecoder.decode("")+imapAttribute.getName());
            System.out.println(StringDecoder.decode("")+imapAttribute.getDescription());
            System.out.println(StringDecoder.decode("")+imapAttribute.getType());
            System.out.println(StringDecoder.decode("")+imapAttribute.getValue());
            System.out.println(StringDecoder.decode(""));
        }
        System.out.println(StringDecoder.decode(""));
        entries = StringDecoder.decode("");
        attributes = demo.parseEntries(entries);
        System.out.println(StringDecoder.decode("")+entries );
        for(int i=0; i<attributes.length; i++) {
            ImapAttribute imapAttribute = attributes[i];
            System.out.println(StringDecoder.decode("")+imapAttribute.getName());
            System.out.println(StringDecoder.decode("")+imapAttribute.getDescription());
            System.out.println(StringDecoder.decode("")+imapAttribute.getType());
            System.out.println(StringDecoder.decode("")+imapAttribute.getValue());
            System.out.println(StringDecoder.decode(""));
        }
        System.out.println(StringDecoder.decode(""));
        entries = StringDecoder.decode("");
        attributes = demo.parseEntries(entries);
        System.out.println(StringDecoder.decode("")+entries );
        for(int i=0; i<attributes.length; i++) {
            ImapAttribute imapAttribute = attributes[i];
            System.out.println(StringDecoder.decode("")+imapAttribute.getName());
            System.out.println(StringDecoder.decode("")+imapAttribute.getDescription());
            System.out.println(StringDecoder.decode("")+imapAttribute.getType());
            System.out.println(StringDecoder.decode("")+imapAttribute.getValue());
            System.out.println(StringDecoder.decode(""));
        }
        System.out.println(StringDecoder.decode(""));
        entries = StringDecoder.decode("");
        attributes = demo.parseEntries(entries);
        System.out.println(StringDecoder.decode("")+entries );
        for(int i=0; i<attributes.length; i++) {
            ImapAttribute imapAttribute = attributes[i];
            System.out.println(StringDecoder.decode("")+imapAttribute.getName());
            System.out.println(StringDecoder.decode("")+imapAttribute.getDescription());
            System.out.println(StringDecoder.decode("")+imapAttribute.getType());
            System.out.println(StringDecoder.decode("")+imapAttribute.getValue());
            System.out.println(StringDecoder.decode(""));
        }
        System.out.println(StringDecoder.decode(""));
        entries = StringDecoder.decode("");
        attributes = demo.parseEntries(entries);
        System.out.println(StringDecoder.decode("")+entries );
        for(int i=0; i<attributes.length; i++) {
            ImapAttribute imapAttribute = attributes[i];
            System.out.println(StringDecoder.decode("")+imapAttribute.getName());
            System.out.println(StringDecoder.decode("")+imapAttribute.getDescription());
            System.out.println(StringDecoder.decode("")+imapAttribute.getType());
            System.out.println(StringDecoder.decode("")+imapAttribute.getValue());
            System.out.println(StringDecoder.decode(""));
        }
        System.out.println(StringDecoder.decode(""));
        entries = StringDecoder.decode("");
        attributes = demo.parseEntries(entries);
        System.out.println(StringDecoder.decode("")+entries );
        for(int i=0; i<attributes.length; i++) {
            ImapAttribute imapAttribute = attributes[i];
            System.out.println(StringDecoder.decode("")+imapAttribute.getName());
            System.out.println(StringDecoder.decode("")+imapAttribute.getDescription());
            System.out.println(StringDecoder.decode("")+imapAttribute.getType());
            System.out.println(StringDecoder.decode("")+imapAttribute.getValue());
            System.out.println(StringDecoder.decode(""));
        }
        System.out.println(StringDecoder.decode(""));
        entries = StringDecoder.decode("");
        attributes = demo.parseEntries(entries);
        System.out.println(StringDecoder.decode("")+entries );
        for(int i=0; i<attributes.length; i++) {
            ImapAttribute imapAttribute = attributes[i];
            System.out.println(StringDecoder.decode("")+imapAttribute.getName());
            System.out.println(StringDecoder.decode("")+imapAttribute.getDescription());
            System.out.println(StringDecoder.decode("")+imapAttribute.getType());
            System.out.println(StringDecoder.decode("")+imapAttribute.getValue());
            System.out.println(StringDecoder.decode(""));
        }
        System.out.println(StringDecoder.decode(""));
        entries = StringDecoder.decode("");
        attributes = demo.parseEntries(entries);
        System.out.println(StringDecoder.decode("")+entries );
        for(int i=0; i<attributes.length; i++) {
            ImapAttribute imapAttribute = attributes[i];
            System.out.println(StringDecoder.decode("")+imapAttribute.getName());
            System.out.println(StringDecoder.decode("")+imapAttribute.getDescription());
            System.out.println(StringDecoder.decode("")+imapAttribute.getType());
            System.out.println(StringDecoder.decode("")+imapAttribute.getValue());
            System.out.println(StringDecoder.decode(""));
        }
        System.out.println(StringDecoder.decode(""));
        entries = StringDecoder.decode("");
        attributes = demo.parseEntries(entries);
        System.out.println(StringDecoder.decode("")+entries );
        for(int i=0; i<attributes.length; i++) {
            ImapAttribute imapAttribute = attributes[i];
            System.out.println(StringDecoder.decode("")+imapAttribute.getName());
            System.out.println(StringDecoder.decode("")+imapAttribute.getDescription());
            System.out.println(StringDecoder.decode("")+imapAttribute.getType());
            System.out.println(StringDecoder.decode("")+imapAttribute.getValue());
            System.out.println(StringDecoder.decode(""));
        }
        System.out.println(StringDecoder.decode(""));
        // The last of the ten passes, followed by a final separator line.
        entries = StringDecoder.decode("");
        attributes = demo.parseEntries(entries);
        System.out.println(StringDecoder.decode("")+entries );
        for(int i=0; i<attributes.length; i++) {
            ImapAttribute imapAttribute = attributes[i];
            System.out.println(StringDecoder.decode("")+imapAttribute.getName());
            System.out.println(StringDecoder.decode("")+imapAttribute.getDescription());
            System.out.println(StringDecoder.decode("")+imapAttribute.getType());
            System.out.println(StringDecoder.decode("")+imapAttribute.getValue());
            System.out.println(StringDecoder.decode(""));
        }
        System.out.println(StringDecoder.decode(""));
    }

    /**
     * Builds one attribute from a single entry. If splitting the entry gives only one token, the
     * whole entry becomes the name and type, value and description stay unset. Otherwise the last
     * token supplies the value, and the earlier tokens, rejoined, hold the description words
     * followed by the type word. The name is always the untouched entry.
     */
    private ImapAttribute parseEntry(String entry) {
        ImapAttribute attribute = new ImapAttribute();
        TokenHolder list;
        // ext collects every token except the last one, rejoined, so that it can be split again on
        // spaces below.
        String name, value, ext = "";

        // The TokenHolder is kept in list so its tokens can be read back by index without
        // splitting a second time.
        if((list = new TokenHolder(entry, StringDecoder.decode(""))).countTokens()==1) {
            attribute.setName(entry);
            return attribute;
        }
        // Index countTokens()-1 is the final token. With two tokens, token 1 becomes the value and
        // token 0 alone forms ext.
        value = list.getToken(list.countTokens()-1);
        // The decoded separator goes between tokens but not before the first one, so ext has no
        // leading separator.
        for(int i=0; i<list.countTokens()-1; i++) {
            if(i==0) {
                ext += list.getToken(i);
            } else {
                ext += StringDecoder.decode("")+list.getToken(i);
            }
        }
        // Splitting on spaces makes the last word of ext the type and all earlier words the
        // description. For ext "a b c" the type is "c" and the description is "a b".
        list = new TokenHolder(ext, " ");
        // Only the first space-separated word of the value is kept, so for value "x y" the stored
        // value is "x".
        TokenHolder valueList = new TokenHolder(value, " ");
        value = valueList.getToken(0);
        name = list.getToken(list.countTokens()-1);
        // Each strip call removes at most one character from each end, so chained calls can remove
        // one mark of each kind from either end.
        value = stripDelimiters(value, StringDecoder.decode(""));
        name = stripDelimiters(name, StringDecoder.decode(""));
        name = stripDelimiters(name, StringDecoder.decode(""));
        name = stripDelimiters(name, "");
        value = stripDelimiters(value, StringDecoder.decode(""));
        value = stripDelimiters(value, "");
        // Type and value are stored before the variable name is reused below to build the
        // description.
        attribute.setType(name);
        attribute.setValue(value);        
        // name is cleared and rebuilt from every word except the last, each one prefixed with a
        // space. The result therefore starts with a space, which the trimming in the strip calls
        // removes.
        name = "";
        for(int i=0; i<list.countTokens()-1; i++) {
            name += " "+list.getToken(i);
        }
        name = stripDelimiters(name, StringDecoder.decode(""));
        name = stripDelimiters(name, StringDecoder.decode(""));
        name = stripDelimiters(name, "");
        attribute.setDescription(name.trim());
        attribute.setName(entry);
        return attribute;
    }

    /**
     * Trims value, then removes its first character if it starts with delimiter and its last
     * character if it ends with it. For example, with delimiter "\"" the value "  \"abc\" "
     * becomes "abc", and a lone "\"" becomes empty. A null value throws NullPointerException.
     */
    public String stripDelimiters(String value, String delimiter) {

        value = value.trim();
        if(value.startsWith(delimiter)) {
            value = value.substring(1);
        }
        if(value.endsWith(delimiter)) {
            value = value.substring(0, value.length()-1);
        }
        return value;
    }

    /**
     * Splits the input into raw tokens and regroups them into entries. Tokens without the marker
     * checked below are appended to a pending buffer, and the next token that contains the marker
     * closes the entry, prefixed by that buffer. Each grouped entry is parsed by parseEntry into
     * the returned array in input order. Tokens after the last marker-bearing token are never
     * emitted. A null input throws NullPointerException.
     */
    public ImapAttribute[] parseEntries(String str) {
       
        // replaceAll treats its first argument as a regular expression, so characters with regex
        // meaning in the decoded pattern act as operators rather than literal text.
        if(str.indexOf(StringDecoder.decode(""))!=-1) {
            str = str.replaceAll(StringDecoder.decode(""),"");
        }

        ArrayList<String> list = new ArrayList<String>();
        TokenHolder attributes = new TokenHolder(str, "");
        String current = "";
        // foundAON records whether any marker-free token is waiting in current, which decides
        // whether the closing token is prefixed.
        boolean foundAON = false;
        for(int i=0; i<attributes.countTokens(); i++) {
            String nv = attributes.getToken(i);
            // For example, tokens "p" and "q" followed by a token containing the marker yield one
            // entry, "pq" joined to that token. A marker token with nothing pending becomes an
            // entry by itself.
            if(nv.indexOf(StringDecoder.decode(""))==-1) {
                foundAON = true;
                current += nv;
            } else {
                if(foundAON) {
                    list.add(current+""+nv);
                } else {
                    list.add(nv);
                }
                // Reset after every emitted entry so buffered text never carries over into the
                // next one.
                current = "";
                foundAON = false;
            }
        }
        // The array is sized from the grouped list, so it has exactly one slot per entry and none
        // left null.
        ImapAttribute []array = new ImapAttribute[list.size()];
        for(int i=0; i<list.size(); i++) {
            ImapAttribute imapAttribute = parseEntry(list.get(i).toString());
            array[i] = imapAttribute;
        }
        return array;
    }
}
