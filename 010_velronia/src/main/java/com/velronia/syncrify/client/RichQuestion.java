package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class RichQuestion extends JDialog {
	
	private JPanel mainPanel;

	
	private void createControls(String resourceName, boolean needsConfirmation) {
		
		// create the scroll pane
		final JScrollPane jsp=new JScrollPane();

		// construct the HTML panel
		JEditorPane ep;
		try {
			URL url=getClass().getResource(resourceName); 
			ep=new JEditorPane(url);
			ep.setEditable(false);
		} catch (IOException ioe) {
			LoggingFW.log(40000, this, ioe.getMessage());
			return;
		}
		final JPanel htmlPane=new JPanel();
		htmlPane.setLayout(new BorderLayout());
		htmlPane.add(ep, unnamed.G.L(""));
		
		// Add the editor panel to the main scroll pane
		jsp.getViewport().add(htmlPane);
		
		// Add the scroll pane first
		mainPanel.add(jsp, unnamed.G.L(""));
		
		// Create a panel of buttons
		final JPanel pButtons = new JPanel();
		
		// Get a buttons
		final JButton btnYes  =new JButton(Localizer.getInstance().getMessage(unnamed.G.L("")));
		final JButton btnNo   =new JButton(Localizer.getInstance().getMessage(unnamed.G.L("")));
		final JButton btnClose=new JButton(Localizer.getInstance().getMessage(unnamed.G.L("")));
		
		assignIcon(btnClose, unnamed.G.L(""));
		assignIcon(btnYes,   unnamed.G.L(""));
		assignIcon(btnNo,    unnamed.G.L(""));
		
		btnYes.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent evt) {
				modalResult=true;
				setVisible(false);
			}
		});
		
		btnNo.addActionListener(new ActionListener() {
				
			@Override
			public void actionPerformed(ActionEvent evt) {
				modalResult=false;
				setVisible(false);
			}
		});
		
		btnClose.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				modalResult=false;
				setVisible(false);
			}
		});
		
		// If this dialog is not asking for confirmation, only show a close button
		if (needsConfirmation) {
			pButtons.add(btnYes);
			pButtons.add(btnNo);
		} else {
			pButtons.add(btnClose);
		}

		// Add buttons after content pane
		mainPanel.add(pButtons,unnamed.G.L(""));

	}

	////////////////////////////////////////////////////////////////////////////////////
	
	/** if true, user pressed OK */
	private boolean modalResult=false;

	/** Public interface to start the modal dialog. */
	public boolean ask() {
		setVisible(true);
		dispose();
		return modalResult;
	}
	
	
	/** Assigns an icon from the class path to the specified button */
	private void assignIcon(AbstractButton btn, String fname) {
		try {
			btn.setIcon(new javax.swing.ImageIcon(this.getClass().getClassLoader().getResource(fname)));
		} catch (Exception e) {
			LoggingFW.log(30000, this, unnamed.G.L("")+fname+unnamed.G.L(""));
		}
	}
	
	
	public RichQuestion(JFrame father, String caption, String resourceName, boolean needsConfirmation) {
		super(father, true);
		mainPanel = new JPanel();
		getContentPane().add(mainPanel);
		mainPanel.setPreferredSize(new java.awt.Dimension(450, 350));
		mainPanel.setLayout(new BorderLayout());
		setTitle(caption);

		pack();
		setLocationRelativeTo(father);
		
		createControls(resourceName, needsConfirmation);
	}


}
