package com.velronia.xeams.mea;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlDocumentHelper;
import com.velronia.xeams.bean.MeaHolderBean;
import com.velronia.xeams.cluster.ClusterManager;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.util.LicenseManager2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * Singleton registry of Mail Event Action (MEA) schedules. It starts a thread that checks the schedules every minute. 
 * 
 *
 */
public class MeaRegistry extends XmlDocumentHelper {

	private static MeaRegistry instance = null;

	/**
	 * Returns the bean for a given creation time, or null if none matches.
	 * 
	 * @param creatTime
	 * @return
	 */
	public MeaSchedule getBean( long creatTime){

		for( MeaSchedule b : beans ) {
			if( b.creationTime == creatTime ){
				return b;
			}
		}
		return null;
	}

	/**
	 * Executes the bean with the given creation time. Logs an error and returns false if none matches.
	 * @param creatTime - creation time of the mea schedule.
	 */
	public boolean reloadBean( long creatTime){

		for( MeaSchedule b : beans ) {
			if( b.creationTime == creatTime ){
				return b.execute();
			}
		}

		LoggingFW.log( 40000, this, StringDecoder.decode("") + creatTime);
		return false;
	}
	
	public List<MeaSchedule> getBeans(){
		return beans;
	}
	
	protected void runChecks() {
		if( beans.size() == 0 ) {
			return;
		}


		if( ClusterManager.getInstance().getRole() == ClusterManager.ClusterRole.CR_SLAVE ){
			// A slave node leaves the checks to the master. 
			return ;
		}

		boolean changed;
		
		changed = false;

		// Recalculate the expired beans first. 
		if( updateWatchTimes() ) {
			changed = true;
		}


		// Advance the state of each bean
		for( MeaSchedule b : beans ) { 
			if( b.advanceState() ) {
				changed = true;
			}
		}
		
		
		if( changed ) {
			save();
		}
	}

	/**
	 * For every friendly name, marks the matching active beans as received.
	 * @param friendlyNames - list of friendly names to match.
	 * @param messageId - message Id of message being logged.
	 * @param fileName
	 * @return number of beans marked as received.
	 */
	public int addBeans(List<String> friendlyNames, String messageId, String fileName) {
		List<MeaHolderBean> list; 
		int count;
		
		count = 0;
		for( String s: friendlyNames ) {
			list = findBeans(new MeaSchedule(s, messageId, fileName), true);
			if( list.size()>0 ) {
				for( MeaHolderBean b: list ){
					LoggingFW.log( 10000, "", StringDecoder.decode("") + b.logStr());
					count++;
					((MeaSchedule) b).markReceived();
				}
			}

		}
		return count;
	}
	
	
	public boolean removeBean( long creatTime) {
		for( int i=0; i < beans.size(); i++){
			if( beans.get(i).creationTime == creatTime  ){
				beans.remove(i);
				return true;
			}

		}
		
		return false;
	}

	

	public boolean updateWatchTimes(){

		boolean changed;
		long l1, l2, l3, l4;

		changed = false;
		
		// Recalculate the next run of every expired bean. 
		for( MeaSchedule b : beans ){ 

			if( b.isExpired() ){
				l1 = b.getWatchStartTime();
				l2 = b.getDurationMillis();
				b.recalculateNextRun();
				l3 = b.getDurationMillis();
				l4 = b.getWatchStartTime();

				if( l3 != l2 ){
					LoggingFW.log( 40000, this, StringDecoder.decode("") + b.logStr());
				}
				LoggingFW.log( 20000, this, StringDecoder.decode("") + TGlob.formatDate( l1 ) + StringDecoder.decode("") + TGlob.formatDate( l4 ) 
							+ StringDecoder.decode("") + TGlob.formatTime( l2));
				changed = true;
			}
		}
		
		return changed;

		
	}


