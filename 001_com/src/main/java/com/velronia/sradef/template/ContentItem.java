/*
 * Holds one content entry read from a pipe-delimited line (name, key, description, path and url),
 * with a title that is set separately. The key is the entry's identity: toString returns it, and
 * equals compares another object's string form to it. getDisplayName picks the first non-blank
 * value of title, description and key, and may then reformat it with FileUtil.toDisplayName.
 */
package com.velronia.sradef.template;

import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;

public class ContentItem {

	private String path = "";

    private String title = "";

    private String name = "";

    public static final String IMAGE = "Image";
    public static final String TEXT = "Text";
    public static final String ANCHOR = "Anchor";

    private String key = "";

    private String description = "";

    /**
     * Compares the other object's toString with key, so an item equals another item with the same
     * key, and also a plain String holding that key.
     */
    public boolean equals(Object o) {
        return o.toString().equals(key);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    private String url;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Splits on '|' and needs at least two tokens; with fewer it logs and returns false before
     * touching any field. Tokens fill name, key, description, path and url in that order, so
     * "logo|img01|Company logo|/a|/u" gives name "logo" and key "img01".
     */
    public boolean parseLine(String line) {
        TokenHolder parser = new TokenHolder(line, '|', true);
        if (parser.getTokenCount() < 2) {
            LoggingFW.log(40000,
                this, unnamed.StringDecoder.decode(
                    ""));
            return false;
        }
        name = parser.getToken(0);
        key = parser.getToken(1);
        description = parser.getToken(2);
        path = parser.getToken(3);
        url = parser.getToken(4);
        return true;
    }

    public String toString() {
        return key;
    }

    public String getTitle() {
        return (title);
    }

    public String getUrl() {
        return (url);
    }

    public String getPath() {
        return (path);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDecodedKey() {
        return FileUtil.decode(key);
    }

    public String getName() {
        return (name);
    }

    public String getDisplayName() {
        // First check the title, if that's empty then get the description
        // and if that's also empty then take the key
        String displayName = getTitle();
        // Blank means null or whitespace only, so a title of "  " falls through to the
        // description.
        if (getTitle() == null || getTitle().trim().length() == 0) {
            displayName = getDescription();
        }
        
        if (displayName == null || displayName.trim().length() == 0) {
            displayName = getKey();
        }
        
        // The two prefix strings are checked against the lower-cased name; a name starting with
        // either is returned as chosen, and only other names are reformatted.
        if (
            !displayName.toLowerCase().startsWith(
                unnamed.StringDecoder.decode("")) 
            && !displayName.toLowerCase().startsWith(
                    unnamed.StringDecoder.decode(""))
                ) {
            displayName = FileUtil.toDisplayName(displayName, true);
        }
        
        return displayName;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDescription() {
        return description;
    }

    public ContentItem() {
    }
}
