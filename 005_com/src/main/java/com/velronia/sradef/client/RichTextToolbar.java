/*
 * Builds a two-row formatting toolbar around a RichTextArea and loads two lists from the server at
 * contentUrl. The constructor creates the image and string bundles and one shared ToolbarListener,
 * and adds each control only when its formatter exists. It then starts two asynchronous GETs whose
 * responses fill templateOptions and entries. ToolbarListener gets the events of the controls and
 * the editor, tells senders apart by identity, and either formats, refreshes toggles, opens the
 * image chooser or opens the link dialog. That dialog reads templateOptions when it opens and
 * wires its buttons to SaveClickListener and CancelClickListener.
 */
package com.velronia.sradef.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.http.client.URL;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.ChangeListener;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.KeyboardListener;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.RichTextArea;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.ToggleButton;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.xml.client.Document;
import com.google.gwt.xml.client.Element;
import com.google.gwt.xml.client.NodeList;
import com.google.gwt.xml.client.XMLParser;

import java.util.ArrayList;

import unnamed.StringDecoder;

/**
 * A toolbar for use with {@link RichTextArea}. It provides the
 * following features:
 * 
 * <ul>
 * 
 * <li>All rich text formatting</li>
 *
 * <li>Fonts: font face, size </li>
 * 
 * <li>Foreground/background colors</li>
 * 
 * <li>Left/right/center justification</li>
 * <li>Horizontal rule, indent/outdent</li>
 * 
 * </ul>
 */
public class RichTextToolbar extends Composite {

    /**
     * Shows the failure message of the entries GET in an alert. Non-200 responses do not come
     * here; they go to onEntriesLoaded.
     */
    public void onEntriesError(Request request, Throwable exception) {
        com.google.gwt.user.client.Window.alert(exception.getMessage());
    }
    /**
     * Font sizes in the same order as entries 1 to 7 of createFontSizeList. onChange subtracts one
     * to skip the caption, so index 4 (fontSizeMedium) maps to fontSizes[3], MEDIUM.
     */
    private static final RichTextArea.FontSize[] fontSizes = new RichTextArea.FontSize[] {
        RichTextArea.FontSize.XX_SMALL, RichTextArea.FontSize.X_SMALL,
        RichTextArea.FontSize.SMALL, RichTextArea.FontSize.MEDIUM,
        RichTextArea.FontSize.LARGE, RichTextArea.FontSize.X_LARGE,
        RichTextArea.FontSize.XX_LARGE
    };
    /**
     * Controls are created in the constructor only when their formatter exists. Otherwise they
     * stay null, and ToolbarListener's identity checks against them never match a sender.
     */
    private ToggleButton boldToggle;
    private ToggleButton italicToggle;
    private ToggleButton underlineToggle;
    private ToggleButton subscriptToggle;
    private ToggleButton superscriptToggle;
    private ToggleButton strikeToggle;
    private PushButton leftJustifyButton;
    private PushButton centerJustifyButton;
    private PushButton rightJustifyButton;
    private PushButton rightIndentButton;
    private PushButton leftIndentButton;
    private PushButton hRuleButton;
    private PushButton orderedListButton;
    private PushButton unorderedListButton;
    private PushButton saveButton;
    private PushButton templateButton;
    private PushButton removeLinkButton;
    private PushButton removeFormatButton;
    /**
     * Drop-down lists that act as menus: after each pick, onChange applies the value and selects
     * index 0 again.
     */
    private ListBox backColorList;
    private ListBox foreColorList;
    private ListBox fontNameList;
    private ListBox fontSizeList;
    /**
     * Either may be null when the RichTextArea offers no such formatter. Every use sits behind a
     * null check or behind a control that exists only when the formatter is non-null.
     */
    private RichTextArea.BasicFormatter basicFormatter;
    private RichTextArea.ExtendedFormatter extFormatter;
    private HorizontalPanel topPanel;
    private HorizontalPanel bottomPanel;
    /**
     * Package-private so that SaveClickListener and CancelClickListener can read and replace its
     * HTML through listener.toolbar.editor.
     */
    RichTextArea editor;
    /**
     * Base URL for the entries and template GETs and for the save POST. The constructor overwrites
     * this default before starting either load.
     */
    String contentUrl = "";
    /**
     * Filled asynchronously by onTemplateOptionsLoaded. showTemplateDialog copies whatever is
     * present when the dialog opens, so an early click lists only the first, empty-valued item.
     */
    private ArrayList<TemplateOption> templateOptions = null;
    /**
     * Filled by parseEntries; 20 is only the starting capacity, not a limit.
     */
    private ArrayList<ImageItem> entries = new ArrayList<ImageItem>(20);

