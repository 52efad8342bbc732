/*
 * Serves one remote-desktop viewer connection inside a gateway session: it parses text commands
 * read from the viewer, relays input events, clipboard data and control requests to the session or
 * its agent, and streams screen images and messages back. Outgoing traffic passes through two
 * queues, the lock-guarded miscQueue for control and status messages and the lock-free imageQueue
 * for image events and raw strings. Producers such as newImage, sendMessage and grantControl fill
 * these queues, and a single outgoing thread drains them. start launches that thread, an incoming
 * thread that feeds processCommand, an inactivity watchdog and, for HTML5 viewers, a socket-close
 * listener. Images are held back until newResolution clears waitingForResolutionCommand, and the
 * exiting threads call cleanup, which unlinks the viewer from its session.
 */
package com.adventnet.mycomputer.gateway;

import com.adventnet.mycomputer.common.ClientDetails;
import com.adventnet.mycomputer.common.Util;
import com.adventnet.mycomputer.persistence.PersistenceHandler;
import com.adventnet.sym.server.tools.RDSChatHandler;
import com.adventnet.sym.server.tools.RDSUtil;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements Viewer so the session can push images, resolutions, messages and clipboard data into
 * this servicer's queues; inherited state such as socketUtility, miscQueue and the run flags comes
 * from Servicer.
 */
public class ViewerServicer extends Servicer implements Viewer {

	private static Logger dlogger = Logger.getLogger("RDSGatewayLogger");
	private static Logger gwactionslogger = Logger.getLogger("RDSGatewayLogger");
	 /**
	  * Client type value that selects the HTML5 paths: a one-line handshake, PNG images, stored
	  * clipboard data and the socket-close listener thread.
	  */
	 private static final String WEB_SOCK_VIEWER = "HTML5";
	private static final String IMG_TYPE_BMP = "BMP";
	private static final String IMG_TYPE_PNG = "PNG";
	private static final String CMD_KEY = "K ";
	private static final String CMD_MOUSE = "M ";
	private static final String CMD_MOUSE_SCROLL = "MS ";
	private static final String CMD_BULK_KM = "BULK KM ";
	private static final String IMAGE_FS = "FS";
	private static final String IMAGE_CURSOROLD = "CURSOROLD";
	public static final String CMD_CLIP = "CLIP";
	public static final String CMD_SHARE_MONITOR = "SHARE_MONITOR";
	public static final String CMD_QUICK_LAUNCH = "QUICKLAUNCH";
	public static final String CMD_LIVEUPDATE = "LIVEUPDATE";
	public static final String CMD_MONITOR_NOTIFY = "MONITOR_NOTIFY";
	public static final String CMD_MM_SUPPORTED = "MM_SUPPORTED";

	/**
	 * Shared by all instances; each viewer's uniqueID is a single nextInt draw, so it can be any
	 * int, negative included.
	 */
	private static final Random NUMBER_GENERATOR = new Random();
	/**
	 * Counts helper threads across all viewers: start increments it before launching each thread,
	 * and the incoming and outgoing threads decrement it in their finally blocks; its value is
	 * only logged.
	 */
	private static final AtomicInteger threadCount = new AtomicInteger();
	private Session session;
	private boolean flash;
	private String clientType;
	private Long clientId;
	/**
	 * Set true in every constructor; while it is false, mouse, scroll and key commands from the
	 * viewer are logged and ignored.
	 */
	private boolean hasRemoteControl;
	private long cumulativeImageSize;
	private boolean outgoingImage;
	private int uniqueID;
	private long systemID;
	private String ipAddress;
	private String email;
	/**
	 * True from construction until newResolution runs; while it is true, newImage, the
	 * screen-image addImage, newImageTime and a FINISHED message are dropped, so the viewer gets
	 * no image data before it knows the screen size.
	 */
	private boolean waitingForResolutionCommand;
	/**
	 * Stamped on every command processCommand receives; the watchdog measures inactivity from it,
	 * and storeDisconnectEvent uses it as the disconnect time once the viewer is judged inactive.
	 */
	private Long lastUpdateTime;
	private boolean echoSent;                 // Whether an ECHO request has been sent to the viewer and no command has been received since.
	/**
	 * Set only by the watchdog when an ECHO goes unanswered; it selects the timestamp written by
	 * storeDisconnectEvent.
	 */
	private boolean viewerInactive;
	private int blockSent;
	public long connectionID;              // Connection id is the id to a record that stores the viewer details.
	public long startTime;
	private String key;                    // Computer 

	private String meetingKey;
	private String viewerType;
	private String chatID;
	private String chatURL;
	private String meetingTopic;
	private String meetingAgenda;
	/**
	 * Used only for HTML5 viewers: holds the latest clipboard type and bytes for getClipboardData,
	 * and stays null until sendClipInfoMsg or sendClipBoardData sets it.
	 */
	private ClipboardData clipbrdData = null;
	/**
	 * Mixed FIFO of image events and newline-terminated strings, filled from session threads
	 * without a lock and drained by sendImageData on the outgoing thread.
	 */
	public ConcurrentLinkedQueue imageQueue;

