/*
 * Step-by-step setup dialog. Seven wizard panels are kept in a fixed array whose order is the
 * navigation order, and one at a time is shown inside pnlHolder. Next and Back disable their
 * button, show a busy cursor and move on a worker thread. showPanel asks the current panel whether
 * it may be left and the target whether it may be entered, then swaps the target in on the Swing
 * event thread. The panels report messages, errors and help text back through the MessageListener
 * methods, which also hop to the event thread. When the Next button carries the label checked in
 * navigateNext, the profile, application config and settings store are saved and the dialog is
 * hidden.
 */
package com.velronia.xeams.popxeams.panel;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.contract.MessageListener;
import com.velronia.xeams.gui.label.GradientLabel;
import com.velronia.xeams.popxeams.panel.panel.ActivationPanel;
import com.velronia.xeams.popxeams.panel.panel.BuddyPanel;
import com.velronia.xeams.popxeams.panel.panel.HelpPanel;
import com.velronia.xeams.popxeams.panel.panel.KeywordPanel;
import com.velronia.xeams.popxeams.panel.panel.MiscConfigPanel;
import com.velronia.xeams.popxeams.panel.panel.PopSettings;
import com.velronia.xeams.popxeams.panel.panel.WelcomePanel;
import com.velronia.xeams.popxeams.panel.panel.WizardPanel;
import com.velronia.xeams.rulesengine.RulesEngine;
import com.velronia.xeams.rulesengine.RulesRegistry;
import com.velronia.xeams.util.BrandingSettings;
import com.velronia.xeams.util.SettingsXmlStore2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Launches the configuration wizard.
 */
