package com.velronia.commons.util.net;

import java.util.Comparator;

/**
 * Compares MX records.
 * 
 * This utility compares two strings that contain MX records. In an MX record 
 * the priority is the token that comes before the first occurrence of the 
 * space character. 
 * For example: <code>50 mx1.mail.example.</code> 
 * This utility retrieves the priority from the MX record and returns the 
 * difference between the two priorities.
 * 
 */
class MXComparator implements Comparator {

    /**
     * Compares MX records and sorts them based on priority.
     * This utility gets the priority from the MX and if the one on the left hand 
     * side is smaller it returns a negative number. If they are equal, it returns
     * zero. If the one on the right hand side is smaller, it returns a positive
     * value. 
     * 
     * If a priority cannot be retrieved from either one of the MX records, this 
     * utility returns 0.
     */
    @Override
    public int compare(Object obj1, Object obj2){
        // Any failure (a non-String argument, null, no space, a non-numeric priority) is caught
        // and the pair compares as equal.
        try{ 
            String mx1 = (String) obj1;
            String mx2 = (String) obj2;
            
            // Retrieve the priority, which precedes the first space
            // Example of an MX: 50 mx1.mail.example.
            int priority1 = Integer.parseInt(mx1.substring(0, mx1.indexOf(" ")));
            int priority2 = Integer.parseInt(mx2.substring(0, mx2.indexOf(" ")));
            
            // Only the sign of the result matters: "10 a." against "50 b." gives 10 - 50 = -40, so
            // the lower priority sorts first.
            return (priority1 - priority2);
        }catch(Exception ex){ }
        return 0;
    }
}
