package com.velronia.syncrify.client.plugin.sqlserver;

import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.plugin.GenericPluginRestoreDlg;

import javax.swing.JFrame;

import unnamed.StringDecoder;

/**
 * Dialog for displaying SQL Server information for selection/restoration. Please
 * see super class for more information
 * 
 */
public class SQLServerRestoreDlg extends GenericPluginRestoreDlg {

   /**
    * Creates a dialog with a parent frame
    * 
    * @param owner
    */
   public SQLServerRestoreDlg(JFrame owner) {
      super(owner);
   }

   /**
    * Specifies the border title
    * 
    */
   protected String getBorderTitle() {
      return Messages.getInstance().getString(StringDecoder.xorDecode("")) + StringDecoder.xorDecode("");
   }

}
