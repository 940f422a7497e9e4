/*
 * Controller for an FXML dialog that shows a localized license text in a WebView, with an
 * agreement checkbox, a toggle button and a next button. initialize fills every caption, wraps the
 * license text between a prefix and a suffix before loading it, sets the icons and preselects the
 * checkbox. The toggle's behaviour depends on its current caption, and later presses set the flag
 * that isClicked reports. setListener must be called before the first toggle, since that press
 * calls reset on the listener.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.Localizer;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import unnamed.StringDecoder;

public class LicenseDialogController implements Initializable {

    /**
     * Both captions are resolved once at class load; onToggle compares the button text with
     * initialCaption by value, so if the two were equal, the clicked branch could never be
     * reached.
     */
    private static final String alternateCaption = Localizer.getInstance().getMessage(StringDecoder.decode(""));
    private static final String initialCaption = Localizer.getInstance().getMessage(StringDecoder.decode(""));
    
    /**
     * Set only by presses made after the caption has switched, and never cleared.
     */
    private boolean clicked = false;

    @FXML
    private Button nextButton;
    
    @FXML
    private Label messageLabel;

    @FXML
    private Button toggleButton;
    
    @FXML
    private CheckBox agreeCheckBox;
    
    @FXML
    private WebView webView;

    WizardHost listener;
    
    /**
     * Closes the window holding nextButton, directly on the FX application thread or through
     * runLater from any other thread, since stages may only be closed on that thread.
     */
    public void closeWindow() {
        Runnable task = new Runnable() {
            public void run() {
                Stage stage = (Stage) nextButton.getScene().getWindow();
                stage.close();
            }
        };
        
        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        this.toggleButton.setText(initialCaption);
        this.nextButton.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
        this.messageLabel.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
        this.agreeCheckBox.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
        this.agreeCheckBox.setTooltip(new Tooltip(Localizer.getInstance().getMessage(StringDecoder.decode(""))));
        
        String prefix = StringDecoder.decode("");
        String suffix = StringDecoder.decode("");
        this.webView.getEngine().loadContent(prefix + Localizer.getInstance().getMessage(StringDecoder.decode("")) + suffix);
        
        this.toggleButton.setGraphic(Icons.loadImageView(""));
        this.nextButton.setGraphic(Icons.loadImageView(""));
        
        // The checkbox starts checked, so isAgreed returns true unless the user clears it.
        this.agreeCheckBox.setSelected(true);
    }

    // First press resets the host and switches the caption; later presses only mark the button as clicked
    @FXML
    protected void onToggle(ActionEvent event) {
        if (this.toggleButton.getText().equals(initialCaption)) {
            this.listener.reset();
            this.toggleButton.setText(alternateCaption);
            this.nextButton.setDisable(true);
        } else {
            clicked = true;
        }
    }

    public boolean isClicked() {
        return clicked;
    }
    
    public void setListener(WizardHost listener) {
        this.listener = listener;
    }
    
    @FXML
    protected void onCancel(ActionEvent event) {
        // Cancel only closes the window; clicked and the checkbox keep their values for the caller
        // to read.
        closeWindow();
    }
    
    public boolean isAgreed() {
        return this.agreeCheckBox.isSelected();
    }

    public void setMessage(String message) {
        // The message is inserted into a localized pattern rather than shown as given.
        this.messageLabel.setText(Localizer.getInstance().format(StringDecoder.decode(""), message));
    }
}
