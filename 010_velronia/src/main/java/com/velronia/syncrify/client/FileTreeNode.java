package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.plugin.BackupPlugin;

import javax.swing.tree.DefaultMutableTreeNode;

import unnamed.StringDecoder;

/**
 * This is a {@link DefaultMutableTreeNode}. It holds additional information 
 * which is used to decorate the node when it is displayed in a tree. 
 * It records the inclusion status. 
 */

public class FileTreeNode extends DefaultMutableTreeNode {

    public static final int EXCLUDED = 1;
    public static final int INCLUDED = 0;
    public static final int OT_FILE = 0;
    public static final int OT_FOLDER = 1;
    public static final int OT_PLUGIN = 2;
    public static final int PARTIALLY_EXCLUDED = 2; // a folder can only be partially included or excluded.
    
    public static final int FT_UNKNOWN = 0;
    public static final int FT_NORMAL_FILE = 1;
    public static final int FT_MISSING_ON_SERVER = 2;
    public static final int FT_MISSING_ON_CLIENT = 3;
    public static final int FT_NOT_MATCHED = 4;
    
    
    public static final int FL_NONE = 0;
    public static final int FL_NO_PERM_ON_CLIENT = 1;
    public static final int FL_NO_PERM_ON_SERVER = 2;
    public static final int FL_LOCAL_FILE_ACCESSIBILITY_FETCHED = 4;
    
    private int flags = FL_NONE;
    
    private int partialCount;	// inclusion/exclusion count of a node's descendants.
	/**
	 * Result of the comparison with the server, one of the FT_ constants.
	 */
	private int fileType;	
	
    private long sizeOnServer;
    private long dateOnServer;
    private int pluginType;	// type of plugin
	private int objectType;		// type: plugin, file, folder
    private String note;
    private int inclusionType = INCLUDED;


	public FileTreeNode( Object userObject) {
		super( userObject );
		fileType = FT_UNKNOWN;
		this.sizeOnServer = -2;
		this.dateOnServer = -2;
	}
    
    public FileTreeNode() {
        fileType = FT_UNKNOWN;
        this.sizeOnServer = -2;
        this.dateOnServer = -2;
    }
    
    
	public int getFileType() {
		return fileType;
	}
	
	
	public int getPluginType() {
		return pluginType;
	}

	/**
	 * Toggles between being included and excluded. Does nothing while
	 * the node is partially included.
	 */

	public void toggleInclusion() {
		if( partialCount > 0 ) {
			return;
		} else if ( inclusionType == INCLUDED ) {
			inclusionType = EXCLUDED;
		} else if ( inclusionType == EXCLUDED ) {
			inclusionType = INCLUDED;
		}
		if( objectType == OT_PLUGIN ) {
			if( getUserObject() instanceof BackupPlugin ) {
				((BackupPlugin)getUserObject()).setIncluded( ( inclusionType == INCLUDED ) );
			}
		}
		

	}

    
    /**
     * @param partialCount The amount to subtract from the partialCount.
     */
    public void decrementPartialCount( int partialCount) {
        this.partialCount -= partialCount;
    }

    /**
     * @return Returns the sizeOnServer.
     */
    public long getSizeOnServer() {
        return sizeOnServer;
    }

    /**
     * @param type The inclusionType to set.
     */
    public void setInclusionType( int type ) {
        this.inclusionType = type;
    }
    
    /**
     * Appends this flag to its existing flags
     * 
     * @param flag
     */
    public void addFlag( int flag ) {
        flags |= flag;
    }

    /**
     * Sets the partialCount to zero.
     */
    public void resetPartialCount() {
        this.partialCount = 0;
    }

    /**
     * @param note The note to set.
     */
    public void setNote(String note) {
        this.note = note;
    }

    /**
     * @return Returns the partialCount.
     */
    public int getPartialCount() {
        return partialCount;
    }

    /**
     * @return Returns the note.
     */
    public String getNote() {
        return note;
    }

    public void setPluginType( int type ) {
    	this.pluginType = type;
    }
	
    public void setSizeOnServer(long sizeOnServer) {
        this.sizeOnServer = sizeOnServer;
    }

    public void incrementPartialCount( int newCount) {
        partialCount += newCount;
    }

    /**
     * @return Returns the dateOnServer.
     */
    public long getDateOnServer() {
        return dateOnServer;
    }


    /**
     * @param dateOnServer The dateOnServer to set.
     */
    public void setDateOnServer(long dateOnServer) {
        this.dateOnServer = dateOnServer;
    }

    public int getInclusionType() {
		if( this.partialCount > 0 ) {
			return PARTIALLY_EXCLUDED;
		} else if( this.partialCount < 0 ) {
			LoggingFW.log( 30000, this, StringDecoder.decode("") );
		}
		return inclusionType;
    }

    public int getObjectType() {
        return objectType;
    }
    
    public String debugString() {
    	String output = this.toString();
    	output += " " + partialCount + " " + inclusionType;
    	return output;
    }
    
	public void setFileType(int fileType) {
		this.fileType = fileType;
	}

	public void setObjectType(int objectType) {
		this.objectType = objectType;
	}
    
	
	public boolean isFlagSet( int flag ) {
	    if( ( flags & flag ) == flag ) {
	        return true;
	    }
	    return false;
	}
}
