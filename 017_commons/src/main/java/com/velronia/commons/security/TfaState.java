/*
 * Lists three states, each carrying a number; setValue maps a number back to a state.
 */
package com.velronia.commons.security;

public enum TfaState {
    
    tsDisabled(1), 
    tsEnabled(2),
    tsTemporarilyDisabled(3);

    private int numVal;
    
    private TfaState( int val) {
        if( val == 0)
            val = 1;
        this.numVal = val;
    }

    public int getNumVal() {
        return numVal;
    }
    
    /**
     * Both 2 and 3 give tsEnabled; any other value gives tsDisabled.
     */
    public static TfaState setValue( int val) {
        
        if( val == 2 || val == 3)
            return TfaState.tsEnabled;
        
        return TfaState.tsDisabled;
    }
};
