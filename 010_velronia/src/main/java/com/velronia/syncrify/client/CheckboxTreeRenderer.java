/*
 * Draws each tree node as an icon plus a label whose color and strike-through show a node's state.
 * The constructor loads class-wide icons once, and loadImage resolves each one from disk first and
 * the class path second. getTreeCellRendererComponent chooses the icon from the node's object and
 * inclusion types. It chooses the text color from selection and file type, and the font from a
 * flag. Values that are not FileTreeNode get the profile icon and the plain font.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.io.File;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class CheckboxTreeRenderer extends DefaultTreeCellRenderer
{
    private static final long serialVersionUID = 1L;
    /**
     * These are static, so every renderer instance shares one loaded set; they stay null until the
     * first constructor call fills them.
     */
    private static ImageIcon folderUncheckedIcon = null, folderCheckedIcon = null, folderPartiallyCheckedIcon = null;
    private static ImageIcon fileCheckedIcon = null, fileUncheckedIcon = null, filePartiallyCheckedIcon = null;
    private static ImageIcon profileIcon = null;
    private static ImageIcon pluginCheckedIcon = null, pluginUncheckedIcon = null, pluginPartiallyCheckedIcon = null;
    
    private static Color missingOnClient = new Color(0, 128, 0);
    /**
     * This is captured once, in plain style, from the first cell rendered. One component paints
     * every row, so this font is needed to undo a strike-through left by an earlier row.
     */
    private static Font originalFont = null;
    
    // Prefers a file on disk, falls back to the class path
    private URL loadImage(String relativePath){
    	// A relative path resolves against the process working directory.
    	File file = new File(relativePath);
    	
    	if(file.exists()){
    		try{
    			return file.toURI().toURL();
    		}
    		catch(Throwable e){
    			
    		}
    	}
    	// Reached when no such file exists or its URL cannot be built; returns null if the
    	// resource is also absent.
    	return getClass().getClassLoader().getResource(relativePath);
    }
    
    public CheckboxTreeRenderer(){
        // Only the first icon is tested, so a later instance retries loading only if that first
        // assignment never completed.
        if ( folderUncheckedIcon == null){
            try{
                folderUncheckedIcon = new ImageIcon(loadImage(StringDecoder.code("")));
                folderCheckedIcon   = new ImageIcon(loadImage(StringDecoder.code("")));
                
                fileCheckedIcon     = new ImageIcon(loadImage(StringDecoder.code("")));
                fileUncheckedIcon   = new ImageIcon(loadImage(StringDecoder.code("")));
                
                folderPartiallyCheckedIcon = new ImageIcon(loadImage(StringDecoder.code("")));
                filePartiallyCheckedIcon   = new ImageIcon(loadImage(StringDecoder.code("")));
                
                pluginCheckedIcon   = new ImageIcon(loadImage(StringDecoder.code("")));
                pluginUncheckedIcon = new ImageIcon(loadImage(StringDecoder.code("")));
                pluginPartiallyCheckedIcon = new ImageIcon(loadImage(StringDecoder.code("")));
                
                profileIcon         = new ImageIcon(loadImage(StringDecoder.code("")));
            }
            catch(Exception e){
                // Any failure leaves the icons not yet assigned at null; it is logged and the
                // renderer is still built.
                LoggingFW.log(40000, this, e.getMessage(), e);
            }
        }
    }
    
    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        
        // Color is reset on every call because one component paints all rows: highlighted rows use
        // white, others start black and may be recolored below.
        if (!hasFocus && !sel){
        	setForeground(Color.black);
        }
        else{
        	setForeground(Color.white); // always showing the text in white even if the focus is lost
        }
        
        if(originalFont == null){
        	// save the original font to be generated from it
        	originalFont = this.getFont().deriveFont(Font.PLAIN);
        }
        
        if (value instanceof FileTreeNode){
            FileTreeNode aNode = (FileTreeNode)value;
            
            // object type: 0 = file, 1 = folder, 2 = plugin; inclusion type: 1 = unchecked, 2 = partially checked
            if(aNode.getObjectType() == 0){
            	
        		// Any inclusion value other than 1 or 2 gets the checked icon. An object type
        		// outside 0 to 2 keeps the icon the superclass chose.
        		if(aNode.getInclusionType() == 1){
        			setIcon(fileUncheckedIcon);
        		}
        		else if(aNode.getInclusionType() == 2){
        			setIcon(filePartiallyCheckedIcon);
        		}
        		else{
        			setIcon(fileCheckedIcon);
        		}
	        	
            }
            else if (aNode.getObjectType() == 1){

            	if(aNode.getInclusionType() == 1){
            		setIcon(folderUncheckedIcon);
            	}
            	else if(aNode.getInclusionType() == 2){
            		setIcon(folderPartiallyCheckedIcon);
            	}
            	else{
            		setIcon(folderCheckedIcon);
            	}
            }
            else if(aNode.getObjectType() == 2){
        		if(aNode.getInclusionType() == 1){
        			setIcon(pluginUncheckedIcon);
        		}
        		else if(aNode.getInclusionType() == 2){
        			setIcon(pluginPartiallyCheckedIcon);
        		}
        		else{
        			setIcon(pluginCheckedIcon);
        		}
	        	
            }

            // File-type colors apply only to unhighlighted rows, so highlighted text stays white.
            // Type 3 uses green (0,128,0); any type other than 2, 3 or 4 stays black.
            if(!hasFocus && !sel){
	            if(aNode.getFileType() == 4){
	            	setForeground(Color.red);
	            }
	            else if(aNode.getFileType() == 3){
	            	setForeground(missingOnClient);
	            }
	            else if(aNode.getFileType() == 2){
	            	setForeground(Color.blue);
	            }
            }
            
            // Flag 1 strikes the label through, derived from the current font so family and size
            // are kept.
            if(aNode.isFlagSet(1)){
            	Map<TextAttribute, Object> fontAttributes = new Hashtable<TextAttribute, Object>();
            	fontAttributes.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
            	this.setFont(this.getFont().deriveFont(fontAttributes));
            }
            else{
            	this.setFont(originalFont);
            }
        }
        else{
        	// The font is reset here too, or a struck-through font from the previous row would
        	// carry over.
        	setIcon(profileIcon);
        	setFont(originalFont);
        }

        return this;
    }
}
