package com.velronia.xeams.mta.fx;

import com.velronia.xeams.mta.EmailSender;

import javafx.application.Application;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * JavaFX based GUI application for Email Sender.
 *
 */
public class EmailSenderFx extends Application {
	
	private Scene theScene;
	
    public static void main(String[] args) {
        launch(args);
    }
   
	@Override
	public void start(Stage stage) throws Exception {
		
		Parent root;
		
		try {

			// The FXML and the icon are loaded relative to this class's package.
			final FXMLLoader fxmlLoader = new FXMLLoader( EmailSenderFx.this.getClass().getResource("EmailSender.fxml") );
			root = (Parent)fxmlLoader.load();
			final EmailSenderController controller = fxmlLoader.getController();
			
			theScene = new Scene(root);
			// The controller needs the scene for the busy cursor
			controller.setTheScene(theScene);	
			
			try {
				stage.getIcons().add(new Image(this.getClass().getResourceAsStream("EmailSender.png")));
			} catch ( Throwable t ) {
				// Ignore. The window icon is optional.
			}
			stage.setTitle(EmailSender.appTitle);

			stage.setScene(theScene);
			stage.show();

			// Save preferences and exit when the window is closed
			stage.setOnCloseRequest(new EventHandler<WindowEvent>() {

			   @Override
			   public void handle(final WindowEvent evt) {
			      
					// Preferences must be saved before System.exit, which also ends any send
					// thread still running.
					controller.prefrencesSaving();
					System.exit(0);
			   }
			});

			
		} catch(Exception e) {
			// A load failure is only printed, and the window is never shown.
			e.printStackTrace();
		}

	}

	
}
