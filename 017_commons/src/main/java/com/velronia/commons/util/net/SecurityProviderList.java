/*
 * Prints every security provider installed in the JVM, in preference order, as its name and
 * implementing class, followed by a separator and the total count. If none are installed it prints
 * a single notice instead.
 */
package com.velronia.commons.util.net;

import java.security.Provider;
import java.security.Security;

public class SecurityProviderList {

    public static void main(String[] args) {
        Provider[] candidates = Security.getProviders();
        
        if( candidates == null || candidates.length == 0) {
            System.out.println( "No providers are available.");
            return;
        }
        
        for( int i = 0; i < candidates.length; i++) {
            // String.valueOf turns a null provider name into the text null instead of throwing.
            System.out.println( new StringBuilder(String.valueOf(candidates[i].getName())).append(" - ").append( candidates[i].getClass().getName()).toString());
        }

        System.out.println( "-----------------------------------");
        System.out.println( new StringBuilder("Total providers: ").append( candidates.length).toString());
        
    }

}
