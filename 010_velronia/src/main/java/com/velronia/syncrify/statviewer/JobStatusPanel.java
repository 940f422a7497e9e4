package com.velronia.syncrify.statviewer;

import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.Localizer;
import com.velronia.syncrify.client.ProfileEntry;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import unnamed.StringDecoder;

public class JobStatusPanel extends JPanel {
	private int activeBackupCount = 0;
	private int totalJobs;
	private int activeJobIndex;
	private JButton btnExit;
	private JButton btnNext;
	private JLabel lblStatus;
	private JProgressBar progress;
	private JLabel txtProfileName;
	
	private JLabel lblProfileName;
	private JLabel lblActiveJobs;
	private JLabel txtActiveJobs;
	private Icon btnNextEnabled;
	private Icon btnNextDisabled;
	
	private static final int WIDTH = 370;
	private static final int HEIGHT = 100;
	protected static final String LOG_STR = "";
	private StatusViewer viewer;
	
	private JLabel txtIdleState;
	private JLabel lblIdleState;
	
	private void enableNextButton(boolean enable) {
		btnNext.setIcon(enable ? btnNextEnabled : btnNextDisabled);
		btnNext.setEnabled(enable);
	}
	
	public void updateData(List<ProfileEntry> jobs) {
		if(jobs == null) {
			totalJobs     = 0;
			activeJobIndex = -1;
		}
		else {
			// The count of jobs in the parameter would always reflect current reality
			totalJobs = jobs.size();
			
			// However, the user might have clicked on next, which means we need to retain the old index
			if(activeJobIndex == -1 || (activeJobIndex + 1) > totalJobs) {
				activeJobIndex = 0;
			}
		}

		updateGUI(jobs);
	}

	
	
	public JobStatusPanel(StatusViewer viewer) {
		totalJobs  = 0;
		activeJobIndex = 0;
		this.viewer =	viewer; 		

		initPanel();
	}
	
