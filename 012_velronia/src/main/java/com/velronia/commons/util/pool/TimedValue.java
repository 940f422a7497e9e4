package com.velronia.commons.util.pool;

/** A value that is associated with a time stamp */
public final class TimedValue implements Comparable {
    /** Flag associated with the value */
    public boolean flag;
    /** Timestamp value */
    public long timestamp;
    /** Value */
    public Object value;
    
    @Override
    public final int compareTo( Object other ){
        // Any other type counts as equal, so sorting does not throw on it.
        if(!( other instanceof TimedValue )){
            return 0;
        }
        
        // Ascending order: the oldest timestamp comes first.
        return Long.compare( this.timestamp, (( TimedValue ) other ).timestamp );
    }    
}
