package com.velronia.xeams.util;

import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.TGlob;

import java.util.HashSet;
import java.util.Set;

public class SlotSchedule {

	public static final int slotCount = TGlob.strToInt( System.getProperty("", unnamed.h.k("")), 5);
	
	/**
	 * Slot offset values, one per slot. 
	 */
	public int [] slots = new int[slotCount];
	
	/**
	 * Default constructor
	 */
	public SlotSchedule() {
		reset();
	}

	/**
	 * @return	Returns a set of distinct values for the given schedule
	 */
	public Set<String> distinctValues () {
		
		Set<String> set = new HashSet<String>();
		for (int i=0; i<slotCount; i++) {
			set.add ( "" + slots[i]);
		}
		
		return set;
	}
		
	/**
	 * @return		Return the slots as a delimited string
	 */
	public String asString() {
		return joinValues ( slots );
	}
	
	/**
	 * @param value		Parse the slot offset values from the given delimited string. 
	 * A null or blank string is replaced by the default string. A value that cannot 
	 * be parsed becomes -1. 
	 */
	public void parseValues(String value) {
		
		if ( value == null || value.trim().length() == 0) {
			value = unnamed.h.k("");
		}
		
		TokenHolder list = new TokenHolder(value, "");
		
		for (int i=0; i<slotCount; i++) {
			int val = -1;
			try {
				val = Integer.parseInt( list.getToken(i, unnamed.h.k("")) );
			} catch (NumberFormatException e) {
				/* Not a number */
			}
			slots[i] = val;
		}
	}
	
	/**
	 * @return	Returns the total number of slots allowed
	 */
	public static int getSlotCount() {
		return slotCount;
	}
		
	/**
	 * @param slot		Sets the slot offset (in minutes) for the given numbered slot. If the 
	 * given number is not less than {@link #getSlotCount()}, then this method simply returns 
	 * without doing anything
	 * 
	 * @param slotOffset	Slot offset in minutes. 
	 */
	public void setValue(int slot, int slotOffset) {
		
		if (slot >= slotCount) {
			return;
		}
		
		this.slots[slot] = slotOffset;
	}
	
	/**
	 * 
	 * @param name				Parameter name for the controls
	 * 
	 * @param highlightTemplate	If true, then defaults are highlighted. Otherwise, this 
	 * argument has no effect
	 * 
	 * @return	Returns the controls for all slots. 
	 */
	public String toHtmlOptions ( String name, boolean highlightTemplate ) {
		
		StringBuffer buffer = new StringBuffer();
		
		for (int ii=0; ii<slotCount; ii++) {
			String fontColor = "";
			if ( highlightTemplate && isDefaultSlot(ii) ) {
				fontColor = unnamed.h.k("");
			}
			
			buffer.append( unnamed.h.k("") ).append(fontColor ).append( unnamed.h.k(""));
			buffer.append(name).append(ii).append( unnamed.h.k("") );			
			buffer.append( optionsForSlot ( ii ) );			
			buffer.append( unnamed.h.k("") );			
		}
		
		return buffer.toString();
	}

	/**
	 * @param slot		Returns true if this item represents default slot allocation.
	 * If the configured system property matches the disabling value, this method returns 
	 * false. Otherwise it returns true only if the given slot offset value is zero (0). 
	 * 
	 * If the slot number is not with range, then this method returns false; 
	 * 
	 * @return	True if the slot should be highlighted as a default
	 */
	private boolean isDefaultSlot( int slot) {

		if (slot >= slotCount) {
			return false;
		}

		if (System.getProperty("", unnamed.h.k("")).equalsIgnoreCase("")) {
			return false;
		}
		
		if (slots[slot] == 0) {
			return true;
		} else {
			return false;
		}
		
	}
	
	/**
	 * Resets every slot to -1 (not set). 
	 */
	public void reset() {
		for (int i=0; i<slotCount; i++ ) slots[i] = -1;
	}
	
	/**
	 * @return Returns one entry per slot, joined into a single string
	 */
	public String joinSlots() {
		
		StringBuffer buffer = new StringBuffer();
		
		for (int i=0; i<slotCount; i++) {
			if (i==0) {
				buffer.append("");
			} else {
				buffer.append(unnamed.h.k(""));
			}
		}
		
		return buffer.toString();
	}

