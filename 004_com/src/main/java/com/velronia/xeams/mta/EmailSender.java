/*
 * Launches a desktop window that hosts an EmailPanel. main may set two system properties, switches
 * to the platform look and feel, builds the frame, clamps its size to the screen and centres it.
 * The constructor turns on window events so that closing the window ends the JVM.
 */
package com.velronia.xeams.mta;

import com.velronia.xeams.gui.panel.EmailPanel;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.UIManager;

import unnamed.StringDecoder;

public class EmailSender extends JFrame {
  BorderLayout borderLayout1;
  EmailPanel pnlEmail = new EmailPanel();

  // Main entry point for the application.
  static public void main(String[] args) {
    // Starts true; any argument equal to the decoded flag turns it off, however many times it
    // appears.
    boolean setSystemProperties = true;

    try {
        // A matching command line argument turns off setting the system properties below
        for (int i = 0, l = args.length; i < l; i++) {
            if (args[i].equals(StringDecoder.decode("")))
              setSystemProperties = false;
        }

        if (setSystemProperties) {
            System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
            System.setProperty(StringDecoder.decode(""), "");
        }

        // Set before the frame is built so its components use this look and feel; any failure here
        // is printed and startup goes on.
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch(Exception e) {
      e.printStackTrace();
    }

    EmailSender frame = new EmailSender();


    // Validate frames that have preset sizes
    frame.validate();

    // Center the window
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension frameSize = frame.getSize();
    // Clamping keeps the centred position from going negative; on a 1024x768 screen the 544x400
    // frame lands at ((1024-544)/2, (768-400)/2) = (240, 184).
    if (frameSize.height > screenSize.height) {
        frameSize.height = screenSize.height;
    }
    if (frameSize.width > screenSize.width) {
        frameSize.width = screenSize.width;
    }
    frame.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
    frame.setVisible(true);
  }

  private void jbInit() throws Exception  {
    setSize(new Dimension(544, 400));
    setTitle(StringDecoder.decode(""));
    getContentPane().setLayout(borderLayout1);
    getContentPane().add(pnlEmail, StringDecoder.decode(""));
  }

  // Overridden so we can exit when window is closed
  @Override
  protected void processWindowEvent(WindowEvent e) {
    super.processWindowEvent(e);
    // The event goes to the superclass first so normal window handling still runs before exit.
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      System.exit(0);
    }
  }

  // Construct the frame
  public EmailSender() {
    // Must be assigned before jbInit runs, because jbInit installs this layout on the content
    // pane.
    borderLayout1 = new BorderLayout();
    // Needed so processWindowEvent receives window events even though no listener is registered.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try  {
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }
}
