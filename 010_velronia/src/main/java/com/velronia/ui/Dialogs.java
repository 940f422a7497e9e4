/*
 * Static JavaFX dialog helpers. The info, error and wait-cursor helpers run their work immediately
 * on the FX application thread, or queue it with Platform.runLater from any other thread. The
 * confirm helpers block on showAndWait and compare the clicked button by identity to the
 * ButtonType they created. Button labels come from public static fields that are read each time a
 * dialog is built.
 */
package com.velronia.ui;

import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Control;
import javafx.stage.Window;

public class Dialogs {

    /**
     * These labels can be reassigned at runtime; noText is empty by default, so the No button has
     * a blank label unless set.
     */
    public static String yesText = "Yes";
    public static String cancelText = "Cancel";
    public static String noText = "";
    public static String questionTitle = "Question";

    public static void showError(String title, String content) {
        // Delegates with a null header, which gives an error alert without header text.
        showErrorWithHeader(title, null, content);
    }

    public static void showInfo(String title, String content) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Alert alert = new Alert(AlertType.INFORMATION);
                alert.setTitle(title);
                alert.setHeaderText(null);
                alert.setContentText(content);
                alert.showAndWait();
            }
        };
        // From a background thread the dialog is only queued, so this method returns before the
        // alert is shown.
        if (Platform.isFxApplicationThread()) {
            runnable.run();
        } else {
            Platform.runLater(runnable);
        }
    }

    public static void showErrorWithHeader(String title, String header, String content) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Alert alert = new Alert(AlertType.ERROR);
                alert.setTitle(title);
                alert.setHeaderText(header);
                alert.setContentText(content);
                alert.showAndWait();
            }
        };
        // Same threading rule as showInfo: direct on the FX thread, queued otherwise.
        if (Platform.isFxApplicationThread()) {
            runnable.run();
        } else {
            Platform.runLater(runnable);
        }
    }

    public static boolean confirmWithHeader(Window owner, String title, String header, String content) {
        Alert alert = new Alert(AlertType.CONFIRMATION);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);
        // Without an owner the alert is not attached to any window.
        if (owner != null) {
            alert.initOwner(owner);
        }

        ButtonType yesButton = new ButtonType(yesText);
        ButtonType noButton = new ButtonType(noText);
        // Replaces the alert's default buttons with exactly these two.
        alert.getButtonTypes().setAll(yesButton, noButton);

        Optional<ButtonType> result = alert.showAndWait();
        // Returns true only when the Yes instance was clicked; any other button gives false.
        if (result.get() == yesButton) {
            return true;
        }
        return false;
    }

    public static void shake(final Control control) {
        control.requestFocus();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Moves the control 5 pixels right and back three times, with 100 ms pauses, about
                // 600 ms in all; it runs on its own thread so the caller does not wait.
                double originalPosition = control.getLayoutX();
                double distance = 5;
                control.setLayoutX(originalPosition + distance);
                pause(100);
                control.setLayoutX(originalPosition);
                pause(100);
                control.setLayoutX(originalPosition + distance);
                pause(100);
                control.setLayoutX(originalPosition);
                pause(100);
                control.setLayoutX(originalPosition + distance);
                pause(100);
                control.setLayoutX(originalPosition);
                pause(100);
            }
        };

        Thread tx = new Thread(runnable);
        tx.start();
    }

    /**
     * An interrupt is ignored and only shortens the pause.
     */
    private static void pause(int timeInMs) {
        try {
            Thread.sleep(timeInMs);
        } catch (InterruptedException e) {
        }
    }

    
    public static void setWaitCursor(final Scene scene, final boolean wait){
    	Runnable t = new Runnable() {
			
			@Override
			public void run() {
		    	// true shows the wait cursor, false restores the default cursor.
		    	scene.setCursor(wait ? Cursor.WAIT : Cursor.DEFAULT);
			}
		};
    	if (Platform.isFxApplicationThread()){
    		t.run();
    	} else {
	    	Platform.runLater(t);
    	}
    }

	public static boolean confirm(Window owner, String content) {
		// Uses questionTitle as the title and no header.
		return confirmWithHeader(owner, questionTitle, null, content);
	}
    

	/**
	 * Offers three choices: Yes (1), No (2) and Cancel (0)
	 */
    public static int askThreeWay(String title, String header, String content){
        Alert alert = new Alert(AlertType.CONFIRMATION);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);

        ButtonType yesButton = new ButtonType(yesText);
        ButtonType noButton = new ButtonType(noText);
        ButtonType cancelButton = new ButtonType(cancelText);
        alert.getButtonTypes().setAll(yesButton, noButton, cancelButton);

        Optional<ButtonType> result = alert.showAndWait();
        // Returns 1 for Yes and 2 for No; Cancel or any other result gives 0.
        if (result.get() == yesButton) {
            return 1;
        } else if (result.get() == noButton) {
            return 2;
        }

        return 0;
    }

}
