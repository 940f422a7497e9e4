/*
 * Stores a remote and a local ExCATEGORY side by side through plain getters and setters.
 */
package com.velronia.sradef.handler.webservice;

import com.velronia.sradef.db.ExCATEGORY;

public class CategorySyncHolder {

    /**
     * Starts non-null, unlike local, which stays null until setLocal is called.
     */
    private ExCATEGORY remote = new ExCATEGORY(null);
    private ExCATEGORY local;


    public ExCATEGORY getRemote() {
        return remote;
    }
    public void setLocal(ExCATEGORY exCATEGORY) {
        local = exCATEGORY;
    }

    public void setRemote(ExCATEGORY remoteCat) {
        remote = remoteCat;
    }

    public ExCATEGORY getLocal() {
        return local;
    }



}
