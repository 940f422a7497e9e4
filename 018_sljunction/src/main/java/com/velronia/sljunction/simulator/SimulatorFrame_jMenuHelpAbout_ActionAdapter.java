/*
 * Forwards the Help, About menu action to the frame, which shows a modal about dialog centred over
 * itself.
 */
package com.velronia.sljunction.simulator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SimulatorFrame_jMenuHelpAbout_ActionAdapter implements ActionListener {
  SimulatorFrame adaptee;

  SimulatorFrame_jMenuHelpAbout_ActionAdapter(SimulatorFrame adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.jMenuHelpAbout_actionPerformed(e);
  }
}
