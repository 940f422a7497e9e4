package com.velronia.syncrify.client.fx;

import static unnamed.StringDecoder.decode;

import com.velronia.commons.util.FileUtil;
import com.velronia.ui.Dialogs;
import com.velronia.syncrify.client.Localizer;
import com.velronia.syncrify.client.ProfileFetcher;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

/**
 * This class is a JavaFX controller for the dialog that picks a folder and
 * the related scheduling options. The user's input is collected in a
 * {@link DialogState}.
 */
public class FolderPickerController implements Initializable {

    @FXML
    private CheckBox excludeCheck;

    @FXML
    private ImageView iconView;

    @FXML
    private Label infoLabel;

    @FXML
    private CheckBox includeCheck;

    @FXML
    private Button closeButton;

    @FXML
    private Button clearButton;

    @FXML
    private Label descriptionLabel;

    @FXML
    private RadioButton allFilesRadio;

    @FXML
    private TextField delayDaysField;

    @FXML
    private Label delayLabel;

    @FXML
    private TextField folderField;

    @FXML
    private RadioButton useFolderRadio;

    @FXML
    private Button browseButton;

    private DialogState state = new DialogState();

    public void populateFolder(File selectedFolder, boolean folderDefined) {
        if (!folderDefined) {
            infoLabel.setText(Localizer.getInstance().getMessage(decode("")));
            delayDaysField.setDisable(true);
        }

        String absPath = new ProfileFetcher().normalizePath(selectedFolder.getAbsolutePath());
        folderField.setText(absPath);
        parseDelayMillis();
    }

    /**
     * Getter for the {@link #state} private member. Used to pass the input of
     * the user to the {@code parent} that previously invoked the dialog
     * @return Instance of {@link DialogState}
     */
    public DialogState getState() {
        return state;
    }

    /**
     * Handles the key pressed event on any text fields that changes the
     * calculation of the delay
     * @param event Keyboard event captured by the system
     */
    @FXML
    protected void onKeyPressed(KeyEvent event) {
        parseDelayMillis();
    }

    /**
     * Handles the click event on the Cancel button of the panel
     * @param event Mouse click event
     */
    @FXML
    protected void onCancel(ActionEvent event) {
        state.confirmed = false;
        Stage stage = (Stage) closeButton.getScene().getWindow();
        stage.close();
    }

    /**
     * Invoked by the system upon creation of this instance by the JavaFX FX-ML
     * handler. It performs initialization activity such as assigning the
     * values.
     * @param location The location
     * @param resources The resources
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {

        delayLabel.setText(Localizer.getInstance().getMessage(decode("")));
        allFilesRadio.setText(Localizer.getInstance().getMessage(decode("")));
        useFolderRadio.setText(Localizer.getInstance().getMessage(decode("")));
        descriptionLabel.setText(Localizer.getInstance().getMessage(decode("")));
        includeCheck.setText(Localizer.getInstance().getMessage(decode("")));
        excludeCheck.setText(Localizer.getInstance().getMessage(decode("")));
        closeButton.setText(Localizer.getInstance().getMessage(decode("")));
        browseButton.setText(Localizer.getInstance().getMessage(decode("")));
        clearButton.setText("");

        closeButton.setGraphic(new ImageView(new Image("")));
        browseButton.setGraphic(new ImageView(new Image("")));
        clearButton.setGraphic(new ImageView(new Image("")));

        includeCheck.setSelected(true);
        excludeCheck.setSelected(true);
        ToggleGroup toggleGroup = new ToggleGroup();
        allFilesRadio.setToggleGroup(toggleGroup);
        useFolderRadio.setToggleGroup(toggleGroup);
        useFolderRadio.setSelected(true);
        delayDaysField.setText("");
    }

    /**
     * Handles the click event on the Browse button on the interface and
     * displays the familiar {@code DirectoryChooser} to select or type the
     * folder to be added
     * @param event The event data
     */
    @FXML
    protected void onBrowse(ActionEvent event) {
        DirectoryChooser directoryChooser = new DirectoryChooser();

        String name = folderField.getText();
        if (new File(name).exists()) {
            directoryChooser.setInitialDirectory(new File(name));
        }
        File selectedDirectory = directoryChooser.showDialog(closeButton.getScene().getWindow());

        if (selectedDirectory != null) {
            folderField.setText(selectedDirectory.getAbsolutePath());
        }
    }

    /**
     * Handles the click event of the {@code OK} button on the Dialog and
     * copies the input into the {@link #state}. If the folder cannot be
     * created, an error is shown and the dialog stays open.
     * @param event The action event fired on clicking the button
     */
    @FXML
    protected void onOk(ActionEvent event) {
        state.confirmed = true;
        state.setRepeating(includeCheck.isSelected());
        state.setEnabled(!excludeCheck.isSelected());
        if (useFolderRadio.isSelected()) {
            state.setName(folderField.getText());
            state.setTimestamp(parseDelayMillis());
            state.setScheduled(true);
            File selectedDirectory = new File(state.getName());

            if (!selectedDirectory.mkdirs() && !selectedDirectory.exists()) {
                Dialogs.showError(Localizer.getInstance().getMessage(decode("")), Localizer.getInstance().format(decode(""), folderField.getText()));
                return;
            }
        } else {
            state.setName("");
            state.setTimestamp(0L);
            state.setScheduled(false);
        }
        Stage stage = (Stage) closeButton.getScene().getWindow();
        stage.close();
    }

    /**
     * Calculates the milliseconds corresponding to the number of days prior to today
     * @return The UNIX timestamp in milliseconds for the number of days prior to today
     */
    private long parseDelayMillis() {
        double delayDays;
        try {
            delayDays  = Double.parseDouble(delayDaysField.getText());
        } catch (NumberFormatException e) {
            delayDays = 0;
        }
        if (delayDays == 0) {
            this.infoLabel.setText(Localizer.getInstance().getMessage(decode("")));
            return 0;
        }
        long result = (long) (System.currentTimeMillis() - delayDays * 86400 * 1000);
        this.infoLabel.setText(FileUtil.format(result));
        return result;
    }

}
