/*
 * Undecorated, always-on-top popup that shows HTML text in one of two modes chosen at
 * construction. In read-only mode the dialog is non-modal: showMessage shows or hides it, and a
 * click on the text hides it. In editable mode it is modal with two buttons, and showPrompt waits
 * until a button hides it, then returns the edited text or null. Passing an empty message to
 * showMessage is how every path hides the dialog, and a positive delay hides it from a background
 * thread.
 */
package com.velronia.wefmanager.client;

import com.velronia.util.FileUtils;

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

public class MessageDialog2 extends JDialog {
    private Container owner;
    private JTextPane textPane;
    private JPanel contentPanel = new JPanel();
    /**
     * Set by the two buttons: the pane text after the first button, null after Cancel. showPrompt
     * returns it.
     */
    private String result;
        
    /**
     * The thread starts during construction, so the delay counts from creation, not from when a
     * message is shown. It hides through showMessage(""), which passes the work to the event
     * thread.
     */
    private void hideAfterDelay(final int delay) {
    	Runnable r = new Runnable() {
    		public void run() {
    			FileUtils.sleep(delay);
    			showMessage("");
    		}
    	};
    	
    	(new Thread(r)).start();
    }
	
	/**
	 * A null or whitespace-only message hides the dialog, and anything else is set as the text and
	 * shown. The work runs at once on the event dispatch thread and is otherwise queued with
	 * invokeLater, because Swing components should be changed only on that thread.
	 */
	public void showMessage(final String message) {
		Runnable r = new Runnable() {
			public void run() {
				if (message == null || message.trim().length() == 0) {
					setVisible(false);
				}else{
					textPane.setText(message);
					setVisible(true);
				}
			}
		};
		
		FileUtils.centerDialog(this, owner);
		if(SwingUtilities.isEventDispatchThread())	r.run();
		else SwingUtilities.invokeLater( r );
	}	
	
	/**
	 * This waits only in editable mode, where the dialog is modal. In read-only mode setVisible
	 * returns at once and the previous result is returned.
	 */
	public String showPrompt(String prompt) {
		textPane.setText(prompt);
		FileUtils.centerDialog(this, owner);
		setVisible(true);
		return result;
	}
	
    private void addButtons() {
        JPanel        panel;
        JButton       button;        
        JButton       cancelButton;

        panel   = new JPanel();

        button  = new JButton(unnamed.b.g(""));
        button.setPreferredSize(new Dimension(75, 25));
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
        		// With the text/html content type, getText returns the HTML markup, not just the
        		// visible text.
        		result = textPane.getText();
        		setVisible(false);
            }
        });
        
        cancelButton  = new JButton(unnamed.b.g(""));
        cancelButton.setPreferredSize(new Dimension(75, 25));
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
        		result = null;
        		setVisible(false);
            }
        });
        
        panel.add(button);
        panel.add(cancelButton);
        contentPanel.add(panel, unnamed.b.g(""));
    }
    
	/**
	 * readOnly chooses the mode, and a delay above zero schedules the automatic hide.
	 */
	public MessageDialog2(Container owner, boolean readOnly, int delay) {
		setModal(false);
		setUndecorated(true);
		this.owner = owner;
		
		contentPanel.setPreferredSize(new Dimension(400, 225));
        contentPanel.setBorder(new EtchedBorder(EtchedBorder.RAISED));
        contentPanel.setLayout(new BorderLayout());

        textPane = new JTextPane();
        textPane.setContentType("text/html");
        textPane.setText("");
        textPane.setBackground(new Color(0xFF, 0xFF, 0xE7));
        JScrollPane scrollPane = new JScrollPane(textPane); 
        contentPanel.add(scrollPane, unnamed.b.g(""));
        
        // Only if its going to be hidden afterwards...
        if (delay > 0) hideAfterDelay(delay);
		
        if(readOnly){
        	textPane.setEditable(false);
            textPane.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                	showMessage("");
                }
            });
        }else{
        	setModal(true);
        	addButtons();
        }

		getContentPane().add(contentPanel);
		
		try{
			// setAlwaysOnTop can throw a SecurityException. The exception is caught and printed so
			// that construction still finishes.
			setAlwaysOnTop(true);
		}catch(Exception e){
			System.out.println(unnamed.b.g("") + e.getMessage());
		}
		
		// Sizes the window from contentPanel's fixed 400x225 preferred size.
		pack();
	}
}
