/*
 * A wizard page that lists the keyword entries of the rules profile currently chosen in the main
 * frame and lets the user add or delete them. Each time the page is entered, entering shows help
 * text and rebuilds the list model from the profile's body filters, keeping only those of kind 3.
 * Adding and removing change both the list model and the vector returned by the profile's
 * getFilterList3 in the same call, so leaving has nothing left to save. The MessageListener given
 * to the constructor receives help messages on entry and when the field or list gains focus.
 */
package com.velronia.xeams.popxeams.panel.panel;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.contract.MessageListener;
import com.velronia.xeams.popxeams.panel.PopXeamsFrame;
import com.velronia.xeams.rulesengine.BodyFilter;
import com.velronia.xeams.rulesengine.RulesEngine;
import com.velronia.xeams.rulesengine.RulesRegistry;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import unnamed.StringDecoder;

public class KeywordPanel extends WizardPanel {

	/**
	 * Shows the BodyFilter items held in keywordListModel; its selected item is the one
	 * removeSelectedKeyword deletes.
	 */
	JList lstExistingKeywords;

	/**
	 * Receives help messages; only the one-argument constructor sets it.
	 */
	MessageListener view;

	JLabel jLabel1;
	JPanel jPanel1;
	FlowLayout flowLayout1;
	/**
	 * Backing model of the list, cleared and refilled by fillExistingKeywordList on each entry
	 * into the page.
	 */
	DefaultListModel<BodyFilter> keywordListModel;
	JPanel jPanel3;
	BorderLayout borderLayout3;
	JScrollPane jScrollPane1;
	BorderLayout borderLayout1 = new BorderLayout();
	JLabel jLabel2;
	JPanel jPanel2;
	JButton btnAddNew;
	JTextField txtNewKeyword;
	BorderLayout borderLayout5;
	JTextArea jTextArea1;
	BorderLayout borderLayout2;
	BorderLayout borderLayout4;
	JPanel jPanel4;
	JPanel jPanel5;

