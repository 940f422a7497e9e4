/*
 * A wizard step that shows read-only help text in a scrollable JEditorPane. The text is reloaded
 * from a system class-path resource each time the step is entered. The listener constructor calls
 * the no-arg constructor for the layout, then stores view, which entering uses.
 */
package com.velronia.xeams.popxeams.panel.panel;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.contract.MessageListener;

import java.awt.BorderLayout;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

import unnamed.StringDecoder;

public class HelpPanel extends WizardPanel
{
	private MessageListener view;
	JScrollPane jScrollPane1;
	BorderLayout borderLayout1 = new BorderLayout();
	JEditorPane txtMain;

	void jbInit() throws Exception
	{
		this.setLayout(borderLayout1);
		txtMain.setEditable(false);
		txtMain.setText("");
		this.add(jScrollPane1, StringDecoder.k(""));
		jScrollPane1.getViewport().add(txtMain, null);
		txtMain.setContentType("");
	}

	/**
	 * @see WizardPanel#leaving(boolean)
	 */
	@Override
	public boolean leaving(boolean isNext) {
		return true;
	}

	public HelpPanel() 
	{
		jScrollPane1 = new JScrollPane();
		txtMain = new JEditorPane();
		try
		{
			jbInit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	public HelpPanel(MessageListener listener) {
		this();
		view = listener;
	}

	/**
	 * @see WizardPanel#entering(boolean)
	 */
	@Override
	public boolean entering(boolean isNext) 
	{
		view.helpMessage("");

		loadMessage();
		return true;
	}
	/**
	 * Loads the help text shown on this panel from a system resource.
	 */
	private void loadMessage()
	{
		// If the resource is missing, the pane keeps whatever it showed before. If reading fails,
		// the IOException message is logged at level 40000 and the step still opens.
		InputStream inStm = ClassLoader.getSystemResourceAsStream(StringDecoder.k(""));
		try
		{
			if(inStm == null)
			{
				return;
			}
			// JEditorPane.read replaces the pane's whole content with the resource text.
			txtMain.read(inStm, null);
		}
		catch(IOException ex)
		{
			LoggingFW.log( 40000, this, ex.getMessage());
		}
	}
}
