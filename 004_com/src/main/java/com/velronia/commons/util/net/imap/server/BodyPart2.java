/*
 * Holds one node of a parsed MIME part tree: part number, type and subtype, text content, size,
 * depth and prefix, plus links to the parent, the child nodes and the underlying MimePart. The
 * fields are package-private, so code in this package fills them in and callers read them through
 * the getters. Nothing here builds the tree or keeps parent, children and depth consistent.
 * getParameter reparses the MimePart's Content-Type header on every call and does not use the
 * stored contentType and contentSubtype strings.
 */
package com.velronia.commons.util.net.imap.server;

import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.MimePart;

import unnamed.StringDecoder;

public class BodyPart2 
{
    String partNumber;
    String contentType;
    String contentSubtype;
    List<BodyPart2> children; 
    boolean multipart;
    String content = "";
    int size;
    boolean attached;
    BodyPart2 parent;
    int depth;
    String prefix="";
    Object tag;
    MimePart mimePart;
	
    
    /**
     * Returns null when the header can't be read; mimePart must be set first, because the
     * constructor leaves it null.
     */
    public String getParameter( String name ) {
    	try {
			ContentType2 ct = new ContentType2( mimePart.getContentType());
			return ct.getParameter( name );
		} catch (MessagingException e) {
			return null;
		}
    }
    
 
    public int getDepth()
    {
    	return depth;
    }
    
	/**
	 * Only the part number is set here, and children, parent, tag and mimePart stay null.
	 */
	public BodyPart2() {
		partNumber = "";
	}

	public BodyPart2 getParent() {
		return parent;
	}

	public String getContentType() {
		return contentType;
	}

	/**
	 * A null list and an empty list both count as no children.
	 */
	public boolean hasChildren() {
		if( children == null || children.isEmpty()) {
			return false;
		}
		return true;
	}

	public String getPartNumber() {
		return partNumber;
	}

	public boolean isMultipart() {
		return multipart;
	}

	public String getContentSubtype() {
		return contentSubtype;
	}

	/**
	 * Builds a debug string of type, content, depth, prefix, part number, size and multipart flag,
	 * with each value wrapped in decoded text.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append( StringDecoder.decode(""));
		sb.append( StringDecoder.decode("")).append( contentType ).append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("")).append( content ).append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("")).append( depth ).append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("")).append( prefix ).append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("")).append( partNumber ).append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("")).append( size ).append( StringDecoder.decode("") );
		sb.append( StringDecoder.decode("")).append( multipart ).append( StringDecoder.decode("") );
		return sb.toString();
	}

	/**
	 * Can return null, so callers should check hasChildren first.
	 */
	public List<BodyPart2> getChildren() {
		return children;
	}

	public MimePart getMimePart() {
		return mimePart;
	}

	public int getSize() {
		return size;
	}

	public String getContent() {
		return content;
	}

	public String getPrefix() {
		return prefix;
	}

	
}
