/*
 * A modal dialog, owned by the main client window, that lets the user start the file diff report
 * and then ask for it to stop. The layout stacks a heading, a centre panel with instructions and a
 * "skip matched files" checkbox, and a row of two buttons. The start button does two jobs: its
 * first click calls startReport, relabels the button and disables Close, and each later click only
 * sets the aborted flag. isSkipMatchedFiles and isAborted read the checkbox and the flag.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.gui.label.GradientLabel;
import com.velronia.commons.util.logging.LoggingFW;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

import unnamed.StringDecoder;

/**
 * Used while running file diff report
 */
public class FileDiffReportStatusDialog extends JDialog {
    
    private JCheckBox chkDisplayMatched;
    /**
     * The button listener compares the button's current text to this label to decide whether a
     * click means start or abort, so the button must be created with exactly this string.
     */
    private static final String START_REPORT = Localizer.getInstance().getMessage( StringDecoder.decode("") );
    private static final String ABORT_REPORT = Localizer.getInstance().getMessage( StringDecoder.decode("") );

    /**
     * Cleared in the constructor and set only by abortReport; nothing shown here resets it.
     */
    private boolean aborted;

    
	/**
	 * Passing true to the superclass makes the dialog modal, so setVisible(true) blocks its caller
	 * until the dialog is hidden.
	 */
	FileDiffReportStatusDialog( String name ) {
		super( SyncrifyClientSwing.getInstance(), "", true );
		aborted=false;
		buildLayout( name );
        setResizable( false );
        setSize( 500, 300 );
        setTitle( Localizer.getInstance().getMessage( StringDecoder.decode("") ) );
	}
	
    private void setMainHeading(String prefix) {
        GradientLabel lblInfo = new GradientLabel();
        // The heading combines a decoded fragment with the localized message formatted with the
        // name passed to the constructor.
        lblInfo.setText( StringDecoder.decode("") + Localizer.getInstance().format( StringDecoder.decode(""), prefix ) );
        lblInfo.setLeftColor(Color.gray);
        lblInfo.setPreferredSize( new Dimension( 450, 30 ) );
        add( lblInfo, StringDecoder.decode(""));
    }
	
    private void buildLayout( String name ) {
        setLayout( new BorderLayout() );
        setMainHeading(name);
        createCenterPanel();
        createButtonPanel();
    }
    
    
    /**
     * Returns true if user wants to exclude files that match between client and server.
     */
    public boolean isSkipMatchedFiles() {
        // The checkbox is created by createCenterPanel, which the constructor always runs, so it
        // is non-null once the dialog exists.
        return chkDisplayMatched.isSelected();
    }
    
    
	protected void abortReport() {
		this.aborted=true;
	}

	
	private void createCenterPanel() {

		JPanel pnlButton = new JPanel();
		// With a null layout each child must be placed with setBounds; the instructions fill y 0
		// to 100 and the checkbox sits at y 165.
		pnlButton.setLayout( null );
		
		JLabel lblInstructions = new JLabel();
		lblInstructions.setText( StringDecoder.decode("") + Localizer.getInstance().getMessage( StringDecoder.decode("") ) + StringDecoder.decode(""));
		lblInstructions.setBounds( 10,  0, 480, 100 );
		
	    chkDisplayMatched = new JCheckBox( Localizer.getInstance().getMessage( StringDecoder.decode("") ) );
		chkDisplayMatched.setBounds( 10, 165, 480, 25);
		chkDisplayMatched.setToolTipText( Localizer.getInstance().getMessage( StringDecoder.decode("") ) );
		// Because the box starts selected, isSkipMatchedFiles returns true unless the user clears
		// it.
		chkDisplayMatched.setSelected(true);	// default
		
		pnlButton.add( lblInstructions );
		pnlButton.add( chkDisplayMatched );
		
		pnlButton.setBorder( new EtchedBorder() );
	    add( pnlButton, StringDecoder.decode("") );
	}

  
    
    protected void startReport() {
        SyncrifyClientSwing.getInstance().runFileDiffReportMT();
	}
    
    private void createButtonPanel(){
        JPanel panel = new JPanel();
        final JButton btnStartReport = new JButton(START_REPORT);
        final JButton btnCloseDialog = new JButton(Localizer.getInstance().getMessage( StringDecoder.decode("") ));
        
        
        
        btnStartReport.addActionListener( new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                // Once relabelled, the text never goes back to START_REPORT here, so every later
                // click goes to abortReport, which just sets the flag again.
                if( btnStartReport.getText().equals(START_REPORT)){
                    startReport();
                    btnStartReport.setText( ABORT_REPORT );
                    // Close stays disabled for the rest of the dialog's life, so the user cannot
                    // hide it with that button while the report runs.
                    btnCloseDialog.setEnabled(false);
                }else /* if ABORT_REPORT */{
                    abortReport();
                }
            }
        });

        btnCloseDialog.addActionListener( new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                // Hiding a modal dialog returns control to the code that called setVisible(true).
                FileDiffReportStatusDialog.this.setVisible(false);
            }
        });
        
        // One shared Dimension gives both buttons the same 135x30 preferred size in the panel's
        // row.
        Dimension size = new Dimension(135, 30);
        btnStartReport.setPreferredSize( size );
        btnCloseDialog.setPreferredSize( size);
        
        assignIcon(btnStartReport, StringDecoder.decode(""));
        assignIcon(btnCloseDialog, StringDecoder.decode(""));
        
        panel.add( btnStartReport);
        panel.add( btnCloseDialog);
        this.add( panel, StringDecoder.decode(""));
        
    }

	
	
    /**
     * @return Returns the aborted.
     */
    public boolean isAborted() {
        return aborted;
    }


	private void assignIcon(AbstractButton btn, String iconFileName) {
		try {
			// If the resource is missing, getResource returns null and building the icon fails;
			// the catch below logs that and leaves the button without an icon.
			btn.setIcon( new ImageIcon( getClass().getClassLoader().getResource( iconFileName  ) ) );
		} catch (Exception e) {
			// Failures are only logged at level 30000 with the icon name and never rethrown, so
			// the dialog still builds.
			LoggingFW.log( 30000, this, StringDecoder.decode("") + iconFileName + StringDecoder.decode(""));
		}
		
	}
}
