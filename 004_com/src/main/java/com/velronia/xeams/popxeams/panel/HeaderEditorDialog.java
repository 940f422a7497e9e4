/*
 * Edits a HeaderFilter with the same show, OK and write-back flow as FilterEditorDialog, adding a
 * combo box that picks which header part the rule tests. It replaces the whole layout in its own
 * jbInit, leaving out the preprocessor checkbox, and extends the fill, read and write steps so the
 * header choice moves with the other fields.
 */
package com.velronia.xeams.popxeams.panel;

import com.velronia.xeams.rulesengine.ContentFilterRule;
import com.velronia.xeams.rulesengine.HeaderFilter;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.border.TitledBorder;

import unnamed.StringDecoder;

public class HeaderEditorDialog extends FilterEditorDialog {
  /**
   * Assigned inside jbInit, which the parent constructor calls before this class's field
   * initializers run; giving these fields an initializer would replace the combo box already
   * placed in the layout.
   */
  private DefaultComboBoxModel headerFieldModel;
  private JComboBox cmbHeaderFields;

  public HeaderEditorDialog() {
    this(null, "", false);
  }

  /**
   * The parent resets the operator labels, then the header list is cleared and refilled with four
   * entries so repeated doModal calls do not duplicate them.
   */
  @Override
  protected void fillComboBoxes() {
    super.fillComboBoxes();
    headerFieldModel.removeAllElements();
    headerFieldModel.addElement("");
    headerFieldModel.addElement("");
    headerFieldModel.addElement("");
    headerFieldModel.addElement("");
  }

  /**
   * Does not call the parent version but rebuilds the full layout with other positions. The header
   * combo box is created first because this runs during the parent constructor.
   */
  @Override
  protected void jbInit() throws Exception {
    headerFieldModel = new DefaultComboBoxModel();
    cmbHeaderFields = new JComboBox(headerFieldModel);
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
    this.btnCancel.setText("");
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
    cmbOperator.setBounds(new Rectangle(167, 41, 129, 21));
    txtValue.setText("");
    txtValue.setBounds(new Rectangle(15, 68, 138, 21));
    chkCase.setText(StringDecoder.decode(""));
    chkCase.setBounds(new Rectangle(15, 110, 230, 23));
    lblWeight.setFont(new Font(StringDecoder.decode(""), 1, 11));
    lblWeight.setText(StringDecoder.decode(""));
    lblWeight.setBounds(new Rectangle(18, 137, 283, 20));
    txtWeight.setText(StringDecoder.decode(""));
    txtWeight.setBounds(new Rectangle(17, 159, 57, 21));
    panel1.setPreferredSize(new Dimension(420, 200));
    jLabel2.setText(StringDecoder.decode(""));
    this.btnAddMore.setPreferredSize(new Dimension(90, 25));
    this.btnAddMore.setText(StringDecoder.decode(""));
    cmbHeaderFields.setBounds(new Rectangle(15, 41, 144, 21));
    getContentPane().add(panel1);
    panel1.add(jPanel1, StringDecoder.decode(""));
    panel1.add(jPanel2, StringDecoder.decode(""));
    jPanel2.add(jLabel1, null);
    jPanel2.add(btnOk, null);
    jPanel2.add(btnCancel, null);
    jPanel2.add(jLabel2, null);
    jPanel2.add(btnAddMore, null);
    jPanel1.add(lblWeight, null);
    jPanel1.add(txtWeight, null);
    jPanel1.add(lblType, null);
    jPanel1.add(chkCase, null);

    jPanel1.add(cmbHeaderFields, null);
    jPanel1.add(cmbOperator, null);

    jPanel1.add(txtValue, null);
  }

  /**
   * The cast comes before any control changes, so a rule that is not a HeaderFilter throws
   * ClassCastException with the view untouched. getHeaderPartStr must match one of the four
   * entries for the selection to change.
   */
  @Override
  protected void modelToView(ContentFilterRule e) {
    HeaderFilter he = (HeaderFilter) e;
    super.modelToView(e);
    cmbHeaderFields.setSelectedItem(he.getHeaderPartStr());
  }

  public HeaderEditorDialog(Frame owner, String title, boolean modal) {
    super(owner, title, modal);
  }

  /**
   * The header part is stored before the parent parses the weight, so it is kept even when that
   * parse fails and false is returned.
   */
  @Override
  protected boolean viewToModel(ContentFilterRule e) {
    ((HeaderFilter) e).setHeaderPart(cmbHeaderFields.getSelectedItem().toString());
    return super.viewToModel(e);
  }
}
