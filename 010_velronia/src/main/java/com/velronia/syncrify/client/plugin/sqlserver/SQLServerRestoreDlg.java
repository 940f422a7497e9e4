/*
 * Restore dialog for the SQL Server plugin, differing from the generic plugin restore dialog only
 * in its border title: a localized string plus a suffix.
 */
package com.velronia.syncrify.client.plugin.sqlserver;

import com.velronia.syncrify.client.Localizer;
import com.velronia.syncrify.client.plugin.GenericPluginRestoreDlg;

import javax.swing.JFrame;

import unnamed.StringDecoder;

public class SQLServerRestoreDlg extends GenericPluginRestoreDlg {

	public SQLServerRestoreDlg(JFrame owner) {
		super(owner);
	}

	@Override
	protected String getBorderTitle() {
		return Localizer.getInstance().getString(StringDecoder.decode("")) + StringDecoder.decode("");
	}

}
