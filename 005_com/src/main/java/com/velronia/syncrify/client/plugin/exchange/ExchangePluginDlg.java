/*
 * Builds a modal Swing dialog that collects three Exchange settings (a shared folder name, an
 * export folder path and an install folder), checks that they exist, and downloads and unpacks
 * export scripts from a server. doModal drives the sequence: it builds the controls, copies the
 * ExchangeConfig into the fields, and blocks on setVisible until the OK or Cancel handler hides
 * the dialog. OK runs validateEntries on a worker thread. Only that path sets modalResult, and
 * doModal then fills the PrePostSettings with the downloaded script and copies the fields back
 * into the config. The static helpers downloadExchangeScripts and assignScriptParams work without
 * a dialog instance.
 */
package com.velronia.syncrify.client.plugin.exchange;

import com.velronia.commons.util.NetAddresses;
import com.velronia.commons.util.ArchiveUtils;
import com.velronia.commons.util.PlatformDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.CommonUtil;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.SyncrifyClientSwing;
import com.velronia.syncrify.client.DataDirManager;
import com.velronia.syncrify.client.ResolvingConnector;
import com.velronia.syncrify.client.plugin.prepost.PrePostSettings;
import com.velronia.syncrify.util.SettingsStore;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

import unnamed.StringDecoder;

public class ExchangePluginDlg extends JDialog {

   private JButton btnOkay;
   private JPanel mainPanel = new JPanel();
   private EmptyBorder emptyBorder = new EmptyBorder(5,5,5,5);
   /**
    * Set to true only by the worker thread in validateEntriesMT after validation passes, and read
    * by doModal once setVisible returns.
    */
   private boolean modalResult = false;
   /**
    * Set by any key typed into the three text fields, and cleared by doModal after the fields are
    * filled. validateEntries passes it as overWrite, so an existing script is downloaded again
    * only after the user has typed.
    */
   private boolean dirty;

   /**
    * Extra width added to the absolute layout when PlatformDetector.isOsFamilyA() is false. For
    * example, the main panel becomes 450+40*3 = 570 wide instead of 450.
    */
   private static final int MAC_PADDING = PlatformDetector.isOsFamilyA() ? 0 : 40;
   /**
    * Vertical step between field rows: rows sit at y = 25, 50 and 75.
    */
   private static final int HEIGHT_PADDING =  25;

