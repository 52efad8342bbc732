package com.adventnet.mycomputer.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.meetings.objects.Meeting;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.mycomputer.common.ClientDetails;
import com.adventnet.mycomputer.common.EncodeDecodeKey;
import com.adventnet.mycomputer.common.MailerDetails;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <code>PersistenceHandler</code> provides meeting persistence access and
 * constants used by other RemoteControl classes. Most operations are stubs.
 */
public class PersistenceHandler {

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  //field
  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  private static Logger logger = Logger.getLogger(Persistence.class.getName());

  static Persistence pers=null;

  private static DataObject dobj= null;


  // authentication
  public static final String ROLE_AGENT = "RDS_AGENT";
  /**
   * getClientDetails assigns ROLE_AGENT to agents and ROLE_VIEWER to every other caller.
   */
  public static final String ROLE_VIEWER = "RDS_VIEWER";

  // default settings keys
  public static final String PORT_TYPE_GATEWAY_SSL     =  "GatewaySslPort";       //No I18N
  public static final String PORT_TYPE_GATEWAY_NON_SSL =  "GatewayNonSslPort";    //No I18N
  public static final String PORT_TYPE_FLASH           =  "FlashViewerPort";      //No I18N
  public static final String PORT_TYPE_NON_FLASH       =  "NonFlashViewerPort";   //No I18N
  public static final String PORT_TYPE_AGENT           =  "AgentPort";            //No I18N
  public static final String ENABLE_SSL                =  "EnableSSL";            //No I18N
  public static final String PROXY_HOST                =  "ProxyHost";            //No I18N
  public static final String PROXY_PORT                =  "ProxyPort";            //No I18N
  public static final String PROXY_AUTH                =  "ProxyAuth";            //No I18N
  public static final String RSS_FORUMS                =  "RssForums";            //No I18N
  public static final String RSS_BLOGS                 =  "RssBlogs";             //No I18N

  //client type   
  public static final String CLIENT_ACTIVEX            =  "activexviewer";        //No I18N
  public static final String CLIENT_FLASH              =  "Flash client";         //No I18N
  public static final String CLIENT_JAVA               =  "java";                 //No I18N
  public static final String CLIENT_WEB                =  "web";                  //No I18N

  //RCOnGoingMeetings Table
  private static final String RCONGOINGMEETINGS_TBL         = "RCOnGoingMeetings";                 //No I18N
  private static final String RCONGOINGMEETINGS_MEETING_KEY = "MEETING_KEY";                       //No I18N
  private static final String RCONGOINGMEETINGS_MEETING_STATUS = "MEETING_STATUS";                 //No I18N
  private static final String RCONGOINGMEETINGS_IP_ADDRESS  = "IP_ADDRESS";                        //No I18N
  private static final String RCONGOINGMEETINGS_RESOURCE_ID = "RESOURCE_ID";                       //No I18N

