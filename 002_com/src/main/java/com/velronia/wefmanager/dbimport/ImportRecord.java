package com.velronia.wefmanager.dbimport;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Holds the columns in the event record
 * 
 */
public class ImportRecord implements Serializable, Cloneable {

	/**
	 * Text columns of the record.
	 */
	protected String key, message, label, body, category, host, remark, address, description, ownerDomain, //
			recipient, sender, subject, folder, attachment;

	/**
	 * Set when a property changes; cleared by resetModified.
	 */
	protected boolean modified = false;

	protected Integer sequence, tag, checksum, level, priority;

	protected Timestamp timestamp;

	// Setters

	/**
	 * Sets the category.
	 * 
	 * @param value
	 */
	public void setCategory(final String value) {
		this.category = value;
		modified = true;
	}

	/**
	 * Set host
	 * 
	 * @param value
	 */
	public void setHost(final String value) {
		this.host = value;
		modified = true;
	}

	/**
	 * Sets the remark for the event
	 * 
	 * @param value
	 */
	public void setRemark(final String value) {
		remark = value;
		modified = true;
	}

	/**
	 * Sets the address
	 * 
	 * @param value
	 */
	public void setAddress(final String value) {
		this.address = value;
		modified = true;
	}

	/**
	 * Sets the event description
	 * 
	 * @param value
	 */
	public void setDescription(final String value) {
		this.description = value;
		modified = true;
	}

	/**
	 * Sets the owner domain.
	 * 
	 * @param value
	 */
	public void setOwnerDomain(final String value) {
		this.ownerDomain = value;
		modified = true;
	}

	/**
	 * Sets Recipient
	 * 
	 * @param value
	 */
	public void setRecipient(final String value) {
		this.recipient = value;
		modified = true;
	}

	/**
	 * Sets the key.
	 * 
	 * @param value
	 */
	public void setKey(final String value) {
		this.key = value;
		modified = true;
	}

	/**
	 * Sets the level
	 * 
	 * @param value
	 */
	public void setLevel(final Integer value) {
		level = value;
		modified = true;
	}

	/**
	 * Sets the sequence
	 * 
	 * @param value
	 */
	public void setSequence(final Integer value) {
		sequence = value;
		modified = true;
	}

	public Integer getSequence() {
		return sequence;
	}

	/**
	 * Sets the body
	 * 
	 * @param value
	 */
	public void setBody(final String value) {
		this.body = value;
		modified = true;
	}

	/**
	 * Sets the subject
	 * 
	 * @param value
	 */
	public void setSubject(final String value) {
		this.subject = value;
		modified = true;
	}

	/**
	 * Sets sender
	 * 
	 * @param value
	 */
	public void setSender(final String value) {
		this.sender = value;
		modified = true;
	}

	/**
	 * Sets priority
	 * 
	 * @param value
	 */
	public void setPriority(final Integer value) {
		priority = value;
		modified = true;
	}

	/**
	 * Sets the checksum
	 * 
	 * @param value
	 */
	public void setChecksum(final Integer value) {
		this.checksum = value;
		modified = true;
	}

	/**
	 * Sets time stamp
	 * 
	 * @param value
	 */
	public void setTimestamp(final Timestamp value) {
		timestamp = value;
		modified = true;
	}

	/**
	 * Sets the label
	 * 
	 * @param value
	 */
	public void setLabel(final String value) {
		this.label = value;
		modified = true;
	}

	/**
	 * Set message text
	 * 
	 * @param value
	 */
	public void setMessage(final String value) {
		this.message = value;
		modified = true;
	}

	/**
	 * Sets the folder name
	 * 
	 * @param value
	 */
	public void setFolder(final String value) {
		folder = value;
		modified = true;
	}

	/**
	 * Sets the attachment name
	 * 
	 * @param value
	 */
	public void setAttachment(final String value) {
		attachment = value;
		modified = true;
	}

	/**
	 * Returns true if a property changed since the last reset.
	 * 
	 * @return
	 */
	public boolean isModified() {
		return modified;
	}

	/**
	 * Return the property 'category'
	 * 
	 * @return
	 */
	public String getCategory() {
		return category;
	}

	/**
	 * Return the property 'message'
	 * 
	 * @return
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Return the property 'host'
	 * 
	 * @return
	 */
	public String getHost() {
		return host;
	}

	/**
	 * Return the property 'body'
	 * 
	 * @return
	 */
	public String getBody() {
		return body;
	}

	/**
	 * Return the property 'sender'
	 * 
	 * @return
	 */
	public String getSender() {
		return sender;

	}

	/**
	 * Return the property "timestamp"
	 * 
	 * @return
	 */
	public Timestamp getTimestamp() {
		return timestamp;
	}

	/**
	 * Return the property "remark"
	 * 
	 * @return
	 */
	public String getRemark() {
		return remark;
	}

	/**
	 * Return the property "recipient"
	 * 
	 * @return
	 */
	public String getRecipient() {
		return recipient;
	}

	/**
	 * Return the property "label"
	 * 
	 * @return
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Return the property "description"
	 * 
	 * @return
	 */
	public String getDescription() {
		return description;
	}

	public String getKey() {
		return key;
	}

	/**
	 * Returns the subject
	 * 
	 * @return
	 */
	public String getSubject() {
		return subject;

	}

	/**
	 * Returns the address
	 * 
	 * @return
	 */
	public String getAddress() {
		return address;

	}

	public String getFolder() {
		return folder;

	}

	public Integer getLevel() {
		return level;
	}

	/**
	 * Returns the checksum
	 * 
	 * @return
	 */
	public Integer getChecksum() {
		return checksum;
	}

	/**
	 * Returns the priority
	 * 
	 * @return
	 */
	public Integer getPriority() {

		return priority;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Reset modified flag
	 */
	public void resetModified() {
		modified = false;
	}

	/**
	 * Returns the owner domain.
	 * 
	 * @return
	 */
	public String getOwnerDomain() {
		return ownerDomain;
	}

	public String getAttachment() {
		return attachment;
	}
}
