package com.velronia.wefmanager.client;

import com.velronia.commons.util.FileUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

import unnamed.StringDecoder;

/**
 * A simple window that does not have any borders and shows a tip message
 *
 */
public class TipWindow extends JDialog {

	private JPanel mainPanel = new JPanel();
	
	// This is used only for modal windows
	private String modifiedText = null;
	
	private JTextPane lblMessage = new JTextPane();
	private Container papa = null; 

	private void startThreadToAutoHide( final int seconds ) {
		
		Runnable r = new Runnable() {
			public void run( ) {
				FileUtil.sleep( seconds );
				showMessage("");
			}
		};
		
		Thread t = new Thread(r);
		t.start();
	
	}
	
	/**
	 * Shows the message, or hides the window when the message is empty
	 */
	public void showMessage( final String text ) {
		
		Runnable r = new Runnable() {
			public void run() {
				
				if ( text == null || text.trim().length() == 0 ) {
					setVisible(false);
				} else {
					lblMessage.setText( text );
					setVisible( true );					
				}
				
			}
		};
		
		FileUtil.centerWindow(this, papa);
		if ( SwingUtilities.isEventDispatchThread() ) {
			r .run();			
		} else {
			SwingUtilities.invokeLater(r);			
		}

	}

	/**
	 * Show a modal message and return the modified text
	 * 
	 * @param text
	 * @return the modified text, or null if cancelled
	 */
	public String showMessageModal( final String text ) {
		lblMessage.setText(text);
		FileUtil.centerWindow( (Container) this, papa);
		setVisible( true ); // This does not return until visibility is shut off
		return modifiedText;
	}
	
	/**
	 * Add bottom panel
	 *
	 */
	private void addBottomPanel( ) {
		JPanel buttons = new JPanel();
		JButton jBtnSubmit = new JButton( StringDecoder.decode("") );
		jBtnSubmit.setPreferredSize(new Dimension( 75, 25 ));
		jBtnSubmit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				modifiedText = lblMessage.getText();
				setVisible( false );
			}
		});			
				
		JButton jBtnCancel = new JButton( StringDecoder.decode("") );
		jBtnCancel.setPreferredSize(new Dimension( 75, 25 ));
		jBtnCancel .addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				modifiedText = null;
				setVisible( false );				
			}
		});			
		buttons.add(jBtnSubmit);
		buttons.add(jBtnCancel);
		
		mainPanel.add( buttons , StringDecoder.decode("") );

	}

	
	/**
	 * Constructor
	 * 
	 * @param container
	 * @param bMakeVisible
	 * @param millsecs
	 */
	public TipWindow( Container container, boolean bMakeVisible, int millsecs ) {
		super();
		setModal( false );
		setUndecorated(true);
		
		papa = container;
		
		mainPanel.setPreferredSize( new Dimension (400, 225) ); 		
		mainPanel.setBorder( new EtchedBorder (EtchedBorder.RAISED) );
		mainPanel.setLayout( new BorderLayout( ));
		
		lblMessage.setContentType("text/html");
		lblMessage.setText("");
		lblMessage.setBackground( new Color (255,255,231));
		
		final JScrollPane scroll = new JScrollPane( lblMessage );
		mainPanel.add( scroll, StringDecoder.decode("") );
		
		// Start the timer to auto-hide the window if millisecs is positive
		if ( millsecs > 0 ) {
			startThreadToAutoHide( millsecs );
		}
		
		if ( bMakeVisible == true ) {
			lblMessage.setEditable(false);
			lblMessage.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					showMessage("");
				}
			});
		} else {
			setModal( true );
			addBottomPanel();
		}
		
		//Put the mainPanel in the dialog's content pane
		getContentPane().add(mainPanel);		
		
        try
        {
            this.setAlwaysOnTop(true);
        } catch (Exception e) {
            System.out.println( StringDecoder.decode("") + e.getMessage());
        }

		pack();

	}
	

	
}
