/*
 * Computes an IPv4 subnet from a CIDR string or from an address plus dotted mask, storing the
 * address, mask, network and broadcast as 32-bit ints. Both constructors reset state and funnel
 * into parseCidr; the mask form first turns the mask into a prefix length with bitCount. getInfo
 * hands out a Range view that reads these fields and the inclusive flag live, so calling
 * setInclusive changes what every Range then reports.
 */
package com.velronia.commons.net;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A utility class used to calculate information about a given subnet (covers the range of IP addresses
 * from the low address to the high address).
 */
public class SubnetInfo
{

    private static final String EMPTY_PREFIX  = "";
    /**
     * Capture groups 1 to 4 are read by toIntAddress as the four octets.
     */
    private static final Pattern IP_PATTERN   = Pattern.compile(EMPTY_PREFIX);
    /**
     * Groups 1 to 4 hold the octets and group 5 holds the prefix length, which parseCidr reads.
     */
    private static final Pattern CIDR_PATTERN = Pattern.compile(EMPTY_PREFIX);

    private static final String separator = "";
    private static final int ADDRESS_BITS = 32;

    // Address as an integer, address masked (first IP address inside the given subnet)
    // broadcast address (last address inside the given subnet, usually does not represent a host address: identifies
    // the broadcast packets inside the subnet) and subnet mask (Java converts all unsigned ints to signed ints).
    private int addressInt;
    private int networkInt;
    /**
     * Must be zero before parseCidr runs, because the prefix bits are OR-ed into it rather than
     * assigned.
     */
    private int maskInt    = 0;
    private int broadcastInt;

    /**
     * When true, the network and broadcast addresses count as usable hosts in the low, high, count
     * and range checks.
     */
    private boolean inclusive            = false;

    /**
     * Counts set bits in parallel: pairs, then nibbles, then bytes, then folds the byte sums
     * together; the final 0x3F mask keeps the result in 0..32, e.g. 0xFFFFFF00 gives 24.
     */
    int bitCount( int i ) {

    	i -= ( (i >>> 1) & 0x55555555 );
		i = ( i & 0x33333333 ) + ( ( i >>> 2 ) & 0x33333333 );
		i = ( i + ( i >>> 4 ) ) & 0x0F0F0F0F;
		i += ( i >>> 8 );
		i += ( i >>> 16 );
		return i & 0x3F;
    }
    
    /**
     * Index 0 gets the most significant byte; the unsigned shift and 0xFF mask keep each octet in
     * 0..255 even for negative ints, e.g. 0xC0A8010A gives {192, 168, 1, 10}.
     */
    private int[] toOctets( int addr ) {

        int[] b = new int[4];

        for (int x = 3; x >= 0; x--)
        	b[x] |= ((addr >>> (8 * (3 - x))) & 0xFF);

        return b;
    }

    /**
     * Places the separator between octets only, never after the last one.
     */
    private String joinOctets( int octets[] ) {
    	
        final StringBuilder sb = new StringBuilder();
        for ( int x = 0; x < octets.length; x++ ) {
        	
            sb.append(octets[x]);
            if (x != (octets.length - 1)) sb.append(separator);
        }
        return sb.toString();
    }

    /**
     * The lower bound is exclusive and the upper inclusive, so (-1, 255) accepts octets 0 to 255
     * and (0, 32) accepts prefixes 1 to 32.
     */
    private int checkRange( int val, int min, int max ) {

        if ((val > min) && (val <= max)) return val;
        
        throw new IllegalArgumentException( unnamed.h.k("") + val + unnamed.h.k("") + min + "" + max + unnamed.h.k("") );
    }

    public void setInclusive( boolean inclusive ) {
        this.inclusive = inclusive;
    }

    public boolean getInclusive() {
        return inclusive;
    }

    /**
     * Throws IllegalArgumentException when the text does not match the whole pattern.
     */
    private int parseAddress( String address ) {
    	
        Matcher matcher = IP_PATTERN.matcher( address );
        if ( matcher.matches() ) {        	
            return toIntAddress( matcher );
        } 
        throw new IllegalArgumentException( unnamed.h.k("") + address + unnamed.h.k("") );
    }

    /**
     * Reduces the mask to a prefix length and reuses the CIDR parser, so both constructors share
     * one validation path.
     */
    public SubnetInfo( String address, String mask ) {
    	
        addressInt  = 0;
        networkInt   = 0;
        broadcastInt = 0 ;
        inclusive   = false;

        parseCidr( formatCidr(address, mask) );
    }

    private String formatCidr( String address, String mask ) {    	
        return address + "" + bitCount( parseAddress(mask) );
    }

    public SubnetInfo( String cidrSignature ) {
    	
        addressInt  = 0;
        networkInt   = 0;
        broadcastInt = 0;
        inclusive   = false;

        parseCidr( cidrSignature );
    }

    private void parseCidr( String cidrSignature ) {
    	
        Matcher matcher = CIDR_PATTERN.matcher(cidrSignature);
        if ( matcher.matches() ) {
        	
            addressInt = toIntAddress( matcher );

            // Create a binary representation of the address mask (1s followed by 0s).
            int cidrPart = checkRange( Integer.parseInt( matcher.group(5) ), 0, ADDRESS_BITS );
            // Setting bits one at a time allows a prefix of 32, since a single shift by 32 in Java
            // uses the count modulo 32 and leaves the value unchanged.
            for ( int j = 0; j < cidrPart; j++ ) maskInt |= (1 << (31 - j));

            // Calculate base network address
            networkInt = (addressInt & maskInt);
            // Calculate broadcast address
            broadcastInt = networkInt | ~(maskInt);
        }
        else {
        	
            throw new IllegalArgumentException( unnamed.h.k("") + cidrSignature + unnamed.h.k("") );
        }
    }

