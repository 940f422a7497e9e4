package com.velronia.wefmanager.branding;

/** The recycle bin's entry kinds: a plain name, or a URL-encoded one. Written from its callers (recyclebin). */
public enum ItemType implements TimedItemKind {
	PLAIN, ENCODED
}
