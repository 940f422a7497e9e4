/*
 * Holds one parsed IMAP FETCH item: its name, an optional bracketed section, the parameter strings
 * listed inside that section, and an optional partial range. CommandParser fills instances through
 * the setters while it scans a request, then reads them back through the getters to rebuild the
 * request text. getReturnedCommandName turns an item into the name used in the reply, mapping
 * BODY.PEEK forms to BODY.
 */
package com.velronia.commons.util.net.imap.server;

import java.util.ArrayList;
import java.util.List;

public class CommandOption {
    /**
     * @uml.property  name="option"
     */
    private String option;

    /**
     * @uml.property  name="section"
     */
    private String section;

    /**
     * Both partial fields stay -1 until the parser reads a <start.length> range, so -1 means no
     * range.
     */
    private int partialStartPos=-1;
    private int partialLength =-1;

    public CommandOption (){
        
    }
    /**
     * Only this constructor creates a parameter list; the no-argument one leaves it null until
     * setParameter is called.
     */
    public CommandOption (String option){
        this.option = option;
        parameter = new ArrayList<String>(2);
    }
    
    /**
     * Builds the reply name in three steps. BODY.PEEK becomes BODY, or BODY[] when the name
     * carries the empty brackets the parser folds into it. The section and its quoted parameters
     * then go inside brackets, and a partial range adds only its start. Example: option BODY,
     * section TEXT, start 0 and length 393 give BODY[TEXT]<0>.
     */
    public String getReturnedCommandName(){
        String answer;
        if( getOption().toLowerCase().startsWith("body.peek") ) {
            if( getOption().indexOf("[]")>0) {
                answer = "BODY[]";
            } else {
                answer = "BODY";
            }
        } else {
            answer = getOption();
        }
        
        if( getSection().trim().length()>0 ) {
            answer += "["+getSection();
            
            // The null check covers options made with the no-argument constructor that were never
            // given a list.
            if( parameter!=null&&parameter.size()>0 ) {
                answer +=" (";
                for( int i=0; i<parameter.size(); i++ ) {
                    answer += "\""+parameter.get(i).toString()+"\"";
                    
                    if( i<parameter.size()-1 ) {
                        answer += " ";
                    }
                }
                answer +=")";
            }
            answer +="]";
        }
        
        if( getPartialStartPos()>=0 && getPartialLength()>=0  ) {
            answer += "<" + getPartialStartPos()  + ">";
        }
        return answer;
    }
    
    /**
     * @return
     * @uml.property  name="option"
     */
    public String getOption() {
        return option==null?"":option;
    }
    /**
     * @return
     * @uml.property  name="parameter"
     * @uml.associationEnd  multiplicity="(0 -1)" elementType="java.lang.String"
     */
    public List<String> getParameter() {
        return parameter;
    }
    
    /**
     * True when the section starts with a digit, as in 1.MIME; an empty section gives false.
     */
    public boolean isSectionForMime(){
        String secValue = getSection();
        if( secValue.length()==0 ) {
            return false;
        }
        
        
        return Character.isDigit( secValue.charAt( 0 )  );
    }
    
    /**
     * @return
     * @uml.property  name="section"
     */
    public String getSection() {
        return section==null?"":section;
    }
    /**
     * @param option
     * @uml.property  name="option"
     */
    public void setOption(String option) {
        this.option = option;
    }
    /**
     * @param parameter
     * @uml.property  name="parameter"
     */
    public void setParameter(List<String> parameter) {
        this.parameter = parameter;
    }
    /**
     * @param section
     * @uml.property  name="section"
     */
    public void setSection(String section) {
        this.section = section;
    }
    
    /**
     * @uml.property  name="parameter"
     * @uml.associationEnd  multiplicity="(0 -1)" elementType="java.lang.String"
     */
    private List<String> parameter;
    /**
     * Rebuilds option[section (p1 p2)] from the raw fields, then applies replaceWhat as a regular
     * expression through String.replaceAll.
     */
    public String reverseEngineering( String replaceWhat, String replaceWith ){
        StringBuffer bf = new StringBuffer();
        bf.append(option);
        if( ! section.equals("") ) {
            bf.append("[");
            bf.append(section);
        }
        if( parameter==null || parameter.size()==0 ) {
            bf.append("]");
        } else {
            bf.append(" (");
            for( int i=0; i<parameter.size(); i++ ){
                bf.append(parameter.get(i).toString()+" ");
            }
            // The loop leaves a space after each parameter, so ')]' goes in before that last
            // space: parameters a and b end the text as '(a b)] '.
            bf.insert(bf.length()-1, ")]");
        }
        String data = bf.toString();
        data = data.replaceAll(replaceWhat, replaceWith);
        return data;
    }
    
    /**
     * Returns the raw option, which may be null; CommandParser reads it both in log lines and to
     * spot the ALL, FAST and FULL macros.
     */
    public String toString(){
        return option;
    }
    /**
     * @return Returns the partialStartPos.
     */
    public int getPartialStartPos() {
        return partialStartPos;
    }
    /**
     * @param partialStartPos The partialStartPos to set.
     */
    public void setPartialStartPos(int partialStartPos) {
        this.partialStartPos = partialStartPos;
    }
    /**
     * @return Returns the partialLength.
     */
    public int getPartialLength() {
        return partialLength;
    }
    /**
     * @param partialEndPos The partialEndPos to set.
     */
    public void setPartialLength(int partialEndPos) {
        this.partialLength = partialEndPos;
    }
}