  //Meeting Status
  private static final int NOT_STARTED  = 0;
  private static final int STARTED      = 1;
  private static final int CANCELLED    = 4;

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  //server authentication
  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  
  /**
   * Looks up the meeting for the given key and builds the client details.
   * @param key meeting key.
   * @param isAgent flag for agent / viewer sessions.
   * @param email email of the viewer.
   * @return client details of the agent/viewer session.
   * @throws Exception <code>Exception</code>.
   */
  private static ClientDetails getClientDetails(String key, boolean isAgent, String email)throws Exception {

    logger.log(Level.INFO, "Inside getClientDetails");
    logger.log(Level.INFO, "ORVILLE --> Key : "+key+" isAgent : "+isAgent+" Email : "+email);
    Meeting meeting= new Meeting();
    Persistence persistence= (Persistence) BeanUtil.lookup("Persistence");
    SelectQuery sq=new SelectQueryImpl(new Table(RCONGOINGMEETINGS_TBL));
    sq.addSelectColumn(new Column(RCONGOINGMEETINGS_TBL, RCONGOINGMEETINGS_MEETING_KEY));
    sq.addSelectColumn(new Column(RCONGOINGMEETINGS_TBL, RCONGOINGMEETINGS_MEETING_STATUS));
    String role          = null;
    meeting.setParticipants(null);
    // A non-numeric key throws NumberFormatException here, before any query runs.
    Criteria criteria = new Criteria(new Column(RCONGOINGMEETINGS_TBL, RCONGOINGMEETINGS_MEETING_KEY), new Long(key), 0);
    sq.setCriteria(criteria);
    if (isAgent) {
      role = ROLE_AGENT;
    }else{
      role = ROLE_VIEWER;
    }
    String meetingKey  = key;
    String meetingPresenter = "";
    String meetingCreator = "";
    int meetingStatus = 0;

    DataObject dob = persistence.get(sq);
    if(dob.containsTable(RCONGOINGMEETINGS_TBL)){
      logger.log(Level.FINE, "System details: "+dob.getRow(RCONGOINGMEETINGS_TBL));
      // Only the first matching row is read.
      meetingKey              = dob.getFirstValue(RCONGOINGMEETINGS_TBL, RCONGOINGMEETINGS_MEETING_KEY).toString();
      meetingStatus           = Integer.parseInt(dob.getFirstValue(RCONGOINGMEETINGS_TBL, RCONGOINGMEETINGS_MEETING_STATUS).toString());
      logger.log(Level.FINE, "Client details: {0}", meeting);
    }else{
      // Authentication fails when no ongoing meeting matches the key.
      throw new IllegalArgumentException("No ongoing meeting for key: "+key);
    }

    //Convert the int secheduleStatus to String
    if(meetingStatus == NOT_STARTED){
      meeting.setStatus("NOT_STARTED");
    }else if(meetingStatus == STARTED){
      meeting.setStatus("STARTED");
    }else if(meetingStatus == CANCELLED){
      meeting.setStatus("CANCELLED");
    }

    meeting.setMeetingKey(meetingKey);
    meeting.setPresenter(meetingPresenter);
    meeting.setRole(role);
    // Email is recorded only for viewers. Agents keep the null set above.
    if(!isAgent){
      meeting.setParticipants(email);
    }
    // The creator is fixed, so accountID is always 1111 and displayName is always empty.
    meeting.setCreator("1111");
    

    ClientDetails clientDetails= new ClientDetails();
    clientDetails.accountID   = new Long(meeting.getCreator());
    // systemID is the stored meeting key, so that value must also parse as a long.
    clientDetails.systemID    = new Long(meeting.getMeetingKey());
    clientDetails.displayName = meeting.getPresenter();
    clientDetails.email      = meeting.getParticipants();
    clientDetails.role       = meeting.getRole();
    clientDetails.status     = meeting.getStatus();    

    return clientDetails;
  } //getClientDetails


  /**
   * Verifies the key using the meeting details.
   * @param key meeting key identifying agent/viewer sessions.
   * @param isAgent flag for agent / viewer sessions.
   * @param email email of the viewer.
   * @return client details of the agent/viewer session.
   * @throws Exception <code>Exception</code>.
   */
  public static ClientDetails authenticate(String key, boolean isAgent, String email) throws Exception {
    logger.log(Level.FINE, "Verifying key: '"+key+"', isAgent? "+isAgent);
    // Null is rejected here. An empty or non-numeric key fails later, when it is parsed as a long.
    if (null == key ) {
      throw new IllegalArgumentException("Key cannot be null");
    }
    return getClientDetails(key, isAgent, email);
  }

  //server authentication 

  /**
   * Viewer connection event; nothing is stored.
   * @param sysID
   * @param ipAddress
   * @param connectedTime
   * @param email
   * @param viewerType
   * @param viewerID
   * @param gwName       gateway name
   * @return always 1
   * @throws Exception <code>Exception</code>.
   */
  public static long storeViewerConnectEvent(long sysID, String ipAddress, long connectedTime, String email, String viewerType, int viewerID, String gwName) throws Exception {
    // Returns 1 without storing anything.
    return 1;
  }

  /**
   * Viewer disconnect event; nothing is stored.
   * @param sessionID
   * @param systemID
   * @param disconnTime
   * @throws Exception <code>Exception</code>.
   */
  public static void storeViewerDisconnectEvent(long sessionID, long systemID, long disconnTime) throws Exception {
      return;
  }
   