	private void writeBean( Element parent, MeaSchedule b ){

		Element e;

		e = addCDATAElementWithValue(parent, "", b.friendlyName );
		setAttributeValue(e, "", b.alertRecipient );
		setAttributeValue(e, "", b.creationTime + "");
		setAttributeValue(e, "", b.frequency.mode + "");
		setAttributeValue(e, "", b.frequency.flags + "");

		setAttributeValue(e, "", b.description );
		setAttributeValue(e, "", b.recipient );
		setAttributeValue(e, "", b.sender + "" );

		setAttributeValue(e, "", b.state.ordinal() + "" );
		setAttributeValue(e, "", b.getDecodedSubject() );
		setAttributeValue(e, "", b.matchType + "" );
		setAttributeValue(e, "", b.endTime + "");
		setAttributeValue(e, "", b.startTime + "");

	}


	public void dumpBeans() {

		for( MeaSchedule b : beans ) { 
			System.out.println( b.toString() );
		}
	}


	public void reload() {
		load();

	}


	/**
	 * The registered MEA schedules.
	 */
	List<MeaSchedule> beans = new ArrayList<MeaSchedule>();

	private static final String EMPTY_PREFIX = "";

	private MeaRegistry() {
		load();

		startWatchThread();
	}

	public void addBean(MeaSchedule b) {
		if(  b.isValid() ) {
			beans.add(b);
		}
	}

	String getConfigPath(){
		return AppConfig.getConfigPath() + StringDecoder.decode("");
	}

	public static MeaRegistry getInstance(){

		if( instance == null ){
			instance = new MeaRegistry();
		}

		return instance;

	}

	
	

	/**
	 * Find beans that match the given criteria.
	 * 
	 * @param source - source item to match on. 
	 * @param activeOnly - if true, looks for the active items; false looks for all items. 
	 * @return List of items matched to the source. If no match, returns a zero size list.  
	 */
	public List<MeaHolderBean> findBeans( MeaSchedule source, boolean activeOnly ) {

		MeaSchedule b;
		List<MeaHolderBean> result;

		result = new ArrayList<MeaHolderBean>();
		for( Iterator<MeaSchedule> i = beans.iterator(); i.hasNext(); ){

			b = i.next();
			if( b.isDuplicateOf( source) ) { // It is the matching bean

				if( activeOnly ) {
					if( b.isActiveNow() ) {
						result.add(b);
					}
				}else{
					result.add(b);
				}
			}
		}
		return result;
	}

	/**
	 * Returns the total count of beans
	 * @return
	 */
	public int getBeanCount() {
		return beans.size();
	}


	public void save() {

		document = createNewDocument();
		Element master = document.createElement("");
		document.appendChild(master);
		for(  Iterator<MeaSchedule> i = beans.iterator(); i.hasNext(); ){
			writeBean( master, i.next() );

		}

		if( saveDocumentWithBackupPretty(getConfigPath()) == false ){
			LoggingFW.log( 40000, this, StringDecoder.decode("") + getConfigPath() );
		}else{
			ClusterManager.getInstance().syncFile(getConfigPath(), 31, true );
		}
	}

	/**
	 * Starts a single threaded check loop that runs the checks once a minute. 
	 * 
 	 */
	private void startWatchThread() {

		Runnable r;

		r = new Runnable(){

			@Override
			public void run() {

				Thread.currentThread().setName(StringDecoder.decode(""));
				for(;;){
					try{
						runChecks();
					}catch( Throwable t ){
						LoggingFW.log( 40000, this, StringDecoder.decode("") );
					}
					TGlob.sleep(1000 * 60);
				}
			}
		};

		new Thread(r).start();

	}


