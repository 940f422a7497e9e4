/*
 * A modal About dialog for the simulator that shows a padded title label above an OK button, which
 * closes it.
 */
package com.velronia.sljunction.simulator;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Help | About dialog of the simulator.
 */
public class SimulatorFrame_AboutBox extends JDialog {

  public SimulatorFrame_AboutBox(Frame parent) {
    // true makes the dialog modal, so showing it blocks input to the parent until OK is pressed.
    super(parent, "About", true);
    JLabel label = new JLabel("Syslog Simulator");
    label.setBorder(BorderFactory.createEmptyBorder(20, 40, 20, 40));
    JButton ok = new JButton("OK");
    ok.addActionListener(e -> dispose());
    JPanel buttons = new JPanel();
    buttons.add(ok);
    getContentPane().add(label, BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    // pack sizes the dialog to fit the label with its 20 and 40 pixel border, plus the button row.
    pack();
  }
}
