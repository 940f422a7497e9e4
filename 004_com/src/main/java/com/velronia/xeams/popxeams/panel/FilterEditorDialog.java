/*
 * Edits one ContentFilterRule in a dialog: doModal copies the rule into the controls, shows the
 * dialog, and after OK copies the controls back into the same rule object. The constructor creates
 * every control and then calls jbInit, which places them and wires OK and Cancel, so subclasses
 * can change the layout and the fields edited by overriding jbInit or the fill, read and write
 * steps. modalResult is the state shared between the OK handler and doModal. BodyFilter rules get
 * one extra checkbox.
 */
package com.velronia.xeams.popxeams.panel;

import com.velronia.commons.util.TGlob;
import com.velronia.xeams.gui.label.GradientLabel;
import com.velronia.xeams.rulesengine.BodyFilter;
import com.velronia.xeams.rulesengine.ContentFilterRule;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import unnamed.StringDecoder;

/**
 * Generic filter editor
 */
public class FilterEditorDialog extends JDialog {
  protected JLabel jLabel1;
  protected JPanel jPanel1;
  protected GradientLabel lblType;
  protected JPanel jPanel2;
  protected BorderLayout borderLayout1;
  protected JButton btnCancel;
  JLabel jLabel2;
  protected JCheckBox chkCase;
  protected GradientLabel lblWeight;
  protected TitledBorder titledBorder1;
  protected JTextField txtValue;
  protected int rulesProfileId;
  JButton btnAddMore;
  /**
   * Set to true by btnOkPressed; doModal reads it after the dialog is hidden to decide whether to
   * write the controls back into the rule.
   */
  protected boolean modalResult = false;
  protected JTextField txtWeight;
  protected DefaultComboBoxModel operatorModel;
  protected TitledBorder titledBorder2;
  protected JComboBox cmbOperator;
  protected JCheckBox chkPrepressor; // Specific to Body filter
  protected JPanel panel1 = new JPanel();
  protected JButton btnOk;

  /**
   * Fields are written in order: value, weight, operator, match case, then the preprocessor flag
   * for a BodyFilter. The value is set before the weight is parsed, so a weight such as "abc" or "
   * 5" leaves the new value applied, shows an error and returns false with the later fields
   * unchanged; "12" sets weight 12.
   */
  protected boolean viewToModel(ContentFilterRule e) {
    try {
      e.setValue(txtValue.getText());
      e.setWeight(Integer.parseInt(txtWeight.getText()));
      // operatorCode turns the selected label back into a code, so the label must be one that
      // method recognizes.
      e.setOperator(ContentFilterRule.operatorCode(cmbOperator.getSelectedItem().toString()));
      e.setMatchCase(chkCase.isSelected());
      if (e instanceof BodyFilter) {
        ((BodyFilter) e).setPreProcessor(chkPrepressor.isSelected());
      }
      return true;
    } catch (NumberFormatException ne) {
      TGlob.showErrorW(this, StringDecoder.decode(""));
      return false;
    }
  }

  /**
   * The flag is set before hiding, because hiding a modal dialog ends the wait inside doModal,
   * which then reads it.
   */
  protected void btnOkPressed() {
    modalResult = true;
    setVisible(false);
  }

  public FilterEditorDialog() {
    this(null, "", false);
  }

  /**
   * Cleared first because doModal calls this on every use. modelToView selects by the string from
   * getOperatorString, so these texts must match it exactly or the selection is left unchanged.
   */
  protected void fillComboBoxes() {
    operatorModel.removeAllElements();
    operatorModel.addElement("Contains word");
    operatorModel.addElement("Contains");
    operatorModel.addElement("Regular expression");
    operatorModel.addElement("Does not Contain");
    operatorModel.addElement("Equals");
    operatorModel.addElement("Is blank");
    operatorModel.addElement("Starts with");
    operatorModel.addElement("Ends with");
  }

  /**
   * Hides without setting modalResult, so the OK write-back is not triggered.
   */
  protected void btnCancelPressed(ActionEvent e) {
    setVisible(false);
  }

