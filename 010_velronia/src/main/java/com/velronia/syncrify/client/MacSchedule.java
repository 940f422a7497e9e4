/*
 * Holds one profile's schedule (type, hour, minute and a weekday bit mask) and ties it to a file
 * whose path comes from a system property and the profile name with its spaces removed. The
 * constructor checks once whether that file exists. execute reads a marked section of the file
 * and, if SyncScheduleConfig reports a loaded config, copies its settings back into this object.
 * writeScript2 goes the other way: it fills a bundled template with tokens built from the current
 * fields, unloads any existing schedule, writes the file and then calls loadSchedule. delete calls
 * runScheduleCommand before it removes the file.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Schedule of one profile, kept in a file that is created from a bundled template.
 */
public class MacSchedule extends ToolVerifier
{
  /**
   * Type codes read by buildScheduleContent and by the store's read; TYPE_NONE and any other value
   * fall through to the default content.
   */
  public static final int TYPE_NONE     = 0;
  public static final int TYPE_WEEKLY   = 1;
  public static final int TYPE_INTERVAL = 2;
  
  /**
   * Profile name; getOutputFilter strips its spaces to form the file name.
   */
  private String name2;
  
  /**
   * Only TYPE_WEEKLY uses hour and days as a time of day; TYPE_INTERVAL reads minute as the
   * interval length.
   */
  private int    scheduleType;
  private int    hour;
  private int    minute;
  // bit mask of the week days, 127 = every day
  private int    days;

  /**
   * Set only by the constructor, so later writeScript2 or delete calls on the same object leave it
   * unchanged.
   */
  private boolean exists = false;
  /**
   * Cached by resolveDirectory and reused only while the file still exists on disk.
   */
  private File resolvedFile;
  
  public MacSchedule( String name)
  {
    setName( name);
    refreshExistence();
  }

  private void refreshExistence()
  {
	  exists = getTargetFile().exists();
  }
  public int getHour()                      { return this.hour;         }
  public int getScheduleType()              { return this.scheduleType; }
  public boolean exists3()  { return this.exists;       }
  public int     getMinute()                { return this.minute;       }
  public int     getDays()                  { return this.days;         }
  
  
  public String  getName2()                 { return this.name2;        }
  public void    setHour(        int    hour)        { this.hour         = hour;         }
  public void    setMinute(      int    minute)      { this.minute       = minute;       }
  public void    setName(       String  name)        { this.name2         = name;          }
  public void    setDays(       int    days)        { this.days       =  days;          }
  public void    setScheduleType(int    scheduleType){this.scheduleType= scheduleType;  }
  
  /**
   * Throws NumberFormatException on non-numeric text, unlike setDays(String), which keeps the old
   * value for null or non-numeric input.
   */
  public void    setHour(       String  hour)        { this.hour         =  Integer.parseInt( hour); }
  public void    setMinute(     String  minute)      { this.minute       =  Integer.parseInt( minute);}
  public void    setDays(       String  days)
  { 
	  if( days != null && FileUtil.isNumber( days))
	  {
		  this.days       =  Integer.parseInt( days);
	  }
  }
  
  /**
   * Loads the schedule stored in the target file into this object.
   * 
   * @return true if the stored schedule could be loaded
   */
  private boolean runFromFile()
  {
	  // readCommand yields an empty string when the read fails, and SyncScheduleConfig then
	  // decides whether anything loaded.
	  String cmd = readCommand();

	  SyncScheduleConfig helper = new SyncScheduleConfig( cmd);
	  if( helper.isConfigLoaded())
	  {
		  helper.applySchedule( this);
		  return true;
	  }
	  else
	  {
		  return false;
	  }
  }
  public boolean execute()
  {
	  if( exists){
		  // Relies on the existence flag taken at construction, so a file written afterwards is
		  // not read by this instance.
		  return runFromFile();
	  }else{
		  return false;
	  }
  }
  @Override
  protected File getTargetFile()
  {
    // The path is rebuilt on every call, so it follows any later setName change.
    String home =                  System.getProperty( StringDecoder.L( ""));
    String filePath = home       + StringDecoder.L( "") + 
                      getOutputFilter() + 
                      StringDecoder.L( "");
    return  new File( filePath);  
  }
  
  @Override
  protected String getOutputFilter()
  {
    // For example, the name "My Profile" becomes "MyProfile".
    String fileName = FileUtil.replace( name2, " ", "");    
    return StringDecoder.L( "") + fileName;
  }
  
  
  private String readCommand()
  {
	  try{
		  String ss = FileUtil.readFile( getTargetFile());
		  int index1 = ss.indexOf( "");
		  // Moves the start past the opening marker, so the result leaves out the marker and the
		  // closing marker is searched only after it.
		  index1 += "".length();
		  int index2 = ss.indexOf( "", index1);
		 
		  if( index1 < 0 || index2 < 0 ){
			  return "";
		  }else{
			  return ss.substring( index1, index2);
		  }
		  
	  }catch( IOException e){ 
		  return "";
	  }
  }

  
  
