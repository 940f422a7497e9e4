/*
 * Tree cell renderer that shows each node with the icon cached under one fixed key. The
 * constructor parses the given string as a URL and caches that image in IconCache. Each render
 * lets DefaultTreeCellRenderer set the text and colours, then swaps in the cached icon, or logs at
 * level 40000 when the icon is absent.
 */
package com.velronia.wefmanager.client;

import com.velronia.commons.util.logging.LoggingFW;
import java.awt.Component;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class IconTreeCellRenderer extends DefaultTreeCellRenderer {
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // The superclass call has to come first because it sets the default icon, which setIcon
        // below overrides.
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        ImageIcon leafIcon = IconCache.getInstance().getIcon(unnamed.b.g(""));
        if(leafIcon == null){
        	LoggingFW.log(40000, this, unnamed.b.g(""));
        }else{
            setIcon(leafIcon);
        }
        return this;
    }

    public IconTreeCellRenderer(String leafIcon){ loadIcon(leafIcon); }
    
    /**
     * Both failure branches only log the message. A bad URL leaves nothing in the cache, so each
     * later render logs instead of setting an icon.
     */
    private void loadIcon(String leafIcon){
    	try{
	        URL url= new URL (leafIcon);
	        IconCache.getInstance().cacheIcon(url);
    	}catch(MalformedURLException e){
    		LoggingFW.log(40000, this, e.getMessage());
    	}catch(Exception e){
    		LoggingFW.log(40000, this, e.getMessage());
    	}
    }
}
