/*
 * Persists Campaign beans as XML in a file under the application config path, using the parsing
 * and writing helpers and the document field inherited from XmlDocumentHelper. writeCampaigns
 * builds a fresh document with a root element holding one campaigns element, adds one campaign
 * child per kept campaign through writeCampaign, and saves it. readCampaigns parses that file,
 * finds the campaigns element and rebuilds a Campaign from each element child. Both methods
 * replace the shared inherited document, so a write discards whatever the last read parsed.
 */
package com.velronia.xeams.obcampaign;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.xml.XmlDocumentHelper;
import com.velronia.xeams.bean.Campaign;
import com.velronia.xeams.config.AppConfig;

import java.io.File;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and writes campaigns to the campaigns file.
 *
 */
public class CampaignStore extends XmlDocumentHelper {
	/**
	 * Element names shared by the writer and the reader; renaming one stops existing files from
	 * being read back for that field.
	 */
	private static final String ndrCountElement = "ndrCount";
	private static final String startDateElement = "startDate";
	private static final String clickCountElement = "clickCount";
	private static final String messageCountElement = "messageCount";
	private static final String endDateElement = "endDate";
	private static final String idElement = "";
	private static final String deletedOnElement = "deletedOn";
	private static final String markedAsDeletedElement = "markedAsDeleted";
	private static final String replyCountElement = "replyCount";
	private static final String nonDeliverableCountElement = "nonDeliverableCount";
	private static final String senderEmailElement = "senderEmail";
	private static final String subjectRegexElement = "isSubjectRegex";
	private static final String viewCountElement = "viewCount";
	private static final String trackingElement = "tracking";
	private static final String unsubsUrlElement = "unsubsUrl";
	private static final String unsubsCountElement = "unsubsCount";
	private static final String campaignsElement = "campaigns";
	private static final String friendlyNameElement = "friendlyName";
	private static final String subjectElement = "subject";
	private static final String campaignElement = "campaign";

	/**
	 * Built anew on every call from AppConfig.getConfigPath(), so it follows any change to the
	 * config path; the test class also uses it to back up and restore the file.
	 */
	static File getCampaignsFile(){ return new File( AppConfig.getConfigPath(), unnamed.h.k("")); };

	/**
	 * Adds one child element per field under the given campaign element. The subject goes into
	 * CDATA so markup characters in it are kept as text.
	 */
	private void writeCampaign(Campaign c, Element root){
		addElementWithValue(root, friendlyNameElement, c.getFriendlyName() );
		addElementWithValue(root, senderEmailElement, c.getSender());
		addCDATAElementWithValue(root, subjectElement, c.getSubject() );

		// Appending "" turns longs, ints and booleans into plain text such as 0 or true, which
		// readCampaigns parses back with the typed getters.
		addElementWithValue(root, endDateElement, c.getEndDate() + "" );
		addElementWithValue(root, startDateElement, c.getStartDate() + "" );
				
		addElementWithValue(root, subjectRegexElement, c.isSubjectARegex() + "" );
		addElementWithValue(root, idElement, c.getId() + "" );
		addElementWithValue(root, messageCountElement, c.getTotalMessages() + "" );
		addElementWithValue(root, replyCountElement, c.getTotalReplies() + "" );
		addElementWithValue(root, ndrCountElement, c.getTotalNDRs() + "" );
		addElementWithValue(root, nonDeliverableCountElement, c.getTotalRejected() + "" );

		addElementWithValue(root, clickCountElement, c.getTotalClicks() + "" );
		addElementWithValue(root, viewCountElement, c.getTotalViews() + "" );
		addElementWithValue(root, unsubsCountElement, c.getTotalUnsubscribed() + "" );

		addElementWithValue(root, trackingElement, c.isTrackingEnabled() + "" );
		addElementWithValue(root, unsubsUrlElement, c.getUnsubsUrl() );

		addElementWithValue(root, markedAsDeletedElement, c.isMarkedAsDeleted() + "" );
		addElementWithValue(root, deletedOnElement, c.getDeletedOn() + "" );
	}

