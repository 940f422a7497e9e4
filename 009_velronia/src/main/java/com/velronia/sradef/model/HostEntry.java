/*
 * Holds a name, a display label and a port number; toString returns the label, so a list of
 * entries shows labels.
 */
package com.velronia.sradef.model;

public final class HostEntry extends com.velronia.sradef.model.ClassEntry {

    private String label;
    private int port;

    @Override
    public final void setName(String name) {
        this.name = name;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    /**
     * A missing or non-numeric value sets the port to 0, e.g. "80x" or null gives 0.
     */
    public final void setPort(String value) {
        try {
            port = Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
            port = 0;
        }
    }

    @Override
    public final String getName() {
        return name;
    }

    public final String getLabel() {
        return label;
    }

    public final int getPort() {
        return port;
    }

    @Override
    public final String toString() {
        return label;
    }
}
