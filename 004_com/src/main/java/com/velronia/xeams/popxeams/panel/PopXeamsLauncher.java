/*
 * Starts the desktop application. main picks a Swing look and feel, then the constructor shows a
 * timed splash window, prepares the shared frame, centres it on screen, initialises it and makes
 * it visible.
 */
package com.velronia.xeams.popxeams.panel;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JFrame;
import javax.swing.UIManager;

public class PopXeamsLauncher {
    /**
     * Chooses between pack, which sizes the frame from its layout's preferred sizes, and validate,
     * which keeps a preset size.
     */
    boolean packOnInit = false;
    //Construct the frame
    public PopXeamsLauncher() {

        new SplashScreen(new JFrame(), 400, 232, 4, "");
        PopXeamsFrame frame = PopXeamsFrame.getInstance();
        // Validate frames that have preset sizes
        // Pack frames that have useful preferred size info, e.g. from their layout
        if (packOnInit) {
            frame.pack();
        }
        else {
            frame.validate();
        }
        //Center the window
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = frame.getSize();
        if (frameSize.height > screenSize.height) {
            frameSize.height = screenSize.height;
        }
        if (frameSize.width > screenSize.width) {
            frameSize.width = screenSize.width;
        }
        // Clamping only changes this local Dimension, so an oversized frame is placed at the
        // top-left corner rather than resized; an 800x600 frame on a 1920x1080 screen goes to
        // (560, 240).
        frame.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
        frame.init();
        frame.setVisible(true);
    }
    //Main method
    public static void main(String[] args) {
        try {

            System.setProperty(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
            System.setProperty(unnamed.StringDecoder.decode(""), ""); //$NON-NLS-1$
            String lookAndFeel = null;
            // A non-blank property value names the look and feel class; otherwise the platform's
            // own is used. Any failure here is printed and startup continues with the default.
            if ((lookAndFeel = System.getProperty(unnamed.StringDecoder.decode(""))) != null && lookAndFeel.trim().length() > 0) {
                UIManager.setLookAndFeel(lookAndFeel);
            } else {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        new PopXeamsLauncher();
    }
}
