/*
 * Shows a modal dialog that edits one ConnectionSettings object in place through a combo box and a
 * set of checkboxes, with a clickable help label on each row. The constructor only creates the
 * empty, fixed-size main panel and centers the dialog. doModal then builds the controls, loads
 * them from the settings, and blocks in setVisible(true) until OK, Cancel or the window close
 * hides the dialog. Only when OK was pressed does doModal write each control's state back into the
 * settings object, and it returns that flag. OK starts disabled and is enabled by the first user
 * action on any control.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.LicenseProperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.TimeZone;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

import unnamed.StringDecoder;

/**
 * <p>
 * Displays a dialog for modifying advanced options of a backup profile.
 */
public class AdvancedOptionsDialog extends JDialog {

    /**
     * Extra width in pixels added to the layout: 0 when OsDetector.isCategoryZero() is true,
     * otherwise 40. Multiples of it widen each column, so the main panel is 450 wide at 0 and 570
     * wide at 40.
     */
    private static final int MAC_PADDING = (OsDetector.isCategoryZero() ? 0 : 40);
    private static final int TITLED_BORDER = 2;


    private JCheckBox chkRemoteCopy;
    /**
     * 225 pixels, nine steps of the same 25-pixel row spacing used for the control rows; the main
     * panel's preferred height adds HEIGHT_DELTA to give 255.
     */
    private static final int dialogHeight = 25 * 9;
    /**
     * Set only by the OK button's listener. doModal reads it after the modal setVisible call
     * returns, so Cancel or closing the window leaves it false.
     */
    private boolean okPressed;
    private static final int HEIGHT_DELTA = 30;
    /**
     * The profile passed to the constructor; doModal writes the chosen values directly into this
     * same object.
     */
    private ConnectionSettings optionHolder;
    /**
     * A selected index i stands for a thread count of i + 1.
     */
    private JComboBox<String> cmbBackupType;
    private JButton btnOkay;
    private JCheckBox chkTimezoneSameAsServer;
    private JCheckBox chkSendEmailOnlyUponError;
    private JCheckBox chkSkipNewer;
    private EmptyBorder emptyBorder;
    /**
     * Used by createHorizontalPanel only for THREED_BORDER panels.
     */
    private Border loweredBorder;
    private JCheckBox chkDeleteAfterBackup;
    private JCheckBox chkUseClientCache;
    private static final int panelHeight = dialogHeight - 45 - 20;

    private JPanel mainPanel;

    private static final int THREED_BORDER = 1;

    /**
     * The dialog is modal and owned by frame. No controls are created here, so the button, combo
     * and checkbox fields stay null until doModal calls createControls.
     */
    public AdvancedOptionsDialog(JFrame frame, ConnectionSettings profile) {
        super(frame, true);
        loweredBorder = new CompoundBorder(new SoftBevelBorder(BevelBorder.LOWERED), new EmptyBorder(5, 5, 5, 5));
        emptyBorder = new EmptyBorder(5, 5, 5, 5);
        mainPanel = new JPanel();
        okPressed = false;
        optionHolder = profile;

        getContentPane().add(mainPanel);
        // Fixing the preferred size lets pack() size the dialog while mainPanel is still empty:
        // 450 × 255 when MAC_PADDING is 0, and 570 × 255 when it is 40.
        mainPanel.setPreferredSize(new Dimension(450 + 3 * MAC_PADDING, dialogHeight + HEIGHT_DELTA));
        mainPanel.setLayout(new BorderLayout());
        setTitle(Localizer.getInstance().getMessage(StringDecoder.decode("")));
        pack();
        // Centers the dialog over the owner frame; it runs after pack so the final size is used.
        this.setLocationRelativeTo(frame);
    }

    /**
     * Loads an icon from the class path and sets it on the button. A missing resource makes
     * getResource return null, ImageIcon then throws, and the catch logs at level 30000 with the
     * file name, leaving the button text-only.
     */
    private void assignIcon(AbstractButton jb, String fileName) {
        try {
            ImageIcon img = new ImageIcon(getClass().getClassLoader().getResource(fileName));
            jb.setIcon(img);
        } catch (Exception ee) {
            LoggingFW.log(30000, this,
                    StringDecoder.decode("") + fileName + StringDecoder.decode(""));
        }
    }

