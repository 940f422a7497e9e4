/*
 * Provides a Swing window for training and trying out a word-frequency spam classifier held in one
 * BayesianStore. The tabs show the top words of each corpus, learn from folders of spam and ham
 * message files, and score pasted message text. Learning runs on a background thread that reads
 * each file, parses it with MailParser, feeds the body into the spam or ham corpus, and saves the
 * store at the end. A second background thread keeps writing memory usage to the status label, and
 * updMessage and updProgress hand all such updates to the event dispatch thread.
 */
package com.velronia.xeams.rulesengine.bayesian;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.gui.table.NameValuePairTable;
import com.velronia.xeams.rulesengine.MailParser;
import com.velronia.xeams.rulesengine.NumberedFileFilter;
import com.velronia.xeams.util.BrandingSettings;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class BayesianExplorerFrame extends JFrame {
	/**
	 * The one store that every handler and both background threads read and change: folder
	 * learning, the mark buttons, shrinking, the word grids and scoring all go through it.
	 */
	BayesianStore bManager = new BayesianStore( 1, 3, 30);
  private JPanel contentPane;
  private BorderLayout borderLayout1 = new BorderLayout();
  JTabbedPane jTabbedPane1 = new JTabbedPane();
  JPanel pnlLearn = new JPanel();
  JLabel jLabel1 = new JLabel();
  JTextField txtSpamFolder = new JTextField();
  JButton btnBrowseSpam = new JButton();
  JLabel jLabel2 = new JLabel();
  JTextField txtHamFolder = new JTextField();
  JButton btnBrowseHam = new JButton();
  JButton btnSpam = new JButton();
  JButton btnProcessHam = new JButton();
  JLabel jLabel3 = new JLabel();
  JTextField txtLimit = new JTextField();
  JLabel jLabel4 = new JLabel();
  JPanel pnlStatus = new JPanel();
  JLabel lblStatus = new JLabel();
  BorderLayout borderLayout2 = new BorderLayout();
  JProgressBar pgbMain = new JProgressBar();
  JPanel pnlWords = new JPanel();
  JPanel jPanel1 = new JPanel();
  BorderLayout borderLayout3 = new BorderLayout();
  JPanel jPanel2 = new JPanel();
  GridLayout gridLayout1 = new GridLayout();
  JScrollPane jScrollPane1 = new JScrollPane();
  JScrollPane jScrollPane2 = new JScrollPane();
  /**
   * The ham and spam grids are filled only by refreshTopGrids, which clears both before adding
   * rows, so a refresh replaces their contents rather than adding to them.
   */
  NameValuePairTable grdHam = new NameValuePairTable (unnamed.h.k(""), unnamed.h.k(""), true);
  NameValuePairTable grdSpam = new NameValuePairTable(unnamed.h.k(""), unnamed.h.k(""), true);
  JButton btnRefresh = new JButton();
  JLabel jLabel5 = new JLabel();
  JTextField jTextField1 = new JTextField();
  FlowLayout flowLayout1 = new FlowLayout();
  JPanel pnlSimulate = new JPanel();
  JPanel jPanel3 = new JPanel();
  BorderLayout borderLayout4 = new BorderLayout();
  JPanel jPanel4 = new JPanel();
  JScrollPane jScrollPane3 = new JScrollPane();
  BorderLayout borderLayout5 = new BorderLayout();
  JTextArea txtEmail = new JTextArea();
  JLabel lblAnswer = new JLabel();
  FlowLayout flowLayout2 = new FlowLayout();
  JButton btnSimulate = new JButton();
  JPanel jPanel5 = new JPanel();
  JButton btnMarkSpam = new JButton();
  JButton btnMarkHam = new JButton();
  JLabel lblTotalWord = new JLabel();
  JButton btnShink = new JButton();
  
//Construct the frame
  public BayesianExplorerFrame() {
      // Enabling window events lets processWindowEvent see WINDOW_CLOSING without a registered
      // listener, and that is how closing the frame ends the program.
      enableEvents(AWTEvent.WINDOW_EVENT_MASK);
      // If jbInit throws, the trace is printed and the frame is still returned, but CURRENT_PROG
      // is not set and the memory thread is not started.
      try {
          jbInit();
          AppConfig.CURRENT_PROG = 1;
          // From here on the status label is rewritten about every second with memory figures, so
          // a learning message stays visible for at most about a second.
          updMemUsage();
      }
      catch(Exception e) {
          e.printStackTrace();
      }      
  }

  //Component initialization
  private void jbInit() throws Exception  {
      contentPane = (JPanel) this.getContentPane();
      contentPane.setLayout(borderLayout1);
      this.setSize(new Dimension(547, 385));
      this.setTitle(BrandingSettings.getInstance().getProductName() + unnamed.h.k("")  );
      
    // With a null layout every component on the learn tab is placed by its setBounds rectangle in
    // pixels, so moving or resizing one means editing its coordinates by hand.
    pnlLearn.setLayout(null);
    jLabel1.setText(unnamed.h.k(""));
    jLabel1.setBounds(new Rectangle(16, 26, 115, 18));
    txtSpamFolder.setText("");
    txtSpamFolder.setBounds(new Rectangle(15, 45, 255, 21));
    btnBrowseSpam.setBounds(new Rectangle(282, 43, 73, 25));
    btnBrowseSpam.setText(unnamed.h.k(""));
    btnBrowseSpam.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            btnBrowseSpam_actionPerformed(e);
        }
    });
    jLabel2.setText(unnamed.h.k(""));
    jLabel2.setBounds(new Rectangle(18, 87, 55, 15));
    txtHamFolder.setSelectionStart(4);
    txtHamFolder.setText("");
    txtHamFolder.setBounds(new Rectangle(17, 104, 253, 21));
    btnBrowseHam.setBounds(new Rectangle(283, 102, 73, 25));
    btnBrowseHam.setText(unnamed.h.k(""));
    btnBrowseHam.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            btnBrowseHam_actionPerformed(e);
        }
    });
    btnSpam.setBounds(new Rectangle(35, 169, 128, 57));
    btnSpam.setText(unnamed.h.k(""));
    btnSpam.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            btnSpam_actionPerformed(e);
        }
    });
    btnProcessHam.setBounds(new Rectangle(229, 169, 128, 57));
    btnProcessHam.setText(unnamed.h.k(""));
    btnProcessHam.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            btnProcessHam_actionPerformed(e);
        }
    });
    jLabel3.setText(unnamed.h.k(""));
    jLabel3.setBounds(new Rectangle(17, 138, 150, 15));
    txtLimit.setText(unnamed.h.k(""));
    txtLimit.setBounds(new Rectangle(163, 134, 54, 21));
    jLabel4.setText(unnamed.h.k(""));
    jLabel4.setBounds(new Rectangle(221, 138, 54, 15));
    pnlStatus.setLayout(borderLayout2);
    lblStatus.setText(unnamed.h.k(""));
    pnlWords.setLayout(borderLayout3);
    jPanel2.setLayout(gridLayout1);
    btnRefresh.setText(unnamed.h.k(""));
    btnRefresh.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            btnRefresh_actionPerformed(e);
        }
    });
    jLabel5.setText(unnamed.h.k(""));
    jTextField1.setPreferredSize(new Dimension(50, 21));
    jTextField1.setText(unnamed.h.k(""));
    jPanel1.setLayout(flowLayout1);
    flowLayout1.setAlignment(FlowLayout.LEFT);
    pnlSimulate.setLayout(borderLayout4);
    jPanel4.setLayout(borderLayout5);
    txtEmail.setText("");
    lblAnswer.setText(unnamed.h.k(""));
    jPanel3.setLayout(flowLayout2);
    flowLayout2.setAlignment(FlowLayout.LEFT);
    btnSimulate.setText(unnamed.h.k(""));
    btnSimulate.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            btnSimulate_actionPerformed(e);
        }
    });
    btnMarkSpam.setText(unnamed.h.k(""));
    btnMarkSpam.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            btnMarkSpam_actionPerformed(e);
        }
    });
    btnMarkHam.setText(unnamed.h.k(""));
    btnMarkHam.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            btnMarkHam_actionPerformed(e);
        }
    });
    lblTotalWord.setText(unnamed.h.k(""));
    btnShink.setText(unnamed.h.k(""));
    btnShink.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            btnShink_actionPerformed(e);
        }
    });
    // Tabs appear in the order they are added: word grids, learning, then simulation; the status
    // panel sits beside the tabs in the content pane.
    contentPane.add(jTabbedPane1, unnamed.h.k(""));
    jTabbedPane1.add(pnlWords, unnamed.h.k(""));
    pnlWords.add(jPanel1, unnamed.h.k(""));
    jPanel1.add(btnRefresh, null);
    pnlWords.add(jPanel2, unnamed.h.k(""));
    jPanel2.add(jScrollPane1, null);
    // jPanel2 uses a default GridLayout, which puts the two scroll panes side by side in one row,
    // ham first and spam second.
    jScrollPane1.getViewport().add(grdHam, null);
    jPanel2.add(jScrollPane2, null);
    jScrollPane2.getViewport().add(grdSpam, null);
    jTabbedPane1.add(pnlLearn, unnamed.h.k(""));
    pnlLearn.add(jLabel1, null);
    pnlLearn.add(txtSpamFolder, null);
    pnlLearn.add(btnBrowseSpam, null);
    pnlLearn.add(jLabel2, null);
    pnlLearn.add(txtHamFolder, null);
    pnlLearn.add(btnBrowseHam, null);
    pnlLearn.add(btnSpam, null);
    pnlLearn.add(btnProcessHam, null);
    pnlLearn.add(jLabel3, null);
    pnlLearn.add(txtLimit, null);
    pnlLearn.add(jLabel4, null);
    jTabbedPane1.add(pnlSimulate, unnamed.h.k(""));
    pnlSimulate.add(jPanel3, unnamed.h.k(""));
    pnlSimulate.add(jPanel4, unnamed.h.k(""));
    jPanel4.add(jScrollPane3, unnamed.h.k(""));
    pnlSimulate.add(jPanel5, unnamed.h.k(""));
    jPanel5.add(btnMarkSpam, null);
    jPanel5.add(btnMarkHam, null);
    jScrollPane3.getViewport().add(txtEmail, null);
    contentPane.add(pnlStatus, unnamed.h.k(""));
    pnlStatus.add(lblStatus, unnamed.h.k(""));
    pnlStatus.add(pgbMain, unnamed.h.k(""));
    jPanel1.add(jLabel5, null);
    jPanel1.add(jTextField1, null);
    jPanel1.add(lblTotalWord, null);
    jPanel3.add(btnSimulate, null);
    jPanel3.add(lblAnswer, null);
    jPanel3.add(btnShink, null);
    // Only the minimum is set here; the maximum is set by each learning run from its file count
    // and limit.
    this.pgbMain.setMinimum(0);
  }

  // Learns from the messages of the chosen folder on a background thread
  private void processMessage (boolean isSpam) {
    // The local Runnable keeps its own copy of isSpam, so a run stays on the corpus chosen at
    // click time; it reads the text fields from the background thread.
    class DoneAWorkObject implements Runnable {
      boolean isSpam = false;
      public DoneAWorkObject(boolean isSpam) {
        this.isSpam = isSpam;
      }
      public void run() {
        File folder;
        if (isSpam) {
          folder = new File ( txtSpamFolder.getText());
        } else {
          folder = new File(txtHamFolder.getText());
        }
        // Only files accepted by NumberedFileFilter are read, in the order listFiles returns them,
        // which is not sorted here.
        File[] files = folder.listFiles ( new NumberedFileFilter());
        int i=0;
        int doneItems=0;
        // If the limit field is not a number, the parse fails, the problem is logged, and the
        // limit stays at 10.
        int totalItems = 10;
        try{
          totalItems = Integer.parseInt (txtLimit.getText());
        } catch (NumberFormatException nfe) {
          LoggingFW.log (30000, this, unnamed.h.k(""));
        }
        // The bar's maximum is the smaller of the limit and the file count; for example, 25 files
        // with a limit of 10 give a maximum of 10.
        pgbMain.setMaximum ( files.length > totalItems? totalItems: files.length);
        try {
          for (i=0; i< files.length; i++) {
            // The loop breaks only once i is greater than the limit, so with a limit of 10 it
            // stops at index 11 after reading indexes 0 through 10.
            if (i > totalItems) break;
            byte[] eb = TGlob.readFileToBytes( files[i]);
            processMessage(isSpam, eb);
            updMessage(unnamed.h.k("") + files[i].getName());
            doneItems++;
            // The bar is set to the index i; doneItems grows by one in each pass, so it is always
            // one above i at this point.
            updProgress(i);
          }
          updMessage( unnamed.h.k("") + doneItems + unnamed.h.k(""));
          // The store is saved once, after the loop; an IOException while reading any file skips
          // the remaining files and this save, though corpus updates already made stay in memory.
          bManager.save();

        } catch (IOException ioe) {
          LoggingFW.log (40000, this, ioe.getMessage());
        }
      }
    }
    new Thread (new DoneAWorkObject(isSpam)).start();
  }

  /**
   * Parses one raw message and adds only its trimmed body to the spam or ham corpus; the
   * folder-learning thread calls it once per file.
   */
  final void processMessage(boolean isSpam, byte[] data) {
    MailParser parser = new MailParser(data);
    if (isSpam) {
      bManager.getSpamCorpus().update(parser.getTrimmedBody());
    } else {
      bManager.getHamCorpus().update(parser.getTrimmedBody());
    }
  }

  void btnProcessHam_actionPerformed(ActionEvent e) {
    processMessage(false);
  }

  void btnSpam_actionPerformed(ActionEvent e) {
    processMessage(true);
  }

  void btnMarkSpam_actionPerformed(ActionEvent e) {
    // The whole text area goes to updateRFC822 as bytes in the platform default charset, and the
    // store is saved right away, unlike folder learning, which saves only at the end of a run.
    bManager.getSpamCorpus().updateRFC822( this.txtEmail.getText().getBytes());
    bManager.save();
    TGlob.showMsgW ( this, unnamed.h.k(""));
  }

  void btnShink_actionPerformed(ActionEvent e) {
    // Only the spam corpus is shrunk, with 50 passed to bottomWordCount; nothing is saved and the
    // grids are not refreshed.
    bManager.getSpamCorpus().bottomWordCount(50);
  }

  void btnBrowseSpam_actionPerformed(ActionEvent e) {
    File folder;
    // A null result, returned when the chooser is cancelled, leaves the folder field unchanged.
    if ((folder = TGlob.chooseFile ( this, "", (String) null, true, JFileChooser.DIRECTORIES_ONLY)) != null) {
      this.txtSpamFolder.setText( folder.getAbsolutePath());
    }
  }

  void btnMarkHam_actionPerformed(ActionEvent e) {
    bManager.getHamCorpus().updateRFC822( this.txtEmail.getText().getBytes());
    bManager.save();
    TGlob.showMsgW ( this, unnamed.h.k(""));
  }

  void btnRefresh_actionPerformed(ActionEvent e) {
    refreshTopGrids();
  }

  void btnBrowseHam_actionPerformed(ActionEvent e) {
    File folder;
    if ((folder = TGlob.chooseFile ( this, "", (String) null, true, JFileChooser.DIRECTORIES_ONLY)) != null) {
      this.txtHamFolder.setText( folder.getAbsolutePath());
    }
  }

  private void refreshTopGrids() {
    // The row count comes from the limit field on the learn tab, not from the field on the words
    // tab; a non-numeric value throws NumberFormatException out of the click handler.
    int top = Integer.parseInt (this.txtLimit.getText());
    Object[][] hamWords = bManager.getHamCorpus().topWords(top);
    Object[][] spamWords= bManager.getSpamCorpus().topWords(top);
    this.grdHam.clear();
    this.grdSpam.clear();
    int i;
    // The loop reads top rows from each array, so topWords must return at least that many; rows
    // with a null word are skipped, which covers a corpus with fewer words than top.
    for (i=0; i < top; i++) {
      if (hamWords[i][0] != null) {
        grdHam.addRow( hamWords[i][0].toString(),hamWords[i][1].toString());
      }
    }
    for (i=0; i < top; i++) {
      if (spamWords[i][0] != null) {
        grdSpam.addRow( spamWords[i][0].toString(), spamWords[i][1].toString());
      }
    }

    final long htc = bManager.getHamCorpus().getWordCount();
    final long stc = bManager.getSpamCorpus().getWordCount();
    // The totals label shows the spam word count first and the ham word count second.
    lblTotalWord.setText( unnamed.h.k("") + stc + unnamed.h.k("") + htc);
  }

  private void updMemUsage() {
    class DoneAWorkObject implements Runnable {
      DoneAWorkObject() {
      }
      public void run() {
        // The loop never ends and ignores interruption; the thread is not a daemon, so only
        // System.exit in processWindowEvent stops it.
        for(;;) {
          try {
            Thread.sleep (1000);
            String s = unnamed.h.k("") + TGlob.getMemoryAllocated() + unnamed.h.k("") + TGlob.getMemoryUsed();
            updMessage( s);
          } catch (InterruptedException ie) { }
        }
      }
    }
    new Thread ( new DoneAWorkObject()).start();
  }


  void btnSimulate_actionPerformed(ActionEvent e) {
    // Each click parses the text area afresh, logs the trimmed body, and builds a new model with
    // getModel(10, 2) instead of reusing one.
    MailParser sm = new MailParser(this.txtEmail.getText().getBytes());
    String sTmp = sm.getTrimmedBody();
    LoggingFW.log (20000, this, sTmp);
    long dt = System.currentTimeMillis();
    WordProbabilityModel mood = bManager.getModel ( 10, 2);
    double prb = mood.score ( sTmp, null, null);

    // The start time is taken before getModel, so the reported milliseconds cover building the
    // model as well as scoring.
    long elapsedTime = System.currentTimeMillis() - dt;
    // Scores strictly above 0.7 are shown in red; a score of exactly 0.7 or less is shown in
    // green.
    if (prb > 0.7) {
      this.lblAnswer.setForeground(Color.RED);
      this.lblAnswer.setText(unnamed.h.k("") + prb + unnamed.h.k("") + elapsedTime+unnamed.h.k(""));
    } else {
      this.lblAnswer.setForeground(new Color(0,153,0));
      this.lblAnswer.setText(unnamed.h.k("") + prb + unnamed.h.k("") + elapsedTime+unnamed.h.k(""));
    }
    // The model's top word probabilities go to standard output, one row per line, and rows with a
    // null word are skipped.
    Object[][] spamWord=mood.getTopWordProbabilities();
    System.out.println(unnamed.h.k(""));
    System.out.println(unnamed.h.k(""));
    for (int i=0; i < spamWord.length; i++) {
      if (spamWord[i][0] != null) {
        System.out.println( spamWord[i][0] + unnamed.h.k("") + spamWord[i][1]);
      }
    }
  }

  protected void processWindowEvent(WindowEvent e) {
      super.processWindowEvent(e);
      if (e.getID() == WindowEvent.WINDOW_CLOSING) {
          // Exiting the JVM also ends the memory thread and any learning thread still running,
          // which may stop before its save.
          System.exit(0);
      }
  }

  /**
   * Runs the update directly when already on the event dispatch thread and otherwise queues it
   * with invokeLater; value is final so the Runnable can capture it.
   */
  final void updProgress(final int value) {
    Runnable r = new Runnable() {
      public void run() {
        pgbMain.setValue(value);      }
    };
    if (SwingUtilities.isEventDispatchThread()) {
      r.run();
    } else {
      SwingUtilities.invokeLater( r);
    }
  }

  /**
   * Same hand-off as updProgress, so the learning and memory threads can both write the status
   * label without touching Swing off the event dispatch thread.
   */
  final void updMessage ( final String msg) {
    Runnable r = new Runnable() {
      public void run() {
        lblStatus.setText(msg);
      }
    };
    if (SwingUtilities.isEventDispatchThread()) {
      r.run();
    } else {
      SwingUtilities.invokeLater( r);
    }
  }

  public static void main(String[] args) {
    // Builds and shows the frame; the constructor has already started the memory thread before
    // setVisible runs.
    new BayesianExplorerFrame().setVisible(true);
  }
}
