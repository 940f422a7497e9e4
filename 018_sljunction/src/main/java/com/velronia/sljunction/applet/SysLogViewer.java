/*
 * This applet shows a log viewer panel above a blank status label and ties the panel's lifetime to
 * the applet's. init reads the viewer's port and connection string from parameters, start hands
 * both to the panel, and stop tells the panel to stop.
 */
package com.velronia.sljunction.applet;

import com.velronia.sljunction.viewer.LogViewerPanel;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Live Monitor applet
 */
public class SysLogViewer extends Applet {
   private BorderLayout borderLayout1 = new BorderLayout();
   private JPanel pnlBottom = new JPanel();
   private LogViewerPanel pnlLogViewer = new LogViewerPanel( );
   private JLabel stbMain = new JLabel();
   private FlowLayout flowLayout1 = new FlowLayout();
   private boolean isStandalone = false;
   private int serverPort;
   private String connectionString;
   
   /**
    * Get a parameter value
    */
   public String getParameter( String key, String def ) {
      // It reads system properties when standalone, otherwise the applet parameter, and falls back
      // to def when that is absent; isStandalone is never set true in this class.
      return isStandalone ? System.getProperty( key, def ) :
         (getParameter( key ) != null ? getParameter( key ) : def );
   }
    
   /**
    * Construct the applet
    */
   public SysLogViewer( ) {
   }
   
   /**
    * Get Applet information
    */
   public String getAppletInfo() {
      return "Applet Information";
   }
   
   /**
    * Get parameter info
    */
   public String[][] getParameterInfo() {
      String[][] pinfo =
      {
            {"serverPort", "int",    ""},
      };
      return pinfo;
   }
   
   /**
    * Initialize the applet
    */
   public void init() {
      try {
         // If serverPort is not a number, parseInt throws before the next line runs, which leaves
         // serverPort at 0 and connectionString null when start later uses them.
         serverPort = Integer.parseInt( getParameter( "serverPort", "11055" ) );
         connectionString = getParameter( "connectionString", "//localhost:11054/SLJunctionLiveMonitor" );
      }
      catch( Exception e ) {
         e.printStackTrace();
      }
      try  {
         jbInit();
      }
      catch(Exception e) {
         e.printStackTrace();
      }
   }
   
   /**
    * Component initialization
    */
   private void jbInit( ) throws Exception {
      this.setLayout(borderLayout1);
      pnlBottom.setLayout(flowLayout1);
      // Left alignment keeps the status label at the bottom panel's left edge.
      flowLayout1.setAlignment(FlowLayout.LEFT);
      stbMain.setText(" ");
      this.add(pnlBottom, BorderLayout.SOUTH);
      pnlBottom.add(stbMain, null);
      this.add(pnlLogViewer, BorderLayout.CENTER);
   }

  /**
    * Start the applet
    */
   public void start() {
      // This uses the values init stored, so init must have run first.
      pnlLogViewer.initialize( connectionString, serverPort );
   }
   
   /**
    * Stop the applet
    */
   public void stop() {
      System.out.println( "Stopping RMI Server..." );
      pnlLogViewer.stop( );
   }
}
