/*
 * Swing window for checking words: text typed in the upper area is split into tokens when the
 * button is pressed, and each non-blank trimmed token is passed to the WordScorer singleton.
 * Tokens it flags as suspicious are listed, one per line, in the lower area. Closing the window
 * ends the VM.
 */
package com.velronia.xeams.simulator;

import com.velronia.commons.util.TGlob;
import com.velronia.xeams.rulesengine.WordScorer;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

import unnamed.StringDecoder;

public class JunkViewerFrame extends JFrame {
  JSplitPane jSplitPane1;
  JTextArea txtInput;
  JScrollPane jScrollPane2;
  BorderLayout borderLayout2;
  JScrollPane jScrollPane1;
  JButton btnSearch;
  JTextArea txtAnswer;
  JPanel pnlTop;
  JPanel pnlBottom;
  private JPanel contentPane;
  private BorderLayout borderLayout1 = new BorderLayout();
  BorderLayout borderLayout3;
  JPanel jPanel1;

  /**
   * Clears earlier results first, so each search shows only the current input.
   */
  private void search(){
    txtAnswer.setText("");
    String[] lines = txtInput.getText().split( StringDecoder.decode("") );
    for(int i=0; i<lines.length; i++){
      String word = lines[i].trim();
      // Every token is printed to standard output, blank ones too, because the print comes before
      // the length check.
      System.out.println( word );
      // Blank tokens, such as those from repeated separators, are skipped and never sent to the
      // scorer.
      if( word.length() == 0) continue;
      if( WordScorer.getInstance().isSuspiciousWord( word )){
        txtAnswer.append( word + TGlob.LINE_SEP );
      }
    }
  }

  //Construct the frame
  public JunkViewerFrame() {
    // All components are created here before jbInit runs, because jbInit only sets them up and
    // links them together.
    pnlTop = new JPanel();
    pnlBottom = new JPanel();
    jSplitPane1 = new JSplitPane(JSplitPane.VERTICAL_SPLIT, pnlTop, pnlBottom );
    borderLayout2 = new BorderLayout();
    borderLayout3 = new BorderLayout();
    jScrollPane1 = new JScrollPane();
    txtInput = new JTextArea();
    jPanel1 = new JPanel();
    btnSearch = new JButton();
    jScrollPane2 = new JScrollPane();
    txtAnswer = new JTextArea();
    // Without this mask, processWindowEvent would not receive the closing event that ends the VM.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try {
      // A failure during layout is printed and the frame is still created, possibly only partly
      // built.
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }
  //Component initialization
  private void jbInit() throws Exception  {
    contentPane = (JPanel) this.getContentPane();
    contentPane.setLayout(borderLayout1);
    this.setSize(new Dimension(475, 432));
    this.setTitle(StringDecoder.decode(""));
    pnlTop.setPreferredSize(new Dimension(10, 180));
    pnlTop.setLayout(borderLayout2);
    // The split pane already got this orientation and both panels when it was constructed; these
    // calls set the same values again.
    jSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);
    jSplitPane1.setBottomComponent(pnlBottom);
    jSplitPane1.setTopComponent(pnlTop);
    pnlBottom.setLayout(borderLayout3);
    btnSearch.setText(StringDecoder.decode(""));
    btnSearch.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          btnSearch_actionPerformed(e);
        }
      });
    txtAnswer.setText("");
    contentPane.add(jSplitPane1, StringDecoder.decode(""));
    pnlTop.add(jScrollPane1, StringDecoder.decode(""));
    jScrollPane1.getViewport().add(txtInput, null);
    pnlTop.add(jPanel1, StringDecoder.decode(""));
    jPanel1.add(btnSearch, null);
    pnlBottom.add(jScrollPane2, StringDecoder.decode(""));
    jScrollPane2.getViewport().add(txtAnswer, null);
  }

  void btnSearch_actionPerformed(ActionEvent e) {
    search();
  }

  /** Opens the junk-word viewer. */
  public static void main(String[] args) {
    new JunkViewerFrame().setVisible(true);
  }

  //Overridden so we can exit when window is closed
  @Override
  protected void processWindowEvent(WindowEvent e) {
    // The superclass runs first so the default close handling still happens before the VM exits.
    super.processWindowEvent(e);
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      System.exit(0);
    }
  }
}
