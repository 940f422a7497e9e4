/*
 * Process-wide icon store. cacheIcon loads an ImageIcon from a URL once and keys it by a trimmed
 * path, and getIcon looks icons up by that key. getInstance creates the single instance lazily on
 * its first call. The map is a Hashtable, so each get and put is synchronized.
 */
package com.velronia.wefmanager.client;

import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.ImageIcon;

// This class will store icons in a hashtable and can fetch them...
public class IconCache{    
    private Map<String, ImageIcon> icons = new Hashtable<String, ImageIcon>  ();
    
    private static IconCache ic = null;
    
    public static IconCache getInstance(){
        if(ic == null) ic = new IconCache();
        return ic;
    }
    
    private IconCache(){}
    
    /**
     * A null URL is ignored. The path is cut to start at the first match of the marker string, but
     * only when that match lies past position 0. An entry already cached under the key is not
     * replaced.
     */
    public void cacheIcon(URL url){
        if (url == null) return;
        int index;
        String location = url.getPath();
        if ( (index = location.indexOf(unnamed.b.g(""))) > 0)
        	location = location.substring(index);
        if(icons.get(location) == null){
            ImageIcon ii = new ImageIcon (url);
            icons.put (location, ii);
        }
    }
    
    /**
     * Returns null for a null location or for a key that was never cached. The prefix string is
     * prepended when the location lacks it, so callers may pass either form.
     */
    public ImageIcon getIcon(String location) {
        if(location == null) return null;
        if(!location.startsWith("")) location = "" + location;
        return icons.get(location);
    }
}
