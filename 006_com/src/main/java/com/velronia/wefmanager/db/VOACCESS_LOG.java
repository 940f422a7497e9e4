/*
 * Holds one access-log row as protected fields with a dirty flag. Each setter stores its value and
 * sets dirty, while getters leave it alone, so isDirty reports whether any setter ran since
 * creation or the last setClean. Subclasses can write the protected fields directly, which
 * bypasses the flag. clone is shallow, copying field references and the current dirty state.
 */
package com.velronia.wefmanager.db;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Serializable lets instances be written with standard Java serialization; every field, including
 * dirty, is serialized since none is transient.
 */
public class VOACCESS_LOG implements Serializable, Cloneable {

	// ----------------------------------------------------------------------
	// Member variables
	// ----------------------------------------------------------------------
	protected Timestamp DATE_ADDED;
	protected String DESCRIP;
	protected String EVENT_STR;
	protected Integer ID;
	protected Integer org_ID;
	protected String SOURCE;
	protected String USER_ID;
	protected String TLF;
	protected String IP_ADDRESS;
	protected String FILE_TYPE;
	protected String SRC_FILE_PATH;
	protected String SRC_FILE_NAME;
	/**
	 * The _LC fields are separate values; no setter derives them from SRC_FILE_PATH or
	 * SRC_FILE_NAME, so callers must keep the pairs consistent.
	 */
	protected String SRC_FILE_PATH_LC;
	protected String SRC_FILE_NAME_LC;
	/**
	 * Boxed Integer, so it stays null until setSRC_HASH is called, unlike an int that would
	 * default to zero.
	 */
	protected Integer SRC_HASH;
	protected String DEST_FILE_PATH;
	protected String DEST_FILE_NAME;
	protected String DEST_FILE_PATH_LC;
	protected String DEST_FILE_NAME_LC;
	protected Integer DEST_HASH;

	protected Integer VER;

	/**
	 * Starts false, so a new object counts as clean until a setter runs.
	 */
	protected boolean dirty = false;

	// ----------------------------------------------------------------------
	// The getter/setter methods
	// ----------------------------------------------------------------------

	public Object clone() throws CloneNotSupportedException {
		// Object.clone copies references, so the clone shares the same Timestamp instance in
		// DATE_ADDED with the original.
		return super.clone();
	}

	/**
	 * Only this method clears the flag; call it after the row has been stored so later setter
	 * calls are detected.
	 */
	public void setClean() {
		dirty = false;
	}

	public boolean isDirty() {
		return dirty;
	}

	public Timestamp getDATE_ADDED() {
		return DATE_ADDED;
	}

	/**
	 * The Timestamp reference is kept as given, so changing that object afterwards also changes
	 * this field without setting dirty.
	 */
	public void setDATE_ADDED(Timestamp value) {
		DATE_ADDED = value;
		// Set even when the new value equals the old one, so a repeated setter call still marks
		// the object dirty.
		dirty = true;
	}


	public Integer getID() {
		return ID;
	}

	public void setID(Integer value) {
		ID = value;
		dirty = true;
	}

	public String getDESCRIP() {
		return DESCRIP;
	}

	public void setDESCRIP(String value) {
		DESCRIP = value;
		dirty = true;
	}

	public String getSOURCE() {
		return SOURCE;
	}

	public void setSOURCE(String value) {
		SOURCE = value;
		dirty = true;
	}

	public String getUSER_ID() {
		return USER_ID;
	}

	public void setUSER_ID(String value) {
		USER_ID = value;
		dirty = true;
	}

	public String getTLF() {
		return TLF;
	}

	public void setTLF(String value) {
		TLF = value;
		dirty = true;
	}

	public String getIP_ADDRESS() {
		return IP_ADDRESS;
	}

	public void setIP_ADDRESS(String value) {
		IP_ADDRESS = value;
		dirty = true;
	}

	public String getFILE_TYPE() {
		return FILE_TYPE;
	}

	public void setFILE_TYPE(String value) {
		FILE_TYPE = value;
		dirty = true;
	}

	public String getSRC_FILE_PATH() {
		return SRC_FILE_PATH;
	}

	public void setSRC_FILE_PATH(String value) {
		SRC_FILE_PATH = value;
		dirty = true;
	}

	public String getSRC_FILE_NAME() {
		return SRC_FILE_NAME;
	}

	public void setSRC_FILE_NAME(String value) {
		SRC_FILE_NAME = value;
		dirty = true;
	}

	public String getSRC_FILE_PATH_LC() {
		return SRC_FILE_PATH_LC;
	}

	public void setSRC_FILE_PATH_LC(String value) {
		SRC_FILE_PATH_LC = value;
		dirty = true;
	}

	public String getSRC_FILE_NAME_LC() {
		return SRC_FILE_NAME_LC;
	}

	public void setSRC_FILE_NAME_LC(String value) {
		SRC_FILE_NAME_LC = value;
		dirty = true;
	}

	public Integer getSRC_HASH() {
		return SRC_HASH;
	}

	public void setSRC_HASH(Integer value) {
		SRC_HASH = value;
		dirty = true;
	}

	public String getDEST_FILE_PATH() {
		return DEST_FILE_PATH;
	}

	public void setDEST_FILE_PATH(String value) {
		DEST_FILE_PATH = value;
		dirty = true;
	}

	public String getDEST_FILE_NAME() {
		return DEST_FILE_NAME;
	}

	public void setDEST_FILE_NAME(String value) {
		DEST_FILE_NAME = value;
		dirty = true;
	}

	public String getDEST_FILE_PATH_LC() {
		return DEST_FILE_PATH_LC;
	}

	public void setDEST_FILE_PATH_LC(String value) {
		DEST_FILE_PATH_LC = value;
		dirty = true;
	}

	public String getDEST_FILE_NAME_LC() {
		return DEST_FILE_NAME_LC;
	}

	public void setDEST_FILE_NAME_LC(String value) {
		DEST_FILE_NAME_LC = value;
		dirty = true;
	}

	public Integer getDEST_HASH() {
		return DEST_HASH;
	}

	public void setDEST_HASH(Integer value) {
		DEST_HASH = value;
		dirty = true;
	}

	public Integer getVER() {
		return VER;
	}
	public void setVER(Integer vER) {
		VER = vER;
		// Like every setter, this marks the object dirty whether or not the value changed.
		dirty = true;
	}
	public String getEVENT_STR() {
		return EVENT_STR;
	}
	public void setEVENT_STR(String event_str) {
		EVENT_STR = event_str;
		dirty = true;
	}

}
