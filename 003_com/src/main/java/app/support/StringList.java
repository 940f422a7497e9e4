package app.support;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Data container holding a list of strings, provides enhanced
 * methods for manipulating the content. Internally uses Java collection classes
 */
public final class StringList implements Collection {

    private List<String> TARGET = new ArrayList<String>(20) ;

    
    /**
     * Constructs a StringList object using the specified string. Elements are
     * always separated by commas; the delimiter and trim arguments are not used.
     * 
     */
    public StringList(String strToDivide, char delimiter, boolean trim) {
    	if (strToDivide == null || strToDivide.length() == 0)
            return;
        
        StringBuffer txt = new StringBuffer(64);
        char ca[] = strToDivide.toCharArray();
        String strWord;
        int caLen = ca.length;

        // Iterate through the characters in the string, pick out the words and
        // add them to the list
        for (int ea = 0; ea < caLen; ea++) {
            if (ca[ea] == ',') { // This character indicates the end of the
                                    // string
                strWord = txt.toString();
                TARGET.add(strWord);
                txt.setLength(0);
            } else
                txt.append(ca[ea]);
        } // End for

        
        // The last word is not followed by a comma, so it is added explicitly
        strWord = txt.toString();
        TARGET.add(strWord);
    }

    /**
     * Constructs a StringList object using the specified string. Elements are
     * separated according to the specified delimiter.
     * 
     */
	public StringList(String strToDivide, String delimiter) {
        this(strToDivide, delimiter, (byte) 0);
    }

    /**
     * Constructs a StringList object using the specified string and the
     * specified delimiter. Each element in the string, separated by the
     * delimiter, is added to the list unchanged.
     *  
     */
    private StringList(String strToDivide, String delimiter, byte i) {
        int fromIndex = 0;
        int indexOf;
        int strLen;
        
        if (strToDivide == null)
            return;

        strLen = strToDivide.length();

        while (fromIndex < strLen) {
            indexOf = strToDivide.indexOf(delimiter, fromIndex);
            if (indexOf >= 0) {
                TARGET.add(strToDivide.substring(fromIndex, indexOf));
                fromIndex = indexOf + delimiter.length();
            } else {
                TARGET.add(strToDivide.substring(fromIndex));
                break;
            }
        }

    }

    /**
     * @see java.util.Collection#addAll(java.util.Collection)
     */
    @Override
    public boolean addAll(Collection collection) {
        return TARGET.addAll(collection);
    }

    /**
     * @see java.util.Collection#clear()
     */
    @Override
    public void clear() {
        TARGET.clear();
    }

    /**
     * @see java.util.Collection#contains(java.lang.Object)
     */
    @Override
    public boolean contains(Object oValue) {
        for (int ea = 0; ea < TARGET.size(); ea++) {
            if (TARGET.get(ea).equals(oValue)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @see java.util.Collection#containsAll(java.util.Collection)
     */
    @Override
    public boolean containsAll(Collection collection) {
        return TARGET.containsAll(collection);
    }

    /**
     * @return Returns the item at the specified index. An empty string is
     *         returned if no item exists at the specified location.
     */
    public String getItem(int index) {

        if (index >= TARGET.size())
            return "";
        try {
            if (TARGET.get(index) == null)
                return "";
            else
                return TARGET.get(index);
        } catch (IndexOutOfBoundsException exe) { // getItem() should only throw
                                                    // a
                                                    // IndexOutOfBoundException
            return "";
        }
    }

    /**
     * Returns the item that exists at the specified index. If no item exists,
     * the specified default token value is returned. Items in this list are not
     * trimmed in this method.
     */
    public String getItemOrDefault(int index, String defaultToken) {
        String token = getItem(index);
        if (token == null || token.length() == 0)
            return defaultToken;
        return token;
    }

    /**
     * Returns the number of elements in the item list.
     */
    public int getItemCount() {
        return TARGET.size();
    }

    /**
     * @see java.util.Collection#isEmpty()
     */
    @Override
    public boolean isEmpty() {
        if (TARGET == null || TARGET.size() == 0)
            return true;
        else
            return false;
    }

    /**
     * @see java.util.Collection#iterator()
     */
    @Override
    public Iterator<String> iterator() {
        return TARGET.iterator();
    }

    /**
     * @see java.util.Collection#remove(java.lang.Object)
     */
    @Override
    public boolean remove(Object oItemToRemove) {
        return TARGET.remove(oItemToRemove);
    }

    /**
     * @see java.util.Collection#removeAll(java.util.Collection)
     */
    @Override
    public boolean removeAll(Collection collection) {
        return TARGET.removeAll(collection);
    }

    /**
     * @see java.util.Collection#retainAll(java.util.Collection)
     */
    @Override
    public boolean retainAll(Collection collection) {
        return TARGET.retainAll(collection);
    }

    /**
     * @see java.util.Collection#size()
     */
    @Override
    public int size() {
        return getItemCount();
    }

    /**
     * @see java.util.Collection#toArray()
     */
    @Override
    public Object[] toArray() {
        return TARGET.toArray();
    }

    /**
     * @see java.util.Collection#toArray(java.lang.Object[])
     */
    @Override
    public Object[] toArray(Object[] arrayToPopulate) {
        return TARGET.toArray(arrayToPopulate);
    }

    /**
     * @see java.util.Collection#add(java.lang.Object)
     */
    @Override
    public boolean add(Object o) {
    	String s = (String)o ;
        return TARGET.add(s);
    }
}
