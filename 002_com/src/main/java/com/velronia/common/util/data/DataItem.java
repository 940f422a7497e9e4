package com.velronia.common.util.data;

/** The source item a registered entry (sradef.site.RichEntry) was made from. Written from its caller. */
public interface DataItem {
}
