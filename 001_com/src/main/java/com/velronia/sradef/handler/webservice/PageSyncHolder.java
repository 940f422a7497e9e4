/*
 * Carries a remote id and a new flag, which default to 0 and false until their setters are called.
 */
package com.velronia.sradef.handler.webservice;

public class PageSyncHolder {

    private int remoteId;
    private boolean newFlag;
    
    
    public void setRemoteId(int remoteId){
        this.remoteId = remoteId;
    }
    public int getRemoteId(){
        return this.remoteId;
    }
    public void setNew(boolean newFlag){
        this.newFlag = newFlag;
    }
    public boolean isNew(){
        return this.newFlag;
    }
	
}
