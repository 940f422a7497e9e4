/*
 * Shows a block of text in a dialog and lets the user copy, paste, cut, select all or save it to a
 * file through a right-click menu, with a button to close the dialog. The constructor creates all
 * components before jbInit sets their labels, listeners and layout. Callers then use doModal,
 * which fills in the title and text, attaches the popup listener and blocks while the dialog is
 * shown. The Close button only hides the dialog, and that is what lets doModal continue and
 * dispose of it.
 */
package com.velronia.xeams.gui;

import com.velronia.commons.util.TGlob;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import unnamed.StringDecoder;

public class GenericEditDialog extends JDialog {
  private JPanel panel1 = new JPanel();
  BorderLayout borderLayout2;
  JMenuItem ppmCut;
  JScrollPane jScrollPane1;
  JPopupMenu ppmMain;
  JPanel jPanel2;
  JPanel jPanel1;
  JMenuItem ppmPaste;
  private BorderLayout borderLayout1 = new BorderLayout();
  JButton btnClose;
  JMenuItem ppmSelectAll;
  JTextArea txtMain;
  JMenuItem ppmSaveToFile;
  JMenuItem ppmCopy;

  /**
   * The caret is put at position 0 so the view opens at the start of the text rather than the end.
   * setModal must come before setVisible so that setVisible blocks until btnClose_actionPerformed
   * hides the dialog; dispose then releases the window's resources.
   */
  public void doModal(String title, String text) {
    this.setTitle(title);
    txtMain.setText(text);
    txtMain.setCaretPosition(0);
    this.setModal(true);
    assignPopupMenu();
    this.setVisible(true);
    this.dispose();
  }

  /**
   * Both mousePressed and mouseReleased are checked because, depending on the platform, Swing
   * reports the popup trigger on the press or on the release. The menu opens at the click point
   * relative to the text area.
   */
  private void assignPopupMenu() {
    txtMain.addMouseListener(new MouseAdapter() {

      public void mouseReleased(MouseEvent e) {
        showPopupIfTriggered(e);
      }

      public void mousePressed(MouseEvent e) {
        showPopupIfTriggered(e);
      }

      private void showPopupIfTriggered(MouseEvent e) {
        if (e.isPopupTrigger())
          ppmMain.show(e.getComponent(), e.getX(), e.getY());
      }
    });
  }

  void ppmCut_actionPerformed(ActionEvent e) {
    txtMain.cut();
  }

  /**
   * Needs the components the constructor creates. The popup menu is built in the order copy,
   * paste, cut, a separator, select all and save to file.
   */
  private void jbInit() throws Exception {
    panel1.setLayout(borderLayout1);
    btnClose.setPreferredSize(new Dimension(90, 25));
    btnClose.setRequestFocusEnabled(true);
    btnClose.setText(StringDecoder.k(""));
    btnClose.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        btnClose_actionPerformed(e);
      }
    });
    jPanel1.setLayout(borderLayout2);
    txtMain.setFont(new Font(StringDecoder.k(""), 0, 12));
    txtMain.setText("");
    ppmCopy.setText(StringDecoder.k(""));
    ppmCopy.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        ppmCopy_actionPerformed(e);
      }
    });
    ppmPaste.setText(StringDecoder.k(""));
    ppmPaste.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        ppmPaste_actionPerformed(e);
      }
    });
    ppmCut.setText(StringDecoder.k(""));
    ppmCut.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        ppmCut_actionPerformed(e);
      }
    });
    ppmSelectAll.setText(StringDecoder.k(""));
    ppmSelectAll.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        ppmSelectAll_actionPerformed(e);
      }
    });
    ppmSaveToFile.setText(StringDecoder.k(""));
    ppmSaveToFile.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        ppmSaveToFile_actionPerformed(e);
      }
    });
    panel1.setPreferredSize(new Dimension(400, 300));
    getContentPane().add(panel1);
    panel1.add(jPanel1, StringDecoder.k(""));
    panel1.add(jPanel2, StringDecoder.k(""));
    jPanel2.add(btnClose, null);
    jPanel1.add(jScrollPane1, StringDecoder.k(""));
    jScrollPane1.getViewport().add(txtMain, null);
    ppmMain.add(ppmCopy);
    ppmMain.add(ppmPaste);
    ppmMain.add(ppmCut);
    ppmMain.addSeparator();
    ppmMain.add(ppmSelectAll);
    ppmMain.add(ppmSaveToFile);
  }

  public GenericEditDialog() {
    this(null, "", false);
  }

  /**
   * Hiding the dialog, rather than disposing of it here, returns control to the blocked setVisible
   * call in doModal, which then disposes of it.
   */
  void btnClose_actionPerformed(ActionEvent e) {
    this.setVisible(false);
  }

  /**
   * If chooseFile returns null, nothing happens. Otherwise the boolean result of saveToFile
   * decides whether an information message or an error is shown.
   */
  void ppmSaveToFile_actionPerformed(ActionEvent e) {
    File file;
    if ((file = TGlob.chooseFile(this, "", StringDecoder.k(""), false, 1)) != null) {
      if (TGlob.saveToFile(file, txtMain.getText())) {
        TGlob.showMsgW(this, StringDecoder.k(""));
      } else {
        TGlob.showErrorW(this, StringDecoder.k(""));
      }
    }
  }

  public GenericEditDialog(Frame frame, String title, boolean modal) {
    super(frame, title, modal);
    jPanel1 = new JPanel();
    jPanel2 = new JPanel();
    btnClose = new JButton();
    jScrollPane1 = new JScrollPane();
    borderLayout2 = new BorderLayout();
    txtMain = new JTextArea();
    ppmMain = new JPopupMenu();
    ppmCopy = new JMenuItem();
    ppmPaste = new JMenuItem();
    ppmCut = new JMenuItem();
    ppmSelectAll = new JMenuItem();
    ppmSaveToFile = new JMenuItem();
    try {
      jbInit();
      pack();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Cut, copy and paste go through the system clipboard and act on the current selection in
   * txtMain.
   */
  void ppmPaste_actionPerformed(ActionEvent e) {
    txtMain.paste();
  }

  void ppmCopy_actionPerformed(ActionEvent e) {
    txtMain.copy();
  }

  void ppmSelectAll_actionPerformed(ActionEvent e) {
    txtMain.selectAll();
  }
}