	/**
	 * Builds a viewer over a plain socket; flash and the client type come from the caller, and the
	 * identity fields come from the verified init parameters and client details.
	 */
	public ViewerServicer(Socket socket, Session session, boolean flash, String clientType, ClientVerifier.InitParams initParams, ClientDetails clientDetails) throws IOException {
		super(socket, session.getID(), "RDS_VIEWER");
		this.session = session;
		this.flash = flash;
		this.clientType = clientType;
		this.imageQueue = new ConcurrentLinkedQueue();
		this.startTime = System.currentTimeMillis();
		this.systemID = clientDetails.systemID;
		this.ipAddress = initParams.ipAddress;
		this.key = initParams.key;
		this.meetingKey = initParams.meetingKey;
		this.clientId = initParams.clientId;
		this.email = clientDetails.email;
		meetingTopic = "";
		meetingAgenda = null;
		hasRemoteControl = true;
		outgoingImage = false;
		waitingForResolutionCommand = true;
		uniqueID = NUMBER_GENERATOR.nextInt();
		blockSent = 0;
		viewerInactive = false;
		echoSent = false;
		lastUpdateTime = System.currentTimeMillis();
                clipbrdData = null;
	}
        /**
         * Builds a viewer over an existing SocketUtility; this form always sets flash to false and
         * takes the client type from initParams.
         */
        public ViewerServicer(SocketUtility socketUtility, Session session, ClientVerifier.InitParams initParams, ClientDetails clientDetails)  throws IOException{
            super(socketUtility, session.getID(), "RDS_VIEWER");
            this.session = session;
            this.flash = false;
            this.clientType = initParams.clientType;
            this.imageQueue = new ConcurrentLinkedQueue();
            this.startTime = System.currentTimeMillis();
            this.systemID = clientDetails.systemID;
            this.ipAddress = initParams.ipAddress;
            this.key = initParams.key;
            this.meetingKey = initParams.meetingKey;
            this.clientId = initParams.clientId;
            this.email = clientDetails.email;
            meetingTopic = "";
            meetingAgenda = null;
            hasRemoteControl = true;
            outgoingImage = false;
            uniqueID = NUMBER_GENERATOR.nextInt();
            blockSent = 0;
            viewerInactive = false;
            echoSent = false;
            lastUpdateTime = System.currentTimeMillis();
            waitingForResolutionCommand = true;
            clipbrdData = null;
            
        }
	/**
	 * Builds a viewer without a socket argument, passing the flash flag to the superclass instead;
	 * the remaining fields are set up as in the other constructors.
	 */
	public ViewerServicer(Session session, boolean flash, String clientType, ClientVerifier.InitParams initParams, ClientDetails clientDetails) throws IOException {
		super(session.getID(), "RDS_VIEWER", flash);
		this.session = session;
		this.flash = flash;
		this.clientType = clientType;
		this.imageQueue = new ConcurrentLinkedQueue();
		this.startTime = System.currentTimeMillis();
		this.systemID = clientDetails.systemID;
		this.ipAddress = initParams.ipAddress;
		this.key = initParams.key;
		this.meetingKey = initParams.meetingKey;
		this.clientId = initParams.clientId;
		this.email = clientDetails.email;
		meetingTopic = "";
		meetingAgenda = null;
		hasRemoteControl = true;
		outgoingImage = false;
		waitingForResolutionCommand = true;
		uniqueID = NUMBER_GENERATOR.nextInt();
		blockSent = 0;
		viewerInactive = false;
		echoSent = false;
		lastUpdateTime = System.currentTimeMillis();
                clipbrdData = null;
	}

	public String toString() {
		return "[sid:" + this.systemID + ", vid:" + uniqueID + ", ip:" + ipAddress + ", email: " + email + ", type:" + clientType + "]";
	}

	public int getID() {
		return uniqueID;
	}

	public Long getClientId() {
		return clientId;
	}

