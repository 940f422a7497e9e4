/*
 * Carries one parser message's name, numeric code and Severity, all fixed at construction. It also
 * has flagged and visible switches that start false and can be changed afterwards through their
 * setters.
 */
package com.velronia.commons.jtidy;

public class ParseMessage {
    private short code;
    private boolean flagged;
    private boolean visible;
    private String name;
    private Severity source;
    public ParseMessage(String name, short code, Severity source) {
        this.name = name;
        this.code = code;
        this.source = source;
    }
    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }
    public short getCode() {
        return code;
    }
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
    public boolean isVisible() {
        return visible;
    }
    public Severity getSource() {
        return source;
    }
    public boolean isFlagged() {
        return flagged;
    }
    public String getName() {
        return name;
    }
}
