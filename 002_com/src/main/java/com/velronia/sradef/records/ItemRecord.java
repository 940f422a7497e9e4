/*
 * Holds one record's fields as nullable strings, integers and timestamps, and tracks whether any
 * of them has changed. Each setter stores its value and raises the dirty flag, while getters leave
 * the flag alone. Only clearDirty lowers it again. The flag records that a setter was called, not
 * that a value differs: storing the same value or null still marks the record dirty.
 */
package com.velronia.sradef.records;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 *  Record with change tracking
 */
public class ItemRecord implements Serializable, Cloneable {
    protected String summary;

    protected Timestamp endTime;
    protected Integer rank;
    protected String detail;
    protected String category;
    protected Timestamp startTime;
    protected String tag;
    /**
     * False for a new instance. All twelve setters set it to true, and clearDirty is the only
     * method here that resets it.
     */
    protected boolean dirty = false;
    protected Integer sequence;
    protected String label;

    protected Integer level;

    protected String shortName;

    protected String text;

    protected Integer count;

    public String getSummary() {
        return this.summary;
    }

    public Timestamp getEndTime() {
        return this.endTime;
    }

    public String getDetail() {
        return this.detail;
    }

    public Timestamp getStartTime() {
        return this.startTime;
    }

    public String getTag() {
        return this.tag;
    }

    /**
     *  Tells whether any field in the object has been modified
     */
    public boolean isDirty() {
        return this.dirty;
    }

    public void setTag(final String s) {
        this.tag = s;
        this.dirty = true;
    }

    public void setRank(final Integer s) {
        this.rank = s;
        this.dirty = true;
    }

    public void setShortName(final String s) {
        this.shortName = s;
        this.dirty = true;
    }

    public void setLevel(final Integer s) {
        this.level = s;
        this.dirty = true;
    }

    public void setStartTime(final Timestamp s) {
        this.startTime = s;
        this.dirty = true;
    }

    /**
     *  Resets the modified flag
     */
    public void clearDirty() {
        // Field values are left as they are; only the flag drops, so the next setter call marks
        // the record dirty again.
        this.dirty = false;
    }

    public Integer getRank() {
        return this.rank;
    }

    public Integer getLevel() {
        return this.level;
    }

    public void setCategory(final String s) {
        this.category = s;
        this.dirty = true;
    }

    public void setDetail(final String s) {
        this.detail = s;
        this.dirty = true;
    }

    public void setText(final String s) {
        this.text = s;
        this.dirty = true;
    }

    public void setEndTime(final Timestamp s) {
        this.endTime = s;
        this.dirty = true;
    }

    public void setSequence(final Integer s) {
        this.sequence = s;
        this.dirty = true;
    }

    public String getCategory() {
        return this.category;
    }

    public Integer getSequence() {
        return this.sequence;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public void setSummary(final String s) {
        this.summary = s;
        this.dirty = true;
    }

    public String getShortName() {
        return this.shortName;
    }

    public void setLabel(final String s) {
        this.label = s;
        this.dirty = true;
    }

    public String getLabel() {
        return this.label;
    }

    public String getText() {
        return this.text;
    }

}
