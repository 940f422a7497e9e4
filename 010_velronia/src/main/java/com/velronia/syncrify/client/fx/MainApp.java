/*
 * Starts the desktop window of the client. launchApp keeps the title in a static field and calls
 * Application.launch, which creates its own MainApp and calls start. start loads an FXML view
 * whose controller is an ErrorDialog, fills in its message, adds an optional stylesheet and icon
 * and shows the stage. It also installs handlers so that closing the window ends the process and
 * Escape closes the dialog.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.LicenseProperties;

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

import unnamed.StringDecoder;

public class MainApp extends Application {

	private Image icon = null;
	private Scene scene;
	private static String title;
	private static String logTag = "";
	private static MainApp instance = null;
	
	/**
	 * The icon is cached. A file path from the license properties is tried first, then a resource
	 * image. If both fail the method returns null, and the next call tries again.
	 */
	public Image getIcon() {
		if ( icon != null) {
			return icon;
		}

		// It could either be inside the JAR or on a file on the system
		String iconName = LicenseProperties.getInstance().getKeyValue( 256);
		
		File ftest = new File( iconName);
		if ( ftest.exists()) {
			try{
				icon = new Image(ftest.toURI().toURL().openStream());
				return icon;
			}catch(Throwable t){
				// Ignore the exception
			}
		}
		
		// Try to load it from resource
		try {
			icon = new Image("");
			return icon;
		}catch(Throwable t) {
			// Ignore the exception
			return null;
		}
	}
	

	public static boolean launchApp( String[] args, String titl)  {
		// The title goes through a static field because JavaFX creates the instance itself. launch
		// returns only when the application exits, so true comes back only then.
		title = titl;
		Application.launch( MainApp.class, args);

		return true;
		
	}
	
	public void showWindow( Stage primaryStage) throws Exception {

		Parent root = new FXMLLoader(getClass().getResource(StringDecoder.decode(""))).load();
		
		Scene scene = new Scene(root,600,500);

		scene.getStylesheets().add(getClass().getResource(StringDecoder.decode("")).toExternalForm());
		
		primaryStage.setScene(scene);
		primaryStage.show();
		
	}
	
	@Override
	public void start(Stage primaryStage) throws Exception {
		
		// Records how far start got; the catch block logs it with the error and its cause.
		int step = 0;
		
		try {
			FXMLLoader loader = new FXMLLoader( MainApp.class.getResource(StringDecoder.decode("")));
			
			Parent root  = loader.load();
			step  = 1;
			
			LoggingFW.log(10000, logTag, StringDecoder.decode(""));
			
			step  = 2;
			ErrorDialog dialog = (ErrorDialog)loader.getController();
			step  = 3;
			dialog.setMessage( LicenseProperties.getInstance().getOrDefault( StringDecoder.decode("")));
			step  = 4;
			// Set only after the view, the controller and the message are ready, so getInstance
			// returns null before that or after an earlier failure.
			instance = this;

			scene = new Scene(root, 800, 600);
			
			step  = 5;
			URL url = getClass().getResource(StringDecoder.decode(""));
			if ( url != null) {
				step  = 6;
				scene.getStylesheets().add(url.toExternalForm());
			}else {
				// A missing stylesheet is only logged, and the window still opens.
				LoggingFW.log(40000, this, StringDecoder.decode(""));
			}
			step  = 7;
			
			LoggingFW.log(10000, MainApp.logTag, StringDecoder.decode(""));
			dialog.setScene(scene);
			step  = 8;
			
			getIcon();
			LoggingFW.log(10000, MainApp.logTag, StringDecoder.decode(""));
			if ( icon != null) {
				step  = 9;
				primaryStage.getIcons().add( icon);
			}
			step  = 10;

			primaryStage.setTitle(title);
			primaryStage.setScene(scene);
			primaryStage.centerOnScreen();

			LoggingFW.log(10000, MainApp.logTag, StringDecoder.decode(""));
			primaryStage.show();

			step  = 11;
			primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
				@Override
				public void handle(WindowEvent we) {
					exitApp( we);
				}
			});
			
			step  = 12;
			// Set on-key-press handler for special operations
			scene.addEventHandler(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {

				@Override
				public void handle(KeyEvent event) {
					
					if ( event.getCode() == KeyCode.ESCAPE) {
						dialog.close();
					}
				}
				
			});
			step  = 13;

			LoggingFW.log(10000, MainApp.logTag, StringDecoder.decode(""));
			
		}catch(Throwable t) {

			// The throwable is logged and not rethrown, so start returns normally and the stage
			// may never be shown.
			String cause = "";
			
			if ( t.getCause() != null)	{
				cause = t.getCause().getMessage();
			}
			
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode(""))
					.append(t.getMessage())
					.append(StringDecoder.decode("")).append(cause)
					.append(StringDecoder.decode(""))
					.append(step)
					.toString());
		}
		
	}

	static public MainApp getInstance() {
		return instance;
	}
	
	private boolean exitApp( WindowEvent event) {
		// System.exit ends the JVM, including any backup thread still running.
		System.exit(0);
		return true;
	}

}