  /**
   * Fills the bundled template with the settings of this schedule and writes the result
   * to the target file.
   */
  public void writeScript2(){
	  try{
		  InputStream is;
		  // Without the template, the error is logged and no file is written.
		  if( ( is = getClass().getResourceAsStream( StringDecoder.L( ""))) == null){
              LoggingFW.log( 40000, this, StringDecoder.L( ""));
              return;
		  }
		  
		  String contentTP = FileUtil.readStream( is);
		  Hashtable<String, String> hs = new Hashtable<String, String>();
		  hs.put( StringDecoder.L( ""), getHomeDirectory());
		  hs.put( StringDecoder.L( ""), getOutputFilter());
		  hs.put( StringDecoder.L( ""), this.name2);
		  hs.put( StringDecoder.L( ""), resolveDirectory());
		  hs.put( StringDecoder.L( ""), buildScheduleContent());
		  hs.put( StringDecoder.L( ""), buildSettingsText());
		  
		  // Each key in hs is replaced in the template by its value; the third argument is passed
		  // through to FileUtil.replaceTokens.
		  String content = FileUtil.replaceTokens( contentTP, hs, StringDecoder.L( ""));
		  

		  // A schedule already on disk is unloaded before the file is overwritten, and
		  // loadSchedule below picks up the new content.
		  if( getTargetFile().exists()){
			  unloadSchedule();
		  }
		  
		  File tf;
		  // Creates missing parent folders so writeFile does not fail on a first-time setup.
		  if( ! ( tf = getTargetFile()).getParentFile().exists()){
			  tf.getParentFile().mkdirs();
		  }
		  
		  FileUtil.writeFile( tf, content);
		  loadSchedule();
		  
	  } catch( Exception e){
		  // Any failure is only logged; the caller gets no return value or exception.
		  LoggingFW.log( 40000, this, StringDecoder.L( "") + e.getMessage(), e);
	  }
  }

  /**
   * Constructs the schedule content (the actual setting for the repetition): 
   *   - for the interval type, the interval in seconds
   *   - for the weekly type, a single entry when every day is selected,
   *     otherwise one entry for each selected day
   *   
   * @return the schedule content, for other types the decoded default
   */
  private String buildScheduleContent()
  {
	  String NL = "\n";
	  if( scheduleType == MacSchedule.TYPE_INTERVAL){
		  // minutes -> seconds
		  return StringDecoder.L( "") + NL + StringDecoder.L( "") + (minute * 60) + StringDecoder.L( "");
	  }else if( scheduleType == MacSchedule.TYPE_WEEKLY ){
		  // All seven bits set (1+2+4+8+16+32+64) need only one entry with no day field.
		  if( days == 127){
			  // everyday
			  return StringDecoder.L( "") + NL + buildEntryText( null);
		  }else{
			  String text = StringDecoder.L( "") + NL +
			  StringDecoder.L( "") + NL;
			  // Bit i of days selects day id i. For example, days = 5 (0x01|0x04) writes entries
			  // for day ids "0" and "2".
			  int[] dds = new int[] { 1, 2, 4, 8, 16, 32, 64};
			  for( int i=0; i<7; i++){
				  if( ( days & dds[ i]) != dds[ i]){
					  continue;
				  }
				  
				  text += buildEntryText( i+"");
			  }
			  text += NL + 
			  StringDecoder.L( "");
			  return text;
		  }
	  }// end if weekly
	  
	  // Returned for TYPE_NONE and any unknown type.
	  return StringDecoder.L( "");
  }
  