    /**
     * Builds every control with absolute positions, wires the listeners and loads the current
     * values from optionHolder; doModal calls it before showing the dialog.
     */
    private void createControls() {
        JLabel lbl, lblTimezone, lblEmail,
                lblPause, lblCompress, lblDeleteAfterBackup;

        JPanel pnlCenter = new JPanel();
        JPanel pnlBottom = new JPanel();

        pnlCenter.setSize(390 + 3 * MAC_PADDING, 210);
        pnlBottom.setSize(390 + 3 * MAC_PADDING, 70);

        // A null layout means every child needs explicit bounds via setBounds, as the block below
        // provides.
        pnlCenter.setLayout(null);
        // mainPanel uses BorderLayout, so the decoded strings act as the region constraints for
        // the two panels.
        mainPanel.add(pnlCenter, StringDecoder.decode(""));
        mainPanel.add(pnlBottom, StringDecoder.decode(""));

        JPanel pnlT1;

        {
            // The panel is created with a titled border; its BoxLayout is replaced by a null
            // layout just below so that the absolute bounds apply.
            pnlT1 = createHorizontalPanel(TITLED_BORDER, Localizer.getInstance().getMessage(StringDecoder.decode("")));
            pnlT1.setBounds(10, 10, 430 + 3 * MAC_PADDING, 190);
            pnlT1.setLayout(null);
            pnlCenter.add(pnlT1);

            lblPause = new JLabel(Localizer.getInstance().getMessage(StringDecoder.decode("")) + StringDecoder.decode(""));
            lbl = new JLabel(Localizer.getInstance().getMessage(StringDecoder.decode("")) + StringDecoder.decode(""));
            lblCompress = new JLabel(Localizer.getInstance().getMessage(StringDecoder.decode("")) + StringDecoder.decode(""));

            lblEmail = new JLabel(Localizer.getInstance().getMessage(StringDecoder.decode("")) + StringDecoder.decode(""));
            lblDeleteAfterBackup = new JLabel(Localizer.getInstance().getMessage(StringDecoder.decode("")) + StringDecoder.decode(""));
            lblTimezone = new JLabel(Localizer.getInstance().getMessage(StringDecoder.decode("")) + StringDecoder.decode(""));

            // Rows step by dy, so row n sits at y = 25·n (25, 50, … 150), each row 20 high inside
            // the 190-high titled panel. Three columns follow: labels at x 10, controls at 150 +
            // MAC_PADDING, help labels at 280 + 2·MAC_PADDING. With padding 40 they span 10–190,
            // 190–355 and 360–530 of a 550-wide panel.
            int x1 = 0, dy = 25;
            lblPause.setBounds(10, x1 + dy * 1, 140 + MAC_PADDING, 20);
            lbl.setBounds(10, x1 + dy * 2, 140 + MAC_PADDING, 20);
            lblCompress.setBounds(10, x1 + dy * 3, 140 + MAC_PADDING, 20);
            lblEmail.setBounds(10, x1 + dy * 4, 140 + MAC_PADDING, 20);
            lblDeleteAfterBackup.setBounds(10, x1 + dy * 5, 140 + MAC_PADDING, 20);
            lblTimezone.setBounds(10, x1 + dy * 6, 140 + MAC_PADDING, 20);

            final JLabel lnkPauseHelp, lnkCompressHelp, lnkThreadHelp, lnkEmailHelp, lnkTimezoneHelp, lnkDeleteAfterBackupHelp;
            // Each help label acts as a link, with a hand cursor, blue text and a tooltip. A click
            // opens the browser at the LicenseProperties path value followed by a suffix for that
            // topic.
            lnkPauseHelp = new JLabel(StringDecoder.decode("") + Localizer.getInstance().getMessage(StringDecoder.decode("")) + StringDecoder.decode(""));
            lnkPauseHelp.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            lnkPauseHelp.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    SyncrifyClientSwing.getInstance().openWebBrowser(LicenseProperties.getInstance().getPathValue() + StringDecoder.decode(""));
                }
            });
            lnkPauseHelp.setForeground(Color.blue);
            lnkPauseHelp.setToolTipText(Localizer.getInstance().getMessage(StringDecoder.decode("")));

            lnkThreadHelp = new JLabel(StringDecoder.decode("") + Localizer.getInstance().getMessage(StringDecoder.decode("")) + StringDecoder.decode(""));
            lnkThreadHelp.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            lnkThreadHelp.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    SyncrifyClientSwing.getInstance().openWebBrowser(LicenseProperties.getInstance().getPathValue() + StringDecoder.decode(""));
                }
            });
            lnkThreadHelp.setForeground(Color.blue);
            lnkThreadHelp.setToolTipText(Localizer.getInstance().getMessage(StringDecoder.decode("")));

            lnkCompressHelp = new JLabel(StringDecoder.decode("") + Localizer.getInstance().getMessage(StringDecoder.decode("")) + StringDecoder.decode(""));
            lnkCompressHelp.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            lnkCompressHelp.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    SyncrifyClientSwing.getInstance().openWebBrowser(LicenseProperties.getInstance().getPathValue() + StringDecoder.decode(""));
                }
            });
            lnkCompressHelp.setForeground(Color.blue);
            lnkCompressHelp.setToolTipText(Localizer.getInstance().getMessage(StringDecoder.decode("")));

            lnkTimezoneHelp = new JLabel(StringDecoder.decode("") + Localizer.getInstance().getMessage(StringDecoder.decode("")) + StringDecoder.decode(""));
            lnkTimezoneHelp.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            lnkTimezoneHelp.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    SyncrifyClientSwing.getInstance().openWebBrowser(LicenseProperties.getInstance().getPathValue() + StringDecoder.decode(""));
                }
            });
            lnkTimezoneHelp.setForeground(Color.blue);
            lnkTimezoneHelp.setToolTipText(Localizer.getInstance().getMessage(StringDecoder.decode("")));

            lnkEmailHelp = new JLabel(StringDecoder.decode("") + Localizer.getInstance().getMessage(StringDecoder.decode("")) + StringDecoder.decode(""));
            lnkEmailHelp.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            lnkEmailHelp.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    SyncrifyClientSwing.getInstance().openWebBrowser(LicenseProperties.getInstance().getPathValue() + StringDecoder.decode(""));
                }
            });
            lnkEmailHelp.setForeground(Color.blue);
            lnkEmailHelp.setToolTipText(Localizer.getInstance().getMessage(StringDecoder.decode("")));

            lnkDeleteAfterBackupHelp = new JLabel(StringDecoder.decode("") + Localizer.getInstance().getMessage(StringDecoder.decode("")) + StringDecoder.decode(""));
            lnkDeleteAfterBackupHelp.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            lnkDeleteAfterBackupHelp.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    SyncrifyClientSwing.getInstance().openWebBrowser(LicenseProperties.getInstance().getPathValue() + StringDecoder.decode(""));
                }
            });
            lnkDeleteAfterBackupHelp.setForeground(Color.blue);
            lnkDeleteAfterBackupHelp.setToolTipText(Localizer.getInstance().getMessage(StringDecoder.decode("")));

            // Three localized entries; their order matters because the index is mapped to and from
            // the thread count.
            String[] strTypes = {Localizer.getInstance().getMessage(StringDecoder.decode("")), 
                                 Localizer.getInstance().getMessage(StringDecoder.decode("")), 
                                 Localizer.getInstance().getMessage(StringDecoder.decode(""))};
            cmbBackupType = new JComboBox<>(strTypes);
            // The checkbox texts are empty; each row's text comes from the label in the left
            // column.
            chkTimezoneSameAsServer = new JCheckBox("");
            chkSendEmailOnlyUponError = new JCheckBox("");
            chkUseClientCache = new JCheckBox("");
            chkDeleteAfterBackup = new JCheckBox("");
            chkRemoteCopy = new JCheckBox("");
            chkSkipNewer = new JCheckBox("");

            cmbBackupType.setBounds(150 + MAC_PADDING, x1 + dy * 1, 125 + MAC_PADDING, 20);
            chkTimezoneSameAsServer.setBounds(150 + MAC_PADDING, x1 + dy * 2, 125 + MAC_PADDING, 20);
            // Shares row 2 with chkTimezoneSameAsServer, but only chkRemoteCopy is added to pnlT1
            // below, so it is the one shown in that row.
            chkRemoteCopy.setBounds(150 + MAC_PADDING, x1 + dy * 2, 125 + MAC_PADDING, 20);
            chkSendEmailOnlyUponError.setBounds(150 + MAC_PADDING, x1 + dy * 3, 125 + MAC_PADDING, 20);
            chkUseClientCache.setBounds(150 + MAC_PADDING, x1 + dy * 4, 125 + MAC_PADDING, 20);
            chkDeleteAfterBackup.setBounds(150 + MAC_PADDING, x1 + dy * 5, 125 + MAC_PADDING, 20);
            chkSkipNewer.setBounds(150 + MAC_PADDING, x1 + dy * 6, 125 + MAC_PADDING, 20);
            lnkPauseHelp.setBounds(280 + 2 * MAC_PADDING, x1 + dy * 1, 130 + MAC_PADDING, 20);
            lnkThreadHelp.setBounds(280 + 2 * MAC_PADDING, x1 + dy * 2, 130 + MAC_PADDING, 20);
            lnkCompressHelp.setBounds(280 + 2 * MAC_PADDING, x1 + dy * 3, 130 + MAC_PADDING, 20);
            lnkTimezoneHelp.setBounds(280 + 2 * MAC_PADDING, x1 + dy * 4, 130 + MAC_PADDING, 20);
            lnkEmailHelp.setBounds(280 + 2 * MAC_PADDING, x1 + dy * 5, 130 + MAC_PADDING, 20);
            lnkDeleteAfterBackupHelp.setBounds(280 + 2 * MAC_PADDING, x1 + dy * 6, 130 + MAC_PADDING, 20);

            pnlT1.add(lblPause);
            pnlT1.add(lbl);
            pnlT1.add(lblCompress);
            pnlT1.add(lblEmail);
            pnlT1.add(lblDeleteAfterBackup);
            pnlT1.add(lblTimezone);
            pnlT1.add(cmbBackupType);
            pnlT1.add(chkRemoteCopy);
            pnlT1.add(chkSendEmailOnlyUponError);
            pnlT1.add(chkUseClientCache);
            pnlT1.add(chkDeleteAfterBackup);
            pnlT1.add(chkSkipNewer);
            pnlT1.add(lnkPauseHelp);
            pnlT1.add(lnkThreadHelp);
            pnlT1.add(lnkCompressHelp);
            pnlT1.add(lnkTimezoneHelp);
            pnlT1.add(lnkEmailHelp);
            pnlT1.add(lnkDeleteAfterBackupHelp);
        }

        pnlBottom.setBorder(new BevelBorder(BevelBorder.RAISED));

        btnOkay = new JButton(Localizer.getInstance().getMessage(StringDecoder.decode("")));
        JButton btnCancel = new JButton(Localizer.getInstance().getMessage(StringDecoder.decode("")));
        btnOkay.setPreferredSize(new Dimension(120, 30));
        btnCancel.setPreferredSize(new Dimension(120, 30));

        // If either icon resource is missing, assignIcon logs it and the button keeps only its
        // text.
        assignIcon(btnOkay, StringDecoder.decode(""));
        assignIcon(btnCancel, StringDecoder.decode(""));

        pnlBottom.add(btnOkay);
        pnlBottom.add(btnCancel);

        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                // Hiding a modal dialog makes the setVisible(true) call in doModal return;
                // okPressed stays false, so nothing is written back.
                AdvancedOptionsDialog.this.setVisible(false);
            }
        });
        btnOkay.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                // Set before hiding, so doModal sees it when setVisible returns and commits the
                // values.
                okPressed = true;
                AdvancedOptionsDialog.this.setVisible(false);
            }
        });

        // A listener can be assigned to many events
        ActionListener lis = new ActionListener() {
            // Any action on the watched controls enables OK, so the user can confirm only after
            // changing something.
            public void actionPerformed(ActionEvent arg0) {
                btnOkay.setEnabled(true);
            }
        };
        chkSendEmailOnlyUponError.addActionListener(lis);
        chkTimezoneSameAsServer.addActionListener(lis);
        chkUseClientCache.addActionListener(lis);
        cmbBackupType.addActionListener(lis);
        chkDeleteAfterBackup.addActionListener(lis);
        chkRemoteCopy.addActionListener(lis);
        chkSkipNewer.addActionListener(lis);

        // Initialize components from the current option values
        if (optionHolder.getThreadCount() == 3) {
            // Thread count 3 selects index 2 and 2 selects index 1. Any other value, such as 0, 1
            // or 5, selects index 0, which doModal saves as 1 if OK is pressed.
            cmbBackupType.setSelectedIndex(2);
        } else if (optionHolder.getThreadCount() == 2) {
            cmbBackupType.setSelectedIndex(1);
        } else {
            cmbBackupType.setSelectedIndex(0);
        }

        // Client Timezone is the same as the server?
        chkTimezoneSameAsServer.setSelected(optionHolder.getMaxRetries() == 0);

        // Checked only when the buffer size equals ClientSettings2.defaultLogLevel. On OK, an
        // unchecked box stores ClientSettings2.instanceCount, so any other prior value becomes one
        // of these two.
        chkSendEmailOnlyUponError.setSelected(optionHolder.getBufferSize() == ClientSettings2.defaultLogLevel);
        // The remaining checkboxes mirror boolean flags one-to-one, and doModal writes each back
        // with the matching setter.
        chkUseClientCache.setSelected(optionHolder.isEncrypted());
        chkDeleteAfterBackup.setSelected(optionHolder.isVerbose());
        chkRemoteCopy.setSelected(optionHolder.isPaused());
        chkSkipNewer.setSelected(optionHolder.isCompressed());

        // Disabled after loading because cmbBackupType.setSelectedIndex above fires an ActionEvent
        // to the shared listener, which would otherwise leave OK enabled with no user change. The
        // checkbox setSelected calls fire no ActionEvent.
        btnOkay.setEnabled(false);

        // The timezone option is hidden and always selected
        chkTimezoneSameAsServer.setVisible(false);
        // Overrides the value just loaded from getMaxRetries, so on OK doModal takes the branch
        // that stores 0.
        chkTimezoneSameAsServer.setSelected(true);

        // Where ToolBox reports no local file system, the option is forced off and greyed out, so
        // OK stores setVerbose(false).
        if (ToolBox.isLocalFileSystem() == false) {
            chkDeleteAfterBackup.setEnabled(false);
            chkDeleteAfterBackup.setSelected(false);
            lblDeleteAfterBackup.setEnabled(false);
        }
    }

    /**
     * Returns true if user clicks "Ok" button and false otherwise
     */
    public boolean doModal() {

        // Controls are built here rather than in the constructor. setVisible(true) on this modal
        // dialog blocks until a button or the window close hides it.
        createControls();
        this.setVisible(true);

        if (okPressed == true) {

            // Index 0, 1 or 2 becomes thread count 1, 2 or 3.
            optionHolder.setThreadCount(cmbBackupType.getSelectedIndex() + 1);

            // Because createControls forces the hidden checkbox on, this branch stores 0.
            if (chkTimezoneSameAsServer.isSelected()) {
                optionHolder.setMaxRetries(0);
            } else if (optionHolder.getTimeout() == -1) {
                // Stores the default time zone's current offset from UTC in milliseconds, for
                // example 3600000 for one hour ahead, including any daylight saving in effect now.
                optionHolder.setMaxRetries(TimeZone.getDefault().getOffset(System.currentTimeMillis()));
            } else {
                // Otherwise the timeout value is copied into the same setting.
                optionHolder.setMaxRetries(optionHolder.getTimeout());
            }

            if (chkSendEmailOnlyUponError.isSelected()) {
                optionHolder.setBufferSize(ClientSettings2.defaultLogLevel);
            } else {
                optionHolder.setBufferSize(ClientSettings2.instanceCount);
            }

            // The flags are written straight from the checkbox states, so a box the user did not
            // touch stores the value it was loaded with.
            optionHolder.setEncrypted(chkUseClientCache.isSelected());
            optionHolder.setVerbose(chkDeleteAfterBackup.isSelected());
            optionHolder.setPaused(chkRemoteCopy.isSelected());
            optionHolder.setCompressed(chkSkipNewer.isSelected());
        }

        // False after Cancel or a window close, and in that case optionHolder is left unchanged.
        return okPressed;
    }

    /**
     * Returns a top-left aligned panel with an X-axis BoxLayout. THREED_BORDER gives the lowered
     * bevel with 5-pixel padding, TITLED_BORDER gives a title at the left top plus the same
     * padding, and any other value gives no border; title is used only for TITLED_BORDER.
     */
    private JPanel createHorizontalPanel(int borderType, String title) {

        JPanel jp = new JPanel();
        jp.setLayout(new BoxLayout(jp, BoxLayout.X_AXIS));

        jp.setAlignmentY(JPanel.TOP_ALIGNMENT);
        jp.setAlignmentX(JPanel.LEFT_ALIGNMENT);

        if (borderType == THREED_BORDER) {
            jp.setBorder(loweredBorder);

        } else if (borderType == TITLED_BORDER) {
            jp.setBorder(new CompoundBorder(new TitledBorder(null, title, TitledBorder.LEFT, TitledBorder.TOP), this.emptyBorder));
        }

        return jp;
    }
}