	/**
	 * @param selectedValue	The offset value to mark as selected
	 * 
	 * @return	Returns the options for a slot offset control
	 */
	public static String buildOffsetOptions(int selectedValue) {
			
		StringBuffer buffer = new StringBuffer();
		
		buffer.append( unnamed.h.k("") ).append( -1 ).append( "" );
		buffer.append( selectedValue == -1 ? unnamed.h.k("") : "" ).append( unnamed.h.k("") );
		buffer.append( unnamed.h.k("") ).append( unnamed.h.k("") );
		
		buffer.append( unnamed.h.k("") ).append( 0 ).append( "" );
		buffer.append( selectedValue == 0 ? unnamed.h.k("") : "" ).append( unnamed.h.k("") );
		buffer.append( unnamed.h.k("") ).append( unnamed.h.k("") );
		
		buffer.append( unnamed.h.k("") ).append( 30 ).append( "" );
		buffer.append( selectedValue == 30 ? unnamed.h.k("") : "" ).append( unnamed.h.k("") );
		buffer.append( unnamed.h.k("") ).append( unnamed.h.k("") );
		
		buffer.append( unnamed.h.k("") ).append( 60 ).append( "" );
		buffer.append( selectedValue == 60 ? unnamed.h.k("") : "" ).append( unnamed.h.k("") );
		buffer.append( unnamed.h.k("") ).append( unnamed.h.k("") );
		
		buffer.append( unnamed.h.k("") ).append( 90 ).append( "" );
		buffer.append( selectedValue == 90 ? unnamed.h.k("") : "" ).append( unnamed.h.k("") );
		buffer.append( unnamed.h.k("") ).append( unnamed.h.k("") );
		
		buffer.append( unnamed.h.k("") ).append( 120 ).append( "" );
		buffer.append( selectedValue == 120 ? unnamed.h.k("") : "" ).append( unnamed.h.k("") );
		buffer.append( unnamed.h.k("") ).append( unnamed.h.k("") );
		
		buffer.append( unnamed.h.k("") ).append( 150 ).append( "" );
		buffer.append( selectedValue == 150 ? unnamed.h.k("") : "" ).append( unnamed.h.k("") );
		buffer.append( unnamed.h.k("") ).append( unnamed.h.k("") );
		
		buffer.append( unnamed.h.k("") ).append( 180 ).append( "" );
		buffer.append( selectedValue == 180 ? unnamed.h.k("") : "" ).append( unnamed.h.k("") );
		buffer.append( unnamed.h.k("") ).append( unnamed.h.k("") );
		
		buffer.append( unnamed.h.k("") ).append( 210 ).append( "" );
		buffer.append( selectedValue == 210 ? unnamed.h.k("") : "" ).append( unnamed.h.k("") );
		buffer.append( unnamed.h.k("") ).append( unnamed.h.k("") );
		
		buffer.append( unnamed.h.k("") ).append( 240 ).append( "" );
		buffer.append( selectedValue == 240 ? unnamed.h.k("") : "" ).append( unnamed.h.k("") );
		buffer.append( unnamed.h.k("") ).append( unnamed.h.k("") );
		
		buffer.append( unnamed.h.k("") ).append( 270 ).append( "" );
		buffer.append( selectedValue == 270 ? unnamed.h.k("") : "" ).append( unnamed.h.k("") );
		buffer.append( unnamed.h.k("") ).append( unnamed.h.k("") );
		
		buffer.append( unnamed.h.k("") ).append( 300 ).append( "" );
		buffer.append( selectedValue == 300 ? unnamed.h.k("") : "" ).append( unnamed.h.k("") );
		buffer.append( unnamed.h.k("") ).append( unnamed.h.k("") );
		
		buffer.append( unnamed.h.k("") ).append( 330 ).append( "" );
		buffer.append( selectedValue == 330 ? unnamed.h.k("") : "" ).append( unnamed.h.k("") );
		buffer.append( unnamed.h.k("") ).append( unnamed.h.k("") );
		
		buffer.append( unnamed.h.k("") ).append( 360 ).append( "" );
		buffer.append( selectedValue == 360 ? unnamed.h.k("") : "" ).append( unnamed.h.k("") );
		buffer.append( unnamed.h.k("") ).append( unnamed.h.k("") );
		
		buffer.append( unnamed.h.k("") ).append( 390 ).append( "" );
		buffer.append( selectedValue == 390 ? unnamed.h.k("") : "" ).append( unnamed.h.k("") );
		buffer.append( unnamed.h.k("") ).append( unnamed.h.k("") );
		
		buffer.append( unnamed.h.k("") ).append( 420 ).append( "" );
		buffer.append( selectedValue == 420 ? unnamed.h.k("") : "" ).append( unnamed.h.k("") );
		buffer.append( unnamed.h.k("") ).append( unnamed.h.k("") );
		
		buffer.append( unnamed.h.k("") ).append( 450 ).append( "" );
		buffer.append( selectedValue == 450 ? unnamed.h.k("") : "" ).append( unnamed.h.k("") );
		buffer.append( unnamed.h.k("") ).append( unnamed.h.k("") );
		
		buffer.append( unnamed.h.k("") ).append( 480 ).append( "" );
		buffer.append( selectedValue == 480 ? unnamed.h.k("") : "" ).append( unnamed.h.k("") );
		buffer.append( unnamed.h.k("") ).append( unnamed.h.k("") );
		
		buffer.append( unnamed.h.k("") ).append( 510 ).append( "" );
		buffer.append( selectedValue == 510 ? unnamed.h.k("") : "" ).append( unnamed.h.k("") );
		buffer.append( unnamed.h.k("") ).append( unnamed.h.k("") );
		
		buffer.append( unnamed.h.k("") ).append( 540 ).append( "" );
		buffer.append( selectedValue == 540 ? unnamed.h.k("") : "" ).append( unnamed.h.k("") );
		buffer.append( unnamed.h.k("") ).append( unnamed.h.k("") );
		
		buffer.append( unnamed.h.k("") ).append( 570 ).append( "" );
		buffer.append( selectedValue == 570 ? unnamed.h.k("") : "" ).append( unnamed.h.k("") );
		buffer.append( unnamed.h.k("") ).append( unnamed.h.k("") );
		
		buffer.append( unnamed.h.k("") ).append( 600 ).append( "" );
		buffer.append( selectedValue == 600 ? unnamed.h.k("") : "" ).append( unnamed.h.k("") );
		buffer.append( unnamed.h.k("") ).append( unnamed.h.k("") );
		
		buffer.append( unnamed.h.k("") ).append( 630 ).append( "" );
		buffer.append( selectedValue == 630 ? unnamed.h.k("") : "" ).append( unnamed.h.k("") );
		buffer.append( unnamed.h.k("") ).append( unnamed.h.k("") );
		
		buffer.append( unnamed.h.k("") ).append( 660 ).append( "" );
		buffer.append( selectedValue == 660 ? unnamed.h.k("") : "" ).append( unnamed.h.k("") );
		buffer.append( unnamed.h.k("") ).append( unnamed.h.k("") );
		
		buffer.append( unnamed.h.k("") ).append( 690 ).append( "" );
		buffer.append( selectedValue == 690 ? unnamed.h.k("") : "" ).append( unnamed.h.k("") );
		buffer.append( unnamed.h.k("") ).append( unnamed.h.k("") );
		
		buffer.append( unnamed.h.k("") ).append( 720 ).append( "" );
		buffer.append( selectedValue == 720 ? unnamed.h.k("") : "" ).append( unnamed.h.k("") );
		buffer.append( unnamed.h.k("") ).append( unnamed.h.k("") );
		
		buffer.append( unnamed.h.k("") ).append( 750 ).append( "" );
		buffer.append( selectedValue == 750 ? unnamed.h.k("") : "" ).append( unnamed.h.k("") );
		buffer.append( unnamed.h.k("") ).append( unnamed.h.k("") );
		
		buffer.append( unnamed.h.k("") ).append( 780 ).append( "" );
		buffer.append( selectedValue == 780 ? unnamed.h.k("") : "" ).append( unnamed.h.k("") );
		buffer.append( unnamed.h.k("") ).append( unnamed.h.k("") );
		
		buffer.append( unnamed.h.k("") ).append( 810 ).append( "" );
		buffer.append( selectedValue == 810 ? unnamed.h.k("") : "" ).append( unnamed.h.k("") );
		buffer.append( unnamed.h.k("") ).append( unnamed.h.k("") );
		
		buffer.append( unnamed.h.k("") ).append( 840 ).append( "" );
		buffer.append( selectedValue == 840 ? unnamed.h.k("") : "" ).append( unnamed.h.k("") );
		buffer.append( unnamed.h.k("") ).append( unnamed.h.k("") );
		
		buffer.append( unnamed.h.k("") ).append( 870 ).append( "" );
		buffer.append( selectedValue == 870 ? unnamed.h.k("") : "" ).append( unnamed.h.k("") );
		buffer.append( unnamed.h.k("") ).append( unnamed.h.k("") );
		
		buffer.append( unnamed.h.k("") ).append( 900 ).append( "" );
		buffer.append( selectedValue == 900 ? unnamed.h.k("") : "" ).append( unnamed.h.k("") );
		buffer.append( unnamed.h.k("") ).append( unnamed.h.k("") );
		
		buffer.append( unnamed.h.k("") ).append( 930 ).append( "" );
		buffer.append( selectedValue == 930 ? unnamed.h.k("") : "" ).append( unnamed.h.k("") );
		buffer.append( unnamed.h.k("") ).append( unnamed.h.k("") );
		
		buffer.append( unnamed.h.k("") ).append( 960 ).append( "" );
		buffer.append( selectedValue == 960 ? unnamed.h.k("") : "" ).append( unnamed.h.k("") );
		buffer.append( unnamed.h.k("") ).append( unnamed.h.k("") );
		
		buffer.append( unnamed.h.k("") ).append( 990 ).append( "" );
		buffer.append( selectedValue == 990 ? unnamed.h.k("") : "" ).append( unnamed.h.k("") );
		buffer.append( unnamed.h.k("") ).append( unnamed.h.k("") );
		
		buffer.append( unnamed.h.k("") ).append( 1020 ).append( "" );
		buffer.append( selectedValue == 1020 ? unnamed.h.k("") : "" ).append( unnamed.h.k("") );
		buffer.append( unnamed.h.k("") ).append( unnamed.h.k("") );
		
		buffer.append( unnamed.h.k("") ).append( 1050 ).append( "" );
		buffer.append( selectedValue == 1050 ? unnamed.h.k("") : "" ).append( unnamed.h.k("") );
		buffer.append( unnamed.h.k("") ).append( unnamed.h.k("") );
		
		buffer.append( unnamed.h.k("") ).append( 1080 ).append( "" );
		buffer.append( selectedValue == 1080 ? unnamed.h.k("") : "" ).append( unnamed.h.k("") );
		buffer.append( unnamed.h.k("") ).append( unnamed.h.k("") );
		
		buffer.append( unnamed.h.k("") ).append( 1110 ).append( "" );
		buffer.append( selectedValue == 1110 ? unnamed.h.k("") : "" ).append( unnamed.h.k("") );
		buffer.append( unnamed.h.k("") ).append( unnamed.h.k("") );
		
		buffer.append( unnamed.h.k("") ).append( 1140 ).append( "" );
		buffer.append( selectedValue == 1140 ? unnamed.h.k("") : "" ).append( unnamed.h.k("") );
		buffer.append( unnamed.h.k("") ).append( unnamed.h.k("") );
		
		buffer.append( unnamed.h.k("") ).append( 1170 ).append( "" );
		buffer.append( selectedValue == 1170 ? unnamed.h.k("") : "" ).append( unnamed.h.k("") );
		buffer.append( unnamed.h.k("") ).append( unnamed.h.k("") );
		
		buffer.append( unnamed.h.k("") ).append( 1200 ).append( "" );
		buffer.append( selectedValue == 1200 ? unnamed.h.k("") : "" ).append( unnamed.h.k("") );
		buffer.append( unnamed.h.k("") ).append( unnamed.h.k("") );
		
		buffer.append( unnamed.h.k("") ).append( 1230 ).append( "" );
		buffer.append( selectedValue == 1230 ? unnamed.h.k("") : "" ).append( unnamed.h.k("") );
		buffer.append( unnamed.h.k("") ).append( unnamed.h.k("") );
		
		buffer.append( unnamed.h.k("") ).append( 1260 ).append( "" );
		buffer.append( selectedValue == 1260 ? unnamed.h.k("") : "" ).append( unnamed.h.k("") );
		buffer.append( unnamed.h.k("") ).append( unnamed.h.k("") );
		
		buffer.append( unnamed.h.k("") ).append( 1290 ).append( "" );
		buffer.append( selectedValue == 1290 ? unnamed.h.k("") : "" ).append( unnamed.h.k("") );
		buffer.append( unnamed.h.k("") ).append( unnamed.h.k("") );
		
		buffer.append( unnamed.h.k("") ).append( 1320 ).append( "" );
		buffer.append( selectedValue == 1320 ? unnamed.h.k("") : "" ).append( unnamed.h.k("") );
		buffer.append( unnamed.h.k("") ).append( unnamed.h.k("") );
		
		buffer.append( unnamed.h.k("") ).append( 1350 ).append( "" );
		buffer.append( selectedValue == 1350 ? unnamed.h.k("") : "" ).append( unnamed.h.k("") );
		buffer.append( unnamed.h.k("") ).append( unnamed.h.k("") );
		
		buffer.append( unnamed.h.k("") ).append( 1380 ).append( "" );
		buffer.append( selectedValue == 1380 ? unnamed.h.k("") : "" ).append( unnamed.h.k("") );
		buffer.append( unnamed.h.k("") ).append( unnamed.h.k("") );
		
		buffer.append( unnamed.h.k("") ).append( 1410 ).append( "" );
		buffer.append( selectedValue == 1410 ? unnamed.h.k("") : "" ).append( unnamed.h.k("") );
		buffer.append( unnamed.h.k("") ).append( unnamed.h.k("") );
		
		return buffer.toString();
		
	}

