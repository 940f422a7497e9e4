/*
 * Shows a modal, fixed-size report comparing a local file's blocks with its server copy. During a
 * sync the caller feeds values through the SyncProgressListener setters, adds indices to the list
 * from getUnMatchingBlockList and reports milestones. buildResults then turns the stored values
 * into text in the scrolling body. Body and status updates are routed to the Swing event thread,
 * so progress can be reported from a worker thread once the constructor has built the components.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.gui.label.GradientLabel;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

/**
 * This dialog box holds the result of block analysis for a file.
 * It is used to show result back to the GUI.
 */
	public class BlockAnalyzerDialog extends JDialog implements SyncProgressListener {
	
	/**
	 * Values filled in by the listener callbacks; each keeps its constructor default if its setter
	 * is never called.
	 */
	private long deltaSize, lmdOnClient, lmdOnServer, sizeOnClient,  sizeOnServer, totalBlocks;	
	private JTextArea body;
	private File fileOnClient;
	private JLabel statusBar;
	/**
	 * Stays -1 until setBlockSize is called, and buildResults prints whatever value it holds.
	 */
	private int blockSize = -1;
	/**
	 * Indices of blocks that did not match; the caller adds to this list directly, and its size
	 * drives both the matched and unmatched counts.
	 */
	private List<Integer> unMatchingBlockList = new ArrayList<Integer>(100);
	/**
	 * Wall-clock times in milliseconds stamped by milestoneAchived; buildResults reports the gaps
	 * between them.
	 */
	private long timeProcessingStarted, timeServerSentBlocks, timeMatchingFinished;
	
	public BlockAnalyzerDialog (File fileOnClient){
		super(SyncrifyClientSwing.getInstance(), fileOnClient.getName(), true);
		// deltaSize starts at -1 while the other counters start at 0.
		lmdOnClient = lmdOnServer = sizeOnClient = sizeOnServer = totalBlocks = 0; deltaSize = -1;
		this.fileOnClient = fileOnClient;
		
		buildLayout();
		setResizable(false);
		setSize(500,400);
	}
	
	private void buildLayout (){	
		setLayout(new BorderLayout());
		
		setMainHeading(fileOnClient.getName());
		createCenterPanel();
		createButtonPanel();
	} 
	
	private void setMainHeading( String heading){
		GradientLabel gLabel = new GradientLabel();		
		// The heading is a fixed prefix followed by a localized format with the file name
		// inserted.
		gLabel.setText(unnamed.G.L("")+Localizer.getInstance().format(unnamed.G.L(""), heading));
		gLabel.setLeftColor(Color.gray);
		gLabel.setPreferredSize(new Dimension(450,30));
		add(gLabel, unnamed.G.L(""));
	}
	
	@Override
	public void setLMDOnClient(long lmdOnClient) {
		this.lmdOnClient = lmdOnClient;
	}

	@Override
	public void milestoneAchived(int milestone) {
		// Codes 0, 1 and 2 each stamp one of the three times; any other code is ignored and
		// changes nothing.
		if( milestone == 0){
			timeProcessingStarted = System.currentTimeMillis();
			return;
		} else if( milestone == 1){
			timeServerSentBlocks = System.currentTimeMillis();
			return;
		} else if( milestone == 2){
			timeMatchingFinished = System.currentTimeMillis();
			return;
		}
	}

	@Override
	public void setSizeOnServer(long sizeOnServer) {
		this.sizeOnServer = sizeOnServer;
	}

	@Override
	public void setTotalBlocks(int totalBlocks) {
		this.totalBlocks = totalBlocks;
	}
		
	private void createCenterPanel(){	
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());	
		
		JLabel label = new JLabel();
		label.setText(unnamed.G.L("")+Localizer.getInstance().getMessage(unnamed.G.L(""))+unnamed.G.L(""));
		body = new JTextArea ();
		// Only vertical scrolling is allowed, so the text area wraps at word boundaries instead of
		// growing sideways.
		JScrollPane scrollPane = new JScrollPane(body,javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		body.setText(unnamed.G.L(""));
		body.setEditable(false);
		body.setLineWrap(true);
		body.setWrapStyleWord(true);
		panel.setPreferredSize(new Dimension(480,300));
		panel.add(label,unnamed.G.L(""));
		panel.add(scrollPane, unnamed.G.L(""));
		panel.setBorder(new EtchedBorder());
		add(panel, unnamed.G.L("") );
	}
	

	@Override
	public void setDeltaSize (long deltaSize){
		this.deltaSize = deltaSize;
	}

	@Override
	public void setSizeOnClient (long sizeOnClient){
		this.sizeOnClient = sizeOnClient;
	}
	
	@Override
	public void setLMDOnServer (long lmdOnServer){
		this.lmdOnServer = lmdOnServer;
	}
	
	/**
	 * Assigns an icon resource to a button.
	 * 
	 * @param button the button component
	 * @param iconName the resource name for icon
	 */
	private void assignIcon(AbstractButton button, String iconName){
		try{
			// The name is looked up as a classpath resource through the class loader; if loading
			// fails, the exception is logged and the button stays without an icon.
			button.setIcon(new ImageIcon(getClass().getClassLoader().getResource(iconName)));
		} catch( Exception ex){
			LoggingFW.log(30000, this,  unnamed.G.L("")+iconName+unnamed.G.L(""));
		}
	}
	
	private void updateBodyText (final String text){
		Runnable runMe = new Runnable (){
			public void run (){
				body.setText(text);				
			}
		};
		// Runs the update at once when already on the event thread, otherwise queues it there, so
		// worker-thread callbacks never touch the component directly.
		if( SwingUtilities.isEventDispatchThread()){
			runMe.run();
		} else {
			SwingUtilities.invokeLater(runMe);
		}			
	}
	
	@Override
	public void buildResults(){
		StringBuffer buff = new StringBuffer();
		String delimiter ="\r\n";
		
		buff.append ( unnamed.G.L(""))
		.append(fileOnClient.getName())
		.append(delimiter);
		
		buff.append ( unnamed.G.L(""))
		.append(FileUtil.formatSize(sizeOnClient))
		.append(unnamed.G.L("")).append(FileUtil.formatNumber(sizeOnClient))
		.append(unnamed.G.L("")).append(delimiter);		
	
		buff.append ( unnamed.G.L(""))
		.append(FileUtil.formatSize(sizeOnServer))
		.append(unnamed.G.L("")).append(FileUtil.formatNumber(sizeOnServer))
		.append(unnamed.G.L("")).append(delimiter);		
	
		// Elapsed times are plain differences of milestone stamps; for example, stamps of 2000 and
		// 5000 give 3000. A milestone that never fired leaves its stamp at 0.
		buff.append ( unnamed.G.L(""))
		    .append(timeServerSentBlocks - timeProcessingStarted )
		    .append(unnamed.G.L("")).append(delimiter);
		
		buff.append ( unnamed.G.L(""))
 			.append(timeMatchingFinished - timeServerSentBlocks )
 			.append(unnamed.G.L("")).append(delimiter);
		
		buff.append ( unnamed.G.L(""))
			.append(FileUtil.formatDate(lmdOnClient))	
			.append(delimiter);
		
		buff.append ( unnamed.G.L(""))
			.append(FileUtil.formatDate(lmdOnServer))
			.append(delimiter);
		
		buff.append ( unnamed.G.L(""))
		.append(totalBlocks).append(delimiter);
		
		buff.append ( unnamed.G.L(""))
		.append(blockSize).append(unnamed.G.L("")).append(delimiter);

		// The matched count is derived rather than counted: 40 total blocks with 3 entries in the
		// unmatched list gives 37.
		buff.append ( unnamed.G.L(""))
			.append(totalBlocks - unMatchingBlockList.size())
			.append(delimiter);
		
		buff.append ( unnamed.G.L(""))
			.append( unMatchingBlockList.size())
			.append(delimiter);
		
		buff.append ( unnamed.G.L(""))
			.append(FileUtil.formatSize(deltaSize))
			.append(unnamed.G.L(""))
			.append(delimiter);
						
		// Indices are appended only when some block failed to match. Only the first index has no
		// separator before it, so [4, 9, 12] prints 4, then a separator and 9, then a separator
		// and 12.
		if( unMatchingBlockList.size() > 0){
			// add a line break
			buff.append(delimiter).append(unnamed.G.L(""));
			for( int i=0;i<unMatchingBlockList.size(); i++){
				if( i == 0){
					buff.append(unMatchingBlockList.get(i));
				} else {
					buff.append(unnamed.G.L("")).append(unMatchingBlockList.get(i));
				}
			}
			buff.append(unnamed.G.L(""));
		}
		updateBodyText(buff.toString());
		
		// A single space clears the status message once the results are shown.
		updateStatusBar(" ");
	}
	
	private void updateStatusBar (final String text){
		Runnable runMe = new Runnable (){
			public void run (){
				statusBar.setText(text);
			}
		};
		if( SwingUtilities.isEventDispatchThread()){
			runMe.run();
		} else {
			SwingUtilities.invokeLater(runMe);
		}			
	}
	
	@Override
	public void displayError(String error){
		updateBodyText (error);
	}

	@Override
	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;		
	}
	
	private void createButtonPanel(){
		JPanel panel = new JPanel();
		// The status label is created here, so updateStatus depends on the constructor having run.
		statusBar= new JLabel();		
		statusBar.setText(unnamed.G.L(""));
		panel.setLayout(new BorderLayout());
		
		final JButton button = new JButton(Localizer.getInstance().getMessage( unnamed.G.L("")));
		button.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Hides the dialog rather than disposing it; for a modal dialog, this returns
				// control to the code that showed it.
				setVisible(false);				
			}			
		});
		button.setPreferredSize(new Dimension(135,30));
		assignIcon(button,unnamed.G.L(""));
		JPanel cmdPanel = new JPanel();
		cmdPanel.add(button);		
		panel.add(cmdPanel, unnamed.G.L(""));
		panel.add(statusBar, unnamed.G.L(""));
		add(panel,unnamed.G.L(""));
	}

	@Override
	public List<Integer> getUnMatchingBlockList(){
		// Returns the field itself, so the caller's additions are what buildResults later counts
		// and lists.
		return unMatchingBlockList;
	}
	
	@Override
	public void updateStatus (String status){
		updateStatusBar(status);
	}
	
	
}
