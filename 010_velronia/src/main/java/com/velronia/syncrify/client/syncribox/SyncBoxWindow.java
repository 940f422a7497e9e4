package com.velronia.syncrify.client.syncribox;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.api.SyncProfile;
import com.velronia.syncrify.util.ConnectionSettings;

import java.io.IOException;
import java.io.InputStream;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class SyncBoxWindow extends Stage  {
	
	private Scene 					scene;
	private Parent 					root;
	private SyncriboxController2 	controller;
	private ConnectionSettings 		syncItem;
	private static final String emptyText = ""; 
	private SyncProfile context;

	/**
	 * This method initializes the dialog box. This method also initializes
	 * the controller for this dialog. In order to do that it needs to know
	 * which sync item is being edited and also which sync this item is a 
	 * part of.
	 * @param context Sync under which the item is created
	 * @param syncItem the sync item being edited
	 * @throws IOException 
	 */
	public SyncBoxWindow(SyncProfile context, ConnectionSettings syncItem) throws IOException {
		this.context = context;
		this.syncItem	= syncItem;

		FXMLLoader loader = new FXMLLoader(getClass().getResource(unnamed.G.L("")));
		LoggingFW.log(10000, "", unnamed.G.L("")); 
		
		try {
			if ( loader.getClassLoader() == null ) {
				loader.setClassLoader(getClass().getClassLoader());
			}			
			root 	= (Parent) loader.load();
		} catch (IOException e) {
			String stack = FileUtil.getStackTrace(e);
			LoggingFW.log(40000, this, 
					unnamed.G.L("") + e.getMessage() + unnamed.G.L("") + stack);
			throw e;
		}
		
		scene 		= new Scene(root, 600, 400);
		controller 	= loader.getController();
		controller.setStage(this, scene);
		controller.setContext(context, syncItem);
		scene.getStylesheets().add(getClass().getResource(unnamed.G.L("")).toExternalForm());
		setScene(scene);
	}

	public void showWindow() {
		InputStream inputStream = getClass().getClassLoader().getResourceAsStream(unnamed.G.L(""));
		if ( inputStream != null ) {
			LoggingFW.log(10000, "", unnamed.G.L("")); 
			getIcons().add(new Image(inputStream));
		}
		show();
		toFront();
	}
}
