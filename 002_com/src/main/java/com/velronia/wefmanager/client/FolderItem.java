/*
 * Holds a folder's name together with hidden and enabled flags. toString displays one fixed
 * internal name as HOME_FOLDER_LABEL and any other name unchanged.
 */
package com.velronia.wefmanager.client;

public class FolderItem{
    private String name;
    private boolean hidden;
    private boolean enabled;
    
    public static final String HOME_FOLDER_LABEL = "Home Folder";

    public String getName(){ return name; }
    public String toString(){ return displayName(name); }
    
    public boolean isHidden(){ return hidden; }
    public boolean isEnabled(){ return enabled; }
    public void setHidden(boolean v){ hidden = v; }
    public void setEnabled(boolean v){ enabled = v; }

    /**
     * A null name returns null, the fixed internal name returns "Home Folder", and any other name
     * comes back as it is.
     */
    public static String displayName(String name){
        return name != null && name.equals("SYNAMAN_USER_HOME") 
        	? HOME_FOLDER_LABEL
        	: name
        	;    	
    }
    
    public void setName(String name){ this.name = name; }

    /**
     * The new item is enabled, and hidden keeps its default of false.
     */
    public static FolderItem of(String name){
        FolderItem f = new FolderItem();
        f.setName(name);
        f.setEnabled(true);
        return f;
    }
}