    /**
     * Builds the font-face menu: a caption and a default entry, both with the value "", followed
     * by six entries whose text and value both come from StringDecoder.xorDecode.
     */
    private ListBox createFontNameList() {
        ListBox lb = new ListBox();
        lb.addChangeListener(listener);
        lb.setVisibleItemCount(1);
        // The caption goes at index 0, the position the list returns to after each pick.
        lb.addItem(strings.fontNameHeader(), "");
        lb.addItem(strings.fontNameDefault(), "");
        lb.addItem(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
        lb.addItem(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
        lb.addItem(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
        lb.addItem(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
        lb.addItem(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
        lb.addItem(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
        return lb;
    }

    /**
     * Same wiring as createToggleButton, but for one-shot actions: the shared listener handles the
     * click and the tip becomes the hover title.
     */
    private PushButton createPushButton(AbstractImagePrototype img, String tip) {
        PushButton pb = new PushButton(img.createImage());
        pb.addClickListener(listener);
        pb.setTitle(tip);
        return pb;
    }

    /**
     * Builds a colour menu with the caption first and six items labelled from ToolbarStrings.
     * onChange passes the chosen item's value to setBackColor or setForeColor.
     */
    private ListBox createColorList(String caption) {
        ListBox lb = new ListBox();
        lb.addChangeListener(listener);
        lb.setVisibleItemCount(1);

        // addItem with one argument uses the caption as both text and value. Placing it at index 0
        // makes it the text shown after each reset.
        lb.addItem(caption);
        lb.addItem(strings.colorOption1(), StringDecoder.xorDecode(""));
        lb.addItem(strings.colorOption2(), StringDecoder.xorDecode(""));
        lb.addItem(strings.colorOption3(), StringDecoder.xorDecode(""));
        lb.addItem(strings.colorOption4(), StringDecoder.xorDecode(""));
        lb.addItem(strings.colorOption5(), StringDecoder.xorDecode(""));
        lb.addItem(strings.colorOption6(), StringDecoder.xorDecode(""));

        return lb;
    }

    /**
     * Alerts the failure message of the template-options GET. Non-200 replies never reach here;
     * onTemplateOptionsLoaded drops them without a message.
     */
    public void onTemplateOptionsError(Request request, Throwable exception) {
        com.google.gwt.user.client.Window.alert(exception.getMessage());
    }

    /**
     * Turns the entries XML into ImageItem objects appended to entries. Malformed XML, a missing
     * child element or non-numeric text throws, and onEntriesLoaded catches that and shows an
     * alert.
     */
    private void parseEntries(String xml) {
        Document doc = XMLParser.parse(xml);
        NodeList nl = doc.getElementsByTagName("");
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            // Each field is the text of the first descendant with that tag name; further
            // descendants with the same tag are ignored.
            String label = e.getElementsByTagName(StringDecoder.xorDecode("")).
                    item(0).getFirstChild().getNodeValue();
            String height = e.getElementsByTagName("").
                    item(0).getFirstChild().getNodeValue();
            String width = e.getElementsByTagName(StringDecoder.xorDecode("")).
                    item(0).getFirstChild().getNodeValue();
            String id = e.getElementsByTagName(StringDecoder.xorDecode("")).
                    item(0).getFirstChild().getNodeValue();

            ImageItem ie = new ImageItem();
            ie.setLabel(label);
            // Integer.parseInt throws NumberFormatException for text such as "12px" or " 5", which
            // ends the loop. Items already added stay in entries.
            ie.setId(Integer.parseInt(id));
            ie.setHeight(Integer.parseInt(height));
            ie.setWidth(Integer.parseInt(width));
            // Entries accumulate, since nothing here clears the list before adding.
            entries.add(ie);
        }
    }

    /**
     * Starts the asynchronous entries GET and returns at once. Results arrive later through
     * onEntriesLoaded or onEntriesError.
     */
    private void loadEntries() {
        // While contentUrl is still the "" literal it was initialised with, no request is built
        // and entries stays empty.
        if (contentUrl == "") {
            return;
        }
        String url = contentUrl + StringDecoder.xorDecode("");
        // URL.encode escapes characters not allowed in a URL, such as spaces, but leaves
        // separators like / and ? in place.
        RequestBuilder reqBuilder = new RequestBuilder(RequestBuilder.GET,
                URL.encode(url));
        // Kept only for the error alert below, so it shows the URL the builder holds after
        // encoding.
        String sUrl = reqBuilder.getUrl();
        try {
            // The body is null because this is a GET. sendRequest returns before the response
            // arrives.
            reqBuilder.sendRequest(null, new RequestCallback() {

                public void onError(Request request, Throwable exception) {
                    onEntriesError(request, exception);
                }

                public void onResponseReceived(Request request,
                        Response response) {
                    onEntriesLoaded(request, response);
                }
            });
        } catch (RequestException e) {
            // sendRequest throws RequestException when the request cannot be started at all. The
            // user sees the URL and the message, and the message is also printed.
            Window.alert(StringDecoder.xorDecode("")
                    + sUrl + StringDecoder.xorDecode("") + e.getMessage());
            System.out.println(StringDecoder.xorDecode("")
                    + e.getMessage());
        }
    }
    /** Images for formatting toolbar */
    private ToolbarImages images;
    /** Strings for formatting toolbar */
    private ToolbarStrings strings;
    /** Listener for formatting toolbar */
    private ToolbarListener listener;
    /**
     * Root widget of the composite, stacking topPanel above bottomPanel.
     */
    private VerticalPanel outerPanel;

    /**
     * Builds every control, attaches listeners and then starts both loads. richTextArea is the
     * editor all controls act on, and contentUrl is the base for every server call.
     */
    public RichTextToolbar(RichTextArea richTextArea, String contentUrl) {
        // The bundles and the listener are set before any create* helper runs, because those
        // helpers read images and strings and attach listener.
        images = (ToolbarImages) GWT.create(ToolbarImages.class);
        strings = (ToolbarStrings) GWT.create(ToolbarStrings.class);
        listener = new ToolbarListener(this);

        outerPanel = new VerticalPanel();
        topPanel = new HorizontalPanel();
        bottomPanel = new HorizontalPanel();
        editor = richTextArea;
        // GWT returns null for a formatter the browser does not support, so each section below is
        // guarded.
        basicFormatter = richTextArea.getBasicFormatter();
        extFormatter = richTextArea.getExtendedFormatter();

        outerPanel.add(topPanel);
        outerPanel.add(bottomPanel);

        topPanel.setWidth(StringDecoder.xorDecode(""));
        bottomPanel.setWidth(StringDecoder.xorDecode(""));

        // initWidget must run before setStyleName, since a Composite has no element to style until
        // its widget is set.
        initWidget(outerPanel);
        setStyleName(StringDecoder.xorDecode(""));
        richTextArea.addStyleName(StringDecoder.xorDecode(""));

        // Top panel
        if (basicFormatter != null) {
            // Inline styles and justification need only the basic formatter.
            topPanel.add(boldToggle = createToggleButton(images.boldImage(),
                    strings.boldTitle()));
            topPanel.add(italicToggle = createToggleButton(images.italicImage(),
                    strings.italicTitle()));
            topPanel.add(underlineToggle = createToggleButton(
                    images.underlineImage(), strings.underlineTitle()));
            topPanel.add(subscriptToggle = createToggleButton(
                    images.subscriptImage(), strings.subscriptTitle()));
            topPanel.add(superscriptToggle = createToggleButton(
                    images.superscriptImage(), strings.superscriptTitle()));
            topPanel.add(leftJustifyButton = createPushButton(
                    images.leftJustifyImage(), strings.leftJustifyTitle()));
            topPanel.add(centerJustifyButton = createPushButton(
                    images.centerJustifyImage(), strings.centerJustifyTitle()));
            topPanel.add(rightJustifyButton = createPushButton(
                    images.rightJustifyImage(), strings.rightJustifyTitle()));
        }

        // Strike, indents, rule, lists, the image-chooser and link-dialog buttons, and the link
        // and format removers all need the extended formatter.
        if (extFormatter != null) {
            topPanel.add(strikeToggle = createToggleButton(
                    images.strikeImage(), strings.strikeTitle()));
            topPanel.add(rightIndentButton = createPushButton(
                    images.rightIndentImage(), strings.rightIndentTitle()));
            topPanel.add(leftIndentButton = createPushButton(
                    images.leftIndentImage(), strings.leftIndentTitle()));
            topPanel.add(hRuleButton = createPushButton(
                    images.horizontalRuleImage(), strings.hRuleTitle()));
            topPanel.add(orderedListButton = createPushButton(
                    images.orderedListImage(), strings.orderedListTitle()));
            topPanel.add(unorderedListButton = createPushButton(
                    images.unorderedListImage(), strings.unorderedListTitle()));
            topPanel.add(saveButton = createPushButton(
                    images.saveImage(), strings.saveTitle()));
            topPanel.add(templateButton = createPushButton(
                    images.templateImage(), strings.templateTitle()));
            topPanel.add(removeLinkButton = createPushButton(
                    images.removeLinkImage(), strings.removeLinkTitle()));
            topPanel.add(removeFormatButton = createPushButton(
                    images.removeFormatImage(), strings.removeFormatTitle()));
        }

        // Bottom panel
        if (basicFormatter != null) {
            // Both colour lists come from the same builder and differ only in caption; onChange
            // tells them apart by identity.
            bottomPanel.add(backColorList = createColorList(StringDecoder.xorDecode("")));
            bottomPanel.add(foreColorList = createColorList(StringDecoder.xorDecode("")));
            bottomPanel.add(fontNameList = createFontNameList());
            bottomPanel.add(fontSizeList = createFontSizeList());

            // The editor's own key-up and click events go to the listener, so the toggle buttons
            // follow the caret.
            richTextArea.addKeyboardListener(listener);
            richTextArea.addClickListener(listener);
        }

        // contentUrl must be assigned before the two loads, which return early while it still
        // holds the default.
        this.contentUrl = contentUrl;
        // Replaces the null initial value before any response callback can call add on it.
        templateOptions = new ArrayList<TemplateOption>();
        loadTemplateOptions();
        loadEntries();
    }

    /**
     * Each toggle shares the one listener. Its pressed state is also set from the formatter by
     * updateToggleStates, not only by clicks.
     */
    private ToggleButton createToggleButton(AbstractImagePrototype img, String tip) {
        ToggleButton tb = new ToggleButton(img.createImage());
        tb.addClickListener(listener);
        tb.setTitle(tip);
        return tb;
    }

    /**
     * Handles the entries GET response. Only status 200 is parsed; any other status is ignored
     * without a message.
     */
    public void onEntriesLoaded(Request request, Response response) {
        String xml = StringDecoder.xorDecode("");
        try {
            if (200 != response.getStatusCode()) {
                return;
            }
            xml = response.getText();
            parseEntries(xml);
        } catch (Exception e) {
            // The alert includes xml, which still holds its initial value if reading the response
            // text failed.
            Window.alert(StringDecoder.xorDecode("")
                    + xml + StringDecoder.xorDecode("") + e.getMessage());
        }
    }

    /**
     * Same flow as loadEntries, but for the template options, ending in onTemplateOptionsLoaded or
     * onTemplateOptionsError.
     */
    private void loadTemplateOptions() {
        if (contentUrl == "") {
            return;
        }
        String url = contentUrl + StringDecoder.xorDecode("");
        RequestBuilder reqBuilder = new RequestBuilder(RequestBuilder.GET,
                URL.encode(url));
        String sUrl = reqBuilder.getUrl();
        try {
            reqBuilder.sendRequest(null, new RequestCallback() {

                public void onResponseReceived(Request request,
                        Response response) {
                    onTemplateOptionsLoaded(request, response);
                }

                public void onError(Request request, Throwable exception) {
                    onTemplateOptionsError(request, exception);
                }
            });
        } catch (RequestException e) {
            Window.alert(StringDecoder.xorDecode("")
                    + sUrl + StringDecoder.xorDecode("") + e.getMessage());
            System.out.println(StringDecoder.xorDecode("")
                    + e.getMessage());
        }
    }

    /**
     * Copies the formatter's state at the caret into the toggle buttons. Push buttons carry no
     * state and are not touched.
     */
    private void updateToggleStates() {
        if (basicFormatter != null) {
            boldToggle.setDown(basicFormatter.isBold());
            italicToggle.setDown(basicFormatter.isItalic());
            underlineToggle.setDown(basicFormatter.isUnderlined());
            subscriptToggle.setDown(basicFormatter.isSubscript());
            superscriptToggle.setDown(basicFormatter.isSuperscript());
        }

        if (extFormatter != null) {
            strikeToggle.setDown(extFormatter.isStrikethrough());
        }
    }

    /**
     * Builds the font-size menu: a caption at index 0 and seven size labels at 1 to 7. These must
     * stay in fontSizes order, because onChange indexes that array with the list index minus one.
     */
    private ListBox createFontSizeList() {
        ListBox lb = new ListBox();
        lb.addChangeListener(listener);
        lb.setVisibleItemCount(1);

        lb.addItem(strings.fontSizeHeader());
        lb.addItem(strings.fontSizeXxSmall());
        lb.addItem(strings.fontSizeXSmall());
        lb.addItem(strings.fontSizeSmall());
        lb.addItem(strings.fontSizeMedium());
        lb.addItem(strings.fontSizeLarge());
        lb.addItem(strings.fontSizeXLarge());
        lb.addItem(strings.fontSizeXxLarge());

        return lb;
    }

    /**
     * Parses the template-options XML into TemplateOption objects. A non-200 status returns
     * silently, and any parse or structure error is caught and alerted together with the response
     * text.
     */
    public void onTemplateOptionsLoaded(Request request, Response response) {
        String xml = StringDecoder.xorDecode("");
        try {
            if (200 != response.getStatusCode()) {
                return;
            }
            xml = response.getText();
            Document doc = XMLParser.parse(xml);
            // Every element with this tag name anywhere in the document becomes one option.
            NodeList nl = doc.getElementsByTagName(StringDecoder.xorDecode(""));
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                // Label and value are read by position, from the second and fourth child nodes of
                // each element, each through its first child. Any other layout throws and is
                // reported by the catch below.
                String label = e.getChildNodes().item(1).getChildNodes().item(0).getNodeValue();
                String value = e.getChildNodes().item(3).getChildNodes().item(0).getNodeValue();
                TemplateOption o = new TemplateOption();
                o.setLabel(label);
                o.setValue(value);
                // Options keep their load order, which becomes their order in the dialog's list
                // after the empty-valued first item.
                templateOptions.add(o);
            }
        } catch (Exception e) {
            Window.alert(StringDecoder.xorDecode("")
                    + xml + StringDecoder.xorDecode("") + e.getMessage());
        }
    }

    /** Label and value of one entry in the template list */
    private static class TemplateOption {
        /**
         * The display text, and the string copied into the dialog's text box on selection.
         */
        private String label;
        private String value;

        private String getValue() {
            return value;
        }

        private void setLabel(String value) {
            label = value;
        }

        private void setValue(String value) {
            this.value = value;
        }

        private String getLabel() {
            return label;
        }
    }

    /**
     * Single handler for the toolbar's buttons, lists and editor events. It keeps a reference to
     * the outer toolbar so the dialog listener classes can reach editor and contentUrl.
     */
    class ToolbarListener implements ClickListener, ChangeListener, KeyboardListener {

        /**
         * Read by SaveClickListener and CancelClickListener to get at the editor and contentUrl.
         */
        final RichTextToolbar toolbar;

        private ToolbarListener(RichTextToolbar toolbar) {
            this.toolbar = toolbar;
        }

        /**
         * Applies the chosen list item through basicFormatter. It then selects index 0 again, so
         * the caption shows and the list behaves as a menu.
         */
        public void onChange(Widget sender) {
            if (sender == backColorList) {
                basicFormatter.setBackColor(backColorList.getValue(backColorList.getSelectedIndex()));
                backColorList.setSelectedIndex(0);
            } else if (sender == foreColorList) {
                basicFormatter.setForeColor(foreColorList.getValue(foreColorList.getSelectedIndex()));
                foreColorList.setSelectedIndex(0);
            } else if (sender == fontNameList) {
                basicFormatter.setFontName(fontNameList.getValue(fontNameList.getSelectedIndex()));
                fontNameList.setSelectedIndex(0);
            } else if (sender == fontSizeList) {
                // The caption occupies index 0, so index n selects fontSizes[n - 1]. Choosing
                // fontSizeLarge at index 5 applies fontSizes[4], LARGE.
                basicFormatter.setFontSize(fontSizes[fontSizeList.getSelectedIndex() - 1]);
                fontSizeList.setSelectedIndex(0);
            }
        }

        /**
         * Dispatches by sender identity along one if-else chain. A control left null because its
         * formatter is missing never matches, so each formatter call here runs only for a control
         * that was created.
         */
        public void onClick(Widget sender) {
            if (sender == boldToggle) {
                basicFormatter.toggleBold();
            } else if (sender == italicToggle) {
                basicFormatter.toggleItalic();
            } else if (sender == underlineToggle) {
                basicFormatter.toggleUnderline();
            } else if (sender == subscriptToggle) {
                basicFormatter.toggleSubscript();
            } else if (sender == superscriptToggle) {
                basicFormatter.toggleSuperscript();
            } else if (sender == strikeToggle) {
                extFormatter.toggleStrikethrough();
            } else if (sender == rightIndentButton) {
                extFormatter.rightIndent();
            } else if (sender == leftIndentButton) {
                extFormatter.leftIndent();
            } else if (sender == leftJustifyButton) {
                basicFormatter.setJustification(RichTextArea.Justification.LEFT);
            } else if (sender == centerJustifyButton) {
                basicFormatter.setJustification(RichTextArea.Justification.CENTER);
            } else if (sender == rightJustifyButton) {
                basicFormatter.setJustification(RichTextArea.Justification.RIGHT);
            } else if (sender == saveButton) {
                // The save button opens the image chooser rather than posting anything; see
                // saveContent.
                saveContent();
            } else if (sender == templateButton) {
                showTemplateDialog();
            } else if (sender == removeLinkButton) {
                extFormatter.removeLink();
            } else if (sender == hRuleButton) {
                extFormatter.insertHorizontalRule();
            } else if (sender == orderedListButton) {
                extFormatter.insertOrderedList();
            } else if (sender == unorderedListButton) {
                extFormatter.insertUnorderedList();
            } else if (sender == removeFormatButton) {
                extFormatter.removeFormat();
            } else if (sender == editor) {
                // A click in the editor may move the cursor, so refresh the toggle buttons.
                updateToggleStates();
            }
        }

        /**
         * Key-down and key-press are not used; the toggle refresh happens on key-up only.
         */
        public void onKeyDown(Widget sender, char keyCode, int modifiers) {
        }

        public void onKeyPress(Widget sender, char keyCode, int modifiers) {
        }

        public void onKeyUp(Widget sender, char keyCode, int modifiers) {
            if (sender == editor) {
                // We use the RichTextArea's onKeyUp event to update the toolbar status.
                // This will catch any cases where the user moves the cursur using the
                // keyboard, or uses one of the browser's built-in keyboard shortcuts.
                updateToggleStates();
            }
        }

        /**
         * Opens ImageChooserDialog with the entries loaded so far, the editor and contentUrl. If
         * the entries GET has not finished, the list may still be empty.
         */
        private void saveContent() {
            new ImageChooserDialog(entries).openFor(editor, contentUrl);
        }

        /**
         * Creates a link in the editor, then shows a dialog where the user picks a template or
         * types text. The save or cancel listener decides what HTML the editor keeps.
         */
        private void showTemplateDialog() {
            // Captured before createLink changes the editor, so cancel, or the save listener's
            // else branch, can restore the content as it was before the link.
            final String originalHtml = editor.getHTML();
            extFormatter.createLink(StringDecoder.xorDecode(""));

            // With autoHide off and modal on, the dialog closes only through its own buttons and
            // blocks clicks on the rest of the page.
            final DialogBox dialog = new DialogBox(false, true);
            dialog.ensureDebugId(StringDecoder.xorDecode(""));
            dialog.setText(StringDecoder.xorDecode(""));

            VerticalPanel vp;

            vp = new VerticalPanel();
            vp.setSpacing(4);
            dialog.setWidget(vp);

            HTML label;

            label = new HTML(StringDecoder.xorDecode(""));
            vp.add(label);
            vp.setCellHorizontalAlignment(label,
                    HasHorizontalAlignment.ALIGN_CENTER);

            HorizontalPanel hp1 = new HorizontalPanel();
            hp1.add(new HTML(StringDecoder.xorDecode("")));
            final TextBox textBox = new TextBox();
            textBox.setWidth(StringDecoder.xorDecode(""));

            hp1.add(textBox);

            // Choosing a template copies its value into textBox through SelectionChangeListener;
            // the user can still edit the text afterwards.
            final ListBox templates = new ListBox(false);
            templates.addChangeListener(new SelectionChangeListener(this, textBox, templates));
            HorizontalPanel hp3 = new HorizontalPanel();
            hp3.add(new HTML(StringDecoder.xorDecode("")));
            hp3.add(templates);
            // The template row is added before the text-box row, so the list appears above the
            // box.
            vp.add(hp3);
            HorizontalPanel hp4 = new HorizontalPanel();
            ListBox types = new ListBox(false);
            types.addItem(StringDecoder.xorDecode(""),
                    StringDecoder.xorDecode(""));
            final CheckBox askForEntries = new CheckBox(StringDecoder.xorDecode(""));
            types.addItem(StringDecoder.xorDecode(""),
                    StringDecoder.xorDecode(""));

            // The first item's value is the "" literal, so choosing it empties textBox. Options
            // follow in templateOptions order, as loaded at this moment.
            templates.addItem(StringDecoder.xorDecode(""), "");
            for (int i = 0; i < templateOptions.size(); i++) {
                TemplateOption o = templateOptions.get(i);
                templates.addItem(o.getLabel(), o.getValue());
            }

            vp.add(hp1);
            hp4.add(askForEntries);
            vp.add(hp4);

            // Both buttons get the same originalHtml and dialog, so either path can restore the
            // editor and then close the dialog.
            Button saveButton = new Button("",
                    new SaveClickListener(this, textBox, askForEntries,
                    originalHtml, dialog));
            Button cancelButton = new Button("",
                    new CancelClickListener(this, originalHtml, dialog));

            HorizontalPanel p = new HorizontalPanel();
            p.add(saveButton);
            p.add(new HTMLPanel(StringDecoder.xorDecode("")));
            p.add(cancelButton);
            vp.add(p);

            // center() positions the dialog in the middle of the browser window and displays it.
            dialog.center();
            dialog.setAnimationEnabled(true);
            dialog.show();
        }
    }

}
