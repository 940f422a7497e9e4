package com.velronia.xeams.distlist;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.net.mail.MailAttachment;
import com.velronia.commons.util.Base64FileUtils;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.chart.PieChartWithLegend;
import com.velronia.xeams.cluster.ClusterManager;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.connector.ProfileSelectorHolder;
import com.velronia.xeams.connector.ProfileSelectorRegistry;
import com.velronia.xeams.defaults.DefaultColors;
import com.velronia.xeams.rulesengine.ScoreComparator;
import com.velronia.xeams.users.User;
import com.velronia.xeams.users.UserRepository;
import com.velronia.xeams.util.BrandingSettings;
import com.velronia.xeams.util.SlotSchedule;

import unnamed.StringDecoder;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * This class is responsible to send out the daily report of junk messages.
 * 
 */
public class DailyReportNotifier {

	protected String alias;

	protected SlotSchedule reportTimesHolder = new SlotSchedule();

	private long lastNotificationDate;

	protected int madpk;
	
	protected int pid;

	protected String forwardList;

	private static final String EMPTY = "";

	public DailyReportNotifier( String alias, String forwardList ){
		this.forwardList = forwardList;
		this.alias = alias;
		this.madpk = -1;
	}

	public DailyReportNotifier( String alias, String forwardList, int madpk, int pid ){
		this.forwardList = forwardList;
		this.alias = alias;
		this.madpk = madpk;
		this.pid = pid;		
	}

	public DailyReportNotifier(){
		
	}
	
	/**
	 * Reports are set in terms of number of minutes after midnight. For example, 
	 * - If the report times are set to 540, (9:00am in the morning), a report will 
	 * be sent out if the current time is past 9:00am and a report had not already 
	 * been sent out since then.
	 *  
	 * @return true if a report was sent or marked as sent, false otherwise
	 */
	public boolean sendNotificationReportIfRequired(){
		
		boolean hasSent = false;
		long midnightTime = TGlob.calculateMidnightTime(); // 12:00am today
		long triggerReportTime;
		
		for ( int i=0; i< SlotSchedule.slotCount; i++ ){
			if ( reportTimesHolder.slots[i] >= 0 ){												
				
				// On a slave with the matching system property, only record the time without sending
				if ( ClusterManager.getInstance().getClusterRole() == ClusterManager.ClusterRole.CR_SLAVE && 
					 System.getProperty(EMPTY, StringDecoder.decode("")).equals(StringDecoder.decode(""))){
					LoggingFW.log( 20000, EMPTY, StringDecoder.decode("") + alias);
					hasSent = true;
					
					this.lastNotificationDate = System.currentTimeMillis(); // Mark the time of the last notification date
					
					continue;
				}
				
				triggerReportTime = midnightTime + ( 60000L * reportTimesHolder.slots[i]); 
				
				if ( triggerReportTime < System.currentTimeMillis() && triggerReportTime > lastNotificationDate ){
					
					// For debugging only
					if ( LoggingFW.isDebugEnabled( EMPTY ) ){
						LoggingFW.log( 10000, EMPTY,StringDecoder.decode("") + alias
								+ StringDecoder.decode("") + TGlob.formatDate( lastNotificationDate )
								+ StringDecoder.decode("") + TGlob.formatDate( triggerReportTime )
								+ StringDecoder.decode("") + i + StringDecoder.decode("") + reportTimesHolder.slots[i] );
					}
					
					// A slot at midnight sends out the 'yesterday' report
					if ( sendNotificationMail( false, reportTimesHolder.slots[i] == 0 ? true: false, null )){
						hasSent = true;
						this.lastNotificationDate = System.currentTimeMillis(); // Mark the time of the last notification date
					}
					break;
				}
			}
		}
		
		return hasSent;
	}

	public void setReportTimesFromString( String reportDateStr ){
		if ( reportDateStr == null || reportDateStr.isEmpty() ){
			this.reportTimesHolder.reset();
		}else{
			this.reportTimesHolder.parseValues( reportDateStr );
		}
	}
	
	/**
	 * @param alias the alias to set
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}
	
	/**
	 * @param pid the pid to set
	 */
	public void setPid(int pid) {
		this.pid = pid;
	}

