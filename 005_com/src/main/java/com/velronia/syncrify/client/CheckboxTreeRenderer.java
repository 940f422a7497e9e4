/*
 * Draws file tree nodes with check-state icons, status colours and strikethrough, and draws any
 * other tree value with a profile icon. The icons are shared statics, loaded once from disk or the
 * class path by the first renderer constructed. Each call starts from the default renderer's state
 * and then resets colour, icon and font, because Swing reuses one renderer component for every
 * row.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.io.File;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import unnamed.StringDecoder;

public class CheckboxTreeRenderer extends DefaultTreeCellRenderer {
	private static final long serialVersionUID = 1L;

	/**
	 * Dark green used for nodes whose file type is 3.
	 */
	private static Color missingOnClient = new Color (0, 128, 0);
	static private ImageIcon folderUncheckedIcon = null;
	static private ImageIcon folderCheckedIcon = null;
	static private ImageIcon fileCheckedIcon = null;
	static private ImageIcon fileUncheckedIcon = null;
	static private ImageIcon folderPartiallyCheckedIcon = null;
	static private ImageIcon filePartiallyCheckedIcon = null;
	static private ImageIcon pluginCheckedIcon = null;
	static private ImageIcon pluginUncheckedIcon = null;
	static private ImageIcon pluginPartiallyCheckedIcon = null;
	static private ImageIcon profileIcon = null;
	/**
	 * Plain version of the first font seen; it is restored for rows that are not struck through,
	 * so a strikethrough from an earlier row does not carry over.
	 */
	static private Font originalFont = null;

	public CheckboxTreeRenderer() {
		// Loading runs only while folderUncheckedIcon is still null. An exception stops the
		// sequence and is logged, and the icon that failed and every later one stay null.
		if (folderUncheckedIcon == null) {
			try{
				folderUncheckedIcon = new ImageIcon (loadImage(StringDecoder.xorDecode("")));
				folderCheckedIcon = new ImageIcon (loadImage(StringDecoder.xorDecode("")));
				fileCheckedIcon = new ImageIcon (loadImage(StringDecoder.xorDecode("")));
				fileUncheckedIcon = new ImageIcon (loadImage(StringDecoder.xorDecode("")));
				folderPartiallyCheckedIcon = new ImageIcon (loadImage(StringDecoder.xorDecode("")));
				filePartiallyCheckedIcon = new ImageIcon (loadImage(StringDecoder.xorDecode("")));
				pluginCheckedIcon = new ImageIcon (loadImage(StringDecoder.xorDecode("")));
				pluginUncheckedIcon = new ImageIcon (loadImage(StringDecoder.xorDecode("")));
				pluginPartiallyCheckedIcon = new ImageIcon (loadImage(StringDecoder.xorDecode("")));
				profileIcon = new ImageIcon (loadImage(StringDecoder.xorDecode("")));
			}catch(Exception e){
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}
	}

	/**
	 * Configures the renderer based on the passed in components.
	 */
	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean sel, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, sel, expanded,
				leaf, row, hasFocus);

		// Selected or focused rows get white text; the status colours below apply only to
		// unselected, unfocused rows.
		if (!hasFocus && !sel) {
			setForeground(Color.black);
		} else {
			setForeground(Color.white);
		}

		if(originalFont == null) {
			originalFont = getFont().deriveFont(Font.PLAIN);
		}

		if(value instanceof FileTreeNode){
			FileTreeNode node = null;
			// Object types 0, 1 and 2 pick the file, folder and plugin icons. Inclusion type 1
			// picks unchecked, 2 partially checked and any other value checked. An object type
			// outside 0 to 2 keeps the icon the default renderer set.
			if ((node = ((FileTreeNode) value)).getObjectType() == 0) {

				if (node.getInclusionType() == 1) {
					setIcon(fileUncheckedIcon);
				} else if (node.getInclusionType() == 2) {
					setIcon(filePartiallyCheckedIcon);
				} else {
					setIcon(fileCheckedIcon);
				}
			} else if (node.getObjectType() == 1) {
				if (node.getInclusionType() == 1) {
					setIcon(folderUncheckedIcon);
				} else if (node.getInclusionType() == 2) {
					setIcon(folderPartiallyCheckedIcon);
				} else {
					setIcon(folderCheckedIcon);
				}
			} else if (node.getObjectType() == 2) {
				if (node.getInclusionType() == 1) {
					setIcon(pluginUncheckedIcon);
				} else if (node.getInclusionType() == 2) {
					setIcon(pluginPartiallyCheckedIcon);
				} else {
					setIcon(pluginCheckedIcon);
				}
			}

			// If foreground is not already set to white
			if (!hasFocus && !sel) {
				// File type 4 gives red, 3 dark green and 2 blue; any other type stays black.
				if (node.getFileType() == 4) {
					setForeground(Color.red);
				} else if (node.getFileType() == 3) {
					setForeground(missingOnClient);
				}
				if (node.getFileType() == 2) {
					setForeground(Color.blue);
				}
			}
			// Flagged nodes are drawn struck through
                                if( node.isFlagSet( 1 )){
                                        Hashtable map = new Hashtable ();
                                        map.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
                                        // Rows with flag 1 set get a strikethrough added to the
                                        // current font through a text attribute map.
                                        setFont(getFont().deriveFont(map));
                                }else{
                                        setFont( originalFont );
                                }

			return this;
		}else{
			// Any value that is not a FileTreeNode gets the profile icon and the plain font.
			setIcon( profileIcon );
			setFont( originalFont );
			return this;
		}

	}

	/**
	 * Prefers a file at that path on disk and falls back to a class-path resource. A failure
	 * converting the path to a URL is swallowed and also leads to the fallback. Returns null when
	 * neither source has the file.
	 */
	private URL loadImage(String fileName){
		URL url = null;

		if(new File (fileName).exists()){
			try{
				return 	 (url = new File (fileName).toURI().toURL());
			}catch(Throwable t){
			}
		}
		if (url == null){
			url = getClass().getClassLoader().getResource(fileName);
		}
		return url;
	}

}
