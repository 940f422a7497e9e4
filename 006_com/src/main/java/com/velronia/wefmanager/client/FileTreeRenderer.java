/*
 * Tree cell renderer that caches an icon from the URL given to its constructor, then puts one
 * fixed-name icon from IconCache on every node. If the lookup fails, it logs the failure and keeps
 * the default icon.
 */
package com.velronia.wefmanager.client;

import com.velronia.commons.util.logging.LoggingFW;

import java.awt.Component;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import unnamed.StringDecoder;

//================================================================================================================
public class FileTreeRenderer extends DefaultTreeCellRenderer
{
  	//================================================================================================================
  	private void assignTreeNodeIcon(String data) 
  	{
		try 
  		{  	      
  			// The argument must be a full URL string; a malformed one is logged and the renderer
  			// is built without caching anything.
  			URL url = new URL(data);
  			IconCache.getInstance().cacheIcon(url);
		} 
  		catch (MalformedURLException e) 
  		{
  			LoggingFW.log(40000,this,e.getMessage());
		} 
  		catch (Exception e) 
  		{
  			LoggingFW.log(40000,this,e.getMessage());
  		}
  	}

  	// ================================================================================================================
  	public FileTreeRenderer(String icono)	{ assignTreeNodeIcon(icono); }

  	// ================================================================================================================
  	public Component getTreeCellRendererComponent (JTree jtree, Object obj, boolean flag, boolean flag1, boolean flag2, int i, boolean flag3)
  	{
  		// Called first so the default text, colours and icon are set before the icon is replaced.
  		super.getTreeCellRendererComponent(jtree, obj, flag, flag1, flag2, i, flag3);
     
  		// The same icon is used for every node, whatever its leaf, expanded or selected state.
  		ImageIcon oi=IconCache.getInstance().getIcon(StringDecoder.decode(""));
  		if (oi == null)
  			LoggingFW.log(40000,this,StringDecoder.decode(""));
  		else
  			setIcon(oi);
  		return this;
  	}
  	
  	// ================================================================================================================
} // End of FileTreeRenderer
