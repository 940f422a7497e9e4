/*
 * Serves as the abstract base for Swing wizard steps. It supplies Back and Next titles and enables
 * both buttons by default, leaving entering and leaving to subclasses, whose boolean results
 * decide whether a step may be entered or left.
 */
package com.velronia.xeams.popxeams.panel.panel;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.contract.WizardStep;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

import unnamed.StringDecoder;

public abstract class WizardPanel extends JPanel implements WizardStep {
    public String backTitle() {	return "Back";	} //$NON-NLS-1$
    public boolean enableNext() { return true; }
    public boolean enableBack() { return true; }
    public String nextTitle() {	return "Next"; } //$NON-NLS-1$
    public abstract boolean leaving(boolean fwd);
    public abstract boolean entering(boolean fwd);
	
    /**
     * Sets a button's icon from a system class path resource. If locating or loading the image
     * throws, the resource name is logged with code 30000 and the button's icon is left unchanged.
     */
    private void assignIcon (AbstractButton button, String externalName) {
    	try {
    		button.setIcon( new ImageIcon (
    				ClassLoader.getSystemResource(externalName)));
    	} catch ( Exception ex ) {
            LoggingFW.log ( 30000, this, 
            	new StringBuilder(StringDecoder.decode("")) //$NON-NLS-1$
            		.append(externalName).append(StringDecoder.decode("")). toString() ); //$NON-NLS-1$
    	}
    }
}