	/**
	 * Constructor
	 */
	public KeywordPanel() {
		// Every component is created before jbInit runs, because jbInit configures and nests them;
		// an exception from jbInit is printed and the panel stays as far as it was built.
		super();
		this.jPanel1 = new JPanel();
		this.jPanel2 = new JPanel();
		this.jLabel1 = new JLabel();
		this.borderLayout2 = new BorderLayout();
		this.borderLayout3 = new BorderLayout();
		this.jPanel3 = new JPanel();
		this.jPanel4 = new JPanel();
		this.jPanel5 = new JPanel();
		this.flowLayout1 = new FlowLayout();
		this.txtNewKeyword = new JTextField();
		this.btnAddNew = new JButton();
		this.borderLayout4 = new BorderLayout();
		this.jTextArea1 = new JTextArea();
		this.borderLayout5 = new BorderLayout();
		this.jLabel2 = new JLabel();
		this.jScrollPane1 = new JScrollPane();
		this.keywordListModel = new DefaultListModel<BodyFilter>();
		// Binding the list to the model means model changes appear in the list without further
		// calls.
		this.lstExistingKeywords = new JList<BodyFilter>(keywordListModel);
		try {
			jbInit();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Constructor
	 * 
	 * @param view
	 */
	public KeywordPanel(MessageListener view) {
		// view is stored before jbInit so the focus listeners that jbInit registers have a target
		// when they fire.
		super();
		this.jPanel1 = new JPanel();
		this.jPanel2 = new JPanel();
		this.jLabel1 = new JLabel();
		this.borderLayout2 = new BorderLayout();
		this.borderLayout3 = new BorderLayout();
		this.jPanel3 = new JPanel();
		this.jPanel4 = new JPanel();
		this.jPanel5 = new JPanel();
		this.flowLayout1 = new FlowLayout();
		this.txtNewKeyword = new JTextField();
		this.btnAddNew = new JButton();
		this.borderLayout4 = new BorderLayout();
		this.jTextArea1 = new JTextArea();
		this.borderLayout5 = new BorderLayout();
		this.jLabel2 = new JLabel();
		this.jScrollPane1 = new JScrollPane();
		this.keywordListModel = new DefaultListModel<BodyFilter>();
		this.lstExistingKeywords = new JList<BodyFilter>(keywordListModel);
		try {
			this.view = view;
			jbInit();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Retrieve all the existing keywords <code>BodyFilter</code> objects and
	 * save them in the list model <code>keywordListModel</code>
	 */
	private void fillExistingKeywordList() {

		// Clearing first keeps repeated entries into the page from showing each keyword twice.
		keywordListModel.clear();

		// The id is read from the frame singleton on every call, so the list follows whichever
		// profile is current when the page is entered.
		int ruleSetId = PopXeamsFrame.getInstance().getRulesProfileId();

		RulesEngine ruleSet;
		if ((ruleSet = RulesRegistry.getInstance().getRuleSet(ruleSetId)) == null) {
			// With no rule set for the id, a log entry ending with the id is written and the list
			// stays empty.
			LoggingFW.log(40000, this, StringDecoder.decode("") + ruleSetId);
			return;
		}

		// Now we have to seek out the Keywords which are set on the BodyFilter
		// portion.
		Vector<BodyFilter> bodyFilters = ruleSet.getFilterList3();
		// Only filters of kind 3 are listed; for kinds [1, 3, 3] the list gets the last two, in
		// vector order.
		for (int i = 0, len = bodyFilters.size(); i < len; i++) {
			BodyFilter bodyFilter;
			if ((bodyFilter = bodyFilters.get(i)).getKind() == 3) {
				keywordListModel.addElement(bodyFilter);
			}
		}
	}

	/**
	 * The new keyword is taken and saved not only in the list of keywords, but
	 * is also saved in the rules profile. Note that the newly added keyword has
	 * a weight of -250.
	 */
	private void addNewKeyword() {
		// Blank or whitespace-only input is ignored, but the stored value is the untrimmed text,
		// so "  spam " is saved with its spaces.
		if (txtNewKeyword.getText().trim().length() == 0) {
			return;
		}

		int ruleSetId = PopXeamsFrame.getInstance().getRulesProfileId();
		RulesEngine ruleEngine = RulesRegistry.getInstance().getRuleSet(ruleSetId);
		Vector<BodyFilter> bodyFilters = ruleEngine.getFilterList3();

		// The new filter is case-insensitive, uses operator 8 and kind 3, so it passes the kind
		// test in fillExistingKeywordList when the list is rebuilt.
		BodyFilter bodyFilter = new BodyFilter();
		bodyFilter.setMatchCase(false);
		bodyFilter.setOperator(8);
		bodyFilter.setKind(3);
		bodyFilter.setValue(txtNewKeyword.getText());
		bodyFilter.setWeight(-250);

		// No duplicate check is made; adding the same text twice gives two separate entries in
		// both the model and the vector.
		this.keywordListModel.addElement(bodyFilter);
		bodyFilters.add(bodyFilter);

		// Emptying the field makes a second Enter press a no-op, since blank input returns early.
		txtNewKeyword.setText("");
	}

	/**
	 * Selected keyword is removed.
	 */
	private void removeSelectedKeyword() {
		BodyFilter bodyFilter;
		// With nothing selected the method returns before asking anything.
		if ((bodyFilter = (BodyFilter) lstExistingKeywords.getSelectedValue()) == null) {
			return;
		}

		// The user must confirm through TGlob.ask; a false answer leaves both lists unchanged.
		if (!TGlob.ask(this, StringDecoder.decode(""))) {
			return;
		}

		int ruleSetId = PopXeamsFrame.getInstance().getRulesProfileId();
		RulesEngine ruleEngine = RulesRegistry.getInstance().getRuleSet(ruleSetId);
		Vector<BodyFilter> bodyFilters = ruleEngine.getFilterList3();

		// Vector.remove drops the first element equal to the selected filter, and removeElement
		// then does the same in the model.
		bodyFilters.remove(bodyFilter);
		keywordListModel.removeElement(bodyFilter);
	}

	/**
	 * Builds the layout and wires input: Enter in the field and the button both call
	 * addNewKeyword, the Delete key on the list calls removeSelectedKeyword, and focus on the
	 * field or list sends help text to view.
	 */
	void jbInit() throws Exception {
		setLayout(borderLayout1);
		jLabel1.setFont(new java.awt.Font(StringDecoder.decode(""), 1, 14));
		jLabel1.setText(StringDecoder.decode(""));
		jPanel2.setLayout(borderLayout2);
		jPanel1.setLayout(borderLayout3);
		jPanel5.setLayout(flowLayout1);
		flowLayout1.setAlignment(FlowLayout.LEFT);
		txtNewKeyword.setPreferredSize(new Dimension(200, 21));
		txtNewKeyword.setText("");
		txtNewKeyword.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				addNewKeyword();
			}
		});
		txtNewKeyword.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				view.helpMessage(StringDecoder.decode(""));
			}
		});
		lstExistingKeywords.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				view.helpMessage(StringDecoder.decode(""));
			}
		});
		lstExistingKeywords.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_DELETE) {
					KeywordPanel.this.removeSelectedKeyword();
				}
			}
		});

		btnAddNew.setText(StringDecoder.decode(""));
		btnAddNew.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				addNewKeyword();
			}
		});
		jPanel4.setPreferredSize(new Dimension(150, 10));
		jPanel4.setLayout(borderLayout4);
		jTextArea1.setEnabled(true);
		jTextArea1.setFont(new java.awt.Font(StringDecoder.decode(""), 0, 12));
		jTextArea1.setOpaque(false);
		// A read-only, non-opaque, word-wrapped text area, so its text reads as a fixed note
		// rather than an input.
		jTextArea1.setEditable(false);
		jTextArea1.setText(StringDecoder.decode(""));
		jTextArea1.setLineWrap(true);
		jTextArea1.setWrapStyleWord(true);

		jPanel3.setLayout(borderLayout5);
		jLabel2.setText(StringDecoder.decode(""));
		borderLayout3.setHgap(5);
		borderLayout3.setVgap(5);
		this.add(jPanel1, StringDecoder.decode(""));
		jPanel1.add(jPanel3, StringDecoder.decode(""));
		jPanel1.add(jPanel4, StringDecoder.decode(""));
		jPanel1.add(jPanel5, StringDecoder.decode(""));
		jPanel5.add(txtNewKeyword, null);
		jPanel5.add(btnAddNew, null);
		this.add(jPanel2, StringDecoder.decode(""));
		jPanel2.add(jLabel1, StringDecoder.decode(""));
		jPanel4.add(jTextArea1, StringDecoder.decode(""));
		jPanel3.add(jLabel2, StringDecoder.decode(""));
		jPanel3.add(jScrollPane1, StringDecoder.decode(""));
		// The list is placed in the scroll pane's viewport, so long keyword lists scroll.
		jScrollPane1.getViewport().add(lstExistingKeywords, null);
	}

	@Override
	public String nextTitle() {
		return "";
	};

	@Override
	public boolean leaving(boolean forward) {
		return true;
	}

	@Override
	public boolean entering(boolean forward) {
		view.helpMessage(StringDecoder.decode(""));
		fillExistingKeywordList();
		return true;
	}
}