	/**
	 * Sends notification mail
	 * @param $sendNow True if the mail has come due to a user request, false otherwise
	 * @param isSendPreviousDaysReport True to send the previous day's report
	 * @param emailTo Recipient passed on to the user's send call
	 * @return True if the mail was sent successfully or there was nothing to send, false otherwise.
	 */
	public boolean sendNotificationMail( boolean $sendNow, boolean isSendPreviousDaysReport, String emailTo ){

		if ( !isNotify() ) // No report times set
			return false;
		
		if ( ClusterManager.getInstance().getClusterRole() == ClusterManager.ClusterRole.CR_SLAVE && !$sendNow ){
			LoggingFW.log( 10000, EMPTY, StringDecoder.decode("") );
			return false;
		}
		
		// Log the time of the last notification date
		LoggingFW.log( 10000, EMPTY, StringDecoder.decode("") + alias + StringDecoder.decode("") + TGlob.formatDate( lastNotificationDate ));
		
		int summaryCounts[] = new int[4];
		String currentLocalTime, aliasEmailAddress;
		List existingContent;
		long fetchSinceOverride = 0;
		
		aliasEmailAddress = alias;
		
		int profileId = ProfileSelectorRegistry.getInstance().findProfileIdForAddress( aliasEmailAddress );
		
		if ( !isSendPreviousDaysReport ){
			currentLocalTime = TGlob.calculateDateString();			
		}else{
			currentLocalTime = TGlob.calculateDateString( -1 );
		}
		
		existingContent = new ArrayList(500);
		
		if ( !$sendNow && 
				!System.getProperty(StringDecoder.decode(""), EMPTY).equals(StringDecoder.decode(""))) {
			fetchSinceOverride = lastNotificationDate;
			LoggingFW.log( 10000, EMPTY, StringDecoder.decode("") + TGlob.formatDate( fetchSinceOverride )
					+ StringDecoder.decode("") + alias);
		}else{						
			if ( $sendNow   ){
				LoggingFW.log( 10000, EMPTY, StringDecoder.decode("") + alias);
			}else{
				LoggingFW.log( 10000, EMPTY, StringDecoder.decode("") + alias);
			}
		}		
		
		User dummyUser = new User();
		dummyUser.setDummy();
		dummyUser.setEmail( alias );
		dummyUser.setPassword(createDummyPassword() );

		if ( AppConfig.getInstance().isIncludePossibleSpamInDailyReport() ){
			logSummaryCounts( summaryCounts, StringDecoder.decode("") + alias);
			dummyUser.populateMessageFileForRecipient( currentLocalTime, aliasEmailAddress, existingContent, 2, profileId, summaryCounts, fetchSinceOverride, null, false );
			logSummaryCounts( summaryCounts, StringDecoder.decode("") + alias);
		}
		
		logSummaryCounts( summaryCounts, StringDecoder.decode("") + alias);
		dummyUser.populateMessageFileForRecipient( currentLocalTime, aliasEmailAddress, existingContent, 0, profileId, summaryCounts, fetchSinceOverride, null, true );
		logSummaryCounts( summaryCounts, StringDecoder.decode("") + alias);
		
		int totalNumberOfMessages = summaryCounts[ 3 ];
		if ( totalNumberOfMessages == 0 ){
			LoggingFW.log( 10000, EMPTY, StringDecoder.decode("") + alias 
				+ StringDecoder.decode(""));
			return true; // Even though we didn't send anything, we will return true from here. 
		}
		
		// Sort the messages by the score
		Collections.sort( existingContent, new ScoreComparator());				
		
		// Make sure the report template is available
		if ( !dummyUser.downloadTemplateFileIfNecessary() ){
			LoggingFW.log( 30000, EMPTY, StringDecoder.decode(""));
			
			return false;
		}
		
		Hashtable paramsTable = new Hashtable(11);
		String htmlMessageTable = null;
		
		try{
			htmlMessageTable = dummyUser.prepareSummaryTable( existingContent, profileId );
		}catch( Throwable t ){
			LoggingFW.log( 40000, EMPTY, StringDecoder.decode("") + t.getMessage(), t );
			LoggingFW.log( 40000, this, StringDecoder.decode("") + t.getMessage(), t );
		}
		
		// Verify that we actually have some data.
		if ( htmlMessageTable == null || htmlMessageTable.isEmpty() ){
			LoggingFW.log( 10000, EMPTY, StringDecoder.decode("")); 
			
			return true;
		}		
		
		LoggingFW.log( 10000, EMPTY, StringDecoder.decode("") + alias); 
		
		String aliasLastNotificationStr = EMPTY;
		if ( fetchSinceOverride > 1000 ){
			aliasLastNotificationStr = StringDecoder.decode("") + TGlob.formatDate( fetchSinceOverride ) + StringDecoder.decode(""); 
		}else{
			try{
				aliasLastNotificationStr = StringDecoder.decode("") + TGlob.formatDate( TGlob.dateStrToDate( currentLocalTime ).getTime() )
								+ StringDecoder.decode("");
			}catch( InvalidInputException e ){
				// Leave the text empty when the date string cannot be parsed
			}
		}
		
		// Populate the host name
		String hostName = dummyUser.prepareHostName();
		if ( hostName == null ){
			LoggingFW.log( 40000, this, StringDecoder.decode("") + alias );
			return true;			
		}else if ( hostName.length() <= 7 ){
			LoggingFW.log( 10000, EMPTY, StringDecoder.decode("") + hostName 
					+ StringDecoder.decode("") + alias );
		}
		
		paramsTable.put( StringDecoder.decode(""), AppConfig.getInstance().getNumDaysToHoldJunkMessages() + EMPTY );
		paramsTable.put( StringDecoder.decode(""), hostName.length() > 7 ? hostName.substring( 7 ) : hostName);
		paramsTable.put( StringDecoder.decode(""), hostName );
		paramsTable.put( StringDecoder.decode(""), summaryCounts[ 3 ] +EMPTY );
		paramsTable.put( StringDecoder.decode(""), summaryCounts[ 2 ] +EMPTY );
		paramsTable.put( StringDecoder.decode(""), summaryCounts[ 1 ] +EMPTY );
		paramsTable.put( StringDecoder.decode(""), summaryCounts[ 0 ] +EMPTY );		
		paramsTable.put( StringDecoder.decode(""), aliasEmailAddress);
		paramsTable.put( StringDecoder.decode(""), aliasLastNotificationStr );
		
		List<MailAttachment> attachmentsList = null;
		ByteArrayOutputStream chartOutputStream = new ByteArrayOutputStream();
		boolean isChartGenerated;
		
		Color colorsArray[] = new Color[3];
		colorsArray[0] = DefaultColors.getInstance().getGoodColor();
		colorsArray[1] = DefaultColors.getInstance().getGreyColor();
		colorsArray[2] = DefaultColors.getInstance().getJunkColor();
		
		LoggingFW.log( 10000, EMPTY, StringDecoder.decode("") + alias); 
		
		try{
			PieChartWithLegend pieChart = new PieChartWithLegend();
			isChartGenerated = pieChart.renderChart( null, chartOutputStream, summaryCounts[1], summaryCounts[2], summaryCounts[3] );
			
			if ( isChartGenerated ){
				if ( dummyUser.isUseInlineImageAttachments() ){
					
					char[] encodedCharArr = Base64FileUtils.encode( chartOutputStream.toByteArray());			
					
					String encodedImageTag = StringDecoder.decode("") + new String(encodedCharArr);
					
					paramsTable.put( StringDecoder.decode(""), encodedImageTag);				
				}else{
					String imageName = StringDecoder.decode("");
					
					attachmentsList = new ArrayList<MailAttachment>();
					MailAttachment newAttachment = new MailAttachment();
					newAttachment.setName( imageName );
					newAttachment.setContent( chartOutputStream.toByteArray());
					newAttachment.setDescription("");
					newAttachment.setContentType( StringDecoder.decode(""));
					
					// For Body part
					String imageTag = StringDecoder.decode("") + imageName;
					paramsTable.put( StringDecoder.decode(""), imageTag);
					attachmentsList.add( newAttachment );
				}
				
			}else{
				paramsTable.put( StringDecoder.decode(""), EMPTY);
			}
			
		}catch( Throwable t ){
			LoggingFW.log( 40000, this, StringDecoder.decode("") + t.getMessage());
			
			LoggingFW.log( 10000, EMPTY, StringDecoder.decode("") + alias + StringDecoder.decode("") + t.getMessage() );
			
			// Remove the graph URL 
			paramsTable.put( StringDecoder.decode(""), EMPTY);
		}		
	
		LoggingFW.log( 10000, EMPTY, StringDecoder.decode("") + alias); 
		
		byte brandingImageData[] = BrandingSettings.getInstance().getReportsImageBytes();
		if ( brandingImageData != null ){
			
			if ( dummyUser.isUseInlineImageAttachments() ){
				
				char[] encodedCharArr = Base64FileUtils.encode( 
						brandingImageData );
				
				String encodedPictureTag = StringDecoder.decode("") + new String(encodedCharArr);
				
				paramsTable.put( StringDecoder.decode(""), encodedPictureTag);				
			}else{
				String imageName = StringDecoder.decode("");
				
				if ( attachmentsList == null )
					attachmentsList = new ArrayList<MailAttachment>();	
				
				MailAttachment newAttachment = new MailAttachment();
				newAttachment.setName( imageName );
				newAttachment.setContent( brandingImageData );
				newAttachment.setDescription( StringDecoder.decode(""));
				newAttachment.setContentType( StringDecoder.decode(""));
				
				// For Body part
				String pictureImage = StringDecoder.decode("") + imageName;
				paramsTable.put( StringDecoder.decode(""), pictureImage);
				attachmentsList.add( newAttachment );	
			}
		}else{
			paramsTable.put( StringDecoder.decode(""), EMPTY);
		}
		
		// For Yesterday's report when the header will be displayed as the 
		// previous date
		if ( isSendPreviousDaysReport )
			paramsTable.put( StringDecoder.decode(""), TGlob.formatDateOnly( System.currentTimeMillis() - (24*60*60*1000 )));
		else
			paramsTable.put( StringDecoder.decode(""), TGlob.formatDateOnly( System.currentTimeMillis()));

		// The summary table of messages
		paramsTable.put( StringDecoder.decode(""), htmlMessageTable);

		paramsTable.put( StringDecoder.decode(""), EMPTY);
		
		String reportBody = TGlob.includeFile( 
				User.TEMPLATE_FILE, paramsTable );
		
		LoggingFW.log( 10000, EMPTY, StringDecoder.decode("") + alias 
			+ StringDecoder.decode("") + summaryCounts[3] );
			
		return dummyUser.sendMessage( reportBody, isSendPreviousDaysReport, $sendNow, attachmentsList, fetchSinceOverride, emailTo );
	}

