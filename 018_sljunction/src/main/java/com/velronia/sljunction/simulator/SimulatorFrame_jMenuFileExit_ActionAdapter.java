/*
 * Forwards the File, Exit menu action to the frame's exit handler, which ends the JVM through
 * System.exit.
 */
package com.velronia.sljunction.simulator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SimulatorFrame_jMenuFileExit_ActionAdapter implements ActionListener {
  SimulatorFrame adaptee;

  SimulatorFrame_jMenuFileExit_ActionAdapter(SimulatorFrame adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.jMenuFileExit_actionPerformed(e);
  }
}
