/*
 * Shows a dialog that converts text to and from Base64, reading the upper text area and writing
 * the result into the lower one. The constructor creates every component first, and only then does
 * jbInit lay them out and attach the button listeners, because jbInit uses those fields directly.
 * Each button handler reads txtOriginal, passes its contents through Base64FileUtils and replaces
 * the text of txtConverted. Text is turned into bytes, and bytes back into text, with the platform
 * default charset.
 */
package com.velronia.xeams.gui;

import com.velronia.commons.util.Base64FileUtils;
import com.velronia.commons.util.TGlob;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

import unnamed.StringDecoder;

public class Base64Dialog extends JDialog {
  JTextArea txtConverted;
  BorderLayout borderLayout1;
  BorderLayout borderLayout2;
  JPanel panel1 = new JPanel();
  JScrollPane jScrollPane3;
  JTextArea txtOriginal;
  JPanel jPanel2;
  JButton btnFromBase64;
  JSplitPane jSplitPane1;
  JPanel jPanel1;
  JScrollPane jScrollPane1;
  JButton btnToBase64;
  JScrollPane jScrollPane4;
  JScrollPane jScrollPane2;

  /**
   * Any exception from jbInit or pack is printed and swallowed, so the dialog is still created,
   * though it may be only partly laid out.
   */
  public Base64Dialog(Frame frame, String title, boolean modal) {
    super(frame, title, modal);
    borderLayout1 = new BorderLayout();
    jPanel1 = new JPanel();
    jPanel2 = new JPanel();
    btnFromBase64 = new JButton();
    btnToBase64 = new JButton();
    jSplitPane1 = new JSplitPane();
    borderLayout2 = new BorderLayout();
    jScrollPane1 = new JScrollPane();
    jScrollPane2 = new JScrollPane();
    jScrollPane3 = new JScrollPane();
    jScrollPane4 = new JScrollPane();
    txtOriginal = new JTextArea();
    txtConverted = new JTextArea();
    try {
      jbInit();
      pack();
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  /**
   * Because the dialog is modal, setVisible blocks until the user closes it, and only then does
   * System.exit end the program.
   */
  public static void main(String[] args) {
    Base64Dialog base64dialog = new Base64Dialog(null, StringDecoder.k(""), true);
    TGlob.centerForm(base64dialog, null);
    base64dialog.setVisible(true);
    System.exit(0);
  }

  public Base64Dialog() {
    this(null, "", false);
  }

  /**
   * Encodes the default-charset bytes of the upper text. The upper area is left unchanged, so the
   * same input can be converted again.
   */
  void btnToBase64_actionPerformed(ActionEvent actionevent) {
    char ac[] = Base64FileUtils.encode(txtOriginal.getText().getBytes());
    txtConverted.setText(new String(ac));
  }

  private void jbInit() throws Exception {
    panel1.setLayout(borderLayout1);
    btnFromBase64.setText(StringDecoder.k(""));
    btnFromBase64.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent evt) {
        btnFromBase64_actionPerformed(evt);
      }
    });
    btnToBase64.setPreferredSize(new Dimension(100, 25));
    btnToBase64.setText(StringDecoder.k(""));
    btnToBase64.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent evt) {
        btnToBase64_actionPerformed(evt);
      }
    });
    jPanel2.setLayout(borderLayout2);
    jSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);
    txtOriginal.setText("");
    panel1.setPreferredSize(new Dimension(600, 500));
    getContentPane().add(panel1);
    panel1.add(jPanel1, StringDecoder.k(""));
    jPanel1.add(btnFromBase64, null);
    jPanel1.add(btnToBase64, null);
    panel1.add(jPanel2, StringDecoder.k(""));
    jPanel2.add(jSplitPane1, StringDecoder.k(""));
    jSplitPane1.add(jScrollPane1, StringDecoder.k(""));
    jScrollPane1.getViewport().add(jScrollPane3, null);
    jScrollPane3.getViewport().add(txtOriginal, null);
    jSplitPane1.add(jScrollPane2, StringDecoder.k(""));
    jScrollPane2.getViewport().add(jScrollPane4, null);
    jScrollPane4.getViewport().add(txtConverted, null);
    // The divider sits 200 pixels down, so the input pane starts at 200 of the panel's 500-pixel
    // preferred height.
    jSplitPane1.setDividerLocation(200);
  }

  /**
   * Decoding also reads txtOriginal, not the lower area, so both directions take their input from
   * the top. The decoded bytes are shown as default-charset text.
   */
  void btnFromBase64_actionPerformed(ActionEvent actionevent) {
    byte abyte0[] = Base64FileUtils.decode(txtOriginal.getText().toCharArray());
    txtConverted.setText(new String(abyte0));
  }
}
