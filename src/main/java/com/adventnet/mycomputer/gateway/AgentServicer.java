/*
 * Serves one remote agent connection for a session. It relays screen images, cursor images,
 * clipboard data, byte payloads and status lines from the agent to the session's viewers, and
 * carries viewer input and requests back to the agent. start launches three threads. The incoming
 * thread reads one command line at a time and dispatches it in processCommand. The outgoing thread
 * sends startup lines, then drains two queues. A watchdog sends ECHO after two minutes of silence
 * and tears the connection down after four. Viewer-side calls only append to keyMouseQueue or
 * miscQueue under that queue's lock and then wake the outgoing thread, which writes the queued
 * data.
 */
package com.adventnet.mycomputer.gateway;

import com.adventnet.meetings.logger.GatewayActionsLogger;
import com.adventnet.mycomputer.common.ClientDetails;
import com.adventnet.mycomputer.common.Util;
import com.adventnet.mycomputer.persistence.PersistenceHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentServicer extends Servicer implements Agent {
  /**
   * Prefix of the image header; only the text after it is tokenized, so the keyword's own two
   * words are not counted as fields.
   */
  static public final String CMD_IMAGE = "IMAGEDATA LENGTH";
  static public final String CMD_CURIMG = "CURIMG";
  static public final String CMD_CLIP = "CLIP";
  static public final String CMD_FINISHED = "FINISHED";
  static public final String CMD_NUM_MONITORS = "NUMOFMONITORS";
  static public final String CMD_CUR_MONITOR = "CUR_MONITOR";
  static public final String CMD_AGENTSTATUS = "AGENTSTATUS";
  static public final String CMD_MONITOR_REGION = "MONITOR_REGION";
  static public final String CMD_NOTIFY_MONITOR_CHANGE = "NOTIFY_MONITOR_CHANGE";
  static public final String CMD_MM_SUPPORTED = "MM_SUPPORTED";
  static public final String CMD_MM_STATUS = "MM_STATUS";

  /**
   * Used for per-command trace and parse-failure messages, separate from the inherited logger.
   */
  static private Logger dlogger = Logger.getLogger("RDSGatewayLogger");
  static private Logger gwactionslogger = Logger.getLogger(GatewayActionsLogger.class.getName());
  /**
   * Shared by every instance; counts live incoming and outgoing threads. Each is incremented just
   * before its thread starts and decremented in that thread's finally block. The watchdog thread
   * is not counted.
   */
  static private final AtomicInteger threadCount = new AtomicInteger();

  private Session session;
  private String key;
  private String meetingKey;
  private String ipAddress;
  private String displayName;
  /**
   * Holds key, mouse, scroll and bulk events bound for the agent. Every access synchronizes on the
   * list itself, and it is emptied after each send.
   */
  private List keyMouseQueue;
  /**
   * When false, the newXxxEvent methods drop input events instead of queuing them.
   */
  private boolean controlAllowed;
  private long systemID;
  /**
   * Set to IMAGE_PNG when a RES command arrives and passed with every image forwarded to the
   * session.
   */
  private int imageFormat;
  private String email;

  /**
   * Second token of the most recent IMAGETIME command. It is echoed back as IMAGETIMEG when
   * FINISHED arrives, and is null until the first IMAGETIME is seen.
   */
  private String imageBatchID;
  /**
   * Milliseconds between the two most recent IMAGETIME commands; lastImageTime holds the arrival
   * time of the latest one, with 0 meaning none yet.
   */
  public long imageTimeDelay;
  public long lastImageTime;
  public long connectionID;
  public long startTime;

  private String agentType;
  private String chatID;
  private String chatURL;
  private String meetingTopic;
  private String meetingAgenda;
  /**
   * Arrival time of the last command of any kind; the watchdog measures silence from it.
   */
  private Long lastUpdateTime;
  private boolean agentInactive;
  /**
   * True once the watchdog has sent ECHO and no command has arrived since; it decides whether
   * silence leads to a probe or to teardown.
   */
  private boolean echoSent;
  private boolean isMeeting;

  /**
   * Copies identity from initParams and clientDetails. It also writes the IP address back into the
   * caller's clientDetails object and marks the session as shared. No thread runs until start is
   * called.
   */
  public AgentServicer(Socket agentSocket,
                       Session session,
                       ClientVerifier.InitParams initParams,
                       ClientDetails clientDetails) throws IOException {
    super(agentSocket, 
          session.getID(),
          "RDS_AGENT");

    this.session      = session;
    this.key          = initParams.key;
    this.meetingKey   = initParams.meetingKey;
    this.ipAddress    = initParams.ipAddress;
    this.email        = initParams.email;
    this.isMeeting	= initParams.isMeeting;
    
    // This mutates the caller's ClientDetails, so later readers of that object see the verified
    // IP.
    clientDetails.ipAddress = initParams.ipAddress;
    
    this.displayName  = clientDetails.displayName;
    this.systemID     = clientDetails.systemID;
    this.meetingTopic = "";
    this.meetingAgenda = null;
    // startTime feeds getStartTime; lastUpdateTime starts now so the watchdog does not treat a new
    // connection as silent.
    this.startTime = System.currentTimeMillis();
    keyMouseQueue = new ArrayList();
    this.controlAllowed = true;
    this.agentInactive = false;
    this.echoSent = false;
    this.lastUpdateTime = System.currentTimeMillis();
    // Sharing starts switched on; SHARE STOP and SHARE START from the agent toggle it later.
    session.isShared = true;
    this.imageTimeDelay = 0;
    this.lastImageTime = 0;
  }
  
  /**
   * Compact identity used in log lines: system ID, IP and display name.
   */
  public String toString() {
    return "[sid:" + systemID + ", ip:" + ipAddress + ", name:" + displayName + "]";
  }
  
  
  public String getIpAddress(){
  	  return ipAddress;
  }

  public String getDisplayName(){
  	  return displayName;
  }
  /**
   * Formats the connect time through the inherited getTimeString.
   */
  public String getStartTime(){
  	  return getTimeString(startTime);
  }
  public boolean isAgentInactive(){
  	  return agentInactive;
  }
  public String getEmail(){
  	  return this.email;
  }
  
  /**
   * Dispatches by prefix in the order written, so the first match wins. Errors are handled three
   * ways. An IOException propagates and ends the incoming thread. A NumberFormatException becomes
   * an IOException because an unparsed length leaves a binary payload that cannot be skipped, so
   * the stream would lose its place. Any other exception is printed and reading continues.
   */
  private void processCommand(String command) throws IOException {
    try {
      
      // Every line, even an unknown one, counts as activity. Clearing echoSent lets a later
      // silence trigger a fresh ECHO.
      lastUpdateTime = System.currentTimeMillis();
      echoSent = false;
      if(command.startsWith(CMD_IMAGE)) {
        count++;
        
        // Sample image command: 
        // IMAGEDATA LENGTH  1203  RES_X  0  RES_Y  0  END_COL  0  END_ROW  0  COMPRESSED YES MONITOR_NUM 1
        String numberString = command.substring(CMD_IMAGE.length());
        // Fields are read positionally as numbers, not by label. For example, "IMAGEDATA LENGTH
        // 1203 4000 0 0 640 480 YES 2" gives length 1203, uncompressed 4000, x1 0, y1 0, x2 640,
        // y2 480, type "YES" and monitor 2, after which 1203 payload bytes are read.
        StringTokenizer tokens = new StringTokenizer(numberString);
        int length = 0, uncompresImgLength = 0;
        int x1 = 0, x2 = 0, y1 = 0, y2 = 0;
        int monitorNumber = 1;
        String imageType = null;
        int numOfTokens = tokens.countTokens(); 
        if (numOfTokens >= 7) {
          String lengthString = tokens.nextToken();
          length = Integer.parseInt(lengthString);
          uncompresImgLength = Integer.parseInt(tokens.nextToken());
          x1 = Integer.parseInt(tokens.nextToken());
          y1 = Integer.parseInt(tokens.nextToken());
          x2 = Integer.parseInt(tokens.nextToken());
          y2 = Integer.parseInt(tokens.nextToken());
          imageType = tokens.nextToken();
          // MONITOR_NUM
          if (numOfTokens > 7) {
            monitorNumber = Integer.parseInt(tokens.nextToken());
          }
          
          // The buffer is sized from the header, and the payload is read here, before the next
          // readLine, so the next command starts after the binary data.
          byte[] imageBuffer = new byte[length];
          socketUtility.readImage(imageBuffer);
          // Splice image (with coord info) and add to message queue
          session.sendImage(imageBuffer, imageFormat, uncompresImgLength , x1, y1, x2, y2, imageType, monitorNumber);
        } else {
          // Catch commands with strings of length >= 100 characters.
          // These very long strings most likely signal a problem such
          // as corrupt PREF, image or clipboard messages.
          if (command.length() >= SocketUtility.MAX_COMMAND_LENGTH) {
            // Only the first MAX_COMMAND_LENGTH characters are logged, so a runaway line does not
            // flood the log.
            String trimmedString = command.substring(0, SocketUtility.MAX_COMMAND_LENGTH);
            dlogger.log(Level.FINE, "A-" + key + ": Invalid token count ( " + tokens.countTokens()+ " ) / Trimmed string is '" + trimmedString + "'");
          } else {
            dlogger.log(Level.FINE, "A-" + key + ": Invalid token count ( " + tokens.countTokens()+ " ) / The string is '" + command + "'");
          }
        }
      } else if (command.startsWith(CMD_CURIMG)) {
        count++;
        logger.log(Level.FINEST, "A-" + key + ": cmd # " + count + " '" + command + "'");
        
        // Unlike IMAGEDATA, the whole line is tokenized, so the keyword is skipped first. At least
        // six tokens are needed. For example, "CURIMG 512 10 20 42 52" gives length 512 and
        // corners (10,20) and (42,52).
        StringTokenizer tokens = new StringTokenizer(command);
        int length = 0, x1 = 0, x2 = 0, y1 = 0, y2 = 0;
        String imageType = null;
        if (tokens.countTokens() >= 6) {
          tokens.nextToken();
          String lengthString = tokens.nextToken();
          length = Integer.parseInt(lengthString);
          x1 = Integer.parseInt(tokens.nextToken());
          y1 = Integer.parseInt(tokens.nextToken());
          x2 = Integer.parseInt(tokens.nextToken());
          y2 = Integer.parseInt(tokens.nextToken());
          logger.log(Level.FINEST, "length -> " + length + " x1 -> " + x1 + " y1 -> " + y1 + 
                     " x2 -> " + x2 + " y2 -> " + y2);

          byte[] imageBuffer = new byte[length];
          socketUtility.readImage(imageBuffer);
          // Splice image (with coord info) and add to message queue
          session.sendCurImage(imageBuffer, x1, y1 , x2, y2);
        } else {
          // Catch commands with strings of length >= 100 characters.
          // These very long strings most likely signal a problem such
          // as corrupt PREF, image or clipboard messages.
          if (command.length() >= SocketUtility.MAX_COMMAND_LENGTH) {
            String trimmedString = command.substring(0, SocketUtility.MAX_COMMAND_LENGTH);
            dlogger.log(Level.FINE, "A-" + key + ": Invalid token count ( " + tokens.countTokens()+ " ) / Trimmed string is '" + trimmedString + "'");            
          } else {
            dlogger.log(Level.FINE, "A-" + key + ": Invalid token count ( " + tokens.countTokens()+ " ) / The string is '" + command + "'");
          }
        }
      } else if (command.equals(CMD_FINISHED)) {
        count++;
        dlogger.log(Level.FINEST, "A-" + key + ": cmd # " + count + " '" + command + "'");
        // The reply reuses imageBatchID from the last IMAGETIME and goes through sendMessage, so
        // it is queued for the outgoing thread rather than written here.
        String imageTimeG = "IMAGETIMEG " + imageBatchID;

        sendMessage(imageTimeG);
                // Send image time information.
        session.sendMessageToViewer(command);
      } else if (command.startsWith("IMAGETIME")) {
        count++;
        dlogger.log(Level.FINEST, "A-" + key + ": cmd # " + count + " '" + command + "'");
        
        // The first IMAGETIME after construction or resetLastImageTime only records a time. For
        // example, a previous arrival at 10000 ms and this one at 45000 ms give a delay of 35000;
        // that is over 30000, so it logs "came after 35 seconds", using integer division.
        if(0 == lastImageTime) {
         lastImageTime = lastUpdateTime;
        } else {
          imageTimeDelay = lastUpdateTime - lastImageTime;
          if(imageTimeDelay > 30000) { // log if the difference is > 30 s
           logger.log(Level.SEVERE, "A-" + key + " " + command + " came after " + imageTimeDelay/1000 + " seconds");
           session.addImpLogToQueue("A-" + key + " " + command + " came after " + imageTimeDelay/1000 + " seconds");
          }
          lastImageTime = lastUpdateTime;
        }
        
        session.sendMessageToViewer(command);
        // The batch ID is the second whitespace token, kept as a string; "IMAGETIME 17 ..." stores
        // "17".
        StringTokenizer tokens = new StringTokenizer(command);
        if (tokens.countTokens() >= 2) {
          tokens.nextToken();
          imageBatchID = tokens.nextToken();
        } else {
          dlogger.log(Level.FINE, "A-" + key + ": Invalid token count in image time command: " + tokens.countTokens());
        }
      } else if (command.startsWith("RES")) {
        count++;
        dlogger.log(Level.FINEST, "A-" + key + ": cmd # " + count + " '" + command + "'");
        
        // The format must be set before any image arrives, because each IMAGEDATA forwards the
        // current imageFormat.
        imageFormat = IMAGE_PNG;
        session.sendResolution(command);
      } else if (command.startsWith("FWD")) {
        count++;
        dlogger.log(Level.FINE, "A-" + key + ": cmd # " + count + " '" + command + "'");
        session.sendAgentUserName(command);
      } else if(command.startsWith(CMD_CLIP)){        
    	  dlogger.log(Level.FINE, "A-" + key + ": received clip command");
        // After "CLIP" come the target viewer ID and then either a byte length or a status word.
        // The two status words are relayed to that viewer and return without reading a payload. A
        // numeric length causes that many bytes to be read and sent to the viewer.
        String numberString = command.substring(CMD_CLIP.length());
        StringTokenizer tokens = new StringTokenizer(numberString);
        dlogger.log(Level.FINE,"JB command "+command);
        dlogger.log(Level.FINE,"JB str "+tokens.countTokens());
        int length = 0;
        String vID = "", lengthString = "";
        if (tokens.countTokens() >= 2) {
          vID = tokens.nextToken();
          lengthString = tokens.nextToken();

          if (lengthString.equals("LIMIT_EXCEEDED")) {
        	  session.sendClipMsgInfo("CLIP LIMIT_EXCEEDED", vID);
        	  return;
          }
          if (lengthString.equals("INVALID_DATA_TYPE")) {
        	  session.sendClipMsgInfo("CLIP INVALID_DATA_TYPE", vID);
        	  return;
          }
          length = Integer.parseInt(lengthString);
          byte[] clipBuffer = new byte[length];
          socketUtility.readImage(clipBuffer);
          session.sendClip(clipBuffer, length, vID);
        } else {
          dlogger.log(Level.FINE, "A-" + key + ": Invalid token count in clip command: " + tokens.countTokens());
        }
      } else if (command.equals("ECHO")) {
        count++;
        logger.log(Level.FINEST, "A-" + key + ": cmd # " + count + " '" + command + "'");
        // Sets the inherited echoReceived flag and wakes any thread waiting on this object's
        // monitor; both steps happen under the same lock the waiter must hold.
        synchronized(this) {
          echoReceived = true;
          this.notify();
        }
      } else if (command.startsWith("INVITE")) {
          count++;
          logger.log(Level.FINEST, "A-" + key + ": cmd # " + count + " '" + command + "'");

          try {
            // Skips the keyword and one separator character. A bare "INVITE" makes substring throw
            // StringIndexOutOfBoundsException, which is caught just below. The meeting key is
            // parsed as a long to store the invitee.
            String email = command.substring("INVITE".length() + 1);
            if (!email.trim().equals("")) {
              logger.log(Level.WARNING, "A-" + key + ": Adding new invitee: '" + email + "'");
              PersistenceHandler.addInvitee(Long.parseLong(key), email);
            } else {
              logger.log(Level.FINE, "A-" + key + ": Email ID is empty for new invitee invitation: '" + email + "'");
            }
          } catch (StringIndexOutOfBoundsException siobe) {
            siobe.printStackTrace();
          }
      } else if (command.startsWith("CUR ") || command.startsWith("W ")) {
        session.sendMessageToViewer(command);
      } else if (command.startsWith("CTRL")) {
        count++;
        logger.log(Level.FINEST, "A-" + key + ": cmd # " + count + " '" + command + "'");
        gwactionslogger.log(Level.SEVERE, "A-" + key + ": cmd # " + count + " '" + command + "'");
        // Control changes are also written to the gateway actions log before the session applies
        // them.
        session.grantControl(command);
          } else if (command.equals("SHARE STOP")) {
                count++;
                logger.log(Level.FINEST, "A-" + key + ": cmd # " + count + " '" + command + "'");
                gwactionslogger.log(Level.SEVERE, "A-" + key + ": cmd # " + count + " '" + command + "'");
                session.sendMessageToViewer(command);
                String message = "ZM_STOPSHARE";
                // The session flag changes first, then a custom message is persisted under the
                // meeting key parsed as a Long.
                session.isShared =  false;
                PersistenceHandler.sendCustomMessage(message,new Long(this.key),null);
            } 
            else if (command.equals("SHARE START")) {
                count++;
                logger.log(Level.FINEST, "A-" + key + ": cmd # " + count + " '" + command + "'");
                gwactionslogger.log(Level.SEVERE, "A-" + key + ": cmd # " + count + " '" + command + "'");
                session.sendMessageToViewer(command);
                String message = "ZM_STARTSHARE";
                session.isShared =  true;
                PersistenceHandler.sendCustomMessage(message,new Long(this.key),null);
            } 
            else if (command.startsWith("ROLE_CHANGE")) {
                count++;
                logger.log(Level.FINEST, "A-" + key + ": cmd # " + count + " '" + command + "'");
                gwactionslogger.log(Level.SEVERE, "A-" + key + ": cmd # " + count + " '" + command + "'");
                session.sendMessageToViewer(command);
                // After relaying the change to viewers, an acknowledgement is queued back to the
                // agent.
                sendMessage("ROLE_CHANGE_ACCEPTED");
            } 
            else if (command.startsWith("PRINT")) {
                count++;
                logger.log(Level.FINEST, "A-" + key + ": cmd # " + count + " '" + command + "'");
            } else if (command.startsWith("LOGTHIS")) {
                count++;
                logger.log(Level.FINEST, "A-" + key + ": cmd # " + count + " '" + command + "'");
                session.addImpLogToQueue("A-" + key + ": cmd # " + count + " '" + command + "'");
            } else if (command.startsWith("FILETRANSFER INITIATE")) {
                count++;
                logger.log(Level.FINEST, "A-" + key + ": cmd # " + count + " '" + command + "'");
                gwactionslogger.log(Level.SEVERE, "A-" + key + ": cmd # " + count + " '" + command + "'");
                session.sendMessageToViewer(command);
            } else if (command.startsWith("SENDBYTES")) {
          count++;
          logger.log(Level.FINEST, "A-" + key + ": cmd # " + count + " '" + command + "'");
          // The line carries keyword, byte length and viewer ID. For example, "SENDBYTES 256 3"
          // reads 256 bytes and passes them, with the full line and viewer 3, to the session.
          StringTokenizer tokens = new StringTokenizer(command);
          int len = 0;
          int viewerId = 0;
          if (tokens.countTokens() >= 3) {
            tokens.nextToken();
            len = Integer.parseInt(tokens.nextToken());
            viewerId = Integer.parseInt(tokens.nextToken());
            byte[] dataBuffer = new byte[len];
            socketUtility.readBytes(dataBuffer);
            session.addByteData(dataBuffer,command,viewerId);
          } else {
            logger.log(Level.FINE, "Invalid token count : "+command);
          }
      } else if (command.startsWith(CMD_NUM_MONITORS)) {
          count++;
          logger.log(Level.FINEST, "A-" + key + ": cmd # " + count + " '" + command + "'");
          session.sendMessageToViewer(command);
          
      } else if (command.startsWith(CMD_AGENTSTATUS)) {
          count++;
          logger.log(Level.FINEST, "A-" + key + ": cmd # " + count + " '" + command + "'");
          session.sendMessageToViewer(command);
          
      } else if (command.startsWith(CMD_MONITOR_REGION)) {
          count++;
          logger.log(Level.FINEST, "A-" + key + ": cmd # " + count + " '" + command + "'");
          session.sendMessageToViewer(command);
      } else if (command.startsWith(CMD_NOTIFY_MONITOR_CHANGE)) {
          count++;
          logger.log(Level.FINEST, "A-" + key + ": cmd # " + count + " '" + command + "'");
          session.sendMessageToViewer(command);
      } else if (command.startsWith(CMD_MM_SUPPORTED)) {
          count++;
          logger.log(Level.FINEST, "A-" + key + ": cmd # " + count + " '" + command + "'");
          session.sendMessageToViewer(command);
      } else if (command.startsWith(CMD_MM_STATUS)) {
          count++;
          logger.log(Level.FINEST, "A-" + key + ": cmd # " + count + " '" + command + "'");
          session.sendMessageToViewer(command);
      } else if (command.startsWith(CMD_CUR_MONITOR)) {
          count++;
          logger.log(Level.FINEST, "A-" + key + ": cmd # " + count + " '" + command + "'");
          session.sendMessageToViewer(command);
      } else if (command.equals("BYE")) {
          logger.log(Level.FINEST, "A-" + key + ": cmd # " + count + " '" + command + "'");
          // Throwing here leaves the incoming loop through the same teardown path as a broken
          // socket.
          throw new IOException("Agent said bye");
      } else if (command.equals("UNKNOWN COMMAND")) {
        count++;
        dlogger.log(Level.FINEST, "A-" + key + ": ( unknown ) cmd # " + count + " '" + command + "'");          
      } else {
        // UNKNOWN COMMANDS ARE IGNORED
        count++;
        dlogger.log(Level.FINEST, "A-" + key + ": ( unknown ) cmd # " + count + " '" + command + "'");
      }
    } catch (IOException ioe) {
      throw ioe;
    } catch (NumberFormatException nfe) {
      nfe.printStackTrace();
      throw new IOException("A-" + key + ": invalid number in '" + command + "', its data cannot be skipped", nfe);
    } catch(Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * The caller holds the keyMouseQueue lock. The header count is in single events: a bulk event of
   * n adds n. For example, queue [key, bulk of 3, mouse] gives 3+2=5, so "BULK KM 5". A single
   * plain event is sent with no header. The queue is cleared in finally, so events are dropped
   * rather than resent if sending fails.
   */
  private void sendOutgoingKeyMouseData() throws IOException {
    int queueSize = keyMouseQueue.size();
    
    try {      
      if (1 == queueSize) {
        Object event = keyMouseQueue.get(0);
        String sendString = null;
        if (event instanceof BulkKeyMouseEvent) {
          BulkKeyMouseEvent bkmEvent = (BulkKeyMouseEvent) event;
          queueSize += bkmEvent.size() - 1;
          sendString = "BULK KM " + queueSize + "\n" + event.toString();
        } else {
          sendString = event.toString();
        }
        socketUtility.send(sendString);
      } else if (queueSize > 1) {
        StringBuffer bulkBuf = new StringBuffer();
        Iterator iterator = keyMouseQueue.iterator();
        while (iterator.hasNext()) {
          Object event = iterator.next();
          if (event instanceof BulkKeyMouseEvent) {
            BulkKeyMouseEvent bkmEvent = (BulkKeyMouseEvent) event;
            queueSize += bkmEvent.size() - 1;
          }
          bulkBuf.append(event.toString());
        }
        String sendString = "BULK KM " + queueSize + "\n" + bulkBuf.toString();
        socketUtility.send(sendString);
      }
    } finally {
      keyMouseQueue.clear();
    }
  }
  
  /**
   * The caller holds the miscQueue lock. Items send themselves in insertion order, and the queue
   * is cleared in finally even when a send throws partway.
   */
  private void sendOutgoingMiscData() throws IOException {
    try {
      Iterator iterator = miscQueue.iterator();
      while (iterator.hasNext()) {
        Data data = (Data) iterator.next();
        data.send();
      }
    } finally {
      miscQueue.clear();
    }
  }
  
  /**
   * Reached from both data threads and the watchdog. The linkedToSession flag makes unsetAgent run
   * once per link, however many callers arrive.
   */
  protected void cleanup(){
      logger.log(Level.FINE, "A-" + key + ": Cleaning up AgentServicer ...");
      super.cleanup();
      
      // Cleanup from session
      if (linkedToSession) {
          session.unsetAgent(this);
          linkedToSession = false;
          logger.log(Level.FINE, "A-" + key + ": AgentServicer unlinked from Session!");
      }
  }
  
  /**
   * Reads and dispatches lines until runIncomingDataThread turns false or a read or dispatch
   * throws. Either way the finally block updates the thread count and cleans up.
   */
  private void incomingDataThread() throws IOException {
    incomingDataThreadRunning = true;
    try {
      while (runIncomingDataThread) {
        try {
          processCommand(socketUtility.readLine());
        } catch (IOException ioe) {
          throw ioe;
        }
      }
    } finally {
      threadCount.decrementAndGet();
      incomingDataThreadRunning = false;
      logger.log(Level.FINE, "A-" + key + ": Incoming data thread quitting ...");
      cleanup();
    }
  }
  
  /**
   * Startup order: init info, TOPIC, SET_REQ_CTRL, CHAT_URL, then DEFAULTSHARE for meetings only.
   * The connect event is stored to obtain connectionID, and the session is started only after
   * that. The loop then drains misc data before key/mouse data on each pass.
   */
  private void outgoingDataThread() throws Exception {
    outgoingDataThreadRunning = true;
    try {
      sendInitInfo();
      String topic = "TOPIC " + meetingTopic + "\n";
      logger.log(Level.FINE, "A-" + key + ": Sending: '" + topic + "'");
      socketUtility.send(topic);
           // Each line sent here ends with a newline, and its value is looked up by meeting key.
           agentType = "SET_REQ_CTRL " + PersistenceHandler.getAgentType(key) + "\n";
      logger.log(Level.FINE, "A-" + key + ": Sending: '" + agentType + "'");
      socketUtility.send(agentType);
      chatURL = "CHAT_URL " + PersistenceHandler.getChatURL(key) + "\n";
      logger.log(Level.FINE, "A-" + key + ": Sending: '" + chatURL + "'");
      socketUtility.send(chatURL);
      if (true==isMeeting) {
              boolean defaultsharing = PersistenceHandler.isDefaultSharing(new Long(key));
              if (true==defaultsharing) {
                 logger.log(Level.FINE, "A-" + key + ": Sending: 'DEFAULTSHARE TRUE'");
                 socketUtility.send("DEFAULTSHARE TRUE\n");
              } else {
                 logger.log(Level.FINE, "A-" + key + ": Sending: 'DEFAULTSHARE FALSE'");
                 socketUtility.send("DEFAULTSHARE FALSE\n");
              }
       }
      
      String gatewayName = Util.getHostName();
      // connectionID comes from this stored connect event and is later logged with the disconnect
      // details.
      connectionID = PersistenceHandler.storeAgentConnectEvent(systemID, ipAddress, System.currentTimeMillis(), email, gatewayName);
      logger.log(Level.SEVERE,"STARTING AGENT : " + ipAddress + " / " + systemID + " / " + getDisplayName());
      gwactionslogger.log(Level.SEVERE,"STARTING AGENT : " + ipAddress + " / " + systemID + " / " + getDisplayName());
      
      session.startSession();
      
      while (runOutgoingDataThread) {
        synchronized(miscQueue) {
          if (runOutgoingDataThread && miscQueue.size() != 0) {
            sendOutgoingMiscData();
          }
        }
        
        synchronized(keyMouseQueue) {
          if (runOutgoingDataThread && keyMouseQueue.size() != 0) {
            sendOutgoingKeyMouseData();
          }          
        }
        
        // Both queues are re-checked while holding outgoingAgentDataNotifier. The thread waits
        // only when both were seen empty under that lock; otherwise continue restarts the loop to
        // drain what was queued meanwhile.
        synchronized(outgoingAgentDataNotifier) {
          synchronized(keyMouseQueue) {
            if (keyMouseQueue.size() != 0) {
              continue; // Important! Issue key/mouse event first
            }
          }
          
          synchronized(miscQueue) {
            if (miscQueue.size() != 0) {
              continue;
            }
          }
          
          if (runOutgoingDataThread) {
            outgoingAgentDataNotifier.wait();
          }
        }
      }
    } finally {
      // If the run flag is still set, the loop ended by an exception rather than a stop request,
      // and the log says so.
      if (runOutgoingDataThread) {
        logger.log(Level.SEVERE, "A-" + key + ": Problem in client connection from '" + socketUtility.getClientIpAddress() + "'");
      } else {
        logger.log(Level.SEVERE, "A-" + key + ": Client connection from '" + socketUtility.getClientIpAddress() + "' closed");
      }


      // The session is ended on every exit path, before this thread's own bookkeeping.
      session.endSession();

      try {
        logger.log(Level.SEVERE, "A-" + key + ": Writing Agent disconnected details to DB: connection ID: " + connectionID + "; system ID: " + systemID + "; IP address: " + ipAddress);
        gwactionslogger.log(Level.SEVERE, "EXITING AGENT : " + ipAddress + " / " + systemID + " / " + getDisplayName());
      } finally {
        outgoingDataThreadRunning = false;
        threadCount.decrementAndGet();
        logger.log(Level.FINE, "A-" + key + ": Outgoing data thread quitting ...");
        cleanup();
      }
    }
  }
  
  /**
   * Refuses a second start while either data thread flag is set. Each data thread calls stop
   * however its method ends, so one side finishing stops the other.
   */
  public void start() {
    if (true == runOutgoingDataThread || true == runIncomingDataThread) {
      logger.log(Level.SEVERE, "A-" + key + ": WARNING: This Agent Servicer is already running!");
      return;
    }
    
    // Start incoming/outgoing data threads
    runOutgoingDataThread = true;
    String outgoingDataThreadName = "Agent:O:" + session.getID();
    Thread outgoingDataThreadHandle = new Thread(
      new Runnable() {
        public void run() {
          try {
            outgoingDataThread();
          } catch(Exception e) {
            logger.log(Level.SEVERE, e.toString(), e);
          }
          stop();
        }
      },
      outgoingDataThreadName
    );
    
    threadCount.incrementAndGet();
    outgoingDataThreadHandle.start();
    logger.log(Level.SEVERE, "A-" + key + ": Agent Servicer (outgoing data) thread created successfully. Thread count: " + threadCount);
    
    runIncomingDataThread = true;
    String incomingDataThreadName = "Agent:I:" + session.getID();
    Thread incomingDataThreadHandle = new Thread(
      new Runnable() {
        public void run() {
          try {
            incomingDataThread();
          } catch(IOException ioe) {
            logger.log(Level.SEVERE, ioe.toString(), ioe);
          }
          stop();
        }
      },
      incomingDataThreadName
    );
    
    threadCount.incrementAndGet();
    incomingDataThreadHandle.start();
    logger.log(Level.SEVERE, "A-" + key + ": Agent Servicer (incoming data) thread created successfully. Thread count: " + threadCount);

    // Polls every 30 seconds while the incoming thread runs. After more than 2 minutes of silence
    // it sends ECHO once, directly on the socket. If more than 4 minutes pass with ECHO
    // outstanding, it marks the agent inactive, cleans up and stops. For example, with the last
    // line at 0 s, a check at 150 s sends ECHO and a check at 270 s tears down. Timing is accurate
    // only to the 30-second poll.
    Thread checkActivity = new Thread(
      new Runnable() {
        
        public void run() {
      			try {
      					while(runIncomingDataThread) {
      							long inactivityTime = System.currentTimeMillis() - lastUpdateTime;
    							if(inactivityTime > 2*60*1000 && !echoSent) {
    									logger.log(Level.SEVERE, "A-" + key + ": agent is inactive >> send ECHO");
    									String echo = "ECHO\n";
    							    logger.log(Level.FINE, "A-" + key + ": Sending: '" + echo + "'");
    							    socketUtility.send(echo);
    							    echoSent = true;
    							} else if (inactivityTime > 4*60*1000 && echoSent) {
    									logger.log(Level.SEVERE, "A-" + key + ": agent is inactive >> ECHO not received");
    									
    							    agentInactive = true;
    							    gwactionslogger.log(Level.SEVERE, "Agent - No ECHO " + meetingKey + " " + email + " " + ipAddress + " Viewer Count : " + session.viewerList.size());
    							    cleanup();
    							    stop();
    							}	
							try {
								Thread.sleep(30000);
							} 
							catch(Exception e) {	
							}
      					}
      			} catch(Exception e) {
      					// Any exception, such as a failed ECHO write, ends the watchdog silently;
      					// the data threads are unaffected.
      					return;
      			} finally {
      					logger.log(Level.FINE, "A-" + key + ": checkActivity thread quitting ...");
      			} 
        }
      },
      "agentLastUpdateTime"
    );
    
    checkActivity.start();
  }
  
  /**
   * Affects only events queued after the call; events already in keyMouseQueue are still sent.
   */
  public void allowControl(boolean controlAllowed) {
    this.controlAllowed = controlAllowed;
  }
  
  /**
   * Adds under the queue lock, then signals outside it so the outgoing thread can take the lock at
   * once.
   */
  public void newKeyEvent(Servicer.KeyEvent keyEvent) {
    
    if (controlAllowed) {
      synchronized (keyMouseQueue) {
        keyMouseQueue.add(keyEvent);
      }
      notifyOutgoingDataThread();
    }
  }
  
  public void newMouseEvent(Servicer.MouseEvent mouseEvent) {
    
    if (controlAllowed) {
      synchronized (keyMouseQueue) {
        keyMouseQueue.add(mouseEvent);
      }
      notifyOutgoingDataThread();
    }
  }
  
  public void newMouseScrollEvent(Servicer.MouseScrollEvent mouseScrollEvent) {
    
    if (controlAllowed) {
      synchronized (keyMouseQueue) {
        keyMouseQueue.add(mouseScrollEvent);
      }
      notifyOutgoingDataThread();
    }
  }
  
  /**
   * The whole list becomes one queue entry, counted by its size when the BULK KM header is built.
   */
  public void newBulkKeyMouseEvent(List keyMouseEvents) {
    if (controlAllowed) {
      BulkKeyMouseEvent bkmEvent = new BulkKeyMouseEvent(keyMouseEvents);
      synchronized (keyMouseQueue) {
        keyMouseQueue.add(bkmEvent);
      }
      notifyOutgoingDataThread();
    }
  }
  
  /**
   * Image timing goes on miscQueue, so it is sent ahead of key/mouse events on the next pass.
   */
  public void newImageTime(int clientID, int imageBatchID, long time) {
    ImageTimeEvent imageTimeEvent = new ImageTimeEvent("IMAGETIME", clientID, imageBatchID, time);
    synchronized (miscQueue) {
      miscQueue.add(imageTimeEvent);
    }
    notifyOutgoingDataThread();
  }
  
  public void newGatewayImageTime(int imageBatchID, long timeTakenInMillis) {
    dlogger.log(Level.FINEST, "A-" + key + ": New gateway image time notification received!");
    ImageTimeEvent imageTimeEvent = new ImageTimeEvent("IMAGETIMEG", imageBatchID, timeTakenInMillis);
    synchronized (miscQueue) {
      miscQueue.add(imageTimeEvent);
    }
    notifyOutgoingDataThread();
  }
  
  public void requestRefresh(String command) {
    logger.log(Level.FINEST, "A-" + key + ": New refresh notification received!");
    RefreshRequest refreshRequest = new RefreshRequest(command);
    synchronized (miscQueue) {
      miscQueue.add(refreshRequest);
    }
    notifyOutgoingDataThread();
  }
  
  public void requestControl(String command) {
    logger.log(Level.FINEST, "A-" + key + ": New requestControl notification received!");
    ControlRequest controlRequest = new ControlRequest(command);
    synchronized (miscQueue) {
      miscQueue.add(controlRequest);
    }
    notifyOutgoingDataThread();
  }
  
  /**
   * Reuses the ControlRequest wrapper for whiteboard commands.
   */
  public void whiteBoard(String command) {
    logger.log(Level.FINEST, "A-" + key + ": New whiteBoard notification received!");
    ControlRequest controlRequest = new ControlRequest(command);
    synchronized (miscQueue) {
      miscQueue.add(controlRequest);
    }
    notifyOutgoingDataThread();
  }

  public void systemInfo(String command, int uniqueID) {
    logger.log(Level.FINEST, "A-" + key + ": New System Information notification received!");
    SystemInformation systemInformation = new SystemInformation(command, uniqueID);
    synchronized (miscQueue) {
      miscQueue.add(systemInformation);
    }
    notifyOutgoingDataThread();
  }

  public void roleChange(String command, int uniqueID) {
    logger.log(Level.FINEST, "A-" + key + ": New System Information notification received!");
    RoleChange roleChange = new RoleChange(command, uniqueID);
    synchronized (miscQueue) {
      miscQueue.add(roleChange);
    }
    notifyOutgoingDataThread();
  }
  
  /**
   * Sends a "CLIP <length>" header line followed by the text. The bytes are decoded as
   * Windows-1252, and if that charset is unavailable the text stays empty. Both messages are added
   * under one lock hold so nothing queues between them. The header carries the given length, not
   * the decoded text length.
   */
  public void sendClipBoardData(byte[] clipBuffer, int length) {
    String clipData = "CLIP " + length;
    String clipText = "";

	try {
		clipText = new String(clipBuffer, "Cp1252");
	} catch (UnsupportedEncodingException uee) {
		// Ignore
	}
	
    SendMessage clipMessage = new SendMessage(clipData);
    SendMessage clipDataMessage = new SendMessage(clipText);
    
    synchronized (miscQueue) {
      miscQueue.add(clipMessage);      
      miscQueue.add(clipDataMessage);
    }
    notifyOutgoingDataThread();
  }
  
    /*
     * Sends the given command to the agent.
     * 
     */
  public void sendMessage(String command) {
    
    // SWITCHGW first checks the named gateway. A gateway that is not alive makes it return with
    // nothing queued and the connection kept. Otherwise the command is queued, the calling thread
    // sleeps 2 seconds, and this servicer stops without falling through to the normal path.
    if(command.startsWith("SWITCHGW")) {
      
      try {
        // check whether the gateway is valid
        
        StringTokenizer tokens = new StringTokenizer(command);
        if (tokens.countTokens() >= 2) {
          tokens.nextToken();
          String gName = tokens.nextToken();
          boolean gatewayAlive = Util.isGatewayAlive(gName);
          if (false == gatewayAlive) {
            logger.log(Level.FINE, id + " - Invalid gateway name in " + 
                       "SWITCHGW" + " command");
            return;
          }
        }
        else {
          // A SWITCHGW with no gateway name is only logged; it is still queued and still stops the
          // servicer below.
          logger.log(Level.FINE, id + " - Invalid agent message " + command);
        }
        
        SendMessage agentMessage = new SendMessage(command);
        synchronized (miscQueue) {
          miscQueue.add(agentMessage);
        }
        notifyOutgoingDataThread();
        
        // This blocks the calling thread, not the outgoing thread, so the queued command can be
        // written before stop runs.
        Thread.sleep(2000); //2 seconds for the viewers to be notified of the switch
      } catch(InterruptedException ie) {
        ie.printStackTrace();
      } catch(NumberFormatException nfe) {
        nfe.printStackTrace();
      }
      stop();
      return; // Do not send this command further on
    }
    
    // The agent receives STOPMEET in place of any command starting with STOPAGENT.
    if (command.startsWith("STOPAGENT")) {
      command = "STOPMEET";
      logger.log(Level.FINE, "A-" + key + "sendMessage - " + command);
    
      SendMessage agentMessage = new SendMessage(command);
      synchronized (miscQueue) {
        miscQueue.add(agentMessage);
      }
      notifyOutgoingDataThread();
    } else {
      SendMessage agentMessage = new SendMessage(command);
      synchronized (miscQueue) {
        miscQueue.add(agentMessage);
      }
      notifyOutgoingDataThread();
    }
  }

  /**
   * Makes the next IMAGETIME act as the first one, so no delay is measured across the reset.
   */
  public void resetLastImageTime() {
    this.lastImageTime = 0;
  }
  	/**
  	 * Builds a support mail with the meeting key, host, IP, email and current viewer count; a send
  	 * failure is printed rather than thrown.
  	 */
  	public void sendErrorMail() {  

 	  	String subject = "GW - No ECHO ( " + meetingKey + " ) - " + email;
      String mailText = "Meeting Server : " + Util.getHostName() + "\n" +
                                   "IP Address : " + ipAddress + "\n" +  
                                   "Mail Address : " + email + "\n" +  
                                   "The viewer count is : " + session.viewerList.size();
      try {
        PersistenceHandler.sendMailToSupport(subject, mailText);
      } catch(Exception e) {
        e.printStackTrace();
      }
    } 
}