public class SetupWizard extends JDialog implements MessageListener {
    //**************************************************************************
    //Message Listener interface
    //**************************************************************************
    /**
     * Event for displaying message
     * @see com.velronia.xeams.contract.MessageListener#showMessage(java.lang.String)
     */
    public void showMessage(final String message) {
        // Navigation runs on worker threads, so the message box is shown directly only when
        // already on the event thread and is queued otherwise.
        Runnable runnable = new Runnable() {
            public void run() {
                TGlob.showMsgW(me, message);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }

    /**
     * Event for displaying error
     * @see com.velronia.xeams.contract.MessageListener#showError(java.lang.String)
     */
    public void showError(final String message) {
        Runnable runnable = new Runnable() {
            public void run() {
                TGlob.showErrorW(me, message);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }

    /**
     * Displays message in the help box
     * @see com.velronia.xeams.contract.MessageListener#helpMessage(java.lang.String)
     */
    public void helpMessage(final String message) {
        // Help text from the panels lands in the read-only text area below the panel holder.
        Runnable runnable = new Runnable() {
            public void run() {
                txtHelp.setText(message);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }

    private HelpPanel pnlHelp;
	//**************************************************************************
	//Wizard Controller Related methods
	//**************************************************************************
	private WizardPanel wizardPanels[] = new WizardPanel[7];
	private WizardPanel currentPanel = null;
	/**
	 * Lowest index Back may return to, and also the first panel shown.
	 */
	private int startPanelIndex = 0;
	private WelcomePanel pnlWelcome = null;
	private ActivationPanel pnlActivate = null;
	private PopSettings pnlPopSettings = null;

	private BuddyPanel pnlBuddy = null;
	private KeywordPanel pnlKeyword = null;
	private MiscConfigPanel pnlMisc = null;

    /**
     * Finds the shown panel by identity; returns -1 when none is shown yet, which navigateNext
     * turns into index 0.
     */
    private int getCurrentPanelIndex() {
        for (int i = 0; i < wizardPanels.length; i++) {
            if (currentPanel == wizardPanels[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Set to this dialog in the constructor and used as the parent for message boxes and the busy
     * cursor.
     */
    private Component me = null;

    /**
     * Shows the panel on the wizard
     * @param panel
     * @param forward refers to the direction of navigation
     */
    private void showPanel(final WizardPanel panel, boolean forward) {
        // The current panel may refuse to be left. When it does, the buttons that the navigation
        // handlers disabled are enabled again from the requested panel's flags, and the current
        // panel stays on screen.
        if (panel == null) {
            return;
        }

        if (currentPanel != null) {
            if (!currentPanel.leaving(forward)) {
                btnNext.setEnabled(panel.enableNext());
                btnBack.setEnabled(panel.enableBack());
                return; // if one panel does not leave, then don't get to the next one
            }
        }

        // If the target refuses entry, the screen and currentPanel stay as they were.
        if (!panel.entering(forward)) {
            return;
        }

        Runnable runnable = new Runnable() {
            public void run() {
                btnNext.setText(panel.nextTitle());
                btnBack.setText(panel.backTitle());
                btnNext.setEnabled(panel.enableNext());
                btnBack.setEnabled(panel.enableBack());
                pnlHolder.removeAll(); // Remove old panel
                pnlHolder.add(panel, unnamed.StringDecoder.decode("")); // Add new Panel
                pnlHolder.updateUI();
                // currentPanel is updated inside the runnable, so when showPanel is called from a
                // worker thread it changes only once the event thread has run this.
                currentPanel = panel;
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }

	//**************************************************************************
	//Component initialization
	//**************************************************************************
	public SetupWizard() {
		this(null, "", false, 0);
	}
	public SetupWizard(Frame owner, String title, boolean modal, int startIndex) {
		super(owner, title, modal);
		this.startPanelIndex = startIndex;
        try {
        	// me and the panel array must be filled before jbInit, because jbInit ends by showing
        	// wizardPanels[startPanelIndex]; a start index outside 0 to 6 throws there and the
        	// catch below prints it.
        	me = this;
            pnlWelcome = new WelcomePanel(this);
            pnlActivate = new ActivationPanel(this);
            pnlPopSettings = new PopSettings(this);
            pnlBuddy = new BuddyPanel(this);
            pnlKeyword = new KeywordPanel(this);
            pnlMisc = new MiscConfigPanel(this);
            pnlHelp = new HelpPanel(this);
            wizardPanels[0] = pnlWelcome;
            wizardPanels[1] = pnlActivate;
            wizardPanels[2] = pnlPopSettings;
            wizardPanels[3] = pnlMisc;
            wizardPanels[4] = pnlHelp;
            wizardPanels[5] = pnlBuddy;
            wizardPanels[6] = pnlKeyword;
            jbInit();
            pack();
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	private void jbInit() throws Exception {
		titledBorder1 = new TitledBorder("");
		panel1.setLayout(borderLayout1);
		jPanel3.setLayout(borderLayout2);
		lblHeader.setFont(new java.awt.Font(unnamed.StringDecoder.decode(""), 1, 14));
		lblHeader.setText(unnamed.StringDecoder.decode(""));
		btnNext.setPreferredSize(new Dimension(80, 25));
		btnNext.setText("");
		btnNext.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				navigateNext();
			}
		});

		btnBack.setPreferredSize(new Dimension(80, 25));
		btnBack.setText("");
		btnBack.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				navigateBack();
			}
		});

		btnCancel.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});

		pnlBottomButtons.setLayout(flowLayout1);
		flowLayout1.setAlignment(FlowLayout.RIGHT);
		jPanel2.setLayout(borderLayout3);
		jPanel4.setPreferredSize(new Dimension(10, 50));
		jPanel4.setLayout(borderLayout4);
		txtHelp.setFont(new java.awt.Font(unnamed.StringDecoder.decode(""), 0, 11));
		txtHelp.setForeground(Color.blue);
		txtHelp.setOpaque(false);
		txtHelp.setEditable(false);
		txtHelp.setText("");
		txtHelp.setLineWrap(true);
		txtHelp.setWrapStyleWord(true);
		pnlHolder.setLayout(borderLayout5);
		pnlHolder.setBorder(BorderFactory.createEtchedBorder());
		pnlHolder.setPreferredSize(new Dimension(405, 280));
		jPanel3.setPreferredSize(new Dimension(187, 25));
		btnCancel.setPreferredSize(new Dimension(80, 25));
		btnCancel.setText("");
		lblSpacer.setText(unnamed.StringDecoder.decode(""));
		this.getContentPane().add(panel1);
		panel1.add(pnlBottomButtons, unnamed.StringDecoder.decode(""));
		pnlBottomButtons.add(btnCancel, null);
		pnlBottomButtons.add(lblSpacer, null);
		pnlBottomButtons.add(btnBack, null);
		pnlBottomButtons.add(btnNext, null);
		panel1.add(jPanel2, unnamed.StringDecoder.decode(""));
		panel1.add(jPanel3, unnamed.StringDecoder.decode(""));
		jPanel3.add(lblHeader, unnamed.StringDecoder.decode(""));
		jPanel2.add(jPanel4, unnamed.StringDecoder.decode(""));
		jPanel4.add(jScrollPane1, unnamed.StringDecoder.decode(""));
		jScrollPane1.getViewport().add(txtHelp, null);
		jPanel2.add(pnlHolder, unnamed.StringDecoder.decode(""));

		//Show the first screen
		this.showPanel(wizardPanels[startPanelIndex], true);
	}

	//**************************************************************************
	//Event Handlers
	//**************************************************************************
	private void navigateBack() {

		//Code logic to be launched through separate thread
		Runnable runnable = new Runnable() {

			public void run() {
				// Back stops at the start panel: with startPanelIndex 2, index 2 stays put while
				// index 4 shows index 3; index 0 never moves back.
				int inx = 0;
				// Ensure that we don't go any further back than starting panel and panels that do not support back
				if ((inx = getCurrentPanelIndex()) <= startPanelIndex || inx == 0) {
				} else {
					showPanel(wizardPanels[inx-1], false);
				}
				// The busy cursor is cleared whether or not the panel changed.
				TGlob.hourGlass(me, false);
			}
		};

		// The button stays disabled until showPanel sets its state again, which also blocks
		// repeated clicks while the worker runs.
		btnBack.setEnabled(false);
		TGlob.hourGlass(me, true);
		// A new thread is started per click, so the panels' leaving and entering hooks run off the
		// event thread.
		Thread thread = new Thread(runnable);
		thread.start();
	}

	private void saveSettings() {
        // If the frame's profile has no rule set, this is logged and nothing at all is saved.
        // Otherwise the three saves run in turn, and each failure shows its own error without
        // stopping the later saves.
        int profileId = PopXeamsFrame.getInstance().getRulesProfileId();
        RulesEngine profile;
        if ((profile = RulesRegistry.getInstance().getRuleSet(profileId)) == null) {
            LoggingFW.log(40000, this, unnamed.StringDecoder.decode("")+profileId);
            return ;
        }

        if (!profile.propagateProfileChange()) {
            showError (unnamed.StringDecoder.decode("")); //$NON-NLS-1$
        }

        if (!AppConfig.getInstance().saveConfig()) {
            showError (unnamed.StringDecoder.decode("")+BrandingSettings.getInstance().getProductName()+unnamed.StringDecoder.decode("")); //$NON-NLS-1$
        }

        if (!new SettingsXmlStore2().saveSettings(PopXeamsFrame.getInstance())) {
            showError(unnamed.StringDecoder.decode(""));
        }
	}
	private void navigateNext() {
		if (btnNext.getText().equals("")) {
			// Runs on the event thread before the worker starts, so the help text changes at once.
			helpMessage(unnamed.StringDecoder.decode(""));
		}

		// Code logic to be launched through separate thread
		Runnable runnable = new Runnable() {
			public void run() {
				// When the button text matches, settings are saved and the dialog is hidden on the
				// worker thread; the index step below still runs afterwards.
				if (btnNext.getText().equals("")) {
					saveSettings();
					setVisible(false);
				}
				// Ensure that we don't go beyond the last panel
				int inx = 0;
				// At the last index, 6, nothing moves; from -1 the first panel is shown.
				if ((inx = getCurrentPanelIndex()) != wizardPanels.length - 1) {
					showPanel(wizardPanels[inx + 1], true);
				}
				TGlob.hourGlass(me, false);
			}
		};
		btnNext.setEnabled(false);
		TGlob.hourGlass(me, true);
		Thread thread = new Thread(runnable);
		thread.start();
	}

	JPanel panel1 = new JPanel();
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel pnlBottomButtons = new JPanel();
	JPanel jPanel2 = new JPanel();
	JPanel jPanel3 = new JPanel();
	GradientLabel lblHeader = new GradientLabel();
	BorderLayout borderLayout2 = new BorderLayout();
	JButton btnNext = new JButton();
	JButton btnBack = new JButton();
	FlowLayout flowLayout1 = new FlowLayout();
	BorderLayout borderLayout3 = new BorderLayout();
	JPanel jPanel4 = new JPanel();
	/**
	 * Holds one wizard panel at a time; showPanel empties it before adding the next.
	 */
	JPanel pnlHolder = new JPanel();
	JScrollPane jScrollPane1 = new JScrollPane();
	BorderLayout borderLayout4 = new BorderLayout();
	JTextArea txtHelp = new JTextArea();
	BorderLayout borderLayout5 = new BorderLayout();
	TitledBorder titledBorder1;
	JButton btnCancel = new JButton();
	JLabel lblSpacer = new JLabel();
}
