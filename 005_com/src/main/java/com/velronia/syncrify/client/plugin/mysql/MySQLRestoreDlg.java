/*
 * Specializes GenericPluginRestoreDlg for the MySQL plugin by overriding only the border title,
 * built from a localized message plus a suffix.
 */
package com.velronia.syncrify.client.plugin.mysql;

import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.plugin.GenericPluginRestoreDlg;

import javax.swing.JFrame;

import unnamed.StringDecoder;

public class MySQLRestoreDlg extends GenericPluginRestoreDlg {
		
	@Override
	protected String getBorderTitle() {
		return Messages.getInstance().getString(StringDecoder.xorDecode("")) + StringDecoder.xorDecode("");
	}

	public MySQLRestoreDlg(JFrame parent) {
		super(parent);
	}
}
