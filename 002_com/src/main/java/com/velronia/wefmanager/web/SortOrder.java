package com.velronia.wefmanager.web;

/**
 * The orders a listing of the recycle bin can be sorted in. Written from its callers.
 */
public enum SortOrder {
	DEFAULT, DELETED_TIME_DESC, SIZE_ASC, SIZE_DESC, PATH_ASC, PATH_DESC
}
