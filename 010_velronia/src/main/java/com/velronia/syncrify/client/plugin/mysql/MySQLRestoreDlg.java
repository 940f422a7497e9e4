/*
 * Restore dialog for the MySQL plugin that keeps all of GenericPluginRestoreDlg's behaviour and
 * only supplies its localized border title.
 */
package com.velronia.syncrify.client.plugin.mysql;

import com.velronia.syncrify.client.Localizer;
import com.velronia.syncrify.client.plugin.GenericPluginRestoreDlg;

import javax.swing.JFrame;

public class MySQLRestoreDlg extends GenericPluginRestoreDlg {

	public MySQLRestoreDlg(final JFrame owner) {
		super(owner);
	}
	
	@Override
	protected String getBorderTitle() {
		return Localizer.getInstance().getMessage(unnamed.G.L("")) + unnamed.G.L("");
	}
	
}
