/*
 * Holds a statistic's name, note, rank and count with change tracking. Each setter stores its
 * value and raises the dirty flag, and only clearDirty lowers it. clone is a shallow Object.clone,
 * so the copy keeps the current flag.
 */
package com.velronia.sradef.records;

import java.io.Serializable;

/**
 *  Record with change tracking
 */
public class Statistic implements Serializable, Cloneable {

    protected String note;
    protected Integer rank;
    protected Integer level;
    protected String name;

    /**
     * Set by any setter call, even one that stores the same value or null; isDirty only reports
     * it.
     */
    protected boolean dirty = false;

    protected Integer count;

    public String getName() {
        return this.name;
    }

    public Integer getCount() {
        return this.count;
    }

    public String getNote() {
        return this.note;
    }

    public void setName(final String name) {
        this.name = name;
        this.dirty = true;
    }

    /**
     *  Tells whether any field in the object has been modified
     */
    public boolean isDirty() {
        return this.dirty;
    }

    public void setNote(final String note) {
        this.note = note;
        this.dirty = true;
    }

    public void setRank(final Integer rank) {
        this.rank = rank;
        this.dirty = true;
    }

    public void setCount(final Integer count) {
        this.count = count;
        this.dirty = true;
    }

    public Integer getRank() {
        return this.rank;
    }

    /**
     *  Resets the modified flag
     */
    public void clearDirty() {
        this.dirty = false;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