  /**
   * Needs every component field already created by the constructor. jPanel1 has no layout manager,
   * so each child sits at the absolute setBounds rectangle given here, while panel1 uses
   * borderLayout1 to hold jPanel1 and the button strip jPanel2.
   */
  protected void jbInit() throws Exception {
    titledBorder1 = new TitledBorder("");
    titledBorder2 = new TitledBorder("");
    panel1.setLayout(borderLayout1);
    this.jPanel2.setBorder(BorderFactory.createEtchedBorder());
    this.jPanel2.setPreferredSize(new Dimension(110, 10));
    this.jLabel1.setText(StringDecoder.decode(""));
    this.btnOk.setPreferredSize(new Dimension(90, 25));
    this.btnOk.setText(StringDecoder.decode(""));
    this.btnOk.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        btnOkPressed();
      }
    });
    this.btnCancel.setPreferredSize(new Dimension(90, 25));
    this.btnCancel.setText("Cancel");
    this.btnCancel.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        btnCancelPressed(e);
      }
    });
    jPanel1.setBorder(titledBorder2);
    jPanel1.setLayout(null);
    lblType.setFont(new Font(StringDecoder.decode(""), 1, 11));
    lblType.setPreferredSize(new Dimension(63, 19));
    lblType.setText(StringDecoder.decode(""));
    lblType.setBounds(new Rectangle(15, 15, 283, 20));
    cmbOperator.setBounds(new Rectangle(15, 38, 143, 21));
    txtValue.setText("");
    txtValue.setBounds(new Rectangle(162, 38, 138, 21));
    chkCase.setText(StringDecoder.decode(""));
    chkCase.setBounds(new Rectangle(10, 63, 230, 23));
    lblWeight.setFont(new Font(StringDecoder.decode(""), 1, 11));
    lblWeight.setText(StringDecoder.decode(""));
    lblWeight.setBounds(new Rectangle(18, 137, 283, 20));
    txtWeight.setText(StringDecoder.decode(""));
    txtWeight.setBounds(new Rectangle(17, 159, 57, 21));
    chkPrepressor.setToolTipText("");
    chkPrepressor.setText(StringDecoder.decode(""));
    chkPrepressor.setBounds(new Rectangle(10, 87, 258, 23));
    panel1.setPreferredSize(new Dimension(420, 200));
    jLabel2.setText(StringDecoder.decode(""));
    this.btnAddMore.setPreferredSize(new Dimension(90, 25));
    this.btnAddMore.setText(StringDecoder.decode(""));
    getContentPane().add(panel1);
    panel1.add(jPanel1, StringDecoder.decode(""));
    panel1.add(jPanel2, StringDecoder.decode(""));
    jPanel2.add(jLabel1, null);
    jPanel2.add(btnOk, null);
    jPanel2.add(btnCancel, null);
    jPanel2.add(jLabel2, null);
    jPanel2.add(btnAddMore, null);
    jPanel1.add(cmbOperator, null);
    jPanel1.add(txtValue, null);
    jPanel1.add(chkCase, null);
    jPanel1.add(lblWeight, null);
    jPanel1.add(txtWeight, null);
    jPanel1.add(chkPrepressor, null);
    jPanel1.add(lblType, null);
  }

  /**
   * Components are created before jbInit because jbInit, including any subclass override, uses
   * them. pack then sizes the dialog from preferred sizes, such as 420 by 200 for panel1. An
   * exception from jbInit is only printed, leaving a partly built dialog.
   */
  public FilterEditorDialog(Frame owner, String title, boolean modal) {
    super(owner, title, modal);
    borderLayout1 = new BorderLayout();
    jPanel1 = new JPanel();
    jPanel2 = new JPanel();
    jLabel1 = new JLabel();
    btnOk = new JButton();
    btnCancel = new JButton();
    lblType = new GradientLabel();
    operatorModel = new DefaultComboBoxModel();
    cmbOperator = new JComboBox(operatorModel);
    txtValue = new JTextField();
    chkCase = new JCheckBox();
    lblWeight = new GradientLabel();
    txtWeight = new JTextField();
    chkPrepressor = new JCheckBox();
    jLabel2 = new JLabel();
    btnAddMore = new JButton();
    try {
      jbInit();
      pack();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Shows the preprocessor checkbox only for a BodyFilter and btnAddMore only when show_btnOk is
   * true, then loads the rule into the controls. setVisible(true) blocks only if the dialog was
   * built as modal; the rule is updated in place when modalResult is true, and that flag is
   * returned.
   */
  public boolean doModal(ContentFilterRule e, int rp_id, boolean show_btnOk) {
    rulesProfileId = rp_id;
    fillComboBoxes();

    this.lblType.setText(new StringBuilder(StringDecoder.decode("")).append(e.getTypeLabel()).append(
        StringDecoder.decode("")).toString());
    chkPrepressor.setVisible(e instanceof BodyFilter);
    btnAddMore.setVisible(show_btnOk);
    modelToView(e);
    setVisible(true);
    if (modalResult) {
      viewToModel(e);
    }
    return modalResult;
  }

  /**
   * The weight is shown as decimal text, for example 5 becomes "5". For non-body rules the
   * preprocessor checkbox keeps its last state, but doModal hides it.
   */
  protected void modelToView(ContentFilterRule e) {
    txtValue.setText(e.getValue());
    txtWeight.setText(new StringBuilder().append(e.getWeight()).toString());
    cmbOperator.setSelectedItem(e.getOperatorString());
    chkCase.setSelected(e.isMatchCase());
    if (e instanceof BodyFilter) {
      chkPrepressor.setSelected(((BodyFilter) e).isPreProcessor());
    }
  }
}
