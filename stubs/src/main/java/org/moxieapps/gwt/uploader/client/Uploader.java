/*
 * Stand-in for org.moxieapps.gwt.uploader.client.Uploader, the GWT upload widget, which no registry
 * serves: a file-select button (an <input type=file multiple> over the button image) and a queue of
 * browser files, each posted in turn to the upload URL as a multipart form (field "Filedata") through
 * XMLHttpRequest; the start, complete, error and dialog-complete handlers are called as the files go.
 */
package org.moxieapps.gwt.uploader.client;

import com.google.gwt.core.client.JsArray;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.InputElement;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.user.client.ui.Widget;

import java.util.LinkedList;

import org.moxieapps.gwt.uploader.client.events.FileDialogCompleteEvent;
import org.moxieapps.gwt.uploader.client.events.FileDialogCompleteHandler;
import org.moxieapps.gwt.uploader.client.events.FileQueueErrorEvent;
import org.moxieapps.gwt.uploader.client.events.FileQueueErrorHandler;
import org.moxieapps.gwt.uploader.client.events.UploadCompleteEvent;
import org.moxieapps.gwt.uploader.client.events.UploadCompleteHandler;
import org.moxieapps.gwt.uploader.client.events.UploadErrorEvent;
import org.moxieapps.gwt.uploader.client.events.UploadErrorHandler;
import org.moxieapps.gwt.uploader.client.events.UploadStartEvent;
import org.moxieapps.gwt.uploader.client.events.UploadStartHandler;

public class Uploader extends Widget {

    public enum Cursor { ARROW, HAND }

    public enum ButtonAction { SELECT_FILE, SELECT_FILES, START_UPLOAD }

    private final InputElement input;
    private final LinkedList<File> queue = new LinkedList<File>();
    private File current;
    private String uploadURL;
    private UploadStartHandler uploadStartHandler;
    private UploadCompleteHandler uploadCompleteHandler;
    private FileQueueErrorHandler fileQueueErrorHandler;
    private UploadErrorHandler uploadErrorHandler;
    private FileDialogCompleteHandler fileDialogCompleteHandler;

    public Uploader() {
        setElement(Document.get().createDivElement());
        input = Document.get().createFileInputElement();
        getElement().appendChild(input);
        listen(input);
    }

    public Uploader setUploadURL(String url) {
        this.uploadURL = url;
        return this;
    }

    public Uploader setButtonImageURL(String url) {
        getElement().getStyle().setProperty("backgroundImage", "url(" + url + ")");
        return this;
    }

    public Uploader setButtonWidth(int width) {
        getElement().getStyle().setProperty("width", width + "px");
        return this;
    }

    public Uploader setButtonHeight(int height) {
        getElement().getStyle().setProperty("height", height + "px");
        return this;
    }

    public Uploader setButtonCursor(Cursor cursor) {
        getElement().getStyle().setProperty("cursor", cursor == Cursor.HAND ? "pointer" : "default");
        return this;
    }

    public Uploader setButtonAction(ButtonAction action) {
        // START_UPLOAD only makes the input single-file here, whereas the library's button with
        // that action starts the queued uploads when clicked.
        input.setPropertyBoolean("multiple", action == ButtonAction.SELECT_FILES);
        return this;
    }

    public Uploader setUploadStartHandler(UploadStartHandler handler) {
        this.uploadStartHandler = handler;
        return this;
    }

    public Uploader setUploadCompleteHandler(UploadCompleteHandler handler) {
        this.uploadCompleteHandler = handler;
        return this;
    }

    public Uploader setFileQueueErrorHandler(FileQueueErrorHandler handler) {
        this.fileQueueErrorHandler = handler;
        return this;
    }

    public Uploader setUploadErrorHandler(UploadErrorHandler handler) {
        this.uploadErrorHandler = handler;
        return this;
    }

    public Uploader setFileDialogCompleteHandler(FileDialogCompleteHandler handler) {
        this.fileDialogCompleteHandler = handler;
        return this;
    }

    public Stats getStats() {
        return new Stats(queue.size(), current == null ? 0 : 1);
    }

    /** Queues the given browser files (from the file dialog or a drop) and reports the dialog complete. */
    public void addFilesToQueue(JsArray<? extends File> files) {
        int added = 0;
        for (int i = 0; i < files.length(); i++) {
            File file = files.get(i);
            if (file.getSize() <= 0) {
                if (fileQueueErrorHandler != null)
                    fileQueueErrorHandler.onFileQueueError(new FileQueueErrorEvent(file,
                            FileQueueErrorEvent.ErrorCode.ZERO_BYTE_FILE, file.getName()));
                continue;
            }
            queue.add(file);
            added++;
        }
        if (fileDialogCompleteHandler != null)
            fileDialogCompleteHandler.onFileDialogComplete(new FileDialogCompleteEvent(added, queue.size()));
    }

    /** Posts the next queued file, unless one is on its way already. */
    public void startUpload() {
        if (current != null || queue.isEmpty())
            return;
        current = queue.removeFirst();
        if (uploadStartHandler != null && !uploadStartHandler.onUploadStart(new UploadStartEvent(current))) {
            current = null;
            return;
        }
        send(uploadURL, current);
    }

    private void onSent(int status, String text) {
        File file = current;
        current = null;
        if (status < 200 || status >= 300) {
            if (uploadErrorHandler != null)
                uploadErrorHandler.onUploadError(new UploadErrorEvent(file,
                        status == 0 ? UploadErrorEvent.ErrorCode.IO_ERROR : UploadErrorEvent.ErrorCode.HTTP_ERROR, text));
        }
        // No success handler is called here; the library also has one, called with the server's
        // response after a successful upload and before the complete handler.
        if (uploadCompleteHandler != null)
            uploadCompleteHandler.onUploadComplete(new UploadCompleteEvent(file));
    }

    private void onSelected() {
        addFilesToQueue(selectedFiles(input));
    }

    public static native JsArray<File> getDroppedFiles(NativeEvent event) /*-{
        return event.dataTransfer ? event.dataTransfer.files : [];
    }-*/;

    private static native JsArray<File> selectedFiles(InputElement input) /*-{
        return input.files;
    }-*/;

    private native void listen(InputElement input) /*-{
        var self = this;
        input.onchange = $entry(function() {
            self.@org.moxieapps.gwt.uploader.client.Uploader::onSelected()();
        });
    }-*/;

    private native void send(String url, File file) /*-{
        var self = this;
        var xhr = new XMLHttpRequest();
        var form = new FormData();
        form.append("Filedata", file, file.name);
        xhr.onload = $entry(function() {
            self.@org.moxieapps.gwt.uploader.client.Uploader::onSent(ILjava/lang/String;)(xhr.status, xhr.statusText);
        });
        xhr.onerror = $entry(function() {
            self.@org.moxieapps.gwt.uploader.client.Uploader::onSent(ILjava/lang/String;)(0, xhr.statusText);
        });
        xhr.open("POST", url, true);
        xhr.send(form);
    }-*/;
}
