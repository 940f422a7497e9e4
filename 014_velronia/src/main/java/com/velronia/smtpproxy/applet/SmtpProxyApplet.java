/*
 * An applet whose whole area is a ProxyPanel. When the applet container calls init, it installs a
 * BorderLayout and places the panel at the center.
 */
package com.velronia.smtpproxy.applet;

import com.velronia.smtpproxy.gui.ProxyPanel;

import java.applet.Applet;
import java.awt.BorderLayout;

public class SmtpProxyApplet extends Applet {

    BorderLayout borderLayout1;
    /**
     * When true, getParameter(key, def) reads system properties instead of applet parameters;
     * nothing here sets it.
     */
    private boolean useSystemProperties = false;

    ProxyPanel jPanel1 = new ProxyPanel();
    
    /**Construct the applet*/
    public SmtpProxyApplet() {
        // The layout is created here but applied only in init.
        borderLayout1 = new BorderLayout();
    }

    /**Get a parameter value*/
    public String getParameter(String key, String def) {
        // Returns def when the property or applet parameter is absent.
        return useSystemProperties ? System.getProperty(key, def) :
          (getParameter(key) != null ? getParameter(key) : def);
    }

    /**Get Applet information*/
    public String getAppletInfo() {
        return "Applet Information";
    }

    /**Get parameter info*/
    public String[][] getParameterInfo() {
        return null;
    }

    /**Initialize the applet*/
    public void init() {
        try {  
            initComponents();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**Component initialization*/
    private void initComponents() throws Exception {
        this.setLayout(borderLayout1);
        this.add(jPanel1, BorderLayout.CENTER);
    }
}