	/**
	 * Password is derived by computing the hashcode of the 'reverse' 
	 * value of the alias and concatenating it with the hashcode of 
	 * the alias. 
	 * 
	 * @return The dummy password
	 */
	public String createDummyPassword(){
		
		String reversedAliasedAddress = TGlob.stringReverse( alias );
		return reversedAliasedAddress.hashCode() + EMPTY + alias.hashCode();
	}

	/**
	 * @param forwardList the forwardList to set
	 */
	public void setForwardList(String forwardList) {
		this.forwardList = forwardList;
	}

	/**
	 * @return the lastNotificationDate
	 */
	public long getLastNotificationDate() {
		return lastNotificationDate;
	}

	/**
	 * @return true if at least one report time is set, false otherwise
	 */
	public boolean isNotify(){
		if ( reportTimesHolder.countSetSlots() > 0 ){
			return true;
		}
		
		return false;
	}

	/**
	 * @return the madpk
	 */
	public int getMadpk() {
		return madpk;
	}
	
	/**
	 * @return the PID
	 */
	public int getPid() {
		return pid;
	}

	/**
	 * @return the alias
	 */
	public String getAlias() {
		return alias;
	}

	/**
	 * @return the forwardList
	 */
	public String getForwardList() {
		return forwardList;
	}