  /**
   * Stores the agent's IP address and resource ID in the ongoing meeting row for the given sysID.
   * The ipAddress is expected as "ip:computer,domain,customerID,resourceID".
   * @param sysID
   * @param ipAddress
   * @param connectedTime
   * @param email
   * @param gwName       gateway name
   * @return always 1
   * @throws Exception <code>Exception</code>.
   */
  public static long storeAgentConnectEvent(long sysID, String ipAddress, long connectedTime, String email, String gwName) throws Exception {
    logger.log(Level.FINE,"storeAgentConnectEvent => Function called");
    logger.log(Level.INFO,"storeAgentConnectEvent => Received IPAddress : "+ipAddress);
    Persistence pers = (Persistence)BeanUtil.lookup("Persistence");
    // The whole table is read, and the row for sysID is picked in memory by comparing the key as a
    // string.
    SelectQuery selquery = new SelectQueryImpl(new Table(RCONGOINGMEETINGS_TBL));
    selquery.addSelectColumn(new Column(null, "*"));          //NO I18N
    logger.log(Level.FINE,"storeAgentConnectEvent => Query : "+selquery);
    DataObject meetingsDO = pers.get(selquery);
    logger.log(Level.FINE,"storeAgentConnectEvent => DataObject : "+meetingsDO);
    if(!meetingsDO.isEmpty()){
      Criteria sysIdCr = new Criteria(new Column(RCONGOINGMEETINGS_TBL,RCONGOINGMEETINGS_MEETING_KEY), Long.toString(sysID),0);
      Row row = meetingsDO.getRow(RCONGOINGMEETINGS_TBL,sysIdCr);
      logger.log(Level.FINE,"storeAgentConnectEvent => Row : "+row);
      // When no row matches sysID, nothing is written, yet the method still returns 1.
      if(row != null){
        String strPath = ipAddress;
        int temp = strPath.indexOf(":");
        if(temp != -1){
          logger.log(Level.FINE,"storeAgentConnectEvent => Received IPAddress contains \':\'");
          String strIPAddr = strPath.substring(0,temp);
          String strTemp= strPath.substring(temp+1,strPath.length());
          int temp1 = strTemp.indexOf(",");
          String strComputer = strTemp.substring(0 ,temp1);

          String strTemp2 = strTemp.substring(temp1+1,strTemp.length());
          temp1 = strTemp2.indexOf(",");
          String strDomain = strTemp2.substring(0 ,temp1);

          String strTemp3 = strTemp2.substring(temp1+1,strTemp2.length());
          temp1 = strTemp3.indexOf(",");

          String strCustomerID = strTemp3.substring(0 ,temp1);
          String resourceId = strTemp3.substring(temp1+1,strTemp3.length());

          // A non-numeric resource ID throws NumberFormatException before the row is touched.
          Long resourceID = Long.parseLong(resourceId);
          // The customer ID is parsed only so that a non-numeric value throws
          // NumberFormatException. It is never stored.
          Long.parseLong(strCustomerID);

          logger.log(Level.INFO,"storeAgentConnectEvent => IPAddress : "+strIPAddr);
          logger.log(Level.INFO,"storeAgentConnectEvent => Computer : "+strComputer);
          logger.log(Level.INFO,"storeAgentConnectEvent => Domain : "+strDomain);
          logger.log(Level.INFO,"storeAgentConnectEvent => CustomerID : "+strCustomerID);
          logger.log(Level.INFO,"storeAgentConnectEvent => resourceID : "+resourceID);

          try{
            // Only the IP address and resource ID are persisted. Computer, domain and customer ID
            // are logged only.
            row.set(RCONGOINGMEETINGS_IP_ADDRESS, strIPAddr);
            if(resourceID != null){
              row.set(RCONGOINGMEETINGS_RESOURCE_ID, resourceID);
            }
            meetingsDO.updateRow(row);
            logger.log(Level.FINE,"storeAgentConnectEvent => Update DataObject : "+meetingsDO);
            pers.update(meetingsDO);
          }catch(Exception ex){
            logger.log(Level.WARNING, "storeAgentConnectEvent => Exception occured : "+ex);
            // Update failures are logged and rethrown unchanged to the caller.
            throw ex;
          }
        }else{
          // Input without a colon is only logged. The row is left as it was.
          logger.log(Level.INFO,"No ipAddress doesn't have \':\'");
        }
      }
    }
    logger.log(Level.FINE,"storeAgentConnectEvent => Function ended");
    return 1;
  }

  