   private Border loweredBorder = new CompoundBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED), new EmptyBorder(5,5,5,5));

   private JTextField txtSharedFolderName    = new JTextField();
   private JTextField txtSharedFolderPath    = new JTextField();
   private JTextField txtExchangeInstallDir  = new JTextField();

   /**
    * Border choices understood by createHorizontalPanel; any other value leaves the panel without
    * a border.
    */
   private static final int THREED_BORDER    = 1;
   private static final int TITLED_BORDER    = 2;
   private JButton btnCancel;

   public static final String EXCHANGE_EXPORT_CMD = "";
   public static final String LOG_STR = "";

   public ExchangePluginDlg(JFrame parent) {
      // The dialog is modal, so setVisible(true) in doModal blocks until a handler hides it.
      // Controls are not built here but in doModal.
      super(parent, true);
      getContentPane().add(mainPanel);
      mainPanel.setPreferredSize(new Dimension(450+(MAC_PADDING*3), 195));
      mainPanel.setLayout(new BorderLayout());
      pack();
      this.setLocationRelativeTo(parent);
   }

   /**
    * Returns a left- and top-aligned panel with a horizontal BoxLayout. THREED_BORDER reuses the
    * shared loweredBorder instance, and TITLED_BORDER wraps a titled border around the 5-pixel
    * empty border. createControls later replaces the layout with null.
    */
   private JPanel createHorizontalPanel(int borderType, String title) {
      JPanel jp = new JPanel();
      jp.setLayout(new BoxLayout(jp, BoxLayout.X_AXIS));
      jp.setAlignmentY(JPanel.TOP_ALIGNMENT);
      jp.setAlignmentX(JPanel.LEFT_ALIGNMENT);


      if (borderType == THREED_BORDER) {
         jp.setBorder(loweredBorder);
      } else if(borderType == TITLED_BORDER){
         jp.setBorder(new CompoundBorder(new TitledBorder(null, title, TitledBorder.LEFT, TitledBorder.TOP), emptyBorder));
      }
      return jp;
   }

   /**
    * Lays out every component with absolute bounds, so the pixel values below depend on each other
    * and must be changed together.
    */
   private void createControls() {
      JPanel pnlMain = new JPanel();
      JPanel pnlButtons = new JPanel();
      pnlMain.setSize(390+(MAC_PADDING*3), 135);
      pnlButtons.setSize(390+(MAC_PADDING*3), 70);

      // A null layout means children are placed only by their setBounds calls.
      pnlMain.setLayout(null);

      mainPanel.add(pnlMain, StringDecoder.xorDecode(""));
      mainPanel.add(pnlButtons, StringDecoder.xorDecode(""));

      JPanel panel = createHorizontalPanel(TITLED_BORDER, Messages.getInstance().getString(StringDecoder.xorDecode(""))) ;
      // Width grows by three paddings, giving 430 or 550, so it still fits the 450 or 570 wide
      // main panel.
      panel.setBounds(10,10,430+(MAC_PADDING*3),130);
      panel.setLayout(null);

      pnlMain.add(panel);


      JLabel lblSharedFolderName    = new JLabel(Messages.getInstance().getString(StringDecoder.xorDecode("")) + StringDecoder.xorDecode(""));
      JLabel lblSharedExportFolder  = new JLabel(Messages.getInstance().getString(StringDecoder.xorDecode("")) + StringDecoder.xorDecode(""));
      JLabel lblExchangeInstallDir  = new JLabel(Messages.getInstance().getString(StringDecoder.xorDecode("")) + StringDecoder.xorDecode(""));

      JButton btnBrowseExportFolder = new JButton("");
      assignIcon(btnBrowseExportFolder, StringDecoder.xorDecode(""));

      JButton btnBrowseInstallFolder = new JButton("");
      assignIcon(btnBrowseInstallFolder, StringDecoder.xorDecode(""));

      final JLabel lblDefaultPath = new JLabel(StringDecoder.xorDecode("") + Messages.getInstance().getString(StringDecoder.xorDecode("")) + StringDecoder.xorDecode(""));
      lblDefaultPath.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      // Clicking the link opens a browser at the site read from SettingsStore plus a fixed suffix;
      // it does not change any field.
      lblDefaultPath.addMouseListener(new MouseAdapter(){
         public void mouseClicked(MouseEvent e) {
            String docSite = SettingsStore.getInstance().getTrimmedProperty();
            SyncrifyClientSwing.getInstance().openWebBrowser(docSite + StringDecoder.xorDecode(""));
         }
      });
      lblDefaultPath.setForeground(Color.blue);
      lblDefaultPath.setToolTipText(Messages.getInstance().getString(StringDecoder.xorDecode("")));

      int addY = 0;
      int addU = HEIGHT_PADDING;

      lblSharedFolderName.setBounds(10,             addY + addU*1,  140+MAC_PADDING, 20);
      lblSharedExportFolder.setBounds(10,           addY + addU*2,  140+MAC_PADDING, 20);
      lblExchangeInstallDir.setBounds(10,           addY + addU*3,  140+MAC_PADDING, 20);

      txtSharedFolderName.setBounds(150+MAC_PADDING, addY + addU*1, 125+MAC_PADDING, 20);
      lblDefaultPath.setBounds(300+MAC_PADDING,     addY + addU*1,  125+MAC_PADDING, 20);

      txtSharedFolderPath.setBounds(150+MAC_PADDING, addY + addU*2, 240+MAC_PADDING, 20);
      // The button starts where the text field ends: 150+40+240+40 = 470 = 390+40*2, or 390 when
      // the padding is 0. It sits 3 pixels higher and is 25 high so it lines up with the 20-high
      // field.
      btnBrowseExportFolder.setBounds((390+(MAC_PADDING*2)), addY + addU*2-3, 25, 25);

      txtExchangeInstallDir.setBounds(150+MAC_PADDING, addY + addU*3, 240+MAC_PADDING, 20);
      btnBrowseInstallFolder.setBounds((390+(MAC_PADDING*2)), addY + addU*3-3, 25, 25);


      // keylistener
      KeyAdapter kl = new KeyAdapter() {
         // keyTyped fires only for typed characters, so filling the fields with setText in
         // modelToView or from the browse buttons does not mark the dialog dirty.
         public void keyTyped(KeyEvent e) {
            dirty = true;
         }
      };

      txtSharedFolderName.addKeyListener( kl );
      txtSharedFolderPath.addKeyListener( kl );
      txtExchangeInstallDir.addKeyListener( kl );

      // Add mouse listeners and mouse over text
      btnBrowseExportFolder.setToolTipText(Messages.getInstance().getString(StringDecoder.xorDecode("")));
      btnBrowseExportFolder.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            browse();
         }
      });

      btnBrowseInstallFolder.setToolTipText(Messages.getInstance().getString(StringDecoder.xorDecode("")));
      btnBrowseInstallFolder.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            browse2();
         }
      });

      panel.add(lblSharedFolderName);
      panel.add(lblSharedExportFolder);
      panel.add(btnBrowseExportFolder);
      panel.add(btnBrowseInstallFolder);
      panel.add(lblExchangeInstallDir);

      panel.add(txtSharedFolderName);
      panel.add(txtSharedFolderPath);
      panel.add(txtExchangeInstallDir);

      panel.add(lblDefaultPath);

      pnlButtons.setBorder(new BevelBorder(BevelBorder.RAISED));

      btnOkay = new JButton(Messages.getInstance().getString(StringDecoder.xorDecode("")));
      btnCancel = new JButton(Messages.getInstance().getString(StringDecoder.xorDecode("")));

      btnOkay.setPreferredSize(new Dimension(120, 30));
      btnCancel.setPreferredSize(new Dimension(120, 30));

      assignIcon(btnOkay, StringDecoder.xorDecode(""));
      assignIcon(btnCancel, StringDecoder.xorDecode(""));

      pnlButtons.add(btnOkay);
      pnlButtons.add(btnCancel);

      btnCancel.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            // Hiding the dialog without setting modalResult makes doModal return false and leave
            // both settings objects untouched.
            setVisible( false );
         }
      });

      btnOkay.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            // Validation may download from the server, so it runs off the event thread while the
            // buttons are disabled.
            validateEntriesMT(); // To allow hour glass and disabled buttons
         }
      });
   }


   /**
    * Loads the icon through the class loader. Any failure, such as a resource that cannot be
    * found, is logged at level 30000 and the button keeps its empty text.
    */
   private void  assignIcon(AbstractButton ab, String path) {
      try {
         ab.setIcon( new ImageIcon(this.getClass().getClassLoader().getResource(path)));
      } catch (Throwable t) {
         LoggingFW.log(30000, this, StringDecoder.xorDecode("") + path + StringDecoder.xorDecode(""));
      }
   }

   /**
    * Show error on the event dispatch thread.
    * @param t error message
    */
   private void showError(final String t) {
      Runnable r = new Runnable() {
         public void run() {
            CommonUtil.showMessage2(ExchangePluginDlg.this, t);
         }
      };

      // Shows the message at once when already on the event thread. Otherwise it queues the
      // message, so a caller on the worker thread does not wait for it.
      if(SwingUtilities.isEventDispatchThread()) {
         r.run();
      } else {
         SwingUtilities.invokeLater(r);
      }

   }

   /**
    * Copies the fields back into the config. The folder-name field goes to the PST file name, the
    * install field to the tool path and the export field to the local folder.
    */
   private void viewToModel(ExchangeConfig exchangeSettings) {
      exchangeSettings.setPstFileName(txtSharedFolderName.getText());
      exchangeSettings.setToolPath(txtExchangeInstallDir.getText());
      exchangeSettings.setLocalFolder( txtSharedFolderPath.getText() );
   }

   /**
    * Connect to server and download Exchange backup script
    * @param folderName     - name of shared folder
    * @param exportPath     - path of shared folder
    * @param installPath    - Exchange install folder
    * @param out            - destination directory for the extracted scripts.
    * @param overWrite      - download even if the script already exists
    * @return True if downloaded successfully otherwise false.
    */
   public static boolean downloadExchangeScripts(String folderName, String exportPath, String installPath, String out, boolean overWrite  ) {


      // An existing script with overWrite false counts as success without contacting the server.
      File ef = new File(out, EXCHANGE_EXPORT_CMD);
      if(!overWrite && ef.exists()) {
         return true;
      }
      ResolvingConnector resolveHTTP = new ResolvingConnector();
      String path            = StringDecoder.xorDecode("");
      try {
         File outFile = TempFileManager.getInstance().createTempFile(StringDecoder.xorDecode(""),true);
         // Five values go to the server as request parameters: this host's name, the three dialog
         // values and the output directory.
         Map parameters = new HashMap();

         String clientName = NetAddresses.getHostNameSilently();

         parameters.put(StringDecoder.xorDecode(""), clientName);
         parameters.put(StringDecoder.xorDecode(""), folderName);
         parameters.put(StringDecoder.xorDecode(""), exportPath);
         parameters.put(StringDecoder.xorDecode(""), installPath);
         parameters.put(StringDecoder.xorDecode(""), out);

         // The 5000 passed to downloadWithParams bounds the request. Success also requires the
         // temp file to exist before it is unzipped.
         if( resolveHTTP.downloadWithParams(outFile, path, parameters, 5000) && outFile.exists() ) {
            List fileNames = new ArrayList();

            // A null filter is passed, and each extracted entry name is added to fileNames and
            // logged below.
            ArchiveUtils.unzipMatching(outFile.getAbsolutePath(), out + CommonUtil.FILE_SEPARATOR, (String) null, fileNames );

            for (Iterator iter = fileNames.iterator(); iter.hasNext();) {
               String element = (String) iter.next();
               LoggingFW.log(  20000, LOG_STR, StringDecoder.xorDecode("") + element );
            }

            return true;
         } else {
            LoggingFW.log(  40000, LOG_STR,  StringDecoder.xorDecode(""));
         }
      } catch (Exception e) {
         LoggingFW.log(40000, LOG_STR, StringDecoder.xorDecode("") + e.getMessage());
      }
      return false;
   }

   /**
    * Sets up the pre-backup script settings to run the downloaded export script, if it exists.
    * @param pps
    * @param exchangeSettings
    */
   public static void assignScriptParams(PrePostSettings pps, ExchangeConfig exchangeSettings) {

      // The script is looked up in the config's scripts path, the same directory that
      // validateEntries downloads into.
      File ef = new File(exchangeSettings.getScriptsPath() + CommonUtil.FILE_SEPARATOR + EXCHANGE_EXPORT_CMD); // exchange Export cmd
      File log = new File(DataDirManager.getInstance().getDataDir(), StringDecoder.xorDecode("") + CommonUtil.FILE_SEPARATOR + StringDecoder.xorDecode(""));
      // PrePostSettings is changed only when the script exists. It is enabled with direction 0, a
      // fixed shell and a log file under the data directory. Otherwise it is left as it was and
      // the missing path is logged.
      if(ef.exists()) {
         pps.setDirection(0);
         pps.setEnabled(true);
         pps.setShell(StringDecoder.xorDecode(""));
         pps.setLogPath(log.getAbsolutePath());
         pps.setPostScript(true);
         pps.setScriptPath(ef.getAbsolutePath()); // exchange Export cmd
      } else {
         LoggingFW.log(40000, LOG_STR, StringDecoder.xorDecode("") + ef.getAbsolutePath() + StringDecoder.xorDecode(""));
      }
   }

   /**
    * Sets the install folder field from a chooser; a cancelled chooser (null) leaves the field as
    * it is. The wait cursor is shown while the chooser is open.
    */
   private void browse2() {
      CommonUtil.setWaitCursor(this, true);
      File f1 =CommonUtil.chooseFile(this, "", "", true, 2);
      if(f1!=null) {
         txtExchangeInstallDir.setText(f1.getAbsolutePath());
      }
      CommonUtil.setWaitCursor(this, false);
   }

   /**
    * Checks run in order and stop at the first failure, each showing its own message. The download
    * runs only after all four checks pass.
    */
   private boolean validateEntries() {

      // A blank or whitespace-only name is shown directly with showMessage2, not through showError
      // like the later checks.
      if( txtSharedFolderName == null || txtSharedFolderName.getText().trim().length() == 0) {
         String fld = Messages.getInstance().getString(StringDecoder.xorDecode(""));
         CommonUtil.showMessage2(this, Messages.getInstance().format(StringDecoder.xorDecode(""), fld));
         return false;
      }

      String sharedShddName = txtSharedFolderName.getText();
      // The share is checked as a path built from a fixed prefix, this host's name, a fixed
      // separator and the typed share name.
      File uncPath = new File(StringDecoder.xorDecode("") + NetAddresses.getHostNameSilently() + StringDecoder.xorDecode("") + sharedShddName );
      if (!uncPath.exists()) {
         showError(Messages.getInstance().format(StringDecoder.xorDecode(""), uncPath.getPath()));
         return false;
      }

      // An empty field gives new File(""), which does not exist, so an empty export or install
      // path fails here.
      File out = new File(txtSharedFolderPath.getText());
      if (!out.exists()) {
         showError(Messages.getInstance().format(StringDecoder.xorDecode(""), out.getPath()));
         return false;
      }

      File installFolder = new File(txtExchangeInstallDir.getText());
      if (!installFolder.exists()) {
         showError(Messages.getInstance().format(StringDecoder.xorDecode(""), installFolder.getPath()));
         return false;
      }

      // The target directory comes from a fresh config with defaults applied, not from the
      // settings passed to doModal.
      ExchangeConfig exchangeSettings = new ExchangeConfig();
      exchangeSettings.applyDefaults();
      if(!downloadExchangeScripts(txtSharedFolderName.getText(), txtSharedFolderPath.getText(),
            txtExchangeInstallDir.getText(), exchangeSettings.getScriptsPath(), dirty )) {
         showError(Messages.getInstance().getString(StringDecoder.xorDecode("")));
         return false;
      }
      return true;
   }

   /**
    * Same as browse2, but fills the export folder field.
    */
   protected void browse() {
      CommonUtil.setWaitCursor(this, true);
      File f1 =CommonUtil.chooseFile(this, "", "", true, 2);
      if(f1!=null) {
         txtSharedFolderPath.setText(f1.getAbsolutePath());

      }
      CommonUtil.setWaitCursor(this, false);
   }

   /**
    * Show modal dialog
    * @param exchangeSettings
    * @param   prePostSettings for tne pre-backup script settings
    * @return true if OK pressed otherwise false.
    */
   public boolean doModal(ExchangeConfig exchangeSettings, PrePostSettings prePostSettings) {
      this.setTitle(Messages.getInstance().getString(StringDecoder.xorDecode("")));
      // Controls must exist before modelToView writes into the text fields.
      createControls();
      modelToView(exchangeSettings);
      // Cleared after the fields are filled, so only the user's own typing can force a new
      // download.
      dirty = false;
      setVisible( true );
      if(modalResult) {
         // The script parameters are assigned before the fields are copied back, and both happen
         // only when OK passed validation.
         assignScriptParams(prePostSettings, exchangeSettings);
         viewToModel(exchangeSettings);
      }
      return modalResult;
   }

   /**
    * Applies the defaults to the settings and shows them in the text fields.
    * @param exchangeSettings
    */
   private void modelToView(ExchangeConfig exchangeSettings) {
      // Applies defaults to the caller's config, changing that object before the dialog is shown.
      exchangeSettings.applyDefaults();
      txtSharedFolderName.setText( exchangeSettings.getPstFileName() );
      txtSharedFolderPath.setText( exchangeSettings.getLocalFolder() );
      txtExchangeInstallDir.setText( exchangeSettings.getToolPath() );
   }

   private void validateEntriesMT() {
      final JDialog dialog = this;
      CommonUtil.setWaitCursor(this, true);
      // Both buttons stay disabled until the worker finishes, so OK cannot start a second
      // validation and Cancel cannot close the dialog meanwhile.
      btnOkay.setEnabled(false);
      btnCancel.setEnabled(false);
      Runnable r = new Runnable() {
         public void run() {
            // Setting modalResult before setVisible(false) ensures doModal sees true once its
            // blocked setVisible(true) returns.
            if(validateEntries()) {
               modalResult = true;
               setVisible(false);
            }
            // The buttons and cursor are restored whether validation passed or failed, so the user
            // can correct a field and press OK again.
            btnOkay.setEnabled(true);
            btnCancel.setEnabled(true);
            CommonUtil.setWaitCursor(dialog, false);

         }
      };
      Thread th = new Thread(r);
      th.start();
   }
}