	/**
	 * @return	Return the count of set slots
	 */
	public int countSetSlots() {
		
		int cnt = 0;
		for (int i=0; i<slotCount; i++) {
			if ( slots[i] >= 0) {
				cnt++;
			}
		}
		
		return cnt;
	}

	/**
	 * @param slot			Slot number. If the slot number is not less than 
	 * {@link #slotCount}, this method returns a blank
	 * 
	 * @return	Set of option controls for the slot
	 */
	public String optionsForSlot(int slot) {
	
		if (slot >= slotCount) {
			return "";
		}
		
		StringBuffer buffer = new StringBuffer();
				
		buffer.append( buildOffsetOptions( slots[slot] ) );
		return buffer.toString();
		
	}
	
	/**
	 * @param values 	Array slot offset values
	 * 
	 * @return	Returns a delimited list of slot offset values
	 */
	public static String joinValues ( int [] values ) {
		
		StringBuffer buffer = new StringBuffer();
		
		for (int i=0; i<slotCount; i++) {
			
			if (i==0) {
				buffer.append(values[i]);
			} else {
				buffer.append( "" ).append( values[i] );
			}
			
		}
		
		return buffer.toString();
	
	}

	/**
	 * @param slot		The slot number for which, a value needs to be retrieved
	 * 
	 * @return			Returns the stored slot offset for the given slot. The return
	 * value may be -1, if the slot is "disabled". If the slot is not with valid range, 
	 * then -2 is returned
	 */
	public int getValue(int slot) {

		if (slot >= slotCount) {
			return -2;
		}
		
		return slots[slot];
	}
	
	/**
	 * @return		True if no slot holds an offset of zero (0)
	 */
	public boolean allSlotsSet() {
		
		for (int element : slots) {
			if (element == 0) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * @param value		Method to determine if the given value is stored in any 
	 * of the slots
	 */
	public boolean containsValue(int value) {
		
		for (int element : slots) {
			if ( element == value) {
				return true;
			}
		}
		
		return false;
	}
	
}
