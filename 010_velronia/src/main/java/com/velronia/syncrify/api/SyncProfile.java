/*
 * Holds a name, URL and path that identify a profile, plus an int mask of change flags. isValid
 * requires all three strings to be non-null and non-empty. equals compares only the three strings
 * and ignores the flags.
 */
package com.velronia.syncrify.api;

/** 
 * Represents a profile identified by a name, a URL and a path
 */
public class SyncProfile {

    // Flags that can be combined in the profile's flag mask
    public static final int FLAG_NEW      = 1 << 0;
    /**
     * Each flag is a distinct bit, so flags combine with | into one int: FLAG_NEW | FLAG_DELETED
     * gives 1 + 4 = 5.
     */
    public static final int FLAG_CHANGED  = 1 << 1;
    public static final int FLAG_DELETED  = 1 << 2;
    public static final int FLAG_CREATED  = 1 << 3;
    public static final int FLAG_MODIFIED = 1 << 4;
	
	private String name;
	private String url;
	private String path;
    private int flags;
	
	
	 public SyncProfile() {
	}
	
	public boolean isValid() {
		return !(name == null || url == null || path == null || name.isEmpty() || url.isEmpty() || path.isEmpty());
	}

	public SyncProfile(final String name, final String url, final String path) {
		super();
		this.name = name;
		this.url = url;
		this.path = path;
	}

	@Override
	public boolean equals (final Object other) {
		if(other == null) {
			return false;
		}
		if(other instanceof SyncProfile) {
			final SyncProfile that = (SyncProfile) other;
			if(this.name.equals(that.name) && this.url.equals(that.url) && this.path.equals(that.path)) {
				return true;
			}
		}
		return false;
	}
	
	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public String getUrl() {
		return url;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public void setPath(final String path) {
		this.path = path;
	}

	public void setUrl(final String url) {
		this.url = url;
	}

    public int getFlags() {
        return flags;
    }

    /**
     * ORs the given bits in, so flags already set stay set: adding FLAG_CHANGED (2) to a mask of 5
     * gives 7, whereas setFlags replaces the whole mask.
     */
    public void addFlags(int flags) {
        this.flags |= flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }
}
