/*
 * Builds a Swing window for converting HTML to plain text. HTML typed or pasted into the upper
 * text area is passed to TGlob.htmlToText when Parse is clicked, and the returned string replaces
 * the lower area's contents. Closing the window ends the whole JVM.
 */
package com.velronia.commons.util.app.htmlToText;

import com.velronia.commons.util.TGlob;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

public class MainFrame extends JFrame {
	
  JPanel contentPane;
  BorderLayout borderLayout1 = new BorderLayout();
  JPanel jPanel1 = new JPanel();
  JPanel jPanel2 = new JPanel();
  JButton btnParse = new JButton();
  BorderLayout borderLayout2 = new BorderLayout();
  JSplitPane jSplitPane1 = new JSplitPane();
  JPanel jPanel3 = new JPanel();
  JPanel jPanel4 = new JPanel();
  BorderLayout borderLayout3 = new BorderLayout();
  BorderLayout borderLayout4 = new BorderLayout();
  JScrollPane jScrollPane1 = new JScrollPane();
  JScrollPane jScrollPane2 = new JScrollPane();
  JTextArea txtHtml = new JTextArea();
  JTextArea txtText = new JTextArea();

//Construct the frame
  public MainFrame() {
    // Turns on window-event delivery so processWindowEvent below is called even though no
    // WindowListener is registered.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try {
      // Any exception while building the layout is printed and swallowed, so the constructor still
      // returns a frame, possibly only partly assembled.
      jbInit();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  //Component initialization
  private void jbInit() throws Exception  {
    contentPane = (JPanel) this.getContentPane();
    contentPane.setLayout(borderLayout1);
    setSize(new Dimension(613, 457));
    setTitle("HTML To Text Converter");
    btnParse.setText("Parse");
    btnParse.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        btnParse_actionPerformed(e);
      }
    });
    jPanel1.setLayout(borderLayout2);
    jPanel1.setMinimumSize(new Dimension(0, 0));
    // With vertical orientation the component added as "left" is drawn on top and the "right" one
    // below, so the HTML input sits above the text output.
    jSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);
    jPanel3.setLayout(borderLayout3);
    jPanel4.setLayout(borderLayout4);
    // Style 0 is Font.PLAIN.
    txtHtml.setFont(new Font("Courier New", 0, 12));
    txtHtml.setText("");
    txtText.setFont(new Font("Courier New", 0, 12));
    txtText.setText("");
    contentPane.add(jPanel1, BorderLayout.CENTER);
    contentPane.add(jPanel2, BorderLayout.SOUTH);
    jPanel2.add(btnParse, null);
    jPanel1.add(jSplitPane1, BorderLayout.CENTER);
    jSplitPane1.add(jPanel3, "left");
    jPanel3.add(jScrollPane1, BorderLayout.CENTER);
    jScrollPane1.getViewport().add(txtHtml, null);
    jSplitPane1.add(jPanel4, "right");
    jPanel4.add(jScrollPane2, BorderLayout.CENTER);
    jScrollPane2.getViewport().add(txtText, null);
    // Puts the divider 200 pixels from the top of the split pane, so the HTML area starts out 200
    // pixels high.
    jSplitPane1.setDividerLocation(200);
  }

//Overridden so we can exit when window is closed
  protected void processWindowEvent(WindowEvent e) {
    // The superclass handling runs first, so normal close processing happens before System.exit
    // stops the JVM and with it any other window of the program.
    super.processWindowEvent(e);
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      System.exit(0);
    }
  }

  void btnParse_actionPerformed(ActionEvent e) {
    // Runs on the Swing event thread and replaces the output area's text rather than appending to
    // it.
    txtText.setText(TGlob.htmlToText(txtHtml.getText()));
  }
}
