/*
 * Keeps approval holder records in memory and persists them to an XML file, as a single lazily
 * created instance whose constructor loads that file when it exists. Callers add or update entries
 * with upsert, drop them with removeById, and look them up by id or by message fields with
 * findMatching. The save method writes the whole list back to the same file, in the same
 * holders/holder layout that load reads. All methods share the approvals list and the XML document
 * inherited from XmlDocumentHelper.
 */
package com.velronia.xeams.transformers;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlDocumentHelper;
import com.velronia.xeams.bean.ApprovalDataBean;
import com.velronia.xeams.config.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class ApprovalHolderRegistry extends XmlDocumentHelper 
{
	/**
	 * List order matters: findMatching returns the first bean that matches. getApprovals hands out
	 * this same list object, so callers can change it directly.
	 */
	List<ApprovalDataBean > approvals = new ArrayList<ApprovalDataBean >();

	private static final String SENDER_KEY = "sender"; //$NON-NLS-1$
	private static final String SUBJECT_IS_REGEX_KEY = "subjectIsRegex"; //$NON-NLS-1$
	private static final String FORWARD_TO_KEY = "forwardTo"; //$NON-NLS-1$
	
	private static ApprovalHolderRegistry instance = null;
	private static final String HOLDER_ELEMENT = "holder"; //$NON-NLS-1$
	private static final String ROOT_ELEMENT = "emailApprovalHolders"; //$NON-NLS-1$
	private static final String EMPTY = ""; //$NON-NLS-1$
	private static final String SUBJECT_KEY = "subject"; //$NON-NLS-1$
	private static final String HOLDERS_ELEMENT = "holders"; //$NON-NLS-1$
	private static final String ORIGINAL_RECIPIENT_KEY = "originalRecipient"; //$NON-NLS-1$

	/**
	 * Linear scan that returns the first bean with this id, or null if there is none.
	 */
	public ApprovalDataBean findById(long id ) {
		for ( ApprovalDataBean bean : approvals ) {
			if ( bean.id == id ) 
				return bean;
		}
		return null;
	}
	
	public List<ApprovalDataBean > getApprovals() {
		return approvals;
	}
	
	/**
	 * The first call creates the instance, and that also loads the config file through the private
	 * constructor.
	 */
	public static ApprovalHolderRegistry getInstance() {
		if ( instance == null ) {
			instance = new ApprovalHolderRegistry();
		}
		return instance;
	}
	
	/**
	 * Long.parseLong throws NumberFormatException for non-numeric text. Only the first entry with
	 * the id is removed, and an unknown id changes nothing.
	 */
	public void removeById(String id) {
		long ids = Long.parseLong( id );
		
		for ( int a=0; a<approvals.size(); a++  ) {
			if ( approvals.get( a).id == ids ) {
				approvals.remove( a );
				return;
			}
		}
		
	}
	
	/**
	 * An existing entry is updated in place, keeping its object identity and its list position.
	 * Otherwise the bean is appended. Example: if id 5 is held and id 5 is upserted with a new
	 * forwardTo, the old object gets the new values; id 7 would be added at the end.
	 */
	public void upsert(ApprovalDataBean bean ) {
		
		ApprovalDataBean exist = findById( bean.id );
		
		if ( exist == null ) {
			approvals.add( bean );
		} else {
			exist.forwardTo = bean.forwardTo;
			exist.originalRecipient = bean.originalRecipient;
			exist.sender = bean.sender;
			exist.subject = bean.subject;
			exist.subjectIsRegex = bean.subjectIsRegex;
		}
	}

	/**
	 * @param file compatible with {@link #getConfigFile()}
	 */
	public boolean load( File file ) {
		try {
			InputStream fios = new FileInputStream( file );
			// A parse failure returns before the clear, so the list keeps its previous contents.
			if ( !readConfig( fios )) {
				LoggingFW.log(	40000, this, 
						new StringBuilder(StringDecoder.decode("")).append(  file.getName() ).append(StringDecoder.decode(""))
						.toString());
				return false;
			}
			
			// Clearing only after a successful parse means a reload replaces the list rather than
			// appending to it.
			approvals.clear();
			Node holders = goDeepAndGetElementNode( HOLDERS_ELEMENT, 2 );
			// With no holders element, the list ends up empty and load still returns true.
			if ( holders != null ) {
				NodeList list = holders.getChildNodes();
				for ( int a=0; a<list.getLength(); a++ ) {
					Node node = list.item( a );
					// Skips non-element children, such as whitespace text between holder elements.
					if ( node.getNodeType() == Node.ELEMENT_NODE ) {
						ApprovalDataBean bean = new ApprovalDataBean();
						
						bean.forwardTo = getEmbeddedNodeValue( node, FORWARD_TO_KEY  );
						bean.id = getEmbeddedNodeValueLong(node,EMPTY, 0 );
						bean.originalRecipient = getEmbeddedNodeValue( node, ORIGINAL_RECIPIENT_KEY  );
						bean.sender = getEmbeddedNodeValue( node, SENDER_KEY  );
						bean.subject = getEmbeddedNodeValue( node, SUBJECT_KEY  );
						// The flag is true only when the element text equals the StringDecoder
						// string; any other text gives false.
						bean.subjectIsRegex = getEmbeddedNodeValue(node, SUBJECT_IS_REGEX_KEY,"false") //$NON-NLS-1$
							.equals( StringDecoder.decode("")); //$NON-NLS-1$
						
						approvals.add( bean );
					}
				}
			}
			
			fios.close();
			return true;
		} catch (IOException e) {
			LoggingFW.log(	40000, this, 
					new StringBuilder(StringDecoder.decode("")).append(  file.getName() ).append(StringDecoder.decode(""))
						.append( e.getMessage( )).toString());
		}
		
		return false;
	}

	/**
	 * @return compatible with {@link #load(File)}
	 */
	File getConfigFile() {
		File file = new File(AppConfig.getConfigPath(), StringDecoder.decode(""));  //$NON-NLS-1$
		return file;
	}

	/** 
	 * Attempts to load data from {@link #getConfigFile()}
	 */
	protected void loadFromConfigFile() {
		File file = getConfigFile();
		// A missing file is silently skipped, leaving the list empty. The result of load is
		// ignored.
		if ( file.exists() ) {
			load( file );
		}
	}
	

	private ApprovalHolderRegistry() {
		loadFromConfigFile();
	}
	
	public boolean save() {
		// Replaces the inherited document with a fresh one, so each save writes exactly the
		// current list and nothing from the last load.
		document = createNewDocument();
		Element root = document.createElement( ROOT_ELEMENT );
		Element holders = document.createElement( HOLDERS_ELEMENT );
		
		for ( ApprovalDataBean bean : approvals ) {
			Element holderElement = document.createElement( HOLDER_ELEMENT );
			
			addElementWithValue( holderElement, FORWARD_TO_KEY, EMPTY + bean.getForwardTo() );
			addElementWithValue( holderElement, EMPTY, bean.getId() + EMPTY );
			addElementWithValue( holderElement, ORIGINAL_RECIPIENT_KEY, EMPTY + bean.getOriginalRecipient() );
			addElementWithValue( holderElement, SENDER_KEY, bean.getSender() );
			addElementWithValue( holderElement, SUBJECT_KEY, bean.getSubject() );
			addElementWithValue( holderElement, SUBJECT_IS_REGEX_KEY, bean.isSubjectIsRegex() + EMPTY ); 
			
			holders.appendChild( holderElement );
		}
		

		root.appendChild( holders );
		document.appendChild( root );
		
		// Returns the result of savePretty as the overall success flag.
		return savePretty( getConfigFile() );
	}

	/**
	 * Finds an approval holder which matches the parameters
	 */
	protected ApprovalDataBean findMatching(String subject, String fromEmail,
			List<String> recipients) {
		
		for ( ApprovalDataBean bean : approvals ) {
			if ( bean.matches( subject, fromEmail, recipients )) {
				return bean;
			}
			
		}
		
		return null;
	}
	
	
}
