package app.ui;

import javafx.application.Platform;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Alert;

/**
 * JavaFX UI helpers.
 *
 */
public final class FxUtils {

  /**
   * Sets the cursor of the scene to "busy", or back to normal. The helper
   * marshals the call onto the JavaFX application thread when necessary, so
   * it may be called from any thread.
   * @param scene Scene whose cursor should be updated.
   * @param busy if {@code true} set the scene to "busy", otherwise set it back
   *             to normal.
   */
  public static void setBusyCursor(Scene scene, boolean busy) {
    // A null scene only fails when this runs, which may be later on the FX thread rather than in
    // the caller.
    Runnable updateCursor = () -> scene.setCursor(busy ? Cursor.WAIT : Cursor.DEFAULT);

    if (Platform.isFxApplicationThread()) {
      updateCursor.run();
    } else {
      // runLater returns at once, so a caller off the FX thread cannot assume the cursor has
      // changed when this method returns.
      Platform.runLater(updateCursor);
    }
  }

  /**
   * Shows an information alert that is safe to call from any thread.
   * @param title alert title.
   * @param message alert message.
   */
  public static void showInformation(String title, String message) {
    Runnable showAlert = () -> {
      Alert dialog = new Alert(Alert.AlertType.INFORMATION);
      dialog.setTitle(title);
      dialog.setHeaderText(null);
      dialog.setContentText(message);
      // Blocks the caller only on the FX thread; from any other thread this method has already
      // returned.
      dialog.showAndWait();
    };

    if (Platform.isFxApplicationThread()) {
      showAlert.run();
    } else {
      Platform.runLater(showAlert);
    }
  }
}
