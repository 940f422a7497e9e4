/*
 * Shows the status of one active job at a time in a fixed 370 by 100 panel, with a job count,
 * profile name, progress bar, status line, and next and exit buttons. updateData records the job
 * count and keeps the index of the shown job in range. updateGUI then applies either an idle view
 * or the current job's values on the Swing event dispatch thread. Button clicks and drags go to
 * the NavigationListener owner. The next button also advances the shown index, which takes effect
 * on the following updateData call.
 */
package com.velronia.syncrify.statviewer;

import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.CacheEntry;
import unnamed.StringDecoder;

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

/**
 * This is a simple panel that shows the status of the active jobs. 
 *
 */
public class JobStatusPanel extends JPanel {
	
	protected static final String LOG_STR="";

	private static final int HEIGHT = 100;
	private static final int WIDTH = 370;
	
	private Icon btnNextEnabled;
	private Icon btnNextDisabled;
	private JLabel lblProfileName;
	private JProgressBar progress;
	private JLabel txtProfileName;
	private JLabel lblStatus;
	private JButton btnNext;
	private JButton btnExit;
	private JLabel lblActiveJobs;
	private JLabel txtActiveJobs;
	private JLabel lblIdleState;
	private JLabel txtIdleState;

	/**
	 * Owner that receives the exit, next and drag events; here that is JobStatusDialog.
	 */
	private NavigationListener viewer;

	private int activeBackupCount=0;
	private int totalJobs=0;
	/**
	 * Index of the job shown from the last status list, or -1 when there are no jobs. The next
	 * button increments it, and updateData brings it back to 0 once it passes the end.
	 */
	private int activeJobIndex=0;
	
	
	public JobStatusPanel( NavigationListener jobStatusDialog) {
		super();
		this.viewer = jobStatusDialog;
		
		this.initPanel();
	}
	
	/** Use this method to have the panel update the data to be painted. This method can be called from any thread. 
	 * The repainting will  happen on the dispatch thread. */
	public void updateData(List<CacheEntry> status) {
		
		// Null means no jobs: the count drops to 0 and the index to -1, which selects the idle
		// view.
		if ( status == null ) {
			this.totalJobs = 0;
			this.activeJobIndex = -1;
		} else {
		
			this.totalJobs = status.size();
			
			// The index restarts at 0 after an idle period or when it has run past the list. With
			// 3 jobs and index 2, pressing next makes it 3, and since 3 + 1 > 3 the next update
			// shows job 0 again.
			if ( (this.activeJobIndex == -1) || ( (this.activeJobIndex +1) > this.totalJobs)) {
				this.activeJobIndex = 0;
			}
		}
		this.updateGUI(status);
        
	}
		
	private void updateGUI(final List<CacheEntry> status) {
		// The task reads totalJobs and activeJobIndex when it runs, which can be later than this
		// call when it is queued from another thread.
		Runnable task = new Runnable() {
			@Override
			public void run() {
				
				if ( status == null ||  activeJobIndex == -1) {
					
					// Idle view: the next button is disabled, the progress bar is hidden and the
					// idle labels, which share its row, are shown.
					enableNextButton(false);
					
					txtActiveJobs.setText("" );
			        
			        progress.setValue(0);
			        progress.setVisible ( false );
			        txtIdleState.setVisible(true);
			        lblIdleState.setVisible(true);
			        
			        
					txtProfileName.setText("");
					lblStatus.setText("");
										
				} else {
					
			        progress.setVisible ( true );
					txtIdleState.setVisible(false);
			        lblIdleState.setVisible(false);
					
					LoggingFW.log( 10000, LOG_STR, StringDecoder.xorDecode("") + totalJobs + StringDecoder.xorDecode("")+ activeJobIndex);
					// Next is only enabled when there is more than one job to step through.
					enableNextButton( totalJobs > 1);
					
					txtActiveJobs.setText( "" + totalJobs );						
							
					// TokenHolder splits the entry's content: token 0 is the profile name and
					// token 1 the status line. The entry's attribute is the progress value within
					// the bar's range of 0 to 100.
					String str = status.get(activeJobIndex).getContent();
					TokenHolder df = new TokenHolder ( str, "");
					
					progress.setValue( status.get(activeJobIndex).getAttribute());
					txtProfileName.setText( df.getTokenAt( 0));
					lblStatus.setText( df.getTokenAt( 1));
					
				}
			}
		};
		
		if (SwingUtilities.isEventDispatchThread()) {
	        task.run();
	    } else {
	    	SwingUtilities.invokeLater(task);
	    }
		
	}

	/**
	 * Swaps the icon together with the enabled state so that the disabled look uses its own image.
	 */
	private void enableNextButton(boolean isEnabled) {
		btnNext.setIcon(isEnabled?  btnNextEnabled: btnNextDisabled);
		btnNext.setEnabled(isEnabled);
	}
	