	public String getReportTimesAsString(){
		return reportTimesHolder.asString();
	}
	
	/**
	 * @param madpk the madpk to set
	 */
	public void setMadpk(int madpk) {
		this.madpk = madpk;
	}
	
	/**
	 * @param lastNotificationDate the lastNotificationDate to set
	 */
	public void setLastNotificationDate(long lastNotificationDate) {
		this.lastNotificationDate = lastNotificationDate;
	}
	
	private void logSummaryCounts( int summaryCounts[], String $tag){
		LoggingFW.log( 10000, EMPTY, $tag + StringDecoder.decode("") + summaryCounts[1]
				 					+ StringDecoder.decode("") + summaryCounts[2] 
				 					+ StringDecoder.decode("") + summaryCounts[3]
				 					+ StringDecoder.decode("") + summaryCounts[0] );
	}

	public List<User> getLocalUsers(){
		
		List<User> localUserList = new ArrayList<User>();
				
		String localRecipient;
		
		for ( Iterator<String> i3= TGlob.csvToList( forwardList ).iterator(); i3.hasNext(); ){
			localRecipient = i3.next();
			
			User recipientUserObject = UserRepository.getInstance().resolveUser( localRecipient );
			
			if ( recipientUserObject != null )
				localUserList.add( recipientUserObject );
		}
		
		return localUserList;
	}

	public boolean isDummyPasswordValid( String generatedPassword ){
		
		if ( createDummyPassword().equals( generatedPassword )){
			return true;
		}
		
		return false;
	}
	
	public String getMatchingForwards( ProfileSelectorHolder localAliasPpr ){
		
		StringBuffer matchingFwds = new StringBuffer();
		
		for ( Iterator<String> i1 = TGlob.csvToList( forwardList ).iterator(); i1.hasNext(); ){
			String fwdItem = i1.next();
			if ( matchingFwds.length() > 0 )
				matchingFwds.append( EMPTY );
			if ( localAliasPpr.matches( fwdItem )){
				matchingFwds.append( fwdItem );
			}
		}
		
		return matchingFwds.toString();
	}
	
	public void toggleReport(){

		if ( reportTimesHolder.countSetSlots() > 0 ){
			reportTimesHolder.reset();
		}else{
			String joinedSlots = System.getProperty(EMPTY, 
					reportTimesHolder.joinSlots());
			reportTimesHolder.parseValues(joinedSlots);
		}
	}
}
