/*
 * Pairs an int rank with an int tag; instances compare by rank alone, so sorting a list of them
 * puts lower ranks first.
 */
package com.velronia.commons.store;

public class RankedItem implements Comparable<RankedItem> { 

    private int rank;
    private int tag; 
    
    public void setTag( int num ) { 
        
        tag = num; 
    }
    
    /**
     * Returns -1, 1 or 0 from the sign of the rank difference, so equal ranks compare as 0
     * whatever their tags.
     */
    public int compareTo( RankedItem item ) { 
        
        if( this.rank - item.rank < 0 ) {
            return -1; 
        }
        
        if( this.rank - item.rank > 0 ) {
            return 1; 
        }

        return 0; 
    }

    public void setRank( int num ) { 
        
        rank = num; 
    }
        
    public int getRank() { 
        
        return rank; 
    }
    
    public int getTag() { 
        
        return tag; 
    }
}
