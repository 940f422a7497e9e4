/*
 * Starts the JavaFX desktop client. launchApp stores the window title and calls
 * Application.launch. start loads the main FXML, gives its ErrorDisplay controller a message from
 * the settings, builds an 800 by 600 scene with an optional stylesheet and icon, and shows the
 * stage. A step counter tracks progress, so a failure anywhere in start is logged with the last
 * step reached instead of being thrown. Closing the main window exits the JVM.
 */
package com.velronia.syncrify.client.fx;

import static unnamed.StringDecoder.xorDecode;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.SettingsStore;

import java.io.File;
import java.net.URL;

import javafx.application.Application;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class SyncrifyApp extends Application {

	/**
	 * Static because launch constructs the Application instance itself, so launchApp cannot hand
	 * the title to it directly.
	 */
	private static String appTitle;
	private static String logTag 	= "";
	private Image appIcon = null;
	/**
	 * Set inside start, so getInstance returns null until start reaches step 4.
	 */
	private static SyncrifyApp instance = null;
	private Scene scene;
	
	public static SyncrifyApp getInstance() {
		return instance;
	}
	
	public void showMainWindow(Stage stage) throws Exception {
		// Builds its own local 600 by 500 scene and leaves the scene field untouched.
		Parent root = FXMLLoader.load(getClass().getResource(xorDecode("")));
		Scene scene = new Scene(root, 600, 500);
		scene.getStylesheets().add(getClass().getResource(xorDecode("")).toExternalForm());
		stage.setScene(scene);
		stage.show();
	}

	@Override
	public void start(Stage primaryStage) throws Exception {
		// Tracks how far start-up got, reported if it fails
		int step = 0;
		
		// Because Throwable is caught below, start never throws. A failed start leaves only the
		// log line as a trace.
		try {
			FXMLLoader loader  	= new FXMLLoader(SyncrifyApp.class.getResource(xorDecode("")));
			Parent root 		= loader.load();
			
			step = 1;
			LoggingFW.log(10000, logTag, xorDecode(""));
			step = 2;
			ErrorDisplay errorDisplay = (ErrorDisplay) loader.getController();
			step = 3;
			errorDisplay.setMessage(SettingsStore.getInstance().getPropertyWithFallback(xorDecode("")));
			
			step = 4;
			instance = this;
			scene = new Scene(root, 800, 600);
			
			step = 5;
			URL cssResource = getClass().getResource(xorDecode(""));
			if (cssResource != null) {
				step = 6;
				scene.getStylesheets().add(cssResource.toExternalForm());
			}else {
				LoggingFW.log(40000, this, xorDecode(""));
			}
			
			step = 7;
			LoggingFW.log(10000, logTag, xorDecode(""));
			
			errorDisplay.attachTo(scene);
			
			step = 8;
			loadIcon();
			
			LoggingFW.log(10000, logTag, xorDecode(""));
			if (appIcon != null) {
				step = 9;
				primaryStage.getIcons().add(appIcon);
			}
			
			step = 10;
			primaryStage.setTitle(appTitle);
			primaryStage.setScene(scene);
			primaryStage.centerOnScreen();

			LoggingFW.log(10000, logTag, xorDecode(""));
			primaryStage.show();
			
	        step = 11;
	        // handleClose calls System.exit(0), so closing this window ends the whole JVM,
	        // including any other open windows.
	        primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
		            public void handle(WindowEvent we) { handleClose(we);}
	        		});
	        
	        step = 12;
	        scene.addEventHandler(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
            		public void handle(KeyEvent e) {
            			// Pressing Escape anywhere in the scene closes the error display.
            			if (e.getCode() == KeyCode.ESCAPE) {
            				errorDisplay.close();
            			}
            		}
            	});
	        step = 13;
	        LoggingFW.log(10000, logTag, xorDecode(""));
			
		} catch (Throwable e) {
			String cause = "";
			// cause stays empty when the exception has no underlying cause.
			if (e.getCause() != null) {
				cause = e.getCause().getMessage();
			}
			LoggingFW.log(40000, this, xorDecode("") + e.getMessage() + xorDecode("") + cause + xorDecode("") + step);
		}
	}

    private boolean handleClose(WindowEvent we) {
        System.exit(0);
        return true;
    }

	// Loads the application icon
	public Image loadIcon() {
		// The loaded icon is cached in appIcon, so later calls skip both lookups.
		if (appIcon != null) {
			return appIcon;						// Icon is already loaded
		}
		
		// The first choice is a file whose path the settings give for code 256. Any failure while
		// reading it falls through to the resource attempt.
		String iconPath = SettingsStore.getInstance().getPropertyForCode(256);
		File iconFile = new File (iconPath); 		
		if (iconFile.exists()) {
			try {
				appIcon = new Image (iconFile.toURI().toURL().openStream());
				return appIcon;
			} catch (Throwable t) {
				// try the other option
			}
		}
		
		String resrcFile = "";
		try {
			appIcon = new Image(resrcFile);
			return appIcon;
		} catch (Throwable t) {
			// try the other alternative
		}
		
		// If both attempts fail, null is returned and start shows the stage without an icon.
		return null;
	}
	
	/**
	 * Launch full blown Syncrify client as a desktop application
	 */
	public static boolean launchApp(String[] args, String appTitle) {
		Class<? extends Application> clazz = SyncrifyApp.class;
		SyncrifyApp.appTitle = appTitle;
		
		// launch blocks until the application exits, so true is returned only afterwards.
		launch(clazz, args);
		return true;
	}

}