	/**
	 * Updates GUI with new data. 
	 */
	private void updateGUI(final List<ProfileEntry> jobs) {
		final Runnable nonModal = new Runnable() {
			@Override
			public void run() {
				if(jobs != null && activeJobIndex != -1) {
					// Make progress bar visible
					progress.setVisible(true);
					
					// Make the idle message invisible
					txtIdleState.setVisible(false);
					lblIdleState.setVisible(false);
					
					
					LoggingFW.log(10000, LOG_STR, StringDecoder.decode("") + totalJobs + StringDecoder.decode("") + activeJobIndex);
					
					
					// Enable or disable the "Next" button as needed
					enableNextButton(totalJobs > 1);

					
					// Update the count of "Active Jobs"
					txtActiveJobs.setText("" + totalJobs);
					
					// All this is to extract the profile name and status text from the data that was passed
					ProfileEntry jobInfo = jobs.get(activeJobIndex);
					String aminLog = jobInfo.getContent();
					CommandLine cmdLine = new CommandLine(aminLog, "");
					int percent = jobInfo.getIndex();
					progress.setValue(percent);
					txtProfileName.setText(cmdLine.getPart(0));
					lblStatus.setText(cmdLine.getPart(1));
					
				}
				else {
					// Nothing running or waiting

					// Disable the "Next" button
					enableNextButton(false);

			        // Clear the 'active jobs count' value
			        txtActiveJobs.setText("");
					
					// Clear and hide the progress bar
			        progress.setValue(0);
			        progress.setVisible(false);
			        
			        // Make idle message visible
					txtIdleState.setVisible(true);
					lblIdleState.setVisible(true);
			        
			        
					// Clear the text fields on the right hand side of the status monitor
					txtProfileName.setText("");
					lblStatus.setText("");
				}
			}
		};
		
		if(SwingUtilities.isEventDispatchThread()) {
			nonModal.run();
		}
		else {
			SwingUtilities.invokeLater(nonModal);
		}
	}
	
	
	/**
	 * Initializes the panel
	 */
	private void initPanel() {
		setPreferredSize(new Dimension(WIDTH, HEIGHT));
		setBorder(BorderFactory.createEtchedBorder());

		
		lblIdleState    = new JLabel(StringDecoder.decode("") + Localizer.getInstance().getMessage(StringDecoder.decode("")) + StringDecoder.decode("")); 
		txtIdleState  = new JLabel(Localizer.getInstance().getMessage(StringDecoder.decode(""))); 

		// A label for status text
		lblStatus       = new JLabel();
		
		// Labels related to number of active jobs
		lblActiveJobs   = new JLabel(StringDecoder.decode("") + Localizer.getInstance().getMessage(StringDecoder.decode("")) + StringDecoder.decode(""));
		txtActiveJobs   = new JLabel("");
		
		
		lblProfileName   = new JLabel(StringDecoder.decode("") + Localizer.getInstance().getMessage(StringDecoder.decode("")) + StringDecoder.decode("")); 
		txtProfileName  = new JLabel(StringDecoder.decode(""));
		progress = new JProgressBar();
		
		btnNextEnabled  = new ImageIcon(this.getClass().getClassLoader().getResource(StringDecoder.decode("")));;
		btnNextDisabled = new ImageIcon(this.getClass().getClassLoader().getResource(StringDecoder.decode("")));;
		Icon btnExitEnabled = new ImageIcon(this.getClass().getClassLoader().getResource(StringDecoder.decode("")));;

		// Create buttons with transparent borders
		btnNext = new JButton(btnNextEnabled);
		btnExit = new JButton(btnExitEnabled);
		
		btnNext.setBorder(null);
		btnExit.setBorder(null);

		btnNext.setFocusPainted(false);
		btnNext.setMargin(new Insets(0, 0, 0, 0));
		btnNext.setContentAreaFilled(false);
		btnNext.setBorderPainted(false);
		btnNext.setOpaque(false);
		
		btnExit.setFocusPainted(false);
		btnExit.setMargin(new Insets(0, 0, 0, 0));
		btnExit.setContentAreaFilled(false);
		btnExit.setBorderPainted(false);
		btnExit.setOpaque(false);		
		
		progress.setMinimum(0);
		progress.setMaximum(100);
		progress.setValue(0);
		
		
		
		lblProfileName.setHorizontalAlignment(SwingConstants.RIGHT);
		lblActiveJobs.setHorizontalAlignment(SwingConstants.RIGHT);
		lblIdleState.setHorizontalAlignment(SwingConstants.RIGHT);
		
		// Set bounds for all of the elements we created earlier
		lblActiveJobs.setBounds( 10, 10, 90, 20);
		txtActiveJobs.setBounds(105, 10, 100, 20);
		btnNext.setBounds(320, 10, 20, 20);
		btnExit.setBounds(345, 10, 20, 20);
		
		
		lblProfileName.setBounds( 10, 30, 90, 20);
		txtProfileName.setBounds(105, 30, 100, 20);
		
		
		lblStatus.setBounds(10, 70, 350, 20);
		progress.setBounds(10, 50, 350, 20);

		// The idle message takes the place of the progress bar
		lblIdleState.setBounds( 10, 50, 90, 20);
		txtIdleState.setBounds(105, 50, 350, 20);
		setLayout(null);
		
		if(activeBackupCount == 0) {
			btnNext.setIcon(btnNextDisabled);
		}
		
		// Add the elements to the panel
		add(lblStatus);
		add(progress);
		add(btnNext);
		add(btnExit);
		
		add(lblActiveJobs);
		add(txtActiveJobs);
		
		add(lblProfileName);
		add(txtProfileName);
		
		// The following ones display messages telling the user that there is nothing active
		add(lblIdleState);
		add(txtIdleState);
		
		/*
		 * User wants to exit/close the monitor
		 */
		btnExit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				viewer.exitButtonClicked();
			}
		});


		/*
		 * User wants to cycle to next screen
		 */
		btnNext.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				viewer.nextButtonClicked();
				activeJobIndex++;
			}
		});
		
		
		addMouseMotionListener(new MouseMotionListener() {
			@Override
			public void mouseDragged(MouseEvent e) {
				Point p = MouseInfo.getPointerInfo().getLocation();						// Get the new absolute location of the mouse 
				
				viewer.setLocationAfterMouseMove(
						p.x - getWidth() / 2, 
						p.y - + getHeight() / 2);
			}

			@Override
			public void mouseMoved(MouseEvent e) {
				
			}
			
		});
		
	}
	
}