	public String getType() {
		return clientType;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getEmail() {
		return email;
	}

	/**
	 * Formats startTime, the moment of construction, through the inherited getTimeString.
	 */
	public String getStartTime() {
		return getTimeString(startTime);
	}

	public boolean flashViewer() {
		return flash;
	}

	public boolean isViewerInactive() {
		return viewerInactive;
	}

	/**
	 * Only queues a SessionStatus under the miscQueue lock; the outgoing thread writes it on its
	 * next pass.
	 */
	public void sessionStarted() {
		SessionStatus sessionStatus = new SessionStatus(true);
		synchronized (miscQueue) {
			miscQueue.add(sessionStatus);
		}
	}

	public void sessionEnded() {
		SessionStatus sessionStatus = new SessionStatus(false);
		synchronized (miscQueue) {
			miscQueue.add(sessionStatus);
		}
	}

	/**
	 * Dispatches one line from the viewer by exact match or prefix. Some branches read more data
	 * from the socket before returning, so each branch must consume exactly what its command
	 * announces.
	 */
	public void processCommand(String command) throws IOException {

		// Every command counts as proof of life, not only ECHO: resetting both fields here
		// restarts the watchdog's 120-second timer.
		lastUpdateTime = System.currentTimeMillis();
		echoSent = false;


		// Prefix tests are exact, so a scroll command starting with "MS " does not match "M ",
		// whose second character is a space; the order of these branches therefore does not hide
		// scrolling.
		if (command.startsWith(CMD_MOUSE)) {
			if (!hasRemoteControl) {
				dlogger.log(Level.FINEST, "V - " + this.key + " " + uniqueID + ": WARNING: Mouse event not processed: Viewer does not have remote control!");
				return;
			}
			// event is used only for logging; MouseEvent receives the whole line with its prefix,
			// whereas the scroll branch below passes only the text after the prefix.
			String event = command.substring(CMD_MOUSE.length());
			try {
				MouseEvent mouseEvent = new MouseEvent(command);
				this.session.sendMouseEvent(mouseEvent);
			} catch (IllegalArgumentException iae) {
				dlogger.log(Level.FINE, "V - " + this.key + " " + uniqueID + ": Invalid mouse event: '" + event + "'");
			}
		} else if (command.startsWith(CMD_MOUSE_SCROLL))
		{
			if (!hasRemoteControl) {
				dlogger.log(Level.FINEST, "V - " + this.key + " " + uniqueID + ": WARNING: Mouse scroll event not processed: Viewer does not have remote control!");
				return;
			}
			String event = command.substring(CMD_MOUSE_SCROLL.length());
			try {
				MouseScrollEvent mouseScrollEvent = new MouseScrollEvent(event);
				this.session.sendMouseScrollEvent(mouseScrollEvent);
			} catch (IllegalArgumentException iae) {
				dlogger.log(Level.FINE, "V - " + this.key + " " + uniqueID + ": Invalid mouse scroll event: '" + event + "'");
			}
		} else if (command.startsWith(CMD_KEY)) {
			if (!hasRemoteControl) {
				dlogger.log(Level.FINEST, "V - " + this.key + " " + uniqueID + ": WARNING: Key event not processed; Viewer does not have remote control!");
				return;
			}
			String event = command.substring(CMD_KEY.length());
			try {
				KeyEvent keyEvent = new KeyEvent(command);
				this.session.sendKeyEvent(keyEvent);
			} catch (IllegalArgumentException iae) {
				dlogger.log(Level.FINE, "V - " + this.key + " " + uniqueID + ": Invalid key event: '" + event + "'");
			}
		} else if (command.startsWith(CMD_BULK_KM))
		{
			// This line carries only a count, and the events follow as that many separate lines,
			// read here before any other command. For example, "BULK KM 3" followed by a mouse
			// line, an unparseable line and a key line yields two events. A non-numeric count
			// throws NumberFormatException, which the incoming thread logs before reading on.
			String sizeString = command.substring(CMD_BULK_KM.length());
			int size = Integer.parseInt(sizeString);
			dlogger.log(Level.FINEST, "V - " + this.key + " " + uniqueID + ": Bulk event size: " + size);
			List data = new ArrayList(size);
			// Every announced line is read even when it is invalid, which keeps the stream aligned
			// with the next command.
			for (int i = 0; i < size; i++) {
				String event = this.socketUtility.readLine();
				dlogger.log(Level.FINEST, "V - " + this.key + " " + uniqueID + ": Bulk event " + i + ": '" + event + "'");
				try {
					if (event.startsWith(CMD_MOUSE)) {
						MouseEvent mouseEvent = new MouseEvent(event);
						data.add(mouseEvent);
					} else if (event.startsWith(CMD_MOUSE_SCROLL)) {
						MouseScrollEvent mouseScrollEvent = new MouseScrollEvent(event.substring(CMD_MOUSE_SCROLL.length()));
						data.add(mouseScrollEvent);
					} else if (event.startsWith(CMD_KEY)) {
						KeyEvent keyEvent = new KeyEvent(event);
						data.add(keyEvent);
					} else {
						dlogger.log(Level.FINE, "V - " + this.key + " " + uniqueID + ": Invalid bulk event!");
					}
				} catch (IllegalArgumentException iae) {
					dlogger.log(Level.FINE, "V - " + this.key + " " + uniqueID + ": Invalid bulk event: '" + event + "'");
				}
			}
			// size now counts only the valid events; a batch with none sends nothing to the
			// session.
			size = data.size();
			if (size > 0) {
				dlogger.log(Level.FINE, "V - " + this.key + " " + uniqueID + ": Bulk event valid size: {0}", size);
				this.session.sendBulkKeyMouseEvent(data);
			} else {
				dlogger.log(Level.FINEST, "V - " + this.key + " " + uniqueID + ": No valid event found inside bulk event!");
			}
		} else if (command.startsWith("IMAGETIME")) {
			count++;
			dlogger.log(Level.FINEST, "V - " + this.key + " " + uniqueID + ": cmd # " + count + " '" + command + "'");

			// Expects exactly three tokens: "IMAGETIME 42 1500" reports image 42 with time 1500
			// for this viewer's uniqueID. A non-numeric field throws NumberFormatException out of
			// this method.
			StringTokenizer tokenizer = new StringTokenizer(command);
			if (tokenizer.countTokens() == 3) {
				tokenizer.nextToken();           // command name

				String idString = tokenizer.nextToken();
				int imageID = Integer.parseInt(idString);

				String timeString = tokenizer.nextToken();
				long time = Long.parseLong(timeString);

				this.session.sendImageTime(uniqueID, imageID, time);
			} else {
				dlogger.log(Level.SEVERE, "V - " + this.key + " " + uniqueID + ": WARNING: Image time command's token count is not equal to 3: " + tokenizer.countTokens());
			}
		} else if (command.equals("REFRESH")) {
			count++;
			logger.log(Level.FINEST, "V - " + this.key + " " + uniqueID + ": cmd # " + count + " '" + command + "'");
			this.session.requestRefresh(command);
		} else if (command.startsWith(CMD_CLIP)) {
			count++;
			logger.log(Level.FINEST, "V - " + this.key + " " + uniqueID + ": cmd # " + count + " '" + command + "'");

			// The line announces a payload length, and the raw bytes follow on the socket: "CLIP
			// 12" reads exactly 12 bytes into a new buffer and passes them on.
			String numberString = command.substring(CMD_CLIP.length());
			StringTokenizer str = new StringTokenizer(numberString);
			int length = 0;
			if (str.countTokens() == 1) {
				String lengthString = str.nextToken();
				try {
					length = Integer.parseInt(lengthString);
				} catch (NumberFormatException nfe) {
					// An unparseable length is raised as IOException because the payload cannot be
					// skipped without it; the incoming thread rethrows IOException, which ends
					// that thread and triggers cleanup.
					throw new IOException("V - " + this.key + " " + uniqueID + ": invalid clip length '" + lengthString + "', its data cannot be skipped", nfe);
				}
			} else {
				logger.log(Level.FINE, "V - " + this.key + " " + uniqueID + ": Invalid token count in clip command: " + str.countTokens());
				// With zero or several tokens no payload is read at all.
				return;
			}

			byte[] clipBuffer = new byte[length];
			this.socketUtility.readImage(clipBuffer);
			this.session.sendClip(clipBuffer, length);
		} else if (command.equals("ECHO"))                {
			count++;
			logger.log(Level.FINEST, "V - " + this.key + " " + uniqueID + ": cmd # " + count + " '" + command + "'");

			// Sets echoReceived and notifies under this object's monitor, which wakes a thread
			// waiting on this servicer for the reply; the liveness reset has already happened at
			// the top of the method.
			synchronized (this) {
				this.echoReceived = true;
				this.notify();
			}
		} else if (command.startsWith("CTRL")) {
			count++;
			logger.log(Level.FINEST, "V - " + this.key + " " + uniqueID + ": cmd # " + count + " '" + command + "'");
			this.session.requestControl(command);
		} else if (command.startsWith("W ")) {
			count++;
			logger.log(Level.FINEST, "V - " + this.key + " " + uniqueID + ": cmd # " + count + " '" + command + "'");
			this.session.whiteBoard(command);
		}
		else if (command.equals("CMD CAD"))  {
			logger.log(Level.SEVERE, "V-" + key + ": Sending CAD to agent");
			RDSUtil.incrementMETrackParamValues("CtrlAltDel");
			// Agent messages address the computer by key parsed as a long; a non-numeric key
			// throws NumberFormatException, which the incoming thread's catch logs.
			long longKey = Long.parseLong(key);
			this.session.sendMessageToAgent(longKey, command);
		} else if (command.equals("CMD AltTab")) 
		{
			logger.log(Level.SEVERE, "V-" + key + ": Sending AltTab to agent");
			RDSUtil.incrementMETrackParamValues("AltTab");
			long longKey = Long.parseLong(key);
			this.session.sendMessageToAgent(longKey, command);
		} else if (command.equals("INITIATE_CHAT")) 
		{
			logger.log(Level.SEVERE, "V-" + key + ": Sending Chat Command to Server");
			RDSUtil.incrementMETrackParamValues("RDSChatInitiate");
			// Looks up the computer by key and passes its resourceID property and then the
			// viewer's email to the chat handler, in that order.
			Properties computerProps = PersistenceHandler.getComputerDetails(key);
			String resourceKey = computerProps.getProperty("resourceID");
			List<String> argumentList = new ArrayList<String>();
			argumentList.add(resourceKey);
			argumentList.add(email);
			RDSChatHandler.getInstance().rdsChatViewerInit(argumentList);
		} else if (command.equals("CMD Blank")) {
			logger.log(Level.SEVERE, "V-" + key + ": Sending BlankWindow to agent");
			RDSUtil.incrementMETrackParamValues("BlankScreen");
			long longKey = Long.parseLong(key);
			this.session.sendMessageToAgent(longKey, command);
		}

		else if (command.equals("CMD UnBlank")) 
		{
			logger.log(Level.SEVERE, "V-" + key + ": Sending UnBlankWindow to agent");
			long longKey = Long.parseLong(key);
			this.session.sendMessageToAgent(longKey, command);
		} else if (command.equals("CMD LockKeyMouse")) {
			logger.log(Level.SEVERE, "V-" + key + ": Sending Lock Keyboard and Mouse Event to agent");
			RDSUtil.incrementMETrackParamValues("KeyBoardMouseLock");
			long longKey = Long.parseLong(key);
			this.session.sendMessageToAgent(longKey, command);
		}
		else if (command.startsWith("ALIVE")) {
			// Doing nothing is sufficient
		}
		else if (command.startsWith("LOGTHIS")) 
		{
			count++;
			logger.log(Level.FINEST, "V - " + this.key + " " + uniqueID + ": cmd # " + count + " '" + command + "'");
			this.session.addImpLogToQueue("V - " + this.key + " " + uniqueID + ": cmd # " + count + " '" + command + "'");
		} else if (command.startsWith("INVITE")) {
			count++;
			logger.log(Level.FINEST, "V - " + this.key + " " + uniqueID + ": cmd # " + count + " '" + command + "'");

			// Add invitee's e-mail ID to table
			try {
				// This local email is the invitee taken after "INVITE " and shadows the viewer's
				// own field; a bare "INVITE" makes substring throw, which the catch below prints.
				String email = command.substring("INVITE".length() + 1);
				if (!email.trim().equals("")) {
					logger.log(Level.FINEST, "V - " + this.key + " " + uniqueID + ": Adding new invitee: '" + email + "'");
					PersistenceHandler.addInvitee(Long.parseLong(key), email);
				} else {
					logger.log(Level.FINEST, "V - " + this.key + " " + uniqueID + ": Email ID is empty for new invitee invitation: '" + email + "'");
				}
			} catch (StringIndexOutOfBoundsException siobe) {
				siobe.printStackTrace();
			}
		}else if (command.startsWith("JAVA VERSION")) 
		{
			// Logs only the third token, the value after "JAVA VERSION"; commands with fewer
			// tokens are ignored.
			StringTokenizer str = new StringTokenizer(command);
			if (str.countTokens() >= 3) {
				str.nextToken();
				str.nextToken();
				String version = str.nextToken();
				gwactionslogger.log(Level.FINEST, "V - " + this.key + " " + uniqueID + " JAVA VERSION : " + version);
			}

		}
		else if (command.startsWith("FILETRANSFER INITIATE")) {
			count++;
			logger.log(Level.FINEST, "V - " + this.key + " " + uniqueID + ": cmd # " + count + " '" + command + "'");
			gwactionslogger.log(Level.FINEST, "V - " + this.key + " " + uniqueID + ": cmd # " + count + " '" + command + "'");

			RDSUtil.incrementMETrackParamValues("FileTransferInitiate");

			// This and the following forwarded commands are relayed verbatim to the session's
			// agent, and are dropped silently when no agent is connected.
			if (null != session.agent) {
				session.agent.sendMessage(command);
			}
		}
			
			
		else if (command.startsWith(CMD_SHARE_MONITOR)) 
		{
			count++;
			logger.log(Level.FINEST, "V - " + this.key + " " + uniqueID + ": cmd # " + count + " '" + command + "'");
			if (null != session.agent) {
				session.agent.sendMessage(command);
			}
		} else if (command.startsWith(CMD_LIVEUPDATE)) {
			count++;
			logger.log(Level.FINEST, "V - " + this.key + " " + uniqueID + ": cmd # " + count + " '" + command + "'");
			if (null != session.agent) {
				session.agent.sendMessage(command);
			}
		} else if (command.startsWith(CMD_MONITOR_NOTIFY)) 
		{
			count++;
			logger.log(Level.FINEST, "V - " + this.key + " " + uniqueID + ": cmd # " + count + " '" + command + "'");
			if (null != session.agent) {
				session.agent.sendMessage(command);
			}
		} else if (command.startsWith(CMD_MM_SUPPORTED)) 
		{
			count++;
			logger.log(Level.FINEST, "V - " + this.key + " " + uniqueID + ": cmd # " + count + " '" + command + "'");
			if (null != session.agent) {
				session.agent.sendMessage(command);
			}
		} else if (command.startsWith(CMD_QUICK_LAUNCH)) {
			count++;
			logger.log(Level.INFO, "V - " + this.key + " " + uniqueID + ": cmd # " + count + " '" + command + "'");
			if (null != session.agent) {
				// The counter is bumped only when an agent is present to receive the command.
				RDSUtil.incrementMETrackParamValues("HtmlViewerQuickLaunch");
				session.agent.sendMessage(command);
			}
		} else if (command.equals("BYE")) {
			count++;
			logger.log(Level.FINEST, "V - " + this.key + " " + uniqueID + ": cmd # " + count + " '" + command + "'");
			logger.log(Level.SEVERE, "V - " + this.key + " " + uniqueID + ": Viewer logged off!");

			// Clearing the flag makes the incoming loop exit after this call returns; cleanup runs
			// again from that thread's finally block, where the reset linkedToSession skips a
			// second removeViewer.
			this.runIncomingDataThread = false;
			this.cleanup();
		} else if (command.equals("UNKNOWN COMMAND"))  {
			count++;
			logger.log(Level.FINEST, "V - " + this.key + " " + uniqueID + ": ( unknown ) cmd # " + count + " '" + command + "'");
		} else {
			count++;
			// Unrecognised commands only advance the counter, and those longer than 50 characters
			// are not logged at all.
			if (command.length() <= 50)  {
				logger.log(Level.FINEST, "V - " + this.key + " " + uniqueID + ": ( unknown ) cmd # " + count + " '" + command + "'");
			}
		}

	}

	/**
	 * Releases socket resources through Servicer.cleanup and then detaches the viewer from its
	 * session. Several threads reach this method, including both data threads' finally blocks, the
	 * watchdog, the WebSocket close listener and BYE, and resetting linkedToSession makes later
	 * calls skip removeViewer.
	 */
	protected void cleanup() {
		this.logger.log(Level.FINE, "V - " + uniqueID + ": Cleaning up ViewerServicer ...");

		super.cleanup();

		if (this.linkedToSession) {
			this.session.removeViewer(this);
			this.linkedToSession = false;
			logger.log(Level.FINE, "V - " + this.uniqueID + " : ViewerServicer unlinked from Session!");
		}
	}

	/**
	 * Releases only the Servicer resources and, unlike cleanup, leaves the viewer registered with
	 * the session.
	 */
	public void cleanUpSocket() {
		logger.log(Level.FINE, "V - " + this.uniqueID + ": Cleaning Up Viewer Socket ...");
		super.cleanup();
	}

	/**
	 * Reads and dispatches one line at a time until runIncomingDataThread is cleared.
	 */
	private void incomingDataThread() throws IOException {
		this.incomingDataThreadRunning = true;
		try {
			String command;
			while (this.runIncomingDataThread) {
				try {
					command = this.socketUtility.readLine();
					this.processCommand(command);
				} 
				catch (IOException ioe) 
				{
					// An IOException ends the loop and the thread because the stream cannot be
					// resynchronised; any other exception is printed and the next line is read.
					throw ioe;
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
                               	}
			}
		} 
		finally 
		{
			// The finally block runs however the loop ends, so the counter drops and cleanup
			// unlinks the viewer.
			threadCount.decrementAndGet();
			this.incomingDataThreadRunning = false;
			logger.log(Level.FINE, "V - " + this.key + " " + this.uniqueID + ": Incoming data thread quitting ...");
			this.cleanup();
		}
	}

	/**
	 * Drains imageQueue in FIFO order starting from obj, which the caller got by peek. Each pass
	 * removes the head with poll, sends obj according to its runtime type, and then peeks the next
	 * head, until the queue is empty. Items that producers add during the drain go out in the same
	 * call, and an object matching none of the listed types is removed without being sent.
	 */
	public void sendImageData(Object obj) throws Exception 
	{
		do 
		{
		this.imageQueue.poll();

		if (obj instanceof ImageEvent) 
		{
			ImageEvent imageEvent = (ImageEvent) obj;
			imageEvent.send();
		}
		if (obj instanceof ImageFlashEvent) {
			ImageFlashEvent imageFlashEvent = (ImageFlashEvent) obj;
			imageFlashEvent.send();
		}
		if (obj instanceof CurImageFlashEvent) {
			CurImageFlashEvent curImageFlashEvent = (CurImageFlashEvent) obj;
			curImageFlashEvent.send();
		}
		if (obj instanceof CurImageEvent) {
			CurImageEvent curImageEvent = (CurImageEvent) obj;
			curImageEvent.send();
		} else if (obj instanceof String) {
			String str = (String) obj;

			this.socketUtility.send(str);
			// The logged text drops its final character, which is the newline that methods such as
			// newResolution and sendMessage append.
			dlogger.log(Level.FINE, "V - " + this.key + " " + uniqueID + ": Outgoing String Data : " + str.substring(0, str.length() - 1));
		}
		} while ((obj = imageQueue.peek()) != null);
	}

	/**
	 * Sends every queued misc item in order; because the caller holds the miscQueue lock,
	 * producers wait until the batch has been written.
	 */
	private void sendOutgoingMiscData() throws IOException {
		try {
			Iterator i = miscQueue.iterator();
			while (i.hasNext()) {
				Data data = (Data) i.next();
				data.send();

				// Outgoing CTRL messages, such as those queued by grantControl, bump the
				// GiveUpControl counter.
				if(data.toString().startsWith("CTRL")) {
					RDSUtil.incrementMETrackParamValues("GiveUpControl");
				}

				// Only these message types are logged
				if (data.toString().startsWith("IMAGETIME") || data.toString().startsWith("RES") || data.toString().startsWith("INVITE") || data.toString().startsWith("CTRL") || data.toString().startsWith("SHARE STOP") ||
					data.toString().startsWith("SHARE START") || data.toString().startsWith("ROLE_CHANGE") || data.toString().startsWith("FILETRANSFER INITIATE") ) 
				{
					dlogger.log(Level.FINE, "V - " + this.key + " " + uniqueID + ": Outgoing Misc Data : " + data.toString().substring(0, data.toString().length() - 1));
				}
			}
		} finally {
			// Clearing in finally empties the queue even when a send throws, so items after a
			// failed send are discarded and never retried.
			miscQueue.clear();
		}
	}

	/**
	 * Records when the viewer left; for a viewer the watchdog marked inactive this is the time of
	 * its last command, not the moment of teardown. Exceptions are logged and swallowed so the
	 * caller's cleanup still runs.
	 */
	private void storeDisconnectEvent() 
	{
        
		try 
		{
			logger.log(Level.SEVERE, "V-" + this.key + ": Writing Viewer disconnected details to DB: connection ID: "+this.connectionID+"; system ID: "+this.systemID+"; IP address: "+this.ipAddress);
			if (true == viewerInactive) 
			{
				PersistenceHandler.storeViewerDisconnectEvent(this.connectionID, this.systemID, this.lastUpdateTime);  // If the viewer is inactive, lastUpdateTime is when the last command was received from the viewer
			} 
			else 
			{
				PersistenceHandler.storeViewerDisconnectEvent(this.connectionID, this.systemID, System.currentTimeMillis());
			}
			
			gwactionslogger.log(Level.SEVERE, "EXITING VIEWER : "+clientType+" / "+ipAddress+" / "+systemID+" / "+getID()+" / "+getEmail());
			
		} 
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, "V-"+this.key+": Problem writing Viewer disconnection details to DB", e);
		}
	
	}

	/**
	 * Sends five newline-terminated lines in a fixed order: TOPIC, PRESENTER, SET_REQ_CTRL PROMPT,
	 * CHAT_URL and VIEWER_ID, with the presenter and chat URL read from persistence by key. It
	 * also keeps the request-control and chat URL lines in the viewerType and chatURL fields.
	 */
	private void sendViewerConnectionInfo() throws Exception 
	{
		String topic = "TOPIC " + meetingTopic + "\n";
		logger.log(Level.FINE, "V - "+this.key+" "+uniqueID+": Sending: '"+topic+"'");
		this.socketUtility.send(topic);
		String presenterEmail = "PRESENTER " + PersistenceHandler.getPresenter(key) + "\n";
		logger.log(Level.FINE, "V-" + this.key + ": Sending: '" + presenterEmail + "'");
		this.socketUtility.send(presenterEmail);
		viewerType = "SET_REQ_CTRL PROMPT\n";
		logger.log(Level.FINE, "V-" + this.key + ": Sending: '" + viewerType + "'");
		this.socketUtility.send(viewerType);
		chatURL = "CHAT_URL " + PersistenceHandler.getChatURL(key) + "\n";
		logger.log(Level.FINE, "V-" + this.key + ": Sending: '" + chatURL + "'");
		this.socketUtility.send(chatURL);

		// Add Viewer ID Info to Viewer
		String viewerID = "VIEWER_ID " + uniqueID + "\n";
		logger.log(Level.FINE, "V-" + this.key + ": Sending: '" + viewerID + "'");
		this.socketUtility.send(viewerID);
	}
	 /**
         * Send Init Info to WebSocket Viewer
         */
        private void sendWsViewerInitInfo() throws IOException {
            // HTML5 viewers receive this single line in place of the init and connection info:
            // "INIT_RESPONSE OK <id> <role> PROMPT <uniqueID>", with id and role taken from
            // inherited state.
            StringBuffer initInfoBuffer = new StringBuffer();
            initInfoBuffer.append("INIT_RESPONSE OK ");
            initInfoBuffer.append(id).append(" ");
            initInfoBuffer.append(role).append(" ");
            initInfoBuffer.append("PROMPT").append(" ");
            initInfoBuffer.append(uniqueID).append("\n");
            this.logger.log(Level.INFO, "V - "+uniqueID+  "Initializing info sent successfully : "+ initInfoBuffer);
            this.socketUtility.send(initInfoBuffer.toString());
        }

	/**
	 * After the handshake it loops: misc messages first, then everything queued for images, then a
	 * 50 ms sleep unless new misc messages arrived in the meantime.
	 */
	private void outgoingDataThread() throws Exception 
	{
		this.outgoingDataThreadRunning = true;
		Object obj;
		try 
		{
                    // The handshake depends on the client type and is written before any queued
                    // data, so no queued message precedes it.
                    if(this.clientType.equals(WEB_SOCK_VIEWER)){
                        sendWsViewerInitInfo();
                    }else{
			sendInitInfo();
			sendViewerConnectionInfo();
                    }
                   
			while (this.runOutgoingDataThread) 
			{
				synchronized (miscQueue) 
				{
					// The run flag is checked again inside the lock because another thread may
					// have cleared it while this one waited.
					if (this.runOutgoingDataThread && miscQueue.size() != 0)
					{
						sendOutgoingMiscData();
					}
				}

				if (this.runOutgoingDataThread && (obj = imageQueue.peek()) != null)
				{
					sendImageData(obj);
				}
			

				synchronized (miscQueue) 
				{
					if (miscQueue.size() != 0)
					{
						// Pending misc messages skip the sleep, so control traffic queued during a
						// long image drain goes out at once.
						continue;
					}
				}
				if (this.runOutgoingDataThread) 
				{
					try 
					{
						Thread.sleep(50);
					} 
					catch (InterruptedException ie)
					{
						ie.printStackTrace();
					}
				}
			}
		} 
		finally 
		{
			// A flag that is still set means the loop ended through an exception rather than a
			// stop request, and this decides which log line is written.
			if (this.runOutgoingDataThread) 
			{
				logger.log(Level.SEVERE, "V-" + this.key + "( " + uniqueID + " ) : Problem in client connection from '" + this.socketUtility.getClientIpAddress() + "'");
			} else {
				logger.log(Level.SEVERE, "V-" + this.key + "( " + uniqueID + " ) : Client connection from '" + this.socketUtility.getClientIpAddress() + "' closed");
			}

			threadCount.decrementAndGet();
			this.outgoingDataThreadRunning = false;
			// Only this exit path writes the disconnect record; the incoming thread's finally
			// block does not.
			this.storeDisconnectEvent();
			logger.log(Level.FINE, "V-" + this.key + "( " + uniqueID + " ) : Outgoing data thread quitting ...");
			this.cleanup();
		}
	}

	/**
	 * The guard returns early when either run flag is already set, so a second call does nothing.
	 * Each data thread's runnable calls stop once its body returns or throws.
	 */
	public void start() {
		if (true == this.runOutgoingDataThread || true == this.runIncomingDataThread) {
			logger.log(Level.SEVERE, "V-" + this.key + ": WARNING: This Viewer Servicer is already running!");
			return;
		}

		// Start outgoing data thread
		this.runOutgoingDataThread = true;
		String outgoingDataThreadName = "Viewer:O:" + session.getID();
		Thread outgoingDataThreadHandle = new Thread(new Runnable() {
			public void run() {
				try {
					outgoingDataThread();
				} catch (Exception e) {
					logger.log(Level.SEVERE, e.toString(), e);
				}
				stop();

			}
		}, outgoingDataThreadName);
		threadCount.incrementAndGet();
		outgoingDataThreadHandle.start();
		logger.log(Level.SEVERE, "V-" + this.key + ": Viewer Servicer (outgoing data) thread created successfully. Thread count: " + threadCount);

		// Start incoming data thread
		this.runIncomingDataThread = true;
		String incomingDataThreadName = "Viewer:I:" + session.getID();
		Thread incomingDataThreadHandle = new Thread(new Runnable() {
			public void run() {
				try {
					incomingDataThread();
				} catch (Exception e) {
					logger.log(Level.SEVERE, e.toString(), e);
				}
				stop();
			}
		}, incomingDataThreadName);
		threadCount.incrementAndGet();
		incomingDataThreadHandle.start();
		logger.log(Level.SEVERE, "V-" + this.key + ": Viewer Servicer (incoming data) thread created successfully. Thread count: " + threadCount);
		// Checking viewer live status
		Thread checkActivity = new Thread(new Runnable() {
			// Checks every 30 seconds while the incoming thread runs. For example, with the last
			// command at 0 s, the first check past 120 s queues an EchoRequest and sets echoSent,
			// and any command from the viewer resets both fields. If nothing arrives, the first
			// check past 240 s marks the viewer inactive, stops it and cleans up.
			public void run() {
				try {
					while (runIncomingDataThread == true) {
						long inactivityTime = System.currentTimeMillis() - lastUpdateTime;
						if (inactivityTime > 120000 && echoSent == false)
						{
							logger.log(Level.FINE, "V-"+key+"( " + uniqueID + " ): viewer is inactive - Sending: ECHO");
							EchoRequest echoRequest = new EchoRequest();
							synchronized (miscQueue) {
								// Index 0 puts the ECHO ahead of any queued message, so a backlog
								// does not delay it.
								miscQueue.add(0, echoRequest);
							}
							echoSent = true;
						} else if (inactivityTime > 240000 && echoSent == true)
						{
							logger.log(Level.SEVERE, "V-"+key+"( " + uniqueID + " ) viewer is inactive >> ECHO not received");
							viewerInactive = true;
							if (null != session.agent) {
								gwactionslogger.log(Level.SEVERE, "Viewer - No ECHO " + meetingKey + " " + uniqueID + " " + clientType + " " + email + " Agent: alive" + " " + ipAddress + " Viewer Count: " + session.viewerList.size());
							} else {
								gwactionslogger.log(Level.SEVERE, "Viewer - No ECHO " + meetingKey + " " + uniqueID + " " + clientType + " " + email + " Agent: not alive" + " " + ipAddress + " Viewer Count: " + session.viewerList.size());
							}
							stop();
							logger.log(Level.SEVERE, "V-"+key+"( " + uniqueID + " ) Cleaning up Viewer Object from List");
							cleanup();
							
						}
						try {
							Thread.sleep(30000);
						} catch (Exception e) {
							logger.log(Level.SEVERE, e.toString(), e);
						}
					}
				} catch (Exception e) {
					logger.log(Level.SEVERE, e.toString(), e);
				}finally{
					logger.log(Level.FINE, "V -" + key + " " + uniqueID + ": checkActivity thread quitting ...");
					// However the loop ends, leaving it also unlinks the viewer.
					cleanup();
				}
			}
		}, "lastUpdateTime");
		
		threadCount.incrementAndGet();
		checkActivity.start();
		logger.log(Level.SEVERE, "V-"+key+": checkActivity thread created successfully. Thread count: "+threadCount);
		// For HTML5 viewers a further thread waits for notifyOnSocketClose to return; if the
		// incoming thread is still flagged to run, it clears the flag and cleans up, so a
		// WebSocket close ends the viewer.
		if(this.clientType.equals(WEB_SOCK_VIEWER)){
                    Thread wsCloseListener = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            socketUtility.notifyOnSocketClose();
                            logger.log(Level.FINE, "V - "+key+": WebSocket Closed Notification Received!!");
                            if(runIncomingDataThread){
                                logger.log(Level.INFO, "V - "+key+": Cleaning up Viewer Servicer on WS close event!!");
                                runIncomingDataThread = false;
                                cleanup();
                            }
                        }
                    }, "ViewerSocketCloseListener");
                    threadCount.incrementAndGet();
                    logger.log(Level.INFO, "V-"+key+": WS Close Listener thread created successfully. Thread count: "+threadCount);
                    wsCloseListener.start();
                }
	}

	/**
	 * Wraps a shared screen image with this viewer's flash flag, ID, session and key, and queues
	 * it. Every path that does not queue the image calls derefer on it, both before the resolution
	 * arrives and when a flash viewer is sent an FS or CURSOROLD image.
	 */
	public void newImage(SharedImage sharedImage) {
		if (waitingForResolutionCommand) {
			dlogger.log(Level.FINEST, "V - "+this.key+" "+uniqueID+": Ignoring imageBuffer notification, as resolution command is not yet received!");
			sharedImage.derefer();
			return;
		}

		String imageType = sharedImage.getImageType();

		// Discard FS and CURSOROLD types of images if it is for Flash Viewer
		if(flash == true && (IMAGE_FS.equals(imageType) || IMAGE_CURSOROLD.equals(imageType))) {
			dlogger.log(Level.FINEST, "V - "+this.key+" "+uniqueID+": Discarding image type FS/CURSOROLD for Flash Viewer.");
			sharedImage.derefer();
		} else {
			imageQueue.add(new ImageFlashEvent(sharedImage, this.flash, this.uniqueID, this.session, this.key));
			this.outgoingImage = true;
		}
	}

	/**
	 * Cursor images bypass the resolution gate and are always queued.
	 */
	public void newCurImage(SharedImage sharedImage) {
		imageQueue.add(new CurImageFlashEvent(sharedImage, this.flash, this.uniqueID, this.session, this.key));
	}

	/**
	 * Queues a raw image buffer as an ImageEvent once the resolution is known. PNG images go only
	 * to HTML5 viewers and are logged and dropped for any other client type, while a null buffer
	 * is logged but still queued.
	 */
	public void addImage(byte imageBuffer[], int imageFormat, int uncompresImgLength, int x1, int y1, int x2, int y2, String imageType, int monitorNumber) {
		if (waitingForResolutionCommand) {
			dlogger.log(Level.FINEST, "V - "+this.key + " "+uniqueID + ": Ignoring imageBuffer notification, as resolution command is not yet received!");
			return;
		}
		if(imageType.equals(IMG_TYPE_PNG) && !this.clientType.equals(WEB_SOCK_VIEWER)){
			logger.log(Level.SEVERE, "V - " +this.key+" "+uniqueID+"ImageType - "+imageType+" Viewer Type - "+clientType+" - Ignoring Image.");
		} else {
			ImageEvent imageEvent = new ImageEvent(imageBuffer, imageType, uncompresImgLength, x1, y1, x2, y2, monitorNumber, this.flash, this.uniqueID, this.session);
			if(null == imageBuffer) {
				logger.log(Level.SEVERE, "*** imageBuffer is NULL ***");
			}
			imageQueue.add(imageEvent);
		}
	}

	/**
	 * Cursor-image overload with no resolution gate and no type filter; a null buffer is logged
	 * and queued anyway.
	 */
	public void addImage(byte imageBuffer[], int uncompresImgLength, int x1, int y1, int x2, int y2) {
		CurImageEvent curImageEvent = new CurImageEvent(imageBuffer, uncompresImgLength, x1, y1, x2, y2);
		if(null == imageBuffer) {
			dlogger.log(Level.SEVERE, "*** imageBuffer is NULL ***");
		}
		imageQueue.add(curImageEvent);
	}


    
    /**
     * Queues the command line and then the data as a separate string, decoded with the platform
     * default charset, so that the outgoing thread writes them back to back.
     */
    public void sendByteData(byte[] dataBuffer, String command){
        imageQueue.add(command+"\n");
        imageQueue.add(new String(dataBuffer));
        notifyOutgoingDataThread();                 //Notifying Outgoing Data Thread about the queued data
    }
	/**
	 * Opens the gate for image traffic and queues the resolution line on imageQueue, so it reaches
	 * the viewer before any image queued later.
	 */
	public void newResolution(String command) {
		waitingForResolutionCommand = false;

		imageQueue.add(command + "\n");
	}

	public void newAgentUser(String command) {
		SendMessage userNameMessage = new SendMessage(command);
		synchronized (miscQueue) {
			miscQueue.add(userNameMessage);
		}
	}

	/**
	 * Image times travel through imageQueue instead of miscQueue, which keeps them in order with
	 * the images they describe.
	 */
	public void newImageTime(String command) {
		if (waitingForResolutionCommand) {
			dlogger.log(Level.FINEST, "V - " + this.key + " " + uniqueID + ": Ignoring image time notification, as resolution command is not yet received!");
			return;
		}

		imageQueue.add(new ImageTimeEvent(command));
		this.outgoingImage = true;
	}

	public void grantControl(String command) {
		ControlRequest controlRequest = new ControlRequest(command);
		synchronized (miscQueue) {
			miscQueue.add(controlRequest);
		}
	}

	/**
	 * FINISHED and IMAGETIME lines go through imageQueue to stay in order with images, and
	 * FINISHED is dropped until the resolution arrives; every other message becomes a SendMessage
	 * on miscQueue.
	 */
	public void sendMessage(String command) {
		if (command.equals("FINISHED")) {
			if (!waitingForResolutionCommand) {
				imageQueue.add(command + "\n");
			}
		} else if (command.startsWith("IMAGETIME")) {
			imageQueue.add(command + "\n");
		} else {
			SendMessage viewerMessage = new SendMessage(command);
			synchronized (miscQueue) {
				miscQueue.add(viewerMessage);
			}
		}
	}

        
        /**
         * This method sends clipboard data to viewer
         * @param clipBuffer, byte array containing the clipboard data
         * @param length, length of the cliboard data
         */
	public void sendClipBoardData(byte[] clipBuffer, int length) {
            
            // Non-HTML5 viewers get a "CLIP <length>" header followed by the data decoded as
            // Cp1252, both added in one locked block so no other misc message can fall between
            // them; 5 bytes give the header "CLIP 5".
            if(!clientType.equals(WEB_SOCK_VIEWER)){
		String clipData = CMD_CLIP + " " + length;

		String s = "";
		try {
			s = new String(clipBuffer, "Cp1252");
			SendMessage clipMessage = new SendMessage(clipData);
			SendMessage clipDataMessage = new SendMessage(s);
			synchronized (miscQueue) {
				miscQueue.add(clipMessage);
				miscQueue.add(clipDataMessage);
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while Sending Clipboard Data ", ex);
		}
                
            }else{
                // HTML5 viewers get no message; the bytes are stored for getClipboardData with
                // type TEXT.
                setClipboardData(clipBuffer);
                
                
            }
	}


	/**
	 * Builds a support mail about a viewer that stopped answering ECHO; the body differs only in
	 * whether session.agent is set, and a send failure is printed rather than thrown.
	 */
	public void sendErrorMail() 
	{
		String subject = "GW - No ECHO ( " + meetingKey + " - " + uniqueID + " - " + clientType + " ) - " + email;
		String mailText;
		if (null != session.agent) 
		{
			mailText = "Agent is Running" + "\n" + "Meeting Server : " + Util.getHostName() + "\nIP Address : " + ipAddress + "\nMail Address : " + email + "\nThe viewer count is : " + session.viewerList.size();
		} 
		else 
		{
			mailText = "Agent is not Running" + "\n" + "Meeting Server : " + Util.getHostName() + "\nIP Address : " + ipAddress + "\nMail Address : " + email + "\nThe viewer count is : " + session.viewerList.size();
		}
		try 
		{
			PersistenceHandler.sendMailToSupport(subject, mailText);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

	}

	public void flashLogout() 
	{
	// Empty method
	}

	public String startFlash() 
	{
		return "";
	}

	private String sendInitInfoToFlash() throws Exception 
	{
		return "";
	}

	public String sendAndReceive(String agentData) 
	{
		return "";
	}
        
        
        
        /**
         * Returns null until a clipboard type or data has been set for an HTML5 viewer.
         */
        public ClipboardData getClipboardData(){
        return clipbrdData;
        }
        /**
         * Creates the holder with no data when none exists, and otherwise changes only its type
         * and keeps the stored bytes.
         */
        private void setClipDataType(String dataType){
        
            if(clipbrdData == null){
               clipbrdData = new ClipboardData(dataType, null);
            }else{
                clipbrdData.setClipboardDataType(dataType);
            }
        
        }

    /**
     * For non-HTML5 viewers, queues the clipboard info message for sending.
     * For HTML5 viewers, stores the clipboard data type in clipbrdData.
     * @param command 
     */
    @Override
    public void sendClipInfoMsg(String command) 
	{
            if(!clientType.equals(WEB_SOCK_VIEWER)){
		synchronized (miscQueue) {
			miscQueue.add(new SendMessage(command));
		}
            }else{
                logger.log(Level.INFO, "HTML5 Viewer - Setting Clipboard data type as Invalid");
                // Expects exactly two tokens, the command word and the type, and the second
                // becomes the stored type; any other count is logged and ignored.
                StringTokenizer strTok = new StringTokenizer(command);
                if (strTok.countTokens() == 2) {
                    strTok.nextToken(); //Removing Command
                    String clipInfo = strTok.nextToken();
                    setClipDataType(clipInfo);
                    
                }else{
                    logger.log(Level.SEVERE, "sendClipInfoMsg: Clip Info command protocol mismatch");                    
                }
                
                
            } 

    }
    /**
     * Always records type TEXT, overriding any type set earlier by sendClipInfoMsg, and stores the
     * given bytes.
     */
    public void setClipboardData(byte[] clipData){
        if(clipbrdData == null){
            
            clipbrdData = new ClipboardData("TEXT", clipData);
            
        }else{
            clipbrdData.setClipboardDataType("TEXT");
            clipbrdData.setClipboardData(clipData);
        }
    }
}
