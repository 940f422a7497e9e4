package com.velronia.wefmanager.branding;

/** The kind of a named, timed item (NamedTimedItem.createItem); ItemType names the recycle bin's kinds. Written from its callers. */
public interface TimedItemKind {
}
