package com.velronia.syncrify.client;

/**
 * <p>A folder setting consisting of a label, a folder and an optional index.
 * The index is {@link #NONE} when it is not set.
 */
public class FolderSetting {
    
    public static final int NONE = -1;
    private String label;
    private String folder;
    private int index = NONE;

    public String getLabel() {
        return label;
    }

    public boolean hasIndex() {
        if (index != NONE)
            return true;
        return false;
    }

    protected void setFolder(String folder) {
        this.folder = folder;
    }

    public String getFolder() {
        return folder;
    }

    protected void setLabel(String label) {
        this.label = label;
    }

    public int getIndex() {
        return index;
    }

    protected void setIndex(int index) {
        this.index = index;
    }
}
