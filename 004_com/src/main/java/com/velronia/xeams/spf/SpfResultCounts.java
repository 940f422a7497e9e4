/*
 * Holds one integer per SPF result name, all zero at construction. The values are filled through
 * the setters or by walking a DOM tree with parseResults. getCount maps a result string back to
 * its integer, which SpfChecker2 stores in each SpfResult.
 */
package com.velronia.xeams.spf;

import com.velronia.commons.util.logging.LoggingFW;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SpfResultCounts
{
	private int neutral;
	private int pass;
	private int softFail;
	private int fail;
	private int none;
	private int permError;
	private int error;
	private int unknown;

	public SpfResultCounts()
	{
		pass = 0;
		fail = 0;
		softFail = 0;
		neutral = 0;
		none = 0;
		permError = 0;
		error = 0;
		unknown = 0;
	}

	public int getPass()
	{
		return pass;
	}

	public int getFail()
	{
		return fail;
	}

	public int getSoftFail()
	{
		return softFail;
	}
	public int getNeutral()
	{
		return neutral;
	}
	public int getPermError()
	{
		return permError;
	}
	public int getError()
	{
		return error;
	}
	public int getNone()
	{
		return none;
	}
	public int getUnknown()
	{
		return unknown;
	}

	public void setPass( int passCount )
	{
		pass = passCount;
	}

	public void setFail( int passCount )
	{
		fail = passCount;
	}

	public void setSoftFail( int passCount )
	{
		softFail = passCount;
	}
	public void setNeutral( int passCount )
	{
		neutral = passCount;
	}
	public void setPermError( int passCount )
	{
		permError = passCount;
	}
	public void setError( int passCount )
	{
		error = passCount;
	}
	public void setUnknown( int passCount )
	{
		unknown = passCount;
	}
	public void setNone( int passCount )
	{
		none = passCount;
	}

	/**
	 * This method looks for name of attributes called "name" and "score" and
	 * sets the results
	 * 
	 * @param nd
	 */
	public void parseResults( Node nd )
	{
		// Walks the tree depth-first. A document node descends into its root element, and an
		// element node is checked for result attributes before each child is visited. Every other
		// node type is ignored.
		switch ( nd.getNodeType() ) 
		{
			case Node.DOCUMENT_NODE:
				Document doc = (Document) nd;
				parseResults( doc.getDocumentElement() );
				break;
			case Node.ELEMENT_NODE:
				if ( nd.getNodeName().trim() == "result" )
				{
				    String name = null ;
				    String score= null;
     				NamedNodeMap attrs = nd.getAttributes();
					// Attributes are scanned in DOM order. Once both name and score have been
					// seen, each later attribute repeats the assignment, so the last name and
					// score seen decide the result.
					for (int i = 0; i < attrs.getLength(); i++)
					{
					    Node attr = attrs.item( i );
					    if( attr.getNodeName() == "name" )
					    	name = attr.getNodeValue();
					    if( attr.getNodeName() == "score" )
					    	score = attr.getNodeValue();

					    // Both attributes are needed before a count can be set
					    if ( name == null || score == null )
					    	continue;

					    // Names match here regardless of case. A non-numeric score makes
					    // Integer.parseInt throw NumberFormatException, which is not caught and
					    // ends the whole walk.
					    if ( name.equalsIgnoreCase( "pass" ) )
					    	pass = Integer.parseInt( score.trim() );
					    else if ( name.equalsIgnoreCase( unnamed.h.k("") ) )
					    	softFail = Integer.parseInt( score.trim() );
					    else if ( name.equalsIgnoreCase( unnamed.h.k("") ) )
					    	neutral = Integer.parseInt( score.trim() );
					    else if ( name.equalsIgnoreCase( unnamed.h.k("") ) )
					    	permError = Integer.parseInt( score.trim() );
					    else if ( name.equalsIgnoreCase( "error" ) )
					    	error = Integer.parseInt( score.trim() );
					    else if ( name.equalsIgnoreCase( "none" ) )
					    	none = Integer.parseInt( score.trim() );
					    else if ( name.equalsIgnoreCase( "unknown" ) )
					    	unknown = Integer.parseInt( score.trim() );
					}
					// Logged once per result element with the last name and score seen, either of
					// which may still be null.
					LoggingFW.log(10000,this,unnamed.h.k("") + name + unnamed.h.k("") + score);
				}

				NodeList children = nd.getChildNodes();
				if ( children == null )
				{
					return;
				}
				for ( int i = 0; i < children.getLength(); i++ )
				{
					parseResults( children.item( i ) );
				}
				break;
			default:
				break;
		}
	} // end-parseResults

	/**
	 * @param key
	 * @return the count stored for the given key
	 */
	public int getCount(String key)
	{
		// When the property matches, a key equal to the set value, ignoring case, returns softFail
		// before any other branch. Every other comparison is case-sensitive. Any unmatched key,
		// including a differently cased one, returns unknown, and a null key throws
		// NullPointerException.
		String propValue = System.getProperty(unnamed.h.k(""), unnamed.h.k(""));
		if ( propValue.equals(unnamed.h.k("")) && key.equalsIgnoreCase( unnamed.h.k("") ) )
			return this.softFail ;
		else if( key.equals( "pass" ) )
			return this.pass ;
		else if( key.equals( unnamed.h.k("") ) )
			return this.fail ;
		else if( key.equals( unnamed.h.k("") ) )
			return this.softFail ;
		else if( key.equals( unnamed.h.k("") ) )
			return this.neutral ;
		else if( key.equals( unnamed.h.k("") ) )
			return this.permError ;
		else if( key.equals( "error" ) )
			return this.error ;
		else if( key.equals( "none" ) )
			return this.none ;
		else
			return this.unknown ;
	}
}
