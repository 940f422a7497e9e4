/*
 * Shows a logo image as a wizard step and posts a help message each time the step is entered.
 * Leaving is never refused, and Back is reported as disabled.
 */
package com.velronia.xeams.popxeams.panel.panel;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.contract.MessageListener;

import java.awt.BorderLayout;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import unnamed.StringDecoder;

public class WelcomePanel extends WizardPanel {
		private JLabel lblLogo;
		private BorderLayout borderLayout1 = new BorderLayout();
		private MessageListener view;
		
		void jbInit() throws Exception {
	        this.setLayout(borderLayout1);
			lblLogo.setText("");
			this.add(lblLogo, StringDecoder.decode("") ); //$NON-NLS-1$
			try {
				// The image is looked up through the system class loader. Any exception while
				// locating or loading it is logged with code 30000 instead of propagating, so the
				// panel still appears without the logo.
				lblLogo.setIcon( new ImageIcon (
						ClassLoader.getSystemResource(StringDecoder.decode(""))));  //$NON-NLS-1$
			} catch ( Exception ex ) {
				int code = 30000;
				LoggingFW.log ( code,  this,
						StringDecoder.decode("") );  //$NON-NLS-1$
			}
		}
		
		public WelcomePanel(MessageListener view) {
			lblLogo = new JLabel();
			try {
				this.view = view;
				jbInit();
			} catch ( Exception ex ) {
				ex.printStackTrace();
			}
		}
	
	//---------------------------------------------------
	// Implementation of WizardStep
	//---------------------------------------------------
	public boolean entering(boolean fwd) { 
		view.helpMessage(StringDecoder.decode("")); //$NON-NLS-1$
		return true; 
	}
	/**
	 * Turns off Back, which WizardPanel enables by default, while Next keeps the inherited enabled
	 * state.
	 */
	public boolean enableBack() { return false; } 
	public boolean leaving(boolean fwd)  { return true; }
}
