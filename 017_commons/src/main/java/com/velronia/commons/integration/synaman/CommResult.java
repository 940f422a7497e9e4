/*
 * Holds the outcome of one exchange with the remote server: a state, an optional error text, the
 * rewritten message file that is set only for MODIFIED, and a minimum email size read from the
 * reply. Every field starts unset (null, or 0 for the size) until a setter fills it.
 */
package com.velronia.commons.integration.synaman;

import java.io.File;

public class CommResult {
    
    public enum CommResultState {
        ERROR, NO_CHANGE, NO_LICENSE, MODIFIED, OKAY;
    }
    
    private File modifiedFile;
    private CommResultState state;
    private String errorDescrip;
    /**
     * Set to -1 by parseResponse when the reply has no parsable value, and left at 0 on results
     * built for transport errors.
     */
    private long minEmailSize;

    /**
     * @return the modifiedFile
     */
    public File getModifiedFile() {
        return modifiedFile;
    }

    public CommResultState getState() {
        return state;
    }

    /**
     * @param modifiedFile the modifiedFile to set
     */
    public void setModifiedFile(File modifiedFile) {
        this.modifiedFile = modifiedFile;
    }

    public void setState(CommResultState messageState) {
        this.state = messageState;
    }

    public String getErrorDescrip() {
        return errorDescrip;
    }

    public void setErrorDescrip(String errorDescrip) {
        this.errorDescrip = errorDescrip;
    }

    public long getMinEmailSize() {
        return minEmailSize;
    }

    public void setMinEmailSize(long minEmailSize) { 
        this.minEmailSize = minEmailSize;
    } 
}