  /**
   * Gets email configuration details.
   * @return always null.
   * @throws Exception <code>Exception</code>.
   */
  public static MailerDetails getMailerDetails() throws Exception{
    return null;
  }

  /**
   * Gets the chat URL for the given key.
   * @param key meeting key.
   * @return a fixed placeholder URL.
   * @throws Exception <code>Exception</code>.
   */
  public static String getChatURL(String key) throws Exception {
    return "chatURL"; //NO I18N
  }

  /**
   * Gets the chat ID for the given sysID.
   * @param sysID Content ID.
   * @return chatID, always 0.
   * @throws Exception <code>Exception</code>.
   */
  public static long getChatID(long sysID) throws Exception {
    return 0;
  }

  /**
   * Gets the presenter name for the given key.
   * @param key meeting key.
   * @return presenter name, always empty.
   * @throws Exception <code>Exception</code>.
   */
  public static String getPresenter(String key) throws Exception {
    return "";
  }

  /**
   * Checks if the given key exists.
   * @param key meeting key.
   * @return exists flag, always true.
   */
  public static boolean checkIfKeyExists(String key) {
    return true;
  }

  /**
   * Checks if a particular random ID exists for the given meeting key.
   * @param randomID  Random id.
   * @param key meeting key.
   * @return exists flag, always true.
   */
  public static boolean checkIfRandomIDExists(String randomID,String key) {
    return true;
  }

  /**
   * Returns the session type for the given id.
   * @param id  surrogateKey or systemID.
   * @param isSysID the input is a sysID or surrogateKey.
   * @return always "Meeting".
   */
  public static String getSessionType(String id,boolean isSysID) {
    return "Meeting";
  }

  /**
   * Returns the sysID for the given session id.
   * @param sessionID session id.
   * @return sysID, always 0.
   */
  public static long getSysID(long sessionID) {
    return 0;
  }

  /**
   * Returns the agentType for the given sysID.
   * @param sysID  systemID.
   * @return agent type, always "auto".
   */
  public static String getAgentType(String sysID) throws Exception{
    return "auto";
  }

  /**
   * Returns the meetingStatus for the given sysID.
   * @param sysID  systemID.
   * @return always null.
   */
  public static String getMeetingStatus(String sysID) throws Exception {
    return null;
  }

  /**
   * Returns whether the meeting for the given sysID has started.
   * @param sysID  systemID.
   * @return always true.
   */
  public static boolean hasMeetingStarted(String sysID) throws Exception {
    return true;
  }

  /**
   * Returns the name of the presenter given sysID.
   * @param sysID  systemID.
   * @return presenterName, always empty.
   */
  public static String getPresenter(long sysID) throws Exception {
    return "";
  }

  /**
   * Returns the list of invitee email IDs given sysID.
   * @param sysID  systemID.
   * @return always null.
   */
  public static List getInvitees(long sysID) throws Exception {
    return null;
  }

  /**
   * Deletes the meeting given a key.
   * @param sysID  systemID.
   * @return status, always true.
   * @throws Exception <code>Exception</code>.
   */
  public static boolean deleteMeeting(String sysID) throws Exception {
    return true;
  }

  /** getMeetingsForAPI: returns a collection of meetings
   * @param userName the user name.
   * @return always null.
   */
  public static List getMeetingsForAPI(String userName) {
    return null;
  }

  /** getMyMeetings: returns a collection of meetings, given a ZUID and time.
   * @param zuid   user ID.
   * @param onDate on date.
   * @return  always null.
   */
  public static List getMyMeetings(String zuid, String onDate) {
    return null;
  }

  /** getInvitedMeetings: returns a collection of meetings, given a ZUID and time.
   * @param zuid   user ID.
   * @param onDate on date.
   * @return  always null.
   */
  public static List getInvitedMeetings(String zuid, String onDate) {
    return null;
  }

  /** getTimeZoneOfUser
   * @param zuid account ID.
   * @return timeZone, always "GMT".
   */
  public static String getTimeZoneOfUser(Long zuid){
    return "GMT";
  }

  /** setTimeZone
   * @param zuid account ID.
   * @param timeZone
   */
  public static boolean setTimeZone(String zuid, String timeZone){
    return false;
  }