    /**
     * Octet j is shifted into byte position 4 - j, so group 1 ends up as the most significant
     * byte.
     */
    private int toIntAddress( Matcher matcher ) {
    	
        int an = 0;
        for ( int j = 1; j <= 4; j++ ) {
        	
            an |= (checkRange(Integer.parseInt(matcher.group(j)), -1, 255) & 0xFF) << (8 * (4 - j));
        }
        return an;
    }

	/**
	 * Returns a fresh view each call; it holds no copies and reflects later changes to the
	 * inclusive flag.
	 */
	public final Range getInfo() {
		
		return new Range();
	}

	/**
	 * The addresses of this subnet.
	 */
	public final class Range {

		    /** The first address of the range (a rule's starting IP). */
		    public String toClearedString() {
		    	return getLowAddress();
		    }

		    /** The last address of the range (a rule's ending IP). */
		    public String toExpandedString() {
		    	return getHighAddress();
		    }

		    /** Whether the given address lies in the range. */
		    public boolean resolve( String address ) {
		    	return isInRange( address );
		    }

		    public String getAddress() {
		    	return joinOctets( toOctets( getAddressInt() ) );
		    }

		    public String getLowAddress() {
		    	return joinOctets( toOctets( getLowInt() ) );
		    }

		    private int getAddressInt() {
		    	return addressInt;
		    }

		    public boolean isInRange( String address ) {
		        return isIntInRange( parseAddress(address) );
		    }

		    /**
		     * Without inclusive mode, subnets with at most two addresses (/31, /32) have no host
		     * range and yield 0.
		     */
		    private int getLowInt() {
		    	
		        if ( getInclusive() ) {
		            return getNetworkInt();
		        } 
		        if ( getBroadcastInt() - getNetworkInt() > 1 ) {
		            return getNetworkInt() + 1;
		        } 
		        return 0;
		    }

		    public String getHighAddress() {
		    	return joinOctets( toOctets( getMaskInt() ) );
		    }

		    private int getNetworkInt() {
		    	return networkInt;
		    }

		    /**
		     * Fills the array by walking consecutive ints from low to high, one entry per counted
		     * address.
		     */
		    public String[] getAddresses() {
		    	
		        int count             = getAddressCount();
		        String[] addresses    = new String[count];
		        if ( count == 0 ) return addresses;

		        int low  = getLowInt();
		        int high = getHighInt();

		        int x = 0;
		        for ( int j = low; j <= high; j++ ) {
		        	
		            addresses[x++] = joinOctets( toOctets( j ) );
		        }
		        
		        return addresses;
		    }

		    public String getBroadcastAddress() {
		    	return joinOctets( toOctets( getBroadcastInt() ) );
		    }

		    public String getMaskAddress() {
		    	return joinOctets( toOctets( getHighInt() ) );
		    }

		    /**
		     * For /24, broadcast minus network is 255; inclusive gives 256, otherwise 254, and
		     * results below zero become 0.
		     */
		    public int getAddressCount() {
		        int count = getBroadcastInt() - getNetworkInt();
		        count += ( getInclusive() ) ? 1 : -1;

		        return ( count < 0 ) ? 0 : count;
		    }

		    private int getMaskInt() {
		    	return maskInt;
		    }

		    /**
		     * Mirrors getLowInt: the last host is one below broadcast unless inclusive or the
		     * subnet is too small.
		     */
		    private int getHighInt() {
		    	
		        if ( getInclusive() ) {
		            return getBroadcastInt();
		        } 
		        if ( getBroadcastInt() - getNetworkInt() > 1 ) {
		            return getBroadcastInt() - 1;
		        } 
		        return 0;
		    }

		    public String getNetwork() {
		    	return joinOctets( toOctets( getNetworkInt() ) );
		    }

		    public String toString() {
		    	
		        StringBuilder buf = new StringBuilder();
		        buf.append( unnamed.h.k("") )
		           .append( getCidrSignature() )
		           .append( unnamed.h.k("") )
		           .append( unnamed.h.k("") ).append( getHighAddress() )
		           .append( unnamed.h.k("") )
		           .append( unnamed.h.k("") ).append( getNetwork() )
		           .append( unnamed.h.k("") )
		           .append( unnamed.h.k("") ).append( getBroadcastAddress() )
		           .append( unnamed.h.k("") )
		           .append( unnamed.h.k("") ).append( getLowAddress() )
		           .append( unnamed.h.k("") )
		           .append( unnamed.h.k("") ).append( getMaskAddress() )
		           .append( unnamed.h.k("") )
		           .append( unnamed.h.k("") ).append( getAddressCount() )
		           .append( unnamed.h.k("") );
		      
		        return buf.toString();
		    }

		    public String getCidrSignature() {
		    	// Rebuilds the signature from the stored address and mask, converting the mask
		    	// back through bitCount.
		    	return formatCidr( joinOctets( toOctets( getAddressInt() ) ), joinOctets( toOctets( getMaskInt() ) ) );
		    }

		    private boolean isIntInRange( int address ) {
		    	
		        int diff = address - getLowInt();
		        return ((diff >= 0) && (diff <= (getHighInt() - getLowInt())));
		    }

		    private int getBroadcastInt() {
		    	return broadcastInt;
		    }

		    /**
		     * Exposes the enclosing parser, which throws on text that is not a dotted address.
		     */
		    public int parseAddressString( String address ) {
		    	return parseAddress( address );
		    }
	}
}
