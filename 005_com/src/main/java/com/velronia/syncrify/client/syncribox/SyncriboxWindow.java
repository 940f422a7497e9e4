/*
 * Builds a Stage whose content comes from an FXML resource. The root is loaded into a 600 by 400
 * scene. The loader's SyncBoxController receives the stage and scene first, then the connection
 * settings and account. A stylesheet resource is added before the scene is set. Load failures are
 * logged with the full stack trace and rethrown. showWindow adds a class-path icon when one is
 * found, then shows the window and brings it to the front.
 */
package com.velronia.syncrify.client.syncribox;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.syncrify.api.ConnectionInfo;
import com.velronia.syncrify.util.AccountInfo;

import java.io.IOException;
import java.io.InputStream;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import unnamed.StringDecoder;

public class SyncriboxWindow extends Stage {
	private static final String D = "";
	
	private Scene scene;
	private SyncBoxController controller;
	private Parent root;
	private AccountInfo account;
	private ConnectionInfo settings;
	
	public SyncriboxWindow(ConnectionInfo settings, AccountInfo acct) throws IOException{
		super();
		
		this.settings = settings;
		this.account = acct;

		FXMLLoader loader = new FXMLLoader(getClass().getResource(StringDecoder.xorDecode("")));
		LoggingFW.log(10000, "", StringDecoder.xorDecode(""));
		try {
			// Falls back to this class's loader so the classes named in the FXML are looked up
			// there.
			if (loader.getClassLoader() == null) {
				loader.setClassLoader(getClass().getClassLoader());
			}
			
			root = (Parent) loader.load();
		} catch (IOException e) {
			// Make sure to log a meaningful message to notify user about the issue
			String emsg = CommonUtil.stackTraceToString (e);
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + 
					e.getMessage() + StringDecoder.xorDecode("") +
					emsg);
			// Rethrown after logging so the constructor fails instead of leaving a window without
			// a root.
			throw e;
		}
		scene = new Scene (root, 600, 400);
		// The cast expects the FXML to name a SyncBoxController; setup receives the stage and
		// scene before setSyncData is called.
		controller = (SyncBoxController) loader.getController();
		controller.setup(this, scene);
		
		controller.setSyncData(settings, acct);
		
		// If the stylesheet resource is missing, getResource yields null and toExternalForm throws
		// NullPointerException, failing the constructor.
		scene.getStylesheets().add(getClass().getResource(StringDecoder.xorDecode("")).toExternalForm());
		this.setScene(scene);
	}
	
	
	/**
	 * Sets the window icon and shows the window
	 */
	public void showWindow() {
		// Get the image from resources and set icon for the frame
		InputStream iconIS = null;
		// When the icon resource is absent, no icon is added and the window is still shown.
		if ((iconIS = getClass().getClassLoader().getResourceAsStream(StringDecoder.xorDecode("")))!= null) {
			LoggingFW.log(10000, "", StringDecoder.xorDecode(""));
			Image img = new Image (iconIS);
			this.getIcons().add(img);
		}
		
		this.show();
		this.toFront();
	}
}