  /**
   * Constructs the settings portion with the schedule type, hour, minute and days.
   *
   * @return the settings text
   */
  private String buildSettingsText() {
	  String NL = "\n";
	  // Stores the raw numbers. For example, a weekly 9:30 schedule for every day writes type 1,
	  // hour 9, minute 30 and days 127.
	  return StringDecoder.L( "") + NL + 
	         StringDecoder.L( "") + scheduleType + StringDecoder.L( "") + NL +
	         StringDecoder.L( "") + hour + StringDecoder.L( "")         + NL +
	         StringDecoder.L( "") + minute + StringDecoder.L( "")       + NL +
	         StringDecoder.L( "") + days + StringDecoder.L( "")         + NL +
	         StringDecoder.L( "");
  }
  /**
   * A null dayid leaves out the day field, so the entry gives only hour and minute; otherwise the
   * day id is added after them.
   */
  private String buildEntryText( String dayid)
  {
	  String NL = "\n";
	  String item = "";
	  if( dayid != null){
		  item = StringDecoder.L( "") + NL + 
		  StringDecoder.L( "") + dayid + StringDecoder.L( "") + NL;
	  }
	  
	  return StringDecoder.L( "") + NL + 
      StringDecoder.L( "") + NL + 
      StringDecoder.L( "") + hour + StringDecoder.L( "") + NL + 
		 StringDecoder.L( "") + NL + 
		 StringDecoder.L( "") + minute + StringDecoder.L( "") + NL + 
		 item + 
         StringDecoder.L( "") + NL;
  }

  
  private String getHomeDirectory()
  {
	  // Appends a fixed suffix to the folder chosen by resolveDirectory.
	  return  resolveDirectory() + StringDecoder.L( "");
  }
  private String resolveDirectory()
  {
	  // Takes the cached file's parent only while that file still exists; otherwise the search
	  // below runs again.
	  if( ( this.resolvedFile != null) && resolvedFile.exists()){
		  return this.resolvedFile.getParentFile().getAbsolutePath();
	  }
	  
	  String dir = System.getProperty( StringDecoder.L( ""));
	  File f = new File( dir);

	  // Two candidate subpaths under the system-property folder are tried in order. The first one
	  // found is cached and its parent returned, with a log entry if the file inside is missing.
	  if( new File( f, StringDecoder.L( "")).exists()){
		  resolvedFile = new File( f.getAbsolutePath() + StringDecoder.L( ""), "");
		  if( ! resolvedFile.exists()){
	          LoggingFW.log( 40000, this, StringDecoder.L( ""));
		  }
		  return resolvedFile.getParentFile().getAbsolutePath();
	  }else if( new File( f, StringDecoder.L( "")).exists()){
		  resolvedFile = new File( f.getAbsolutePath() + StringDecoder.L( ""), "");
		  if( ! resolvedFile.exists()){
	          LoggingFW.log( 40000, this, StringDecoder.L( ""));
		  }
		  return resolvedFile.getParentFile().getAbsolutePath();
	  }else{
		  resolvedFile = new File( dir, "");
		  if( ! resolvedFile.exists()){
			  /*
			   * Well ok, it's not there. Create it
			   */
			  String packageName = StringDecoder.L( "");
			  // Extracts the bundled resource into dir only if it is present; otherwise the cache
			  // is cleared, so the next call searches again.
			  if( FileUtil.hasResource( SyncrifyClientSwing.getInstance(), packageName)){
				  resolvedFile = FileUtil.extractResource( SyncrifyClientSwing.getInstance(), dir, StringDecoder.L( ""), true, 1);
			  }else{
				  resolvedFile = null;
			  }
		  }
		  
	  }
	  
	  return dir;
  }
  
  
  
  public boolean delete()
  {
    File f = getTargetFile();
    if( f.exists()){
      // Runs the schedule command before the file is removed. true only means the file existed
      // beforehand.
      runScheduleCommand( StringDecoder.L( ""));
      f.delete();
      return true;
    }else{
      return false;
    }
  }

  
  
  private String buildDayNames(){
	  StringBuffer sb = new StringBuffer();
	  // Appends a name for each set bit from 0x01 up to 0x20, in ascending order.
	  if( ( days & 0x01) == 0x01){
		  sb.append( StringDecoder.L( ""));
	  }
	  if( ( days & 0x02) == 0x02){
		  sb.append( StringDecoder.L( ""));
	  }
	  if( ( days & 0x04) == 0x04){
		  sb.append( StringDecoder.L( ""));
	  }
	  if( ( days & 0x08) == 0x08){
		  sb.append( StringDecoder.L( ""));
	  }
	  if( ( days & 0x10) == 0x10){
		  sb.append( StringDecoder.L( ""));
	  }
	  if( ( days & 0x20) == 0x20){
		  sb.append( StringDecoder.L( ""));
	  }

	  return sb.toString();
  }
  /**
   * Constructs a human readable text describing when the action is executed, using a 12 hour clock
   * followed by the selected days unless every day is selected.
   * @return the description
   */
  public String describeSchedule()
  {
	  // Converts to a 12-hour clock: hour 0 shows as 12, hour 12 stays 12, and hour 14 shows as 2.
	  // The minute is padded to two digits, so 14:05 gives "2" and "05". Day names are added only
	  // when days is below 127.
	  boolean isAM = (hour < 12);
	  String xyz = StringDecoder.L( "");
	  if( days < 127){
		  xyz = buildDayNames();
	  }
	  String dd;
	  if( isAM){
		  if( hour == 0){
			  dd = "12";
		  }else{
			  dd = hour + "";
		  }
		  
		  return dd + StringDecoder.L( "") + FileUtil.padLeft( minute + "", 2, '0') + StringDecoder.L( "") + xyz;
	  }else{
		  return (hour == 12 ? 12 : hour - 12) + StringDecoder.L( "") + FileUtil.padLeft( minute + "", 2, '0') + StringDecoder.L( "") + xyz;
	  }
  }

}
