/*
 * Undecorated window that centres itself, shows an image for a fixed time and then closes itself
 * on its own thread, so the caller of the constructor is not blocked.
 */
package com.velronia.xeams.popxeams.panel;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.ImageIcon;

/**
 * Splash screen.
 */
public class SplashScreen extends Window implements Runnable {

    private Thread t;
    private Toolkit tool;
	private String imageFile = "images/PopXeamsLogo.gif"; //$NON-NLS-1$
    private int delay;
    private Frame frame;

    public SplashScreen(Frame parent, int width, int height, int delay_seconds, String imageFile) {
        super(parent);
        t = null; tool = null;
        frame = null;
        delay = 0;
		this.imageFile = imageFile;

        // Initialize the variables.
        tool = Toolkit.getDefaultToolkit();
        Dimension d = tool.getScreenSize();
        this.setSize(width, height);
        this.setLocation ((d.width / 2) - (width / 2), (d.height / 2) - (height / 2));

        // Seconds become milliseconds for Thread.sleep; the launcher's 4 gives 4000.
        this.delay = delay_seconds * 1000;
        frame = parent;

        // Start the thread.
        t = new Thread(this);
        t.start();
    }

    public void paint(Graphics g) {
        // Create the image from the ClassLoader.
        Image splash = null;
    	ImageIcon spicon = null;
    	try {
    		// The image is loaded through the system class loader on every repaint; any exception
    		// while loading is printed and nothing is drawn.
    		spicon = new ImageIcon(ClassLoader.getSystemResource(imageFile));
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
        // Paint the image onto the window.
        if (spicon != null) {
        	splash = spicon.getImage();
        	g.drawImage(splash, 0, 0, this);
        }
    }

    public void run() {
        // t is non-null while the thread started by the constructor is running this.
        if (t instanceof Thread) {
            setVisible(true);
            try {
                // An interrupted sleep is ignored, and the finally block still hides and disposes
                // the window, ending it early.
                Thread.sleep(delay);
            } catch (Exception e) {
            } finally {
                setVisible(false);
                t = null;
                this.dispose();
            }
        }
    }
}