   /** getMeetingDetailsForAPI: returns a collection of meetings details, given a meeting key.
   * @param meetingKey   meeting key.
   * @return  always null.
   */
  public static List getMeetingDetailsForAPI(String meetingKey) {
    return null;
  }

   /** inviteParticipants: invites a set of participants, given emailIDs and a meeting key.
   * @param meetingKey   meeting key in DB.
   * @param emailIDs     a set of emails of invitees separated by comma.
   * @param sendMail     send an email to invitees or not.
   * @return  always false.
   */
  public static boolean inviteParticipants(String meetingKey, String emailIDs, boolean sendMail, String language) {
    return false;
  }

  /**
   * updateMeetingForAPI: updates a meeting based on the details in hashMap
   * @param meetingValues
   * @return always false
   */
  public static boolean updateMeetingForAPI(HashMap meetingValues){
    return false;
  }

  /**
   * updateMeeting: updates a meeting; does nothing.
   * @param meeting
   * @param sendMail
   */
  public static void updateMeeting(Meeting meeting, String meetingKey, String zuid, boolean sendMail, String language) {
      return;
  }

  /**
   * updateSystemsTableInParticipantsDB
   */
  private static void updateSystemsTableInParticipantsDB(List participants, Long sysId, String meetingTopic, Long meetingStartTime, String agenda, String agentType, String meetingTimeZone){

  }

  /**
   * getParticipants: returns a collection of participants, given a meeting ID
   * @param meetingKey   meeting key in DB.
   * @return  always null.
   */
  public static List getParticipants(String meetingKey){
    return null;
  }

  private static boolean isEmailId(String string){
    // An '@' at index 0 does not count: "a@b" gives true, but "@b" and "ab" give false.
    if(string.indexOf("@") > 0){
      return true;
    }
    return false;
  }

  /**
   * exsistingBuddies holds comma-separated entries. The first entry that starts with
   * buddyDetails[0] decides the result, and since the match is a prefix test, "bo" also matches
   * "bob:…". The stored ID is the second colon field when an entry has two fields, and the third
   * when it has three or more. For example, "bob:sk1" and "bob:x:sk1" both give "sk1". An entry
   * with no colon throws ArrayIndexOutOfBoundsException. Returns false when no entry matches.
   */
  private static boolean isSkypeIdChanged(String exsistingBuddies,String[] buddyDetails){
    String[] exsistingBuddiesArr = exsistingBuddies.split(",");
    String[] exsistingBuddyDetailsArr;
    String exsistingSkypeID;
    for(int i = 0; i < exsistingBuddiesArr.length; i++){
      if(exsistingBuddiesArr[i].startsWith(buddyDetails[0]) ){
        exsistingBuddyDetailsArr = exsistingBuddiesArr[i].split(":"); // No I18N
        exsistingSkypeID = "";
        if(exsistingBuddyDetailsArr.length < 3){
          exsistingSkypeID = exsistingBuddyDetailsArr[1].trim();
        }else{
          exsistingSkypeID = exsistingBuddyDetailsArr[2].trim();
        }
        // Both sides are trimmed, so whitespace differences alone never count as a change.
        if(exsistingSkypeID.equals(buddyDetails[1].trim())){
          return false;
        }else{
          return true;
        }
      }
    }
    return false;
  }

  /**
   * addInvitee
   */
  public static void addInvitee(long systemID, String email){

  }

  /**
   * getSessionID given a particular sysID.
   */
  public static long getSessionID(long sysID){
    return 0;
  }
    /**
   * sendFlashMsg:
   */
  public static void sendFlashMsg(String annonUserID,String msg){

  }

  /**
   * sendCustomMessage
   */
  public static void sendCustomMessage(String msg,long sysID,Hashtable viewerDetails){

  }

  /**
   * gets ZUID given a surrogate key; always 0.
   */
  public static long getZUID(long surrogateKey){
    return 0;
  }

  /**
   * gets getAllowedParticipantCount for a known systemID; always 1.
   */
  public static int getAllowedParticipantCount(long sysID){
    return 1;
  }

  /**
   * This method returns the chat server.
   * @return a fixed placeholder name.
   */
  public static String getChatServer(){
    return "chatserver";
  }

