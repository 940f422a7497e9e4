/*
 * Stand-in for org.moxieapps.gwt.uploader.client.File (the GWT upload widget, which no registry serves):
 * a browser File object as the widget's events hand it on.
 */
package org.moxieapps.gwt.uploader.client;

import com.google.gwt.core.client.JavaScriptObject;

public class File extends JavaScriptObject {

    protected File() {
    }

    public final native String getName() /*-{
        return this.name;
    }-*/;

    public final native double getSize() /*-{
        return this.size;
    }-*/;
}
