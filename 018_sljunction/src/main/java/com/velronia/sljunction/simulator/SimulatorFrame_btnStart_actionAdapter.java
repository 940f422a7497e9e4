/*
 * Forwards clicks on the Start button to SimulatorFrame.startStop, which turns the simulation on
 * or off.
 */
package com.velronia.sljunction.simulator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SimulatorFrame_btnStart_actionAdapter implements ActionListener {
  SimulatorFrame adaptee;

  SimulatorFrame_btnStart_actionAdapter(SimulatorFrame adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.startStop();
  }
}