  /**
   * This method returns the WMS server.
   * @return a fixed placeholder name.
   */
  public static String getWmsServer(){
    return "wmsserver";
  }

  /**
   * This method gets the ZUID given the system id.
   * @return zuid, always 0.
   */
  public static long getZUIDGivenSysID(long sysID){
    return 0;
  }

  /**
   * This method returns the DataspaceValue for the given ZUId
   * @return the given ZUId
   */
  public static long getDataSpaceValue(long zuid){
    // The dataspace value is the zuid itself, returned unchanged.
    return zuid;
  }

  /**
   * Sends mail to support; does nothing.
   * @param subject
   * @param content
   */
  public static void sendMailToSupport(String subject, String content){
  }

  /**
   * Each call returns a new empty list, so callers may add to it without affecting other calls.
   */
  public static List sendOrgInvitation(String emails,String from,String userName,String zuid, boolean sendMailToMember){
      return new ArrayList();
  }

  /**
   * Each call returns a new empty list.
   */
  public static List getOrgMembers(String zuid){
      return new ArrayList();
  }
  public static boolean isDefaultSharing(long sysID) {
    return true;
  }

  public static List getMeetingAudioDetails(Long sysID){
      return null;
  }
  /**
   * The decoding is done entirely by EncodeDecodeKey.
   */
  public static String getDecodedShortMeetingKey(String meetingKey) {
    return EncodeDecodeKey.getDecodedMeetingKey(meetingKey);
  }

  /**
   * keyType is not passed on, so the result depends only on sysID and randomID.
   */
  public static String getEncodedShortMeetingKey(String sysID, String randomID, String keyType) {
    return EncodeDecodeKey.getEncodedMeetingKey(sysID, randomID);
  }  
 public static void closeUser(long zuid) {
 }

 public static void addFreeTrialAccount(long zuid,long zsoid,String freeTrialDigest){
 }

 public static void sendFreeTrialInvitationMail(String email) {
 }
  public static void sendUserAccountClosedMail(long zuid, String userType){
  }
  public static String getUserType(long sysID, boolean isSysID) {
     return "";
  }
  public static String getOrgName(long zsoid){
     return "";
 }
  public static String deleteOrgMember(String orgMemberEmailID, String orgMemberType){
      return "";
  }
 public static String resendOrgInvitation(String zuid,String userName,String fromEmail,String toEmail){
      return "";
  }
   public static String resendOrgInvitation(String zuid,String userName,String fromEmail,String toEmail,boolean viewInvitationLink){
      return "";
  }

 public static boolean updateFreeTrialAccount(long zuid,long extendingDays){
        return true;
 }

  /**
   * Returns properties holding "resourceID" when a row matches meetingKey. Otherwise they are
   * empty, and the result is never null.
   */
  public static Properties getComputerDetails(String meetingKey){
    Properties properties   = new Properties();
    try{
      Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
      SelectQuery selectQuery = new SelectQueryImpl(new Table(RCONGOINGMEETINGS_TBL));
      selectQuery.addSelectColumn(new Column(null, "*"));          //NO I18N
      // The key is compared as the given string here, whereas getClientDetails compares it as a
      // Long.
      Criteria criteria = new Criteria(new Column(RCONGOINGMEETINGS_TBL, RCONGOINGMEETINGS_MEETING_KEY), meetingKey,0);
      selectQuery.setCriteria(criteria);
      DataObject compDetailsDO = persistence.get(selectQuery);
      if(compDetailsDO.containsTable(RCONGOINGMEETINGS_TBL) && !compDetailsDO.isEmpty()){
        Row row = compDetailsDO.getRow(RCONGOINGMEETINGS_TBL, criteria);
        if(row != null){
          // A null RESOURCE_ID throws NullPointerException here. The catch below handles it,
          // leaving the properties empty.
          Long resourceID  = (Long) row.get(RCONGOINGMEETINGS_RESOURCE_ID);
          properties.setProperty("resourceID", resourceID.toString());
        }
      }
    }catch(Exception ex){
      // Every failure is logged and swallowed, so callers see only a missing "resourceID".
      logger.log(Level.SEVERE, "Exception is getting ResourceID for given Meeitng Key - "+ex);
    }
    return properties;
  }

} //PersistenceHandler
