package com.velronia.commons.util.pool;

/**
 * Class name: PoolEntry<br>
 * Base classes/interfaces: Comparable<br>
 * Thread safe: N/A<br>
 * Singleton: No<br>
 * Immutable: No<br>
 * Description: Encapsulates an object together with a timestamp, so that entries can be sorted by the time<br>
 * they were stamped.<br>
 * <br>
 */
public final class PoolEntry implements Comparable {

   public boolean valid; // Validity flag
   public long stamp; // Timestamp
   public Object value; // Object that we are encapsulating.

   /**
    * Older stamps sort first; any object that is not a PoolEntry compares as equal.
    */
   public final int compareTo( Object object ) {
      if ( object instanceof PoolEntry ) {
         PoolEntry other = (PoolEntry)object;
         return ( int )( this.stamp - other.stamp );
      }
      return 0;
   }
}
