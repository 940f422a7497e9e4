package com.velronia.syncrify.util;

class CacheKey {
	int variant; // Defines what kind of data is being saved to the cache
	String path; // Path representing the current root folder on which the
					// operation is being performed
	final ServerSideFolderCacheManager owner;

	CacheKey(ServerSideFolderCacheManager owner, int variant, String path) {
		this.owner = owner;
		this.variant = variant;
		this.path = path;
	}

	@Override
	public String toString() {
		return variant + "_" + path;
	}

	@Override
	public int hashCode() {
		return (variant + "_" + path).hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof CacheKey) {
			CacheKey key = ((CacheKey) obj);
			return (key.variant == this.variant && key.path.equals(this.path));
		}
		return false;
	}
};
