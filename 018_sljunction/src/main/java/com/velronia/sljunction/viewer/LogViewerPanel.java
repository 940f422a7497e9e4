/*
 * A Swing panel that shows live log lines from the syslog server. initialize exports the panel as
 * an RMI object and registers it with the RemoteLogSender looked up by name. The server then calls
 * log, which appends each line to a read-only text area. stop removes the registration and
 * unexports the panel, and the sender field carries the lookup from one call to the other.
 */
package com.velronia.sljunction.viewer;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sljunction.syslog.LogMonitor;
import com.velronia.sljunction.syslog.RemoteLogSender;

import java.awt.BorderLayout;
import java.rmi.Naming;
import java.rmi.server.UnicastRemoteObject;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Live monitor panel: registers itself over RMI with the syslog server as a LogMonitor and shows
 * each message the server delivers.
 */
public class LogViewerPanel extends JPanel implements LogMonitor {
   private final JTextArea txtLog = new JTextArea();
   private RemoteLogSender sender;

   public LogViewerPanel() {
      super(new BorderLayout());
      txtLog.setEditable(false);
      add(new JScrollPane(txtLog), BorderLayout.CENTER);
   }

   /**
    * Exports this panel on serverPort and adds it to the server bound at connectionString.
    */
   public void initialize(String connectionString, int serverPort) {
      try {
         // Exporting before addMonitor lets the server call back into this panel; exporting it a
         // second time without stop throws.
         UnicastRemoteObject.exportObject(this, serverPort);
         sender = (RemoteLogSender) Naming.lookup(connectionString);
         sender.addMonitor(this);
      } catch (Exception ex) {
         LoggingFW.log(40000, this, "Unable to connect to " + connectionString + ". " + ex.getMessage(), ex);
         txtLog.append("Unable to connect to " + connectionString + "\n");
      }
   }

   public void stop() {
      try {
         if (sender != null) {
            sender.removeMonitor(this);
         }
         // true unexports even while remote calls are in progress.
         UnicastRemoteObject.unexportObject(this, true);
      } catch (Exception ex) {
         LoggingFW.log(30000, this, ex.getMessage());
      }
      // Clearing sender means a later stop skips removeMonitor.
      sender = null;
   }

   public String[] getFilterString() {
      return null;
   }

   public void log(final String inLog) {
      // RMI delivers log calls on its own threads, so the append is queued to the Swing event
      // thread.
      SwingUtilities.invokeLater(() -> txtLog.append(inLog + "\n"));
   }

   public String monitorName() {
      // The identity hash names the panel by object identity, whatever hashCode does.
      return "LogViewerPanel@" + Integer.toHexString(System.identityHashCode(this));
   }
}
