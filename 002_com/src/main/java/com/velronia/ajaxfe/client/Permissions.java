/*
 * Holds a name, a description and an int bit mask built from seven single-bit flags (1 through
 * 64), and answers whether given bits are set in that mask. An object gets its mask either as a
 * ready int or from two booleans, one for bit 1 and one for all six higher bits. No method changes
 * the mask after construction; only name and description have setters.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class Permissions implements Serializable {

    private int flags;  
    private String name;
    private String description;

    public static final int FLAG_ONE = 1;
    public static final int FLAG_TWO = 2;
    public static final int FLAG_FOUR = 4;
    public static final int FLAG_EIGHT = 8;
    public static final int FLAG_SIXTEEN = 16;
    public static final int FLAG_THIRTY_TWO = 32;
    public static final int FLAG_SIXTY_FOUR = 64;

    /**
     * True only when every bit in flagToCheck is set, not just some: with flags 5 (1|4), checking
     * 3 gives 5 & 3 = 1, which is not 3, so false; checking 0 is always true.
     */
    public boolean hasFlags(int flagToCheck) {

        if ( (flags & flagToCheck) == flagToCheck )
            return true;
        else
            return false;
    }

    public boolean isFlagSixtyFour() {
     if ( (flags & FLAG_SIXTY_FOUR) == FLAG_SIXTY_FOUR )
            return true;
        else
            return false;        
    }

    public Permissions() {
    }

    public boolean isFlagTwo() {
        if ( (flags & FLAG_TWO) == FLAG_TWO )
            return true;
        else
            return false;        
    }

    public String getName() {
        return name;
    }

    /**
     * The mask is stored as given, so bits above 64 are kept even though no isFlag method reads
     * them.
     */
    public Permissions(String name, String description, int flags) {
        this.name = name;
        this.description = description;
        this.flags = flags;
    }

    public boolean isFlagEight() {
        if ( (flags & FLAG_EIGHT) == FLAG_EIGHT )
            return true;
        else
            return false;
    }

    /**
     * The mask starts at 0; flagONE adds 1 and flagSixtyFourTo2 adds 2|4|8|16|32|64 = 126, so both
     * true gives 127, the same as getAllFlags.
     */
    public Permissions(String name, String description, boolean flagONE, boolean flagSixtyFourTo2) {
        this.name = name;
        this.description = description;

        if (flagONE)
            this.flags |= FLAG_ONE;
        if (flagSixtyFourTo2)
            this.flags |=  FLAG_TWO | FLAG_FOUR | FLAG_EIGHT | FLAG_SIXTEEN | FLAG_THIRTY_TWO | FLAG_SIXTY_FOUR;
    }

    public boolean isFlagSixteen() {
        if ( (flags & FLAG_SIXTEEN) == FLAG_SIXTEEN )
            return true;
        else
            return false;
    }


    public boolean isFlagOne() {
        if ( (flags & FLAG_ONE) == FLAG_ONE )
            return true;
        else
            return false;
    }
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns 127, the OR of all seven flag constants.
     */
    public static int getAllFlags(){
        return FLAG_ONE | FLAG_TWO | FLAG_FOUR | FLAG_EIGHT | FLAG_SIXTEEN | FLAG_THIRTY_TWO | FLAG_SIXTY_FOUR;
    }

    public boolean isFlagFour() {
        if ( (flags & FLAG_FOUR) == FLAG_FOUR )
            return true;
        else
            return false;
    }


    public String getDescription() {
        return description;
    }

    public boolean isFlagThirtyTwo() {
        if ( (flags & FLAG_THIRTY_TWO) == FLAG_THIRTY_TWO )
            return true;
        else
            return false;
    }

    public void setDescription(String description) {
        this.description = description;
    }

}
