package com.velronia.wefmanager.client;

import com.velronia.commons.util.FileUtil;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

import unnamed.StringDecoder;

/**
 * A simple window that does not have any borders and shows the status information
 *
 */
public class StatusWindow extends JDialog {

	private Container papa = null; 
	private JPanel mainPanel = new JPanel();
	private JLabel lblMessage = new JLabel();
	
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
	 * Constructor
	 * 
	 * @param container
	 */
	public StatusWindow( Container container ) {
		super();
		setModal( false );
		setUndecorated(true);
		
		papa = container;
		
		//Put the mainPanel in the dialog's content pane
		getContentPane().add(mainPanel);

		mainPanel.setPreferredSize( new Dimension (450, 30) ); 
		
		mainPanel.setBorder( new EtchedBorder (EtchedBorder.RAISED) );
		
		lblMessage.setText( StringDecoder.decode("") );
		Font f = lblMessage.getFont();  
		lblMessage.setFont( new Font( f.getName(), Font.BOLD, f.getSize() ));
		mainPanel.add( lblMessage );
		
        try
        {
            this.setAlwaysOnTop(true);
        } catch (Exception e) {
            System.out.println( StringDecoder.decode("") + e.getMessage());
        }

		pack();

	}

}