	/**
	 * Read the campaigns file
	 * @return
	 */
	public boolean readCampaigns( List<Campaign> campaigns ){
		File campaignFile = getCampaignsFile();
		// A missing file or a failed parse returns false before the list is cleared, so the
		// caller's list keeps its old contents.
		if( !campaignFile.exists() ) return false;
		
		if( !readConfigFile( campaignFile ) ) return false;
		
		campaigns.clear();
		
		// If no campaigns element is found, the list stays empty but the method still returns
		// true.
		Node campaignsNode = goDeepAndGetElementNode(campaignsElement, 2);
		if( campaignsNode != null ){
			NodeList campaignsNodeList = campaignsNode.getChildNodes();
			
			for( int i = 0; i < campaignsNodeList.getLength(); i++ ){
				Node itemNode = campaignsNodeList.item(i);
				// Skips text and whitespace nodes between campaign elements, which pretty-printed
				// output contains.
				if( itemNode.getNodeType() != Node.ELEMENT_NODE ) continue;

				Campaign c = new Campaign();
				// Numeric elements that are absent fall back to 0.
				c.setEndDate( getEmbeddedNodeValueLong(itemNode, endDateElement, 0));
				c.setFriendlyName(getEmbeddedNodeValue( itemNode, friendlyNameElement ));
				c.setId( getEmbeddedNodeValueLong(itemNode, idElement, 0) );
				c.setSender( getEmbeddedNodeValue( itemNode, senderEmailElement ) );
				c.setStartDate( getEmbeddedNodeValueLong(itemNode, startDateElement, 0));
				c.setSubject(getEmbeddedNodeValue(itemNode, subjectElement));
				// A flag is set only when the stored text equals the fixed literal exactly; any
				// other text gives false.
				c.setSubjectARegex( getEmbeddedNodeValue( itemNode, subjectRegexElement ).equals(unnamed.h.k("")) );
				c.setTotalNDRs(getEmbeddedNodeValueInt(itemNode, ndrCountElement, 0));
				c.setTotalMessages(getEmbeddedNodeValueInt(itemNode, messageCountElement, 0));
				c.setTotalReplies(getEmbeddedNodeValueInt(itemNode, replyCountElement, 0));
				c.setTotalRejected(getEmbeddedNodeValueInt(itemNode, nonDeliverableCountElement, 0));
				
				c.setTotalClicks(getEmbeddedNodeValueInt(itemNode, clickCountElement, 0));
				c.setTotalViews(getEmbeddedNodeValueInt(itemNode, viewCountElement, 0));
				c.setTotalUnsubscribed(getEmbeddedNodeValueInt(itemNode, unsubsCountElement, 0));

				// When the tracking element is absent, the text false is compared instead, which
				// gives a false flag.
				c.setTrackingEnabled( getEmbeddedNodeValue( itemNode, trackingElement, "false" ).equals(unnamed.h.k("")) );
				// Campaigns without a stored unsubscribe URL get campaign-unsubscribe.
				c.setUnsubsUrl( getEmbeddedNodeValue( itemNode, unsubsUrlElement, "campaign-unsubscribe" ) );
				
				c.setMarkedAsDeleted( getEmbeddedNodeValue( itemNode, markedAsDeletedElement, "false").equals(unnamed.h.k("")));
				c.setDeletedOn( getEmbeddedNodeValueLong( itemNode, deletedOnElement, 0) );
				campaigns.add(c);				
			}
		}
		return true;
	}
	
	/**
	 * Write the campaigns to disk. Saves only those that still have a 
	 * campaign name and whose end date is within the retention period.
	 * @return
	 */
	public boolean writeCampaigns( List<Campaign> campaigns ){
		document = createNewDocument();

		Node root = document.createElement( unnamed.h.k("") );
		// The retention period in days comes from a system property, with 365 passed to strToInt
		// as its fallback.
		int daysToKeep = TGlob.strToInt( System.getProperty("num.days.to.retain.campaigns", unnamed.h.k("")), 365);

		{
			Element campaignsNode = document.createElement(campaignsElement);
			for( int i = 0; i < campaigns.size(); i++ ){
				// A campaign is kept only if it has a non-empty name and ended within the
				// retention window. With 365 days the cutoff is now minus 86,400,000 × 365 =
				// 31,536,000,000 ms. That exceeds the int range, which is why 24L forces long
				// arithmetic. A campaign that ended 400 days ago is dropped, and one ending in the
				// future is kept.
				if( (campaigns.get(i).getFriendlyName() != null) 
				      && (!campaigns.get(i).getFriendlyName().isEmpty())   
				      && (campaigns.get(i).getEndDate() >= System.currentTimeMillis() - (24L * 60 * 60 * 1000) * daysToKeep)
				){
					Element campaignNode = document.createElement(campaignElement);
					writeCampaign(campaigns.get(i), campaignNode );
					campaignsNode.appendChild(campaignNode);
				}				
			}
			root.appendChild(campaignsNode);
		}
		
		document.appendChild(root);
		// The result of savePretty becomes the return value.
		return savePretty(getCampaignsFile());
	}
}
