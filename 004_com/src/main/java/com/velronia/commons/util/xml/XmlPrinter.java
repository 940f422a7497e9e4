/*
 * Writes a DOM tree as XML text to a PrintWriter, with writeNode recursing from any node down
 * through its children and flushing after each one. The escapeText flag chosen at construction
 * selects between two outputs: when false, entity references, CDATA sections and comments keep
 * their markup and a document node gets a leading declaration line naming the encoding; when true,
 * their content is written as escaped text, entity references are expanded into their children,
 * and line breaks become character references. The static encoding set by setEncoding is read both
 * by the one-argument constructor, to pick the writer's charset, and by writeNode for the
 * declaration. Element attributes are written in name order through sortedAttributes.
 */
package com.velronia.commons.util.xml;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class XmlPrinter {

    protected boolean escapeText;
    protected PrintWriter writer;

    /**
     * Shared by every printer; a call to setEncoding affects printers built afterwards and
     * declarations written afterwards.
     */
    private static String encoding = "";


    /**
     * Read only by printEntityTable.
     */
    private static String[] entityNames = {
                                           "","","","", StringDecoder.decode(""),
                                                           StringDecoder.decode(""),
                                                           StringDecoder.decode(""),
                                                           StringDecoder.decode(""),
                                                           StringDecoder.decode(""),
                                                           StringDecoder.decode(""),
                                                           StringDecoder.decode(""),
                                                           StringDecoder.decode(""),
                                                           StringDecoder.decode(""),
                                                           StringDecoder.decode(""),
                                                           StringDecoder.decode(""),
                                                           StringDecoder.decode(""),
                                                           StringDecoder.decode(""),
                                                           StringDecoder.decode(""),
                                                           StringDecoder.decode(""),
                                                           StringDecoder.decode(""),
                                                           StringDecoder.decode(""),
                                                           StringDecoder.decode(""),
                                                           StringDecoder.decode(""),
                                                           StringDecoder.decode(""),
                                                           StringDecoder.decode(""),
                                                           StringDecoder.decode(""),
                                                           StringDecoder.decode(""),
                                                           StringDecoder.decode(""),
                                                           StringDecoder.decode(""),
                                                           StringDecoder.decode(""),
                                                           StringDecoder.decode(""),
                                                           StringDecoder.decode(""),
                                                           StringDecoder.decode(""),
                                                           StringDecoder.decode(""),
                                                           StringDecoder.decode(""),
                                                           StringDecoder.decode(""),
                                                           StringDecoder.decode(""),
                                                           StringDecoder.decode(""),
                                                           ""};



    /**
     * Opens a writer on standard output in the current shared encoding; throws
     * UnsupportedEncodingException when the Java runtime does not recognise that charset name.
     */
    public XmlPrinter(boolean escapeText) throws UnsupportedEncodingException {
        this(getEncoding(), escapeText);
    
    }


    /**
     * The argument must be non-null because equalsIgnoreCase is called on it. Two names are
     * handled directly; any other is mapped through StringLookup.lookupPrimary, and a null result
     * is replaced with a fallback, so this method never leaves encoding null.
     */
    public static synchronized void setEncoding(String _encoding) {
        if (_encoding.equalsIgnoreCase(StringDecoder.decode(""))) {
            encoding = "";
        } else {        
            if (_encoding.equalsIgnoreCase("")) {
                encoding = "";
                
            } else {

                encoding = StringLookup.lookupPrimary(_encoding);
                if (encoding == null) {
                    encoding = "";
                }
            }
            
        }
    }

    /**
     * Writes to the caller's writer in markup mode, with escapeText false.
     */
    public XmlPrinter(PrintWriter writer) {
        this.writer=writer;
        escapeText = false;
    }

    public static String getEncoding() {
        if (encoding == null) {
            return "";
        }
        return encoding;
    }
    

    /**
     * jenc is passed to OutputStreamWriter as a Java charset name, and output goes to standard
     * output.
     */
    public XmlPrinter(String jenc, boolean escapeText) throws UnsupportedEncodingException {
        this.writer = new PrintWriter(new OutputStreamWriter(System.out,jenc));
        this.escapeText = escapeText;
    }


    /**
     * Prints to standard error with a line break after index 0 and after each multiple of 7, so
     * the first row holds one name and each later row holds seven.
     */
    public static void printEntityTable() {
        System.err.println( StringDecoder.decode(""));
        System.err.print( StringDecoder.decode(""));
        for (int i=0; i<entityNames.length; i++) {
            System.err.print(entityNames[i]+" ");
            if (i%7==0) {
                System.err.println();
                System.err.print( StringDecoder.decode(""));
            }
        }
    } // printEntityTable()


    /**
     * A null input gives an empty result. Five markup characters are replaced by fixed strings,
     * and every other character is copied unchanged.
     */
    protected String escape(String s) {
        StringBuffer str = new StringBuffer();
        int len = (s != null) ? s.length() : 0;
        for (int i = 0; i < len; i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '<': {
                    str.append(StringDecoder.decode(""));
                    break;
                }
                case '>': {
                    str.append(StringDecoder.decode(""));
                    break;
                }
                case '&': {
                    str.append(StringDecoder.decode(""));
                    break;
                }
                case '"': {
                    str.append(StringDecoder.decode(""));
                    break;
                }
                case '\'': {
                    str.append(StringDecoder.decode(""));
                    break;
                }
                // With escapeText set, a line break is written as the fixed prefix, its decimal
                // code and a semicolon, so '\r' gives 13. Without escapeText the case falls
                // through to default and the character is copied as is.
                case '\n':
                case '\r': {
                    if (escapeText) {
                        str.append( StringDecoder.decode(""));
                        str.append(Integer.toString(ch));
                        str.append(';');
                        break;
                    }
                }
                default: {
                    str.append(ch);
                }
            }
        }
        return str.toString();

    } // escape(String):String



    /**
     * A null node writes nothing. Only elements set finishNode, which puts the closing tag after
     * all children. Node types with no case here, such as document type nodes, produce no output.
     */
    public void writeNode(Node node) {
        if (node == null) {
            return;
        }

        boolean finishNode = false;

        switch (node.getNodeType()) {

            // In text mode the reference's children are written in its place, and in markup mode
            // only the reference name is written.
            case Node.ENTITY_REFERENCE_NODE: {
                if (escapeText) {
                    NodeList children = node.getChildNodes();
                    if (children != null) {
                        int len = children.getLength();
                        for (int i = 0; i < len; i++) {
                            writeNode(children.item(i));
                        }
                    }
                } else {
                    writer.print('&');
                    writer.print(node.getNodeName());
                    writer.print(';');
                }
                break;
            }

            // In markup mode the CDATA value is written unescaped.
            case Node.CDATA_SECTION_NODE: {
                if (escapeText) {
                    writer.print(escape(node.getNodeValue()));
                } else {
                    writer.print("");
                    writer.print(node.getNodeValue());
                    writer.print("");
                }
                break;
            }

            // Text is escaped in both modes; escapeText only decides how line breaks come out.
            case Node.TEXT_NODE: {
                writer.print(escape(node.getNodeValue()));
                break;
            }

            // The data and its separating space are written only when the data is non-empty, and
            // println ends the line.
            case Node.PROCESSING_INSTRUCTION_NODE: {
                writer.print( StringDecoder.decode(""));
                writer.print(node.getNodeName());
                String data = node.getNodeValue();
                if (data != null && data.length() > 0) {
                    writer.print(' ');
                    writer.print(data);
                }
                writer.println( StringDecoder.decode(""));
                break;
            }

            case Node.ELEMENT_NODE: {
                writer.print('<');
                writer.print(node.getNodeName());
                // Attributes go out in name order with escaped values, so output does not depend
                // on the DOM's attribute order.
                Attr attrs[] = sortedAttributes(node.getAttributes());
                for (int i = 0; i < attrs.length; i++) {
                    Attr attr = attrs[i];
                    writer.print(' ');
                    writer.print(attr.getNodeName());
                    writer.print( StringDecoder.decode(""));
                    writer.print(escape(attr.getNodeValue()));
                    writer.print('"');
                }
                writer.print('>');
                NodeList children = node.getChildNodes();
                if (children!= null) {
                    int len = children.getLength();
                    for (int i = 0; i < len; i++) {
                        writeNode(children.item(i));
                    }
                }
                finishNode = true;
                break;
            }

            case Node.COMMENT_NODE: {
                if (escapeText) {
                    writer.print(escape(node.getNodeValue()));
                } else {
                    writer.print( StringDecoder.decode(""));
                    writer.print(node.getNodeValue());
                    writer.print( StringDecoder.decode(""));
                }
                break;
            }

            // The declaration is written only in markup mode. Except for two names handled
            // directly, the shared encoding name is translated through
            // StringLookup.lookupSecondary before it is written.
            case Node.DOCUMENT_NODE: {
                if (!escapeText) {
                    String enc = getEncoding();
                    String jenc = enc;
                    if (enc.equalsIgnoreCase( StringDecoder.decode(""))) {
                        jenc = "";
                    } else {
                        if (jenc.equalsIgnoreCase("")) {
                            jenc = "";
                        } else {
                            jenc = StringLookup.lookupSecondary(enc);
                        }
                    }
                    writer.println( StringDecoder.decode("") + jenc + StringDecoder.decode(""));
                }

                NodeList children = node.getChildNodes();
                for (int i = 0; i < children.getLength(); i++) {
                    writeNode(children.item(i));
                }
                writer.flush();
            }
        }

        // Runs after the element's children have been written recursively, so nesting comes out
        // correctly.
        if (finishNode) {
            writer.print( StringDecoder.decode(""));
            writer.print(node.getNodeName());
            writer.print('>');
        }
        writer.flush();

    } // writeNode(Node)

    /**
     * A null map gives an empty array. The attributes are copied into an array and then
     * selection-sorted by name with String.compareTo, which orders by UTF-16 code unit, so
     * uppercase comes before lowercase: "id", "Class" and "b" become "Class", "b", "id".
     */
    protected Attr[] sortedAttributes(NamedNodeMap attrs) {
        int len = (attrs != null) ? attrs.getLength() : 0;
        Attr array[] = new Attr[len];
        for (int i = 0; i < len; i++) {
            array[i] = (Attr)attrs.item(i);
        }
        for (int i = 0; i < len - 1; i++) {
            String name  = array[i].getNodeName();
            int    index = i;
            for (int j = i + 1; j < len; j++) {
                String curName = array[j].getNodeName();
                if (curName.compareTo(name) < 0) {
                    name  = curName;
                    index = j;
                }
            }
            // A swap happens only when a smaller name was found later in the array.
            if (index != i) {
                Attr temp    = array[i];
                array[i]     = array[index];
                array[index] = temp;
            }
        }
        return (array);

    } // sortedAttributes(NamedNodeMap):Attr[]


} // class XmlPrinter
