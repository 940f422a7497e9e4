/*
 * Small borderless, non-modal dialog that shows one line of bold text centred over a parent
 * container and tries to stay above other windows. showMessage either shows the text or hides the
 * dialog, and does the visibility work on the event dispatch thread.
 */
package com.velronia.wefmanager.client;

import com.velronia.util.FileUtils;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

public class MessageDialog extends JDialog
{
	private Container parent;
	
	private JPanel panel = new JPanel();
	private JLabel label = new JLabel();
	
	/**
	 * Shows the given message, or hides the dialog when the message is empty.
	 */
	public void showMessage( final String message )
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				if( message == null || message.trim().length() == 0)
					setVisible( false );
				else
				{
					label.setText( message );
					setVisible( true );
				}
			}
		};
	
		// Centring runs on the calling thread before the visibility change, which may be deferred.
		FileUtils.centerOnParent( this, parent );
		// Runs at once when already on the event dispatch thread and otherwise queues the work,
		// since Swing components are meant to be changed only on that thread.
		if( SwingUtilities.isEventDispatchThread() )
			runnable.run();
		else
			SwingUtilities.invokeLater( runnable );
	}
	
	public MessageDialog( Container c )
	{
		setModal( false );
		// Must happen before pack, because Swing refuses setUndecorated once the dialog is
		// displayable.
		setUndecorated( true );
		parent = c;
		
		getContentPane().add( panel );
		panel.setPreferredSize( new Dimension( 450, 30 ));
		
		panel.setBorder( new EtchedBorder(EtchedBorder.RAISED) );
		
		label.setText( unnamed.b.g("") );
		Font f = label.getFont();
		label.setFont( new Font( f.getName(), Font.BOLD, f.getSize() ));
		panel.add( label );
		
		// setAlwaysOnTop can throw a SecurityException; the failure is only printed, and the
		// dialog still works without staying on top.
		try
		{
			setAlwaysOnTop( true );
		}
		catch( Exception e )
		{
			System.out.println( unnamed.b.g("") + e.getMessage());
		}
		pack();
	}
}