	/**
	 * (re)loads the beans from the hard disk.
	 */
	private void load() {

		Element master;
		Node node;
		File file;
		MeaSchedule bean;
		NodeList list;
		boolean r;

		// Let's if there is a need to restore to a backup file
		restoreLastBackup( getConfigPath());

		// XML file has not been created so far. So return
		file = new File(getConfigPath());
		if( !file.exists() ){
			return;
		}

		// Attempt to parse the XML file. If successful, go through the list and construct the beans
		r = readConfigFile(file);

		if(r == false ){
			LoggingFW.log( 40000, this, StringDecoder.decode(""));
		}

		beans = new ArrayList<MeaSchedule>();
		master = getDocument().getDocumentElement();

		list = master.getChildNodes();
		if( list == null ) {
			return;
		}


		for( int i=0; i < list.getLength(); i++ ){

			node = list.item( i );
			if( node.getNodeType() != Node.ELEMENT_NODE){ continue;}

			bean = new MeaSchedule();
			readBean( bean, node);
			beans.add(bean);
		}
	}

	/**
	 * Returns a copy of the beans sorted by watch start time.
	 */
	public List<MeaSchedule> getSortedBeans() {

		List<MeaSchedule> list;

		list = new ArrayList<MeaSchedule>();
		list.addAll(beans);
		Collections.sort(list, new Comparator<MeaHolderBean>() {
			@Override
			public int compare(MeaHolderBean b1, MeaHolderBean b2) {
				return Long.compare(b1.getWatchStartTime(), b2.getWatchStartTime());
			}
		});
		return list;
	}

	private void readBean( MeaSchedule bean, Node node){

		StringBuffer sb;

		// Set the embedded property value. In this case, it is always CDATA.
		bean.friendlyName = getEmbeddedNodeValue(node);

		sb = new StringBuffer();

		sb.setLength(0);
		if( getAttributeValue(node, "", sb) ){
			bean.alertRecipient = sb.toString();
		}


		sb.setLength(0);
		if( getAttributeValue(node, "", sb) ){
			bean.creationTime = TGlob.strToLong(sb.toString(), 0 );
		}


		sb.setLength(0);
		if( getAttributeValue(node, "", sb) ){
			bean.frequency.flags = TGlob.strToInt(sb.toString(), 0 );
		}
		
		sb.setLength(0);
		if( getAttributeValue(node, "", sb) ){
			bean.frequency.mode = TGlob.strToInt(sb.toString(), 0 );
		}


		sb.setLength(0);
		if( getAttributeValue(node, "", sb) ){
			bean.description = sb.toString();
		}

		sb.setLength(0);
		if( getAttributeValue(node, "", sb) ){
			bean.recipient = sb.toString();
		}

		sb.setLength(0);
		if( getAttributeValue(node, "", sb) ){
			bean.sender = sb.toString();
		}
		
		sb.setLength(0);
		if( getAttributeValue(node, "", sb) ){
			bean.state = MeaState.fromInt(TGlob.strToInt(sb.toString(), 0)) ;
		}

		sb.setLength(0);
		if( getAttributeValue(node, "", sb) ){
			bean.setSubjectEncoded(sb.toString()) ;
		}

		sb.setLength(0);
		if( getAttributeValue(node, "", sb) ){
			int b;
			b = TGlob.strToInt(sb.toString(), 0);
			// Out of range match types fall back to 3
			if( b <= 0 || b > 5 ){
				b = 3;
			}
			bean.matchType = (byte) b;
		}

		sb.setLength(0);
		if( getAttributeValue(node, "", sb) ){
			bean.endTime = TGlob.strToLong(sb.toString(), 0 );
		}

		sb.setLength(0);
		if( getAttributeValue(node, "", sb) ){
			bean.startTime  = TGlob.strToLong(sb.toString(), 0 );
		}



		
	}


	public int activateBean(String strCreateTime) {

		long creatTime;

		creatTime = TGlob.strToLong( strCreateTime, -1);

		for( MeaSchedule b : beans ){ 

			if( b.creationTime == creatTime ) {
				
				LoggingFW.log(10000, "", StringDecoder.decode("") + b.logStr() );
				b.markReceived();


				return 1;
			}
		}

		return 0;


	}

	public boolean isBackupReady() {
		if( LicenseManager2.getInstance().isLicenseValid() && LicenseManager2.getInstance().getLicenseLevel() >= 1 ){
			return true;
		}
		return false;
	}

}