	/** Creates and lays out the labels, the progress bar and the buttons of the panel,
	 * and registers the button and mouse drag listeners. */
	private void initPanel() {
		
		// Fixed size that JobStatusDialog also uses for its own size and its placement on screen.
		setPreferredSize(new Dimension ( WIDTH, HEIGHT));
		setBorder( BorderFactory.createEtchedBorder());
		
		lblIdleState = new JLabel(StringDecoder.xorDecode("") + Messages.getInstance().getMessage(StringDecoder.xorDecode("")) + StringDecoder.xorDecode(""));
		txtIdleState = new JLabel( Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
		
		lblStatus = new JLabel();						
		lblActiveJobs = new JLabel(StringDecoder.xorDecode("") + Messages.getInstance().getMessage(StringDecoder.xorDecode("")) + StringDecoder.xorDecode(""));
		txtActiveJobs = new JLabel("" );
		lblProfileName = new JLabel(StringDecoder.xorDecode("") + Messages.getInstance().getMessage(StringDecoder.xorDecode("")) + StringDecoder.xorDecode(""));
		txtProfileName = new JLabel(StringDecoder.xorDecode(""));
		progress = new JProgressBar();
				
		btnNextEnabled = new ImageIcon(getClass().getClassLoader().getResource(StringDecoder.xorDecode("")));
		btnNextDisabled = new ImageIcon(getClass().getClassLoader().getResource(StringDecoder.xorDecode("")));
		Icon btnExitImg = new ImageIcon(getClass().getClassLoader().getResource(StringDecoder.xorDecode("")));
		
		btnNext = new JButton(btnNextEnabled);
		btnExit = new JButton(btnExitImg);
		
		// Border, margin, fill and focus painting are removed from the buttons so that only their
		// icons show.
		btnNext.setBorder( null );
		btnExit.setBorder( null );
		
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
		
		progress.setMinimum (0);
		progress.setMaximum (100);
		progress.setValue (0);
		
		lblProfileName.setHorizontalAlignment( SwingConstants.RIGHT );
		lblActiveJobs.setHorizontalAlignment( SwingConstants.RIGHT );
		lblIdleState.setHorizontalAlignment( SwingConstants.RIGHT );
		
		
		// Absolute positions are needed because the layout manager is removed below. Rows sit at y
		// 10, 30, 50 and 70 within the 100-pixel height. The idle labels share the y 50 row with
		// the progress bar, which is why updateGUI shows only one of them.
		lblActiveJobs.setBounds( 10, 10, 90, 20);
		txtActiveJobs.setBounds( 105, 10, 100, 20);
		btnNext.setBounds( 320, 10, 20, 20);
		btnExit.setBounds( 345, 10, 20, 20);
				
		lblProfileName.setBounds( 10, 30, 90, 20);
		txtProfileName.setBounds( 105, 30, 100, 20);
		
		lblStatus.setBounds( 10, 70, 350, 20);
		progress.setBounds( 10, 50, 350, 20);
		
		lblIdleState.setBounds( 10, 50, 90, 20);
		txtIdleState.setBounds( 105, 50, 350, 20);
		
		setLayout(null);	
		
 
		// activeBackupCount is 0 at this point, so the next button starts with its disabled icon.
		if ( activeBackupCount == 0) {
			btnNext.setIcon(btnNextDisabled);
		}

		add(lblStatus);
		add(progress);
		add(btnNext);
		add(btnExit);

		add(lblActiveJobs);
		add(txtActiveJobs);

		add(lblProfileName);
		add(txtProfileName);
		
		add(lblIdleState);
		add(txtIdleState);
		
		btnExit.addActionListener( new ActionListener () {

			@Override
			public void actionPerformed(ActionEvent e) {
				viewer.exitButtonClicked();
			}
			
		});

		// Advancing the index here does not repaint the panel; the next job appears on the
		// following updateData call.
		btnNext.addActionListener( new ActionListener () {

			@Override
			public void actionPerformed(ActionEvent e) {				
				viewer.nextButtonClicked();
				activeJobIndex++;
			}
		});

		addMouseMotionListener(new MouseMotionListener() {
			public void mouseMoved(MouseEvent me) {
				// Nothing to do
			}

			// Uses the pointer's screen position rather than the event's point relative to the
			// panel, since the panel moves with the dialog, and centres the dialog on it. A
			// pointer at (800, 600) places the dialog at (615, 550).
			public void mouseDragged(MouseEvent me) {
				Point pt = MouseInfo.getPointerInfo().getLocation();
				viewer.setLocationAfterMouseMove(pt.x - (getWidth() / 2), pt.y - (getHeight() / 2));
			}
		});
		
	}
}
