/*
 * Modal dialog that lists the items of an ItemBundle as rows of code, label and detail, lets the
 * user pick a code from a drop-down, and, when the bundle is enabled, asks for a password. The
 * constructor stores its inputs and calls buildLayout, which calls buildSlotTable to fill the grid
 * and the ListBox in the same order. The second button runs submit, which turns the chosen entry
 * into a slot number and either checks the password through the async fileExists call first or
 * goes straight to submitResult. submitResult reports to the NotificationListener and hides the
 * dialog.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

public class SlotSelectionDialog extends DialogBox {

    private ItemBundle serverInfo;
    private FileManagerServiceAsync context;
    private String userName,  folderName;
    private NotificationListener service;
    /**
     * Stays null unless the bundle is enabled; focusPassword and submit test for that.
     */
    private PasswordTextBox passwordBox;
    private DockPanel rootPanel;
    private ListBox slotList;
    private ClickableTable slotGrid;
    /**
     * Column indices shared by the header row 0 and every item row.
     */
    private int firstColumn = 0;
    private int secondColumn = 1;
    private int thirdColumn = 2;

    /**
     * Reports the bundle's label, not the label of the chosen item, together with the slot number
     * and password.
     */
    private void submitResult(int slot, String password) {
        service.onNotifyWithCode(serverInfo.getLabel(), slot, password);
        hide();
    }

    private void buildLayout() {
        rootPanel = new DockPanel();
        rootPanel.setStyleName(unnamed.b.g(""));

        HTML fileCountLabel = new HTML(unnamed.b.g("") + serverInfo.getCount());
        fileCountLabel.setStyleName(unnamed.b.g(""));

        Button btnCancel = new Button(unnamed.b.g(""));
        btnCancel.setStyleName(unnamed.b.g(""));
        btnCancel.addClickHandler(new ClickHandler() {

            public void onClick(ClickEvent event) {
                hide();
            }
        });
        Button btnUpload = new Button("");
        btnUpload.setStyleName(unnamed.b.g(""));

        btnUpload.addClickHandler(new ClickHandler() {

            public void onClick(ClickEvent event) {
                submit();
            }
        });

        VerticalPanel bannerPanel = new VerticalPanel();
        bannerPanel.setStyleName(unnamed.b.g(""));
        bannerPanel.add(fileCountLabel);

        // The password row is built only for an enabled bundle, which leaves passwordBox null
        // otherwise.
        if (serverInfo.isEnabled()) {
            HorizontalPanel p = new HorizontalPanel();
            p.setStyleName(unnamed.b.g(""));
            p.add(new HTML(unnamed.b.g("")));
            passwordBox = new PasswordTextBox();
            p.add(passwordBox);
            bannerPanel.add(p);
        }

        slotList = new ListBox();
        slotList.setStyleName(unnamed.b.g(""));

        HorizontalPanel bottomPanel = new HorizontalPanel();
        bottomPanel.setStyleName(unnamed.b.g(""));
        bottomPanel.add(btnCancel);
        bottomPanel.add(btnUpload);
        bottomPanel.add(slotList);

        btnCancel.setTitle(unnamed.b.g(""));
        // Must run after slotList is created, because buildSlotTable adds one entry to it per
        // item.
        Widget tbl = buildSlotTable();

        ScrollPanel slotListScrollPanel = new ScrollPanel();
        slotListScrollPanel.setStyleName(unnamed.b.g(""));
        slotListScrollPanel.add(tbl);

        rootPanel.add(bannerPanel, DockPanel.NORTH);
        rootPanel.add(slotListScrollPanel, DockPanel.CENTER);
        rootPanel.add(bottomPanel, DockPanel.SOUTH);

    }
    public void focusPassword(){
        if ( passwordBox != null )
         passwordBox.setFocus(true);
    }
    private Widget buildSlotTable() {

        slotGrid = new ClickableTable();

        slotGrid.getCellFormatter().setWidth(0, firstColumn, unnamed.b.g(""));
        slotGrid.getCellFormatter().setWidth(0, secondColumn, unnamed.b.g(""));
        slotGrid.getCellFormatter().setWidth(0, thirdColumn, unnamed.b.g(""));

        Label slotHeader = new Label(unnamed.b.g(""));
        slotHeader.setStyleName(unnamed.b.g(""));
        Label fileNameHeader = new Label("");
        fileNameHeader.setStyleName(unnamed.b.g(""));
        Label startedDateHeader = new Label(unnamed.b.g(""));
        startedDateHeader.setStyleName(unnamed.b.g(""));

        slotGrid.setWidget(0, firstColumn, slotHeader);
        slotGrid.setWidget(0, secondColumn, fileNameHeader);
        slotGrid.setWidget(0, thirdColumn, startedDateHeader);

        slotGrid.setCellPadding(0);
        slotGrid.setStyleName(unnamed.b.g(""));
        slotGrid.setHeight(unnamed.b.g(""));

        StatusInfo statusInfo;

        // Item i goes to grid row i + 1 because row 0 holds the headers, and to slotList index i,
        // so list and grid keep the same order.
        for (int i = 0; i < serverInfo.getCount(); i++) {
            statusInfo = serverInfo.getItems()[i];
            String s;
            // A code of Integer.MAX_VALUE is shown as a fixed string instead of the number; submit
            // turns any entry that does not parse as an int back into Integer.MAX_VALUE.
            if ( statusInfo.getCode() == Integer.MAX_VALUE)
             s = unnamed.b.g("");
            else
                s = statusInfo.getCode() + "";
             slotList.addItem(s);

            slotGrid.setWidget(i + 1, firstColumn, new Label(s));
            slotGrid.setWidget(i + 1, secondColumn, new Label(statusInfo.getLabel()));
            slotGrid.setWidget(i + 1, thirdColumn, new Label(statusInfo.getDetail()));

        }

        // pad the grid with empty rows
        int emptyRowLimit = 16 - serverInfo.getCount();
        // With 3 items, emptyRowLimit is 13, so i runs 3 to 12 and fills grid rows 4 to 13 with
        // blank cells; with 8 or more items the loop adds no rows.
        for (int i = serverInfo.getCount(); i < emptyRowLimit; i++) {
            slotGrid.setWidget(i + 1, firstColumn, new HTML(unnamed.b.g("")));
            slotGrid.setWidget(i + 1, secondColumn, new HTML(unnamed.b.g("")));
            slotGrid.setWidget(i + 1, thirdColumn, new HTML(unnamed.b.g("")));
        }
        return slotGrid;
    }

    public SlotSelectionDialog(ItemBundle slotInfo, NotificationListener notif,
            FileManagerServiceAsync fileManagerService, String userId, String currentFolder) {
        // DialogBox(autoHide false, modal true): clicks outside do not close it and other widgets
        // are blocked while it is shown.
        super(false, true);

        this.service = notif;
        this.serverInfo = slotInfo;
        this.userName = userId;
        this.folderName = currentFolder;
        this.context = fileManagerService;

        setText(unnamed.b.g("") + slotInfo.getLabel());
        buildLayout();
        // buildLayout has to run before this line, since it is what creates rootPanel.
        setWidget(rootPanel);

    }

    private void submit() {

        // With a visible password field left empty, the user is notified and nothing is sent to
        // the server.
        if ( passwordBox != null && passwordBox.getText().isEmpty()){
            this.service.onNotify(unnamed.b.g(""),
            unnamed.b.g(""));
            return;
        }

        int slot;
        
        // Index 0 always means Integer.MAX_VALUE whatever its text; other entries are parsed, and
        // a parse failure also gives Integer.MAX_VALUE.
        if ( slotList.getSelectedIndex() ==0 ){
            slot = Integer.MAX_VALUE;
        } else {
            
            try {
                slot = Integer.parseInt(slotList.getValue(slotList.getSelectedIndex()));        
            } catch (Exception e){
                slot = Integer.MAX_VALUE;
            }
        }
        // A final copy is needed so the anonymous callback below can read the slot.
        final int chosenSlot = slot;

        if ( serverInfo.isEnabled() ){
            // passwordBox is non-null here because buildLayout created it under the same isEnabled
            // condition.
            this.context.fileExists(userName, this.folderName, this.serverInfo.getLabel(), this.passwordBox.getText(), new AsyncCallback<Boolean> () {

                public void onSuccess(Boolean result) {

                    // The password is read again when the response arrives, so any edits made
                    // while waiting are what gets passed on.
                    if ( result ){
                        submitResult(chosenSlot, passwordBox.getText());
                    }else{
                        service.onNotify(unnamed.b.g(""),
                        unnamed.b.g("") );
                    }
                }

                public void onFailure(Throwable caught) {
                    // A failed call forwards the exception's message to the listener and leaves
                    // the dialog open.
                    service.onNotify(unnamed.b.g(""), caught.getMessage());
                }

            });
        }else{
            // Without a password field, a fixed string from unnamed.b.g stands in the password
            // argument.
            submitResult(chosenSlot, unnamed.b.g(""));
        }

    }
}
