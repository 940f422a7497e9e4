/*
 * A Swing window that sends a whois query for a typed domain to a chosen server and shows the
 * reply. The constructor creates the components, then jbInit lays them out and fillServer fills
 * the editable server list. The Go button calls search, which reads the server entry and may cut
 * it at a marker. It then connects a new WhoisClient and writes the query result into the text
 * area. Closing the window ends the JVM through processWindowEvent.
 */
package com.velronia.commons.util.net.app;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.net.WhoisClient;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import unnamed.StringDecoder;

/**
 *
 * This class implements a simple GUI to demo WhoisClient.
 *
 */
public class WhoisFrame extends JFrame {

  /**
   * Model behind cmbServer. It is created with the field, so it already exists when the
   * constructor passes it to the combo box and when fillServer adds to it.
   */
  DefaultComboBoxModel serverModel = new DefaultComboBoxModel();
  BorderLayout borderLayout1 = new BorderLayout();
  /**
   * Fields without initializers are created in the constructor, so jbInit has to run after that
   * point. jPanel1, jPanel2 and borderLayout1 already exist when the constructor body starts.
   */
  BorderLayout borderLayout2;
  JLabel jLabel2;
  JTextField txtDomain;
  JLabel jLabel1;
  JScrollPane jScrollPane1;
  JPanel jPanel1 = new JPanel();
  JPanel contentPane;
  JTextArea txtAnswer;
  JButton btnGo;
  JComboBox cmbServer;
  JPanel jPanel2 = new JPanel();

  //Construct the frame
  public WhoisFrame() {
    // Each component is created here before jbInit runs, because jbInit sets text and bounds on
    // every one of them and would hit null fields if it came first.
    jLabel1 = new JLabel();
    txtDomain = new JTextField();
    jLabel2 = new JLabel();
    cmbServer = new JComboBox(serverModel);
    btnGo = new JButton();
    jScrollPane1 = new JScrollPane();
    borderLayout2 = new BorderLayout();
    txtAnswer = new JTextArea();
    // Enabling window events makes processWindowEvent receive them even though no WindowListener
    // is registered.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    // If setup throws, the trace is printed and the frame stays partly built; fillServer is
    // skipped when jbInit fails.
    try {
      jbInit();
      fillServer();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  //Component initialization
  private void jbInit() throws Exception {
    contentPane = (JPanel) getContentPane();
    contentPane.setLayout(borderLayout1);
    setSize(new Dimension(400, 300));
    setTitle(StringDecoder.decode(""));
    jPanel2.setPreferredSize(new Dimension(10, 60));
    // A null layout positions every child of jPanel2 by its absolute setBounds rectangle. The
    // preferred height of 60 leaves room for two rows: the lower row starts at y 31 and is 21
    // high, so it ends at 52.
    jPanel2.setLayout(null);
    jLabel1.setText(StringDecoder.decode(""));
    jLabel1.setBounds(new Rectangle(8, 7, 107, 15));
    txtDomain.setText("");
    txtDomain.setBounds(new Rectangle(126, 5, 186, 21));
    jLabel2.setText(StringDecoder.decode(""));
    jLabel2.setBounds(new Rectangle(8, 35, 90, 15));
    // Because the combo box is editable, a server that is not in the list can be typed, and
    // getSelectedItem then returns the typed text.
    cmbServer.setEditable(true);
    cmbServer.setBounds(new Rectangle(126, 31, 186, 21));
    btnGo.setBounds(new Rectangle(318, 4, 53, 25));
    btnGo.setText(StringDecoder.decode(""));
    btnGo.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        btnGo_actionPerformed(e);
      }
    });
    jPanel1.setLayout(borderLayout2);
    // Style 0 is Font.PLAIN, and the size is 11 points.
    txtAnswer.setFont(new Font(StringDecoder.decode(""), 0, 11));
    txtAnswer.setText("");
    contentPane.add(jPanel1, StringDecoder.decode(""));
    contentPane.add(jPanel2, StringDecoder.decode(""));
    jPanel2.add(jLabel1, null);
    jPanel2.add(txtDomain, null);
    jPanel2.add(jLabel2, null);
    jPanel2.add(cmbServer, null);
    jPanel2.add(btnGo, null);
    jPanel1.add(jScrollPane1, StringDecoder.decode(""));
    // The text area sits in the scroll pane's viewport, so long whois replies can be scrolled.
    jScrollPane1.getViewport().add(txtAnswer, null);
  }

  private void fillServer() {
    serverModel.addElement(StringDecoder.decode(""));
    serverModel.addElement(StringDecoder.decode(""));
    serverModel.addElement(StringDecoder.decode(""));
    serverModel.addElement(StringDecoder.decode(""));
    serverModel.addElement(StringDecoder.decode(""));
    serverModel.addElement(StringDecoder.decode(""));
    serverModel.addElement(StringDecoder.decode(""));
    serverModel.addElement(StringDecoder.decode(""));
    serverModel.addElement(StringDecoder.decode(""));
    serverModel.addElement(StringDecoder.decode(""));
    serverModel.addElement(StringDecoder.decode(""));
    serverModel.addElement(StringDecoder.decode(""));
    serverModel.addElement(StringDecoder.decode(""));
  }

  //Overridden so we can exit when window is closed
  @Override
  protected void processWindowEvent(WindowEvent e) {
    // The superclass handles the event first so that normal processing happens before the exit on
    // WINDOW_CLOSING.
    super.processWindowEvent(e);
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      System.exit(0);
    }
  }

  void btnGo_actionPerformed(ActionEvent e) {
    search();
  }

  private void search() {
    String s=null;

    // getSelectedItem is null when no entry is selected or typed; an error dialog is shown and no
    // query is sent.
    if  ( (s=(String) cmbServer.getSelectedItem()) ==null) {
      TGlob.showErrorW(this, StringDecoder.decode(""));
      return;
    }

    // The cut happens only when the marker is found at an index greater than 0. If it is found at
    // index 10, for example, s keeps characters 0 to 9. A marker at index 0, or no marker, leaves
    // s unchanged.
    int pos = -1;
    if (  (pos=s.indexOf(StringDecoder.decode(""))) >0)
      s = s.substring(0,pos);


    // A new client is made for each search: it connects to the server text, then queries with the
    // domain field, and the reply replaces the text area content. An IOException from either step
    // leaves the previous text in place.
    WhoisClient w = new WhoisClient();
    try {
      w.connect( (String) s);
      txtAnswer.setText ( w.queryServer(txtDomain.getText()));
    }catch (IOException e) { ;}
  }

}
