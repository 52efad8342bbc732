/*
 * Admits each new gateway connection on its own verifier thread and hands it to a servicer once
 * the client has proved its key. newClient first sweeps usedVerifierMap for verifiers that have
 * been running 30 seconds or more, then builds a verifier for the TCP socket or web-socket
 * wrapper, records its start time and starts it. run() reads a CONN_DETAILS line, one handshake
 * line (START, GWADDR, GWRESET or GETKEY) and the init lines, authenticates through
 * PersistenceHandler, and attaches an AgentServicer or ViewerServicer to the Session. The static
 * String overloads run the same checks on a single text message and return the reply instead of
 * writing it. initialize() must run before newClient or returnVerifier, because it creates the map
 * that both use.
 */
package com.adventnet.mycomputer.gateway;

import com.adventnet.mycomputer.common.ClientDetails;
import com.adventnet.mycomputer.common.Util;
import com.adventnet.mycomputer.persistence.PersistenceHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each instance handles exactly one connection; its entry in usedVerifierMap, keyed by the
 * instance itself, links it to its start time and to cvCount.
 */
public class ClientVerifier extends Thread
{
	/**
	 * Both this field and gwactionslogger ask java.util.logging for the same logger name, so they
	 * hold the same Logger and all output goes to one log.
	 */
	public static final Logger LOGGER = Logger.getLogger("RDSGatewayLogger");

	private static Logger gwactionslogger = Logger.getLogger("RDSGatewayLogger");

	/**
	 * Used only as the initial capacity of usedVerifierMap; newClient never compares the number of
	 * live verifiers against it.
	 */
	public static final int		VERIFIER_POOL_SIZE	= 60;
	/**
	 * The connection kind picks the constructor in newClient and the branch taken in run(); a
	 * value matching neither constant sends run() straight to returnVerifier.
	 */
	public static final int TCP_SOCKET_CONNECTION = 1;
	public static final int WEB_SOCKET_CONNECTION = 2;
	/**
	 * Checked only by the static handleClient(String), which refuses any VERSION value not exactly
	 * equal to this; the socket path stores the version without comparing it.
	 */
	public static final String	SERVER_VERSION		= "M5";

	/**
	 * Every prefix ending in a space is removed with substring(prefix.length()), so the stored
	 * value starts right after the space, e.g. "KEY 123" gives "123".
	 */
	private static final String INIT_VERSION		= "VERSION ";
	private static final String INIT_KEY			= "KEY ";
	private static final String INIT_CLIENT_TYPE	= "CLIENT_TYPE ";
	private static final String INIT_IP_ADDRESS		= "IP_ADDRESS ";
	private static final String INIT_EMAIL			= "EMAIL ";
	private static final String INIT_GATEWAY_ADDR	= "GWADDR ";
	private static final String INIT_GWRESET ="GWRESET ";
	/**
	 * Unlike the prefixes above, the socket handshake accepts START and GETKEY only when they make
	 * up the whole trimmed line.
	 */
	private static final String INIT_START			= "START";
	private static final String INIT_CREATE_KEY			= "GETKEY";

	/**
	 * Only the static handleClient(String) uses this; it forces the client type to this value
	 * whatever CLIENT_TYPE line was sent.
	 */
	private static final String	INIT_CLIENT_TYPE_FLASH			= "FLASH";
	private static final String INIT_CLIENT_TYPE_JAVA = "JAVA";
	private static final String INIT_CLIENT_TYPE_ACTIVEX = "ACTIVEX";
	private static final String INIT_CLIENT_TYPE_NATIVE = "NATIVE";
	private static final String INIT_CLIENT_TYPE_HTML5 = "HTML5";

	/**
	 * Every reply ends in a newline because clients read them as single lines.
	 */
	private static final String	RSP_INVALID_CLIENT_TYPE	= "INVALID CLIENT_TYPE\n";
	private static final String	RSP_INVALID_KEY			= "INVALID KEY\n";
	private static final String	RSP_INVALID_VERSION		= "INVALID VERSION\n";
	/**
	 * Sent when authenticate or servicer start-up throws anything other than
	 * IllegalArgumentException.
	 */
	private static final String	RSP_RECONNECT_LATER		= "RECONNECT LATER\n";
	private static final String RSP_DUPLICATE_CLIENT = "DUPLICATE CLIENT\n";
	private static final String RSP_INVALID_PROTOCOL = "Invalid GWADDR / START protocol\n";

	public static List			verifiersPool;

	// Verifier -> time (ms) at which it was handed a client
	public static ConcurrentHashMap usedVerifierMap;

	/**
	 * Set by the first initialize() call; any later call throws instead of replacing the map.
	 */
	public static boolean initialized = false;

	// Initialization parameters
	public String			   key			= "";

	/**
	 * True only after the handshake line was exactly START; getInitParams then checks the host
	 * name when it parses the KEY line.
	 */
	private boolean startReceived = false;

	/**
	 * Filled only by the web-socket constructor; for TCP, run() builds a fresh TcpSocketConnection
	 * around clientSocket instead.
	 */
	private SocketUtility clientSockUtility;
	/**
	 * Null for web-socket verifiers. newClient's timeout sweep closes it for TCP verifiers, and
	 * run() clears it once handling ends.
	 */
	public Socket clientSocket;

	/**
	 * Read once at the top of run(), so dispose() only has an effect if it lands before the thread
	 * reaches that check.
	 */
	private boolean run;

	/**
	 * Stays at 0 for the constructor that takes only a count, which matches neither connection
	 * constant.
	 */
	private int clientSocketType;

	/**
	 * When non-null, replaces the local host name in the GWADDR reply whenever the host-name
	 * lookup returns null or the liveness check fails.
	 */
	public static String gatewayName = null;

	/**
	 * Number of entries put into usedVerifierMap minus those removed. It is changed only while
	 * holding the usedVerifierMap lock and also serves as the thread-name suffix, so names can
	 * repeat after removals.
	 */
	public static int cvCount = 0;

	/**
	 * Starts the thread at once, but no socket or type is set, so run() sees type 0 and goes
	 * straight to returnVerifier.
	 */
	public ClientVerifier(int curCount) {

		super("ClientVerifier-" + curCount);
		this.run = true;
		this.startVerifierThread();
	}
	
	/**
	 * Does not start the thread; newClient puts the instance in the map first and then starts it.
	 */
	public ClientVerifier(int curCount, SocketUtility sockUtility) {

		super("ClientVerifier-" + curCount);
		
		LOGGER.log(Level.SEVERE, "Creating Client Verifier thread for WEB Socket ... THREAD - " + curCount);
		
		this.clientSocket = null;
		this.clientSocketType = WEB_SOCKET_CONNECTION;
		this.clientSockUtility = sockUtility;
		this.run = true;
	}

	/**
	 * Like the web-socket constructor, it leaves starting to newClient so the map entry exists
	 * before run() can call returnVerifier.
	 */
	public ClientVerifier(int curCount , Socket clientSock) {

		super("ClientVerifier-" + curCount);

		LOGGER.log(Level.SEVERE, "Inside Client Verifier Constructor for clientVerifier - " + curCount);

		this.clientSocket = clientSock;
		this.clientSocketType = TCP_SOCKET_CONNECTION;
		this.clientSockUtility = null;
		this.run = true;
	}

	// To start verifier thread
	private void startVerifierThread(){
		this.start();
	}

	/**
	 * Must run once before newClient or returnVerifier; both reach usedVerifierMap directly and
	 * would hit a null reference otherwise.
	 */
	public static void initialize() throws IllegalStateException{
		LOGGER.log(Level.SEVERE, "Gateway ClientVerifier : initialize() : initialized " + initialized);

		if (!initialized) {

			usedVerifierMap = new ConcurrentHashMap(VERIFIER_POOL_SIZE);
			LOGGER.log(Level.SEVERE,"Verifier pool size is: " + VERIFIER_POOL_SIZE);
			initialized = true;
		}else{
			LOGGER.log(Level.SEVERE, "Client Verifier is already initialized");
			throw new IllegalStateException(
					"Verifier pool is already initialized!");
		}
	}

	/**
	 * Removes the verifier while holding the map lock and decrements cvCount only when an entry
	 * was really removed. For example, if the timeout sweep already removed and counted the
	 * verifier, the later call from run() finds null and leaves the count unchanged.
	 */
	public static void returnVerifier(ClientVerifier verifier){
		LOGGER.log(Level.SEVERE, "returnVerifier Called.");
		Object obj;

		// Taking this lock around both the remove and the decrement keeps cvCount consistent with
		// the timeout sweep and with the increment in newClient.
		synchronized(usedVerifierMap) {
			obj = usedVerifierMap.remove(verifier);
			if ( obj != null )
				cvCount--;
			LOGGER.log(Level.SEVERE, "Object removed from Hashmap successfully.");
		}

		if ( obj != null )
			LOGGER.log(Level.SEVERE, "UCV - AAA Delete client : " + verifier.getName() + " size is " + usedVerifierMap.size());
		else
			LOGGER.log(Level.SEVERE, "UCV - AAA Null returned while Deleting CV from usedVerifierMap : " + verifier.getName());

		}

	/**
	 * Housekeeping happens only here, when a new client arrives: stale verifiers are dropped
	 * before the new one is built, stored with the current time and started. With no new
	 * connections, an expired entry stays in the map.
	 */
	public static void newClient(Object obj, int clientSocketType){
		LOGGER.log(Level.SEVERE, "NewClient Method Called!");

		// The ConcurrentHashMap iterator is weakly consistent, so entries removed during the loop
		// (here or by returnVerifier) cause no ConcurrentModificationException.
		if ( ! usedVerifierMap.isEmpty() ) {
			LOGGER.log(Level.SEVERE, "newClient - Used Verifier Map Not Empty!");
			Set keySet = usedVerifierMap.keySet();
			ClientVerifier ucv;

			LOGGER.log(Level.SEVERE, "UCV - *********************************** ");

			Iterator iterator = keySet.iterator();

			while (iterator.hasNext()) {
				ucv = (ClientVerifier) iterator.next();
				LOGGER.log(Level.SEVERE, "UCV - CV name is : " + ucv.getName());
		        // Can be null when another thread removed the verifier after the iterator returned
		        // it; that entry is skipped.
		        Long val = (Long) usedVerifierMap.get(ucv);

			    if ( val == null ) 
					continue;

				long currenttime = System.currentTimeMillis();
				// Example: an entry stored at 1000 ms is expired when newClient runs at 31000 ms,
				// since 31000 - 1000 = 30000 ≥ 30000; at 30999 ms it is kept.
				if ((currenttime - val.longValue()) >= 30000) { // Client has waited for more than 30 seconds
					InetAddress ucvIPAddress = null;
					if ( ucv.clientSocket != null) {
			            ucvIPAddress = ucv.clientSocket.getInetAddress();
			            LOGGER.log(Level.SEVERE, "UCV - timed out : IP Address - " + ucvIPAddress);
					} else {
						LOGGER.log(Level.SEVERE, "UCV - timed out - clientSocket is NULL");
					}

					LOGGER.log(Level.SEVERE, "UCV - timed out : Meeting Key / Waiting Time : " + ucv.key + " / " + ((currenttime - val.longValue()) / 1000));
					// Only TCP verifiers have their socket closed; an expired web-socket verifier
					// is merely dropped from the map and its connection is left as it is.
					if ( ucv.clientSocketType == TCP_SOCKET_CONNECTION ) {
						if ( ucv.clientSocket != null ) {
							LOGGER.log(Level.SEVERE, "UCV - " + ucv.key + " Timed out socket not null, hence closing socket - IP: " + ucv.clientSocket.getInetAddress());
							try {
								ucv.clientSocket.close(); 
							} catch ( Exception ex ) {
								LOGGER.log(Level.SEVERE,("UCV - " + ucv.key + " Exception while closing socket - " + ex));
							}
						}
					}

					// The remove result is checked under the lock so that a concurrent
					// returnVerifier for the same verifier cannot also decrement cvCount.
					synchronized ( usedVerifierMap ) {
						if ( usedVerifierMap.remove(ucv) != null ) {
							LOGGER.log(Level.SEVERE, "UCV - usedVerifierMap object removed due to timeout");
							cvCount--;
						}
					}
				} else {
					LOGGER.log(Level.SEVERE, "UCV - " + ucv.key + " not yet 30 seconds ");
				}
			}

			LOGGER.log(Level.SEVERE, "UCV - *********************************** ");
		}

		LOGGER.log(Level.SEVERE,"newClient - Creating ClientVerifier object inside HashMap!");
		ClientVerifier cvObj;

		// Any type other than TCP is treated as a web socket, and obj must match the chosen cast
		// or a ClassCastException is thrown.
		if ( clientSocketType == TCP_SOCKET_CONNECTION )
			cvObj = new ClientVerifier(cvCount, (Socket) obj);
		else
			cvObj = new ClientVerifier(cvCount, (SocketUtility) obj);

		// The entry is stored before the thread starts, so the returnVerifier call at the end of
		// run() always finds something to remove.
		usedVerifierMap.put(cvObj, System.currentTimeMillis());
		cvObj.startVerifierThread();
		// Incremented after start; if the thread has already finished, its decrement happened
		// first and the net count still comes out even.
		synchronized ( usedVerifierMap ) {
			cvCount++;
		}
		LOGGER.log(Level.SEVERE,"newClient - Client Verifier Object created and added to hashmap");

	}
	
	
	/**
	 * Filled by getInitParams (plus clientId from CONN_DETAILS) and passed on to authenticate and
	 * to the servicers.
	 */
	public static class InitParams
	{
		public String version;
		/**
		 * The decoded key handed to authenticate: a short meeting key for "Meeting" sessions,
		 * otherwise the system ID from getSysID as text.
		 */
		public String key;
		/**
		 * The raw text after "KEY ", kept as received for support mails and servicers.
		 */
		public String meetingKey;
		public String clientType;
		public String ipAddress;
		public String email;
		
		/**
		 * Set only when CLIENT_TYPE is NATIVE; authenticate receives it to tell agents from
		 * viewers.
		 */
		public  boolean isAgent = false;
		
		/**
		 * Set only by the socket version of getInitParams; the string version leaves it false.
		 */
		public  boolean isMeeting = false;
		
		/**
		 * Parsed from the second token of the CONN_DETAILS line; 0 means that line was missing or
		 * malformed.
		 */
		public Long clientId;
	}

	/**
	 * Reads one init line per loop pass, and the CLIENT_TYPE line can change the loop bound while
	 * the loop runs. The bound starts at 4; any type other than NATIVE or HTML5 raises it to 5.
	 * Example: VERSION, KEY, CLIENT_TYPE JAVA, IP_ADDRESS, EMAIL reads five lines, while
	 * CLIENT_TYPE NATIVE stops after four. A blank line or an unknown prefix fails at once, and a
	 * repeated keyword overwrites the earlier value.
	 */
	private boolean getInitParams(SocketUtility sockUtility, InitParams initParams)throws IOException{
		try {
			int count = 4;
			for ( int i = 0; i < count; i++ ) {
				// If readLine returns null, trim() throws NullPointerException, which the outer
				// catch turns into false.
				String str = sockUtility.readLine();
				str = str.trim();

				if (str.length() > 0) {
					LOGGER.log(Level.SEVERE, "" + i + " -> '" + str + "'");

					if( str.startsWith(INIT_VERSION) ) {
						initParams.version = str.substring(INIT_VERSION.length());
						LOGGER.log(Level.SEVERE, "Version     : '" + initParams.version + "'");
					}
					else if ( str.startsWith(INIT_KEY) ) {
						try{
							String encodedKey = str.substring(INIT_KEY.length());
							initParams.meetingKey = encodedKey; // Storing Session Key
							// A null session type makes the equals call below throw
							// NullPointerException, so an unknown key also ends in false.
							String sessionType = PersistenceHandler.getSessionType(encodedKey, false);
							
							if(sessionType.equals("Meeting")){
								initParams.key = PersistenceHandler.getDecodedShortMeetingKey(encodedKey);
								initParams.isMeeting = true;
							}
							else{
								// A non-numeric key makes parseLong throw NumberFormatException,
								// which none of the catches here handle, so it leaves handleClient
								// and is logged by run().
								initParams.key = String.valueOf(PersistenceHandler.getSysID(Long.parseLong(encodedKey)));
								initParams.isMeeting = false;
							}
							
							LOGGER.log(Level.SEVERE, "Key         : '" + initParams.key + "'");
							// Runs only after a START handshake. A null host name mails support
							// but lets the init continue; names that differ mail support and fail
							// the init.
							if(true == startReceived){
								String GatewayNameForSysId = Util.getHostName();
								String gName = Util.getHostName();
								if(GatewayNameForSysId==null)
								{										
									String subject= "GW - gwName is NULL in DB - " + initParams.meetingKey +" "+gName;
									String mailContent= " Meeting Key is "+initParams.meetingKey+"\n"+"Host Name "+gName;
									PersistenceHandler.sendMailToSupport(subject,mailContent);
									
									LOGGER.log(Level.SEVERE,initParams.key+" Gateway Name is NULL in DB");
								}
								else if(!GatewayNameForSysId.equals(gName))
								{
									String subject= "GW - gwName and HostName mismatches - "+ initParams.meetingKey +" "+gName;
									String mailContent= " Meeting Key is "+initParams.meetingKey+"\n"+"Host Name "+gName+"\n"+"Gateway Name in DB "+GatewayNameForSysId;
									PersistenceHandler.sendMailToSupport(subject,mailContent);
									
									LOGGER.log(Level.SEVERE,initParams.key+" The HostName and GatewayName entry in DB mismatches");
									return false;
								}
							}
						}
						catch(StringIndexOutOfBoundsException siobe){
							siobe.printStackTrace();
							return false;
						}
					}
					else if ( str.startsWith(INIT_CLIENT_TYPE) ) {
						initParams.clientType = str.substring(INIT_CLIENT_TYPE.length());
						LOGGER.log(Level.SEVERE, "Client type : '" + initParams.clientType + "'");
						// Raising count to 5 asks for one more line than NATIVE and HTML5 clients
						// send; because the bound is read again each pass, the new value applies
						// wherever the CLIENT_TYPE line appears.
						if(!initParams.clientType.equals(INIT_CLIENT_TYPE_NATIVE) && !initParams.clientType.equals(INIT_CLIENT_TYPE_HTML5)){
							LOGGER.log(Level.SEVERE, "Resetting the initParamsCount to 5....");
							count = 5;	
						}
						else {
                            // HTML5 keeps the bound at 4 and, unlike NATIVE, does not set isAgent,
                            // so it is authenticated as a viewer.
                            if(initParams.clientType.equals(INIT_CLIENT_TYPE_HTML5)){
                                   LOGGER.log(Level.INFO,"Resetting the initParamsCount for HTML5 client to 3...");
                                   count = 4;
                            } else {
							LOGGER.log(Level.SEVERE, "isAgent is true..");
							initParams.isAgent = true;
                            }
						}
					}
					else if ( str.startsWith(INIT_IP_ADDRESS) ) {
						StringTokenizer tokens = new StringTokenizer(str);

						if ( tokens.countTokens() == 3 ) {
							tokens.nextToken();
							initParams.ipAddress = tokens.nextToken();
							LOGGER.log(Level.SEVERE, "IP Address : '" + initParams.ipAddress + "'");

							initParams.email = tokens.nextToken();

							// Anything of 50 characters or more is cut to its first 50, e.g. a
							// 60-character address keeps 50; exactly 50 stays the same.
							if(initParams.email.length() >= 50) {
								initParams.email = initParams.email.substring(0, 50);
								LOGGER.log(Level.SEVERE, "Email ( Trimmed, as length more than 50 ): '" + initParams.email + "'");
							} else {
								LOGGER.log(Level.SEVERE, "Email : '" + initParams.email + "'");
							}

						} else if ( tokens.countTokens() == 2 ) {
							tokens.nextToken();
							initParams.ipAddress = tokens.nextToken();
							LOGGER.log(Level.SEVERE, "IP Address : '" + initParams.ipAddress + "'");
						} else {
							LOGGER.log(Level.SEVERE, "IP Address tokens not as expected");
						}
					}
					else if ( str.startsWith(INIT_EMAIL) ) {
						initParams.email = str.substring(INIT_EMAIL.length());
						if(initParams.email.length() >= 50) {
							initParams.email = initParams.email.substring(0, 50);
							LOGGER.log(Level.SEVERE, "Email ( Trimmed, as length more than 50 ): '" + initParams.email + "'");
						} else {
							LOGGER.log(Level.SEVERE, "Email : '" + initParams.email + "'");
						}
					}
					else {
						// Only the five prefixes above are accepted; any other non-empty line
						// fails the whole init.
						LOGGER.log(Level.SEVERE, "Unexpected initialization string found: '" + str + "'!");
						return false;
					}
				}
				else {
					// A line that is empty after trimming counts as a protocol failure, not as
					// something to skip.
					LOGGER.log(Level.SEVERE, "Expected initialization string not found!");
					return false;
				}
			}

			LOGGER.log(Level.SEVERE, "Returning true from getInitParams...");
			return true;
		}
		catch (NoSuchElementException nse) { 
			nse.printStackTrace();
			return false; 
		} 
		catch ( NullPointerException npe ) {
			npe.printStackTrace();
			return false;
		}
	}

	/**
	 * Chooses the servicer by the role authenticate returns: RDS_AGENT gets an AgentServicer,
	 * every other role a ViewerServicer. The Session decides whether the servicer may join, and a
	 * refusal only writes DUPLICATE CLIENT, with no socket clean-up here.
	 */
	private void startServicer(SocketUtility sockUtility, Socket socket, ClientDetails clientDetails, boolean isFlashClient, String clientType, Session session, InitParams initParams)throws Exception {
		long id = session.getID();
		String address = socket.getInetAddress().toString();
		// The comparison ignores case, so "rds_agent" also counts as an agent.
		if(clientDetails.role.equalsIgnoreCase("RDS_AGENT")) {

			LOGGER.log(Level.SEVERE, id + " - calling AgentServicer");
			AgentServicer agentServicer = new AgentServicer(socket, session, initParams, clientDetails);
			// False means the session already holds an agent, so a second agent is refused.
			boolean status = session.setAgent(agentServicer);

			if ( false == status ) {
				LOGGER.log(Level.SEVERE, "Account (" + id + ") already has an Agent!");
				LOGGER.log(Level.SEVERE, "AgentServicer for system (" + id + ") and address (" + address + ") could not be started!");
				LOGGER.log(Level.FINEST, id + " - Sending: '" + RSP_DUPLICATE_CLIENT + "'");
				sockUtility.send(RSP_DUPLICATE_CLIENT);
			} else {
				// The servicer is marked linked and started before the started message goes out
				// through PersistenceHandler.
				agentServicer.linkedToSession = true;
				agentServicer.start();
				String message = "ZM_STARTED";
				PersistenceHandler.sendCustomMessage(message, clientDetails.systemID, null);
				LOGGER.log(Level.SEVERE, "AgentServicer for system (" + id + ") and address (" + address + ") started!");
			}
		}
		else {				
			LOGGER.log(Level.SEVERE, id + " - calling ViewerServicer");
			ViewerServicer viewerServicer = new ViewerServicer(socket, session, isFlashClient, clientType, initParams,clientDetails);
			boolean status = session.addViewer(viewerServicer);
			if ( false == status ) {

				LOGGER.log(Level.SEVERE, "ViewerServicer for system (" + id + ") and address (" + address + ") could not be started!");
				LOGGER.log(Level.FINEST, id + " - Sending: '" + RSP_DUPLICATE_CLIENT + "'");
				sockUtility.send(RSP_DUPLICATE_CLIENT);
			} else {
				// The connect event is stored before start() so that connectionID is set before
				// the viewer thread begins using it.
				LOGGER.log(Level.SEVERE, "Writing Viewer connected details to DB: system ID: " + clientDetails.systemID + ", IP address: " + initParams.ipAddress);
				String gatewayName = Util.getHostName();
				viewerServicer.connectionID = PersistenceHandler.storeViewerConnectEvent(clientDetails.systemID, initParams.ipAddress, System.currentTimeMillis(), clientDetails.email, clientType, viewerServicer.getID(), gatewayName);
				LOGGER.log(Level.SEVERE,"STARTING VIEWER : " + viewerServicer.getID() + "/" + viewerServicer.getType() + "/" + viewerServicer.getIpAddress() + "/" + viewerServicer.getEmail());
				gwactionslogger.log(Level.SEVERE,"STARTING VIEWER : "+clientType+" / " + initParams.ipAddress + " / " + clientDetails.systemID + " / " + viewerServicer.getID() + " / " + clientDetails.email);
				LOGGER.log(Level.SEVERE, "Viewer connection ID is: " + viewerServicer.connectionID);
				viewerServicer.linkedToSession = true;
				viewerServicer.start();
				String message = "ZM_JOINED";
				Hashtable viewerDetails = new Hashtable();
				viewerDetails.put("VIEWER_ID", String.valueOf(viewerServicer.getID()));
				viewerDetails.put("EMAIL", viewerServicer.getEmail());
				PersistenceHandler.sendCustomMessage(message, clientDetails.systemID, viewerDetails);
				LOGGER.log(Level.SEVERE, "ViewerServicer for account (" + id + ") and address (" + address + ") started!");
			}
		}
	}
	
	/**
	 * StartServicer for WebSocket
	 */
	
	private void startWebSocketServicer(SocketUtility sockUtility, ClientDetails clientDetails, Session session, InitParams initParams) throws Exception {
		// Web-socket version of startServicer, only for viewers: a refusal from the Session sends
		// DUPLICATE CLIENT and cleans up the socket, and success records the connect event, starts
		// the servicer and marks the connection CONNECTED.
		Long sessionId = session.getID();
		LOGGER.log(Level.INFO, sessionId + " - Initiating Websocket Viewer's Servicer");
		ViewerServicer webViewerServicer = new ViewerServicer(sockUtility, session, initParams, clientDetails);
		boolean addViewerStatus = session.addViewer(webViewerServicer);
		if ( false == addViewerStatus ) {
			
			LOGGER.log(Level.SEVERE, "ViewerServicer for system (" + sessionId + ") and address (" + initParams.ipAddress + ") could not be started!");
			LOGGER.log(Level.FINEST, "startWebSocketServicer - Sending : " + RSP_DUPLICATE_CLIENT + " and cleaning Up socket.");
			sockUtility.send(RSP_DUPLICATE_CLIENT);
			sockUtility.cleanUpSocket();
		} else {
			LOGGER.log(Level.INFO, "Writing Viewer Connected details to DB: system ID: " + clientDetails.systemID + ", IP address: " + initParams.ipAddress);
			String gatewayName = Util.getHostName();
			webViewerServicer.connectionID = PersistenceHandler.storeViewerConnectEvent(clientDetails.systemID, initParams.ipAddress, System.currentTimeMillis(), clientDetails.email, initParams.clientType, webViewerServicer.getID(), gatewayName);
			webViewerServicer.linkedToSession = true;
			webViewerServicer.start();
			
			// sockUtility must really be a WebSocketConnection here; this cast runs after the
			// servicer has started.
			WebSocketConnection wsConn = (WebSocketConnection)sockUtility;
			wsConn.setWebSocketStatus(WebSocketConnection.CONNECTED);
			
			LOGGER.log(Level.SEVERE, "STARTED VIEWER : " + webViewerServicer.getID() + "/" + webViewerServicer.getType() + "/" + webViewerServicer.getIpAddress() + "/" + webViewerServicer.getEmail());
		} 
	}
	

	/**
	 * Sends the error line and then cleans up the socket. Any failure becomes a plain IOException
	 * that leaves handleClient and reaches the catch in run().
	 */
	private void sendError(SocketUtility sockUtility, String error)throws IOException
	{
		try {
			sockUtility.send(error);
			sockUtility.cleanUpSocket();
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "sendError - Exception while sending Error - " + ex);
			// The original exception is logged above, because the new IOException carries neither
			// a message nor a cause.
			throw new IOException();
		}
	}

	/**
	 * Expects exactly five tokens with CONN_DETAILS (any case) first, and returns the second token
	 * as a long. Example: "CONN_DETAILS 42 a b c" gives 42. Any other shape gives 0, which
	 * handleClient treats as failure; a non-numeric id throws NumberFormatException.
	 */
	private long getClientIdFromInitialMsg(SocketUtility sockUtility) throws IOException {
		long clientId = 0;
		String connDetails = sockUtility.readLine();
		LOGGER.log(Level.INFO, "getClientIdFromInitialMsg - Connection Details Received - " + connDetails);
		StringTokenizer strTok = new StringTokenizer(connDetails.trim());
		// The && checks the token count before nextToken() is called, so short lines never throw
		// NoSuchElementException here.
		if ( strTok.countTokens() == 5 && strTok.nextToken().equalsIgnoreCase("CONN_DETAILS") ) {
			String strClientId = strTok.nextToken();
			clientId = Long.parseLong(strClientId);
		} else {
			LOGGER.log(Level.SEVERE, "getClientIdFromInitialMsg - Connection Details command protocol mismatch");
		}
		return clientId;
	}

	/**
	 * Handles the single handshake line and writes its own reply. It returns true only when the
	 * caller should go on to read init lines: after START, or after a GWADDR whose key exists and
	 * which ends in a SAMECONN reply (except FLASHVIEWER after a failed liveness check). GWRESET,
	 * GETKEY, DIFFCONN and every error return false.
	 */
	private boolean getGatewayInit(SocketUtility sockUtility)throws IOException{
		LOGGER.log(Level.FINE, "inside get GatewayInit----");
		String GatewayNameForSysId = null;
		String clientType = null;
		String key = null;
		String data = sockUtility.readLine();
		data = data.trim();
		LOGGER.log(Level.INFO, "data/length: " + data + "/" + data.length());
		if (data.length()>0) {
			// START sends no reply; it only sets startReceived so that getInitParams also checks
			// the host name.
			if (data.equals(INIT_START)){	
				LOGGER.log(Level.SEVERE, "START protocol received");	
				startReceived = true;
				return true;
			}
			else if (data.startsWith(INIT_GATEWAY_ADDR)){
				LOGGER.log(Level.INFO, " data starts with : GWADDR ");// No I18N
				StringTokenizer tokens = new StringTokenizer(data);				
				if(tokens.countTokens() == 3){
					tokens.nextToken();
					clientType = tokens.nextToken();	
					LOGGER.log(Level.SEVERE, "Socket Type is : '" + clientType + "'");
					String encodedKey = tokens.nextToken();	
					// The raw encoded key is kept on the instance so the timeout sweep in
					// newClient can log which verifier expired.
					this.key = encodedKey;
					// Expected form "GWADDR <type> <key>". A null session type means the key is
					// unknown and gets INVALID KEY before any decoding.
					String sessionType = PersistenceHandler.getSessionType(encodedKey, false);
					if(null == sessionType) {
						sockUtility.send(RSP_INVALID_KEY);
						LOGGER.log(Level.FINE, "Oops. Invalid key : "+key);
						return false;
					}
					// A non-numeric non-meeting key throws NumberFormatException from parseLong,
					// which is not caught here and leaves handleClient.
					try{
						if(sessionType.equals("Meeting")) {
							key = PersistenceHandler.getDecodedShortMeetingKey(encodedKey);
						} else{
							key = String.valueOf(PersistenceHandler.getSysID(Long.parseLong(encodedKey)));
						}
						LOGGER.log(Level.SEVERE, "key is : '" + key + "'");
					}
					catch(StringIndexOutOfBoundsException siobe){
						siobe.printStackTrace();
						sockUtility.send(RSP_INVALID_KEY);
						LOGGER.log(Level.FINE, "Oops. Invalid key : "+key);
						return false;
					}
					// The key's existence is checked before the type, so a bad key is always
					// reported as INVALID KEY even when the type is wrong too.
					if (PersistenceHandler.checkIfKeyExists(key)){
						if (clientType.equals("RDS_VIEWER") ||clientType.equals("FLASHVIEWER") || clientType.equals("RDS_AGENT")) {
							LOGGER.log(Level.SEVERE, "Socket Type is :" + clientType);
						} else {
							LOGGER.log(Level.SEVERE, "Oops. Socket Type Invalid Protocol------"+clientType);
							sockUtility.send(RSP_INVALID_PROTOCOL);
							return false;
						}
						try{
							if(clientType.equals("FLASHVIEWER")) {
								LOGGER.log(Level.SEVERE, "The mode is set as true..");
							}
						}catch(Exception e){
							e.printStackTrace();
							return false;
						}
						GatewayNameForSysId = Util.getHostName();
						if(GatewayNameForSysId != null){	
							// When the named gateway is not alive, the reply points to gatewayName
							// or this host with SAMECONN. FLASHVIEWER clients stop after that
							// reply; other types continue to the init lines.
							boolean gatewayAlive = Util.isGatewayAlive(GatewayNameForSysId);
							if(!gatewayAlive)
							{
								if( gatewayName != null ) {
									LOGGER.log(Level.SEVERE, key + " isAlive check for " + GatewayNameForSysId + " failed | replacing it with " + gatewayName + " in DB");
									GatewayNameForSysId = gatewayName;
								} else {
									LOGGER.log(Level.SEVERE, key + " isAlive check for " + GatewayNameForSysId + " failed | replacing it with THIS server in DB");
									GatewayNameForSysId = Util.getHostName();
								}

								// The reply has the form "GWADDR <host> SAMECONN" followed by a
								// newline.
								String response = INIT_GATEWAY_ADDR + GatewayNameForSysId + " SAMECONN\n";
								sockUtility.send(response);
								LOGGER.log(Level.SEVERE, "calling socket ( " +this.key+ " ) send with data >> " +response+" 1");
								if(clientType.equals("FLASHVIEWER")) {
									return false;
								}
								else {
									return true;
								}
							}
							String gName = Util.getHostName();
							// Matching names continue on this connection; otherwise the DIFFCONN
							// reply carries the other name, and the verification stops.
							if(GatewayNameForSysId.equals(gName)){
								String response=INIT_GATEWAY_ADDR + GatewayNameForSysId+ " SAMECONN\n";	
								sockUtility.send(response);
								LOGGER.log(Level.SEVERE, "calling socket ( " +this.key+ " ) send with data >> " +response+" 2");
								return true;
							} else {
								String response = INIT_GATEWAY_ADDR + GatewayNameForSysId + " DIFFCONN\n";
								sockUtility.send(response);
								LOGGER.log(Level.SEVERE, "calling socket ( " +this.key+ " ) send with data >> " +response+" 3");
								return false;
							}
						}
						else{
							if( gatewayName != null ) {
								GatewayNameForSysId = gatewayName;
							} else {
								GatewayNameForSysId = Util.getHostName();
							}		
							String response = INIT_GATEWAY_ADDR + GatewayNameForSysId + " SAMECONN\n";
							sockUtility.send(response);
							LOGGER.log(Level.SEVERE, "calling socket ( " +this.key+ " ) send with data >> " +response+" 4");
							if(clientType.equals("FLASHVIEWER")) {
								return false;
							}
							else {
								return true;
							}				
						}
					}
					else{
						sockUtility.send(RSP_INVALID_KEY);
						LOGGER.log(Level.FINE, "Oops. Invalid key : "+key);
						return false;
					}
				}
				else if(tokens.countTokens() > 3){
					sendError(sockUtility,RSP_INVALID_KEY);
					LOGGER.log(Level.FINE, "Oops. Invalid key : "+key);
					return false;
				} else {
					LOGGER.log(Level.FINE, "Invalid token count in GWADDR command: '" + tokens.countTokens() + "'");
					sockUtility.send(RSP_INVALID_PROTOCOL);
					return false;
				}
			}
			else if(data.startsWith(INIT_GWRESET)){
				StringTokenizer tokenizer = new StringTokenizer(data);
				if(tokenizer.countTokens() == 2) {
					tokenizer.nextToken();
					String response = "GWRESET OK\n";
					try {
						LOGGER.log(Level.INFO, "calling socket send with data >> " +response+" 5");
						sockUtility.send(response);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					// Returning false here ends handleClient without sending anything further, so
					// the client gets only the OK line.
					return false;
				} else {
					LOGGER.log(Level.SEVERE, "Invalid token count in GWRESET command: "+data);
					sockUtility.send(RSP_INVALID_PROTOCOL);
					return false;
				}
			}
			else if(data.equals(INIT_CREATE_KEY)){
				LOGGER.log(Level.SEVERE, "GETKEY protocol received");
				boolean useChat = false;
				StringTokenizer tokens = new StringTokenizer(data);
				if(tokens.countTokens() == 1) {
					HashMap meetingValues = new HashMap();
					meetingValues.put("USERNAME","admin");
					meetingValues.put("CREATOR_EMAIL","");
					meetingValues.put("TOPIC","topic");
					meetingValues.put("SOURCE","opm");
					meetingValues.put("CHAT",useChat);
					meetingValues.put("PRESENTER","");
					meetingValues.put("PARTICIPANTS","");
					key = "";
					String response = "GETKEY " + key + "\n";
					try {
						LOGGER.log(Level.SEVERE, "calling socket send with data >> " +response);
						sockUtility.send(response);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					return false;
				} else {
					LOGGER.log(Level.FINE, "Invalid token count in GETKEY command: '" + tokens.countTokens() + "'");
					sockUtility.send(RSP_INVALID_PROTOCOL);
					return false;
				}
			}
			else {
				// Any non-empty line that matches none of the handshake forms gets the protocol
				// error and stops verification.
				LOGGER.log(Level.SEVERE, "data Invalid Protocol------");
				sockUtility.send(RSP_INVALID_PROTOCOL);
				return false;
			}
		}
		else{
			LOGGER.log(Level.SEVERE, "Expected initialization string not found!");
			sockUtility.send(RSP_INVALID_PROTOCOL);
			return false;
		}			
	}

	/**
	 * This is the client handler which reads and processes data sent by client.
	 * 
	 * @param sockUtility connection of the client which initiated the connection.
	 */
	private void handleClient(SocketUtility sockUtility) throws IOException
	{
		// Fixed order: CONN_DETAILS, handshake, init lines, authenticate, servicer. A clientId of
		// 0 skips getGatewayInit because of the short-circuit &&. A handshake that returns false
		// ends things here without another reply, since getGatewayInit already answered.
		boolean isSuccess = false;
		boolean isFlashClient = false;
		
		Session session = null;
		boolean initStatus = false;
		
		InitParams initParams = new InitParams();
		
		initParams.clientId = getClientIdFromInitialMsg(sockUtility);
		
		LOGGER.log(Level.SEVERE, "handleClient - Calling getGatewayInit");
		
		// The handshake is read only when the CONN_DETAILS line gave a non-zero id; otherwise the
		// next line is never read.
		isSuccess = initParams.clientId != 0 && getGatewayInit(sockUtility);
		if (isSuccess) {
			LOGGER.log(Level.SEVERE, "handleClient - Getting Init Params ...");
			initStatus = getInitParams(sockUtility,initParams);
			if (initStatus) {
				try {
					LOGGER.log(Level.SEVERE, "before calling authenticate...");
					// authenticate takes the decoded key, the agent flag and the email; an
					// IllegalArgumentException from it is reported as INVALID KEY, and any other
					// exception as RECONNECT LATER.
					ClientDetails clientDetails = PersistenceHandler.authenticate(initParams.key,initParams.isAgent,initParams.email);
					session = Session.getSession(clientDetails.systemID);
					LOGGER.log(Level.SEVERE, "before calling startServicer..");
					// HTML5 clients take the web-socket servicer path; every other client type
					// goes to startServicer with clientSocket.
					if(initParams.clientType.equals(INIT_CLIENT_TYPE_HTML5)) {
						startWebSocketServicer(sockUtility, clientDetails, session , initParams);
					} else {
						startServicer(sockUtility, clientSocket, clientDetails, isFlashClient, initParams.clientType, session, initParams);
					}
				}
				catch (IllegalArgumentException iae){
					LOGGER.log(Level.SEVERE, "Sending: '" + RSP_INVALID_KEY + "'", iae);
					sendError(sockUtility,RSP_INVALID_KEY);
				}
				catch (Exception e){
					LOGGER.log(Level.SEVERE, "Problem connecting to DB! Sending: '" + RSP_RECONNECT_LATER + "'", e);
					sendError(sockUtility,RSP_RECONNECT_LATER);
				}
			}
			else {
				LOGGER.log(Level.SEVERE, "getInitParams method failed! Sending: '" + RSP_INVALID_CLIENT_TYPE + "'");
				sendError(sockUtility,RSP_INVALID_CLIENT_TYPE);
			}
		}
		else {
			if ( initParams.clientId == 0 )
				LOGGER.log(Level.SEVERE, "Client Id received is 0 ... ClientVerification fails");
			else
				LOGGER.log(Level.SEVERE, "false returned inside get GatewayInit...");
		}
	}

	/**
	 * This implements the run() method in Thread class.
	 */
	public void run() {
		// After handling ends, whether normally or by an exception, clientSocket is cleared and
		// the verifier removes itself from usedVerifierMap. A socket that was handed to a servicer
		// stays open, because nothing here closes it.
		if ( run ) {
			try {

				if ( clientSocketType == TCP_SOCKET_CONNECTION ) {
					LOGGER.log(Level.SEVERE, "Verifying TCP Socket Connection - " + getName());

					// A new TCP wrapper is built around clientSocket for every TCP run; the
					// web-socket path reuses the wrapper given to the constructor.
					SocketUtility TcpSocketUtility = new TcpSocketConnection(clientSocket, LOGGER, false);
					handleClient(TcpSocketUtility);
				} else if ( clientSocketType == WEB_SOCKET_CONNECTION ) {
					LOGGER.log(Level.SEVERE, "Verifying WEB Socket Connection - " + getName());

					handleClient(clientSockUtility);
				} else {
					LOGGER.log(Level.SEVERE, "Socket type is unknown - calling returnVerifier ..." + getName());
					returnVerifier(this);
				}
				
			}
			catch ( Exception e ) { 
				LOGGER.log(Level.SEVERE, "UCV - Problem while handling new client", e);
			}
			// Only the reference is cleared, not the socket closed, so any servicer that took the
			// socket keeps using it.
			clientSocket = null;

			LOGGER.log(Level.SEVERE, (getName() + "Returned from handleClient - Call returnVerifier."));

			// For unknown socket types returnVerifier runs twice; the second call finds no entry
			// and leaves cvCount unchanged.
			returnVerifier(this);
		}
	}

	/**
	 * Stores the socket and notifies threads waiting on this object; notify must be called while
	 * holding the monitor, hence the synchronized block.
	 */
	public void verifyClient(Socket clientSock) {
		this.clientSocket = clientSock;
		synchronized (this){
			this.notify();
		}
	}

	/**
	 * Clears the run flag and notifies waiters on this object; run() reads the flag only on entry.
	 */
	public void dispose(){
		this.run = false;
		synchronized(this){
			this.notify();
		}
	}
	
	/**
	 * Text counterpart of the socket flow for callers that pass a whole message. Input starting
	 * with GWADDR gets the handshake reply. Input starting with START is parsed as init lines,
	 * version-checked, authenticated and attached as a FLASH viewer, and the reply string is
	 * returned. Any other input, or a failed parse, returns null.
	 */
	public static String handleClient(String clientInput) throws IOException
	{
		boolean isFlashClient = true;
		String clientType = null;
		
		Session session = null;
		boolean initStatus = false;
		InitParams initParams = null;
		
		// GWRESET and GETKEY messages fail this prefix test and the START test below, so this
		// method returns null for them.
		if ( clientInput.startsWith(INIT_GATEWAY_ADDR) ) {
			return getGatewayInit(clientInput);
		}
		
		else if ( clientInput.startsWith(INIT_START) ) {
			initParams = new InitParams();
			initStatus = getInitParams(clientInput,initParams);
			if (initStatus) {
				LOGGER.log(Level.SEVERE,"true returned from getInitParams... continuing..");
				// The type is fixed to FLASH regardless of any CLIENT_TYPE line, and the agent
				// flag from a NATIVE line still reaches authenticate.
				clientType = INIT_CLIENT_TYPE_FLASH;

				// A missing VERSION line leaves version null, which never equals SERVER_VERSION
				// and so gets INVALID VERSION.
				if (! SERVER_VERSION.equals(initParams.version) ) {
					LOGGER.log(Level.SEVERE, "Client version is invalid! Sending: '" + RSP_INVALID_VERSION + "'");
					return RSP_INVALID_VERSION;
				}

				try {
					LOGGER.log(Level.SEVERE, "before calling authenticate...");
					ClientDetails clientDetails = PersistenceHandler.authenticate(initParams.key,initParams.isAgent,initParams.email);
					session = Session.getSession(clientDetails.systemID);
					LOGGER.log(Level.SEVERE, "before calling startServicer..");
					// Returns whatever startServicer produces: DUPLICATE CLIENT or the viewer's
					// startFlash reply.
					return startServicer(clientDetails, isFlashClient, clientType, session,initParams);
				}
				catch ( IllegalArgumentException iae ) {
					LOGGER.log(Level.SEVERE, "Sending: '" + RSP_INVALID_KEY + "'", iae);
					return RSP_INVALID_KEY;
				}
				catch ( Exception e ) {
					LOGGER.log(Level.SEVERE, "Problem connecting to DB! Sending: '" + RSP_RECONNECT_LATER + "'", e);
					return RSP_RECONNECT_LATER;
				}

			}

		}
		
		// Reached for unrecognised prefixes and for init text that fails to parse.
		return null;
	}

	/**
	 * Same decision tree as the socket getGatewayInit, but each outcome is returned as the reply
	 * text. It has no START branch, and it cannot tell FLASHVIEWER clients to stop, since only the
	 * text comes back.
	 */
	public static String getGatewayInit(String clientInput)throws IOException{
		LOGGER.log(Level.FINE, "inside get GatewayInit----");
		String GatewayNameForSysId = null;
		String clientType = null;
		String key = null;
		String data = clientInput;
		LOGGER.log(Level.INFO, "data/length: " + data + " / " + data.length());
		if (data.length()>0) {

			if (data.startsWith(INIT_GATEWAY_ADDR)){
				LOGGER.log(Level.INFO, " data starts with : GWADDR ");// No I18N
				StringTokenizer tokens = new StringTokenizer(data);				
				if(tokens.countTokens() == 3){
					tokens.nextToken();
					clientType = tokens.nextToken();	
					LOGGER.log(Level.SEVERE, "Socket Type is : '" + clientType + "'");
					String encodedKey = tokens.nextToken();	
					// A null session type is answered with INVALID KEY before parseLong or the
					// decoder runs.
					String sessionType = PersistenceHandler.getSessionType(encodedKey, false);
					if(null == sessionType) {
						LOGGER.log(Level.FINE, "Oops. Invalid key : "+key);
						return RSP_INVALID_KEY;
					}
					try{
						if(sessionType.equals("Meeting")) {
							key = PersistenceHandler.getDecodedShortMeetingKey(encodedKey);
						} else{
							key = String.valueOf(PersistenceHandler.getSysID(Long.parseLong(encodedKey)));
						}
						LOGGER.log(Level.SEVERE, "key is : '" + key + "'");
					}
					catch(StringIndexOutOfBoundsException siobe){
						siobe.printStackTrace();
						LOGGER.log(Level.FINE, "Oops. Invalid key : "+key);
						return RSP_INVALID_KEY;
					}
					// After the key exists, only the types RDS_VIEWER, FLASHVIEWER and RDS_AGENT
					// pass; any other type gets the protocol error.
					if (PersistenceHandler.checkIfKeyExists(key)){
						if (clientType.equals("RDS_VIEWER") ||clientType.equals("FLASHVIEWER") || clientType.equals("RDS_AGENT")) {
						} else {
							LOGGER.log(Level.SEVERE, "Oops. Socket Type Invalid Protocol------"+clientType);
							return RSP_INVALID_PROTOCOL;
						}

						// When the host name is null, the reply falls back to gatewayName and then
						// to a second host-name lookup, still with SAMECONN.
						GatewayNameForSysId = Util.getHostName();
						if(GatewayNameForSysId != null){	
							boolean gatewayAlive = Util.isGatewayAlive(GatewayNameForSysId);
							if(!gatewayAlive)
							{
								if( gatewayName != null ) {
									LOGGER.log(Level.SEVERE, key + " isAlive check for " + GatewayNameForSysId + " failed | replacing it with " + gatewayName + " in DB");
									GatewayNameForSysId = gatewayName;
								} else {
									LOGGER.log(Level.SEVERE, key + " isAlive check for " + GatewayNameForSysId + " failed | replacing it with THIS server in DB");
									GatewayNameForSysId = Util.getHostName();
								}

								// The same SAMECONN reply goes to every client type, since the
								// caller gets only the text.
								return INIT_GATEWAY_ADDR + GatewayNameForSysId + " SAMECONN\n";
								
							}
							String gName = Util.getHostName();
							if(GatewayNameForSysId.equals(gName)){
								return INIT_GATEWAY_ADDR + GatewayNameForSysId+ " SAMECONN\n";
								
							} else {
								return INIT_GATEWAY_ADDR + GatewayNameForSysId + " DIFFCONN\n";
								
							}
						}
						else{
							if( gatewayName != null ) {
								GatewayNameForSysId = gatewayName;
							} else {
								GatewayNameForSysId = Util.getHostName();
							}		
							return INIT_GATEWAY_ADDR + GatewayNameForSysId + " SAMECONN\n";	
							
						}
					}
					else{
						LOGGER.log(Level.FINE, "Oops. Invalid key : "+key);
						return RSP_INVALID_KEY;
						
					}
				}
				else if(tokens.countTokens() > 3){
					LOGGER.log(Level.FINE, "Oops. Invalid key : "+key);
					return RSP_INVALID_KEY;
				} else {
					LOGGER.log(Level.FINE, "Invalid token count in GWADDR command: '" + tokens.countTokens() + "'");
					return RSP_INVALID_PROTOCOL;
				}
			}
			else if(data.startsWith(INIT_GWRESET)){
				// Exactly two tokens get "GWRESET OK", and any other count gets the protocol
				// error.
				StringTokenizer tokenizer = new StringTokenizer(data);
				if(tokenizer.countTokens() == 2) {
					tokenizer.nextToken();
					String response = "GWRESET OK\n";
					try {
						LOGGER.log(Level.INFO, "calling socket send with data >> " +response);
						return response;
					}
					catch (Exception e) {
						e.printStackTrace();
						return RSP_INVALID_PROTOCOL;

						
					}
				} else {
					LOGGER.log(Level.SEVERE, "Invalid token count in GWRESET command: "+data);
					return RSP_INVALID_PROTOCOL;
					
				}
			}
			else if(data.equals(INIT_CREATE_KEY)){
				// Replies with a GETKEY line when the whole message is GETKEY.
				LOGGER.log(Level.SEVERE, "GETKEY protocol received");
				boolean useChat = false;
				StringTokenizer tokens = new StringTokenizer(data);
				if(tokens.countTokens() == 1) {
					HashMap meetingValues = new HashMap();
					meetingValues.put("USERNAME","admin");
					meetingValues.put("CREATOR_EMAIL","");
					meetingValues.put("TOPIC","topic");
					meetingValues.put("SOURCE","opm");
					meetingValues.put("CHAT",useChat);
					meetingValues.put("PRESENTER","");
					meetingValues.put("PARTICIPANTS","");
					key = "";
					String response = "GETKEY " + key + "\n";
					try {
						LOGGER.log(Level.SEVERE, "calling socket send with data >> " +response);
						return response;

					}
					catch (Exception e) {
						e.printStackTrace();
						return RSP_INVALID_PROTOCOL;
						
					}
					
				} else {
					LOGGER.log(Level.FINE, "Invalid token count in GETKEY command: '" + tokens.countTokens() + "'");
					return RSP_INVALID_PROTOCOL;
					
				}
			}
			else {
				LOGGER.log(Level.SEVERE, "data Invalid Protocol------");
				return RSP_INVALID_PROTOCOL;
				
			}
		}
		else{
			LOGGER.log(Level.SEVERE, "Expected initialization string not found!");
			return RSP_INVALID_PROTOCOL;
			
		}			
	}


	/**
	 * Splits the message on newlines and reads every line, with no line count. It skips START
	 * lines and fills InitParams from the same prefixes as the socket version, failing on any
	 * unknown line. Unlike the socket version, it does no host-name check, never sets isMeeting,
	 * and does not trim lines, so a trailing carriage return stays in the value.
	 */
	private static boolean getInitParams(String clientInput,InitParams initParams)throws IOException{
		int i = 0;
		// StringTokenizer never returns empty tokens, so blank lines between init lines are
		// skipped rather than rejected.
		StringTokenizer tokenizer = new StringTokenizer(clientInput,"\n");
		while(tokenizer.hasMoreTokens())
		{

			String str = tokenizer.nextToken();

			// Since tokens are never empty, a line fails only through the unknown-prefix branch,
			// e.g. a line made only of spaces.
			if (str.length() > 0) {
				LOGGER.log(Level.SEVERE, "" + i + " -> '" + str + "'");

				if (str.startsWith(INIT_START)) {
					// START line itself carries no parameters
					continue;
				}
				else if( str.startsWith(INIT_VERSION) ) {
					initParams.version = str.substring(INIT_VERSION.length());
					LOGGER.log(Level.SEVERE, "Version     : '" + initParams.version + "'");
				}
				else if ( str.startsWith(INIT_KEY) ) {
					try{
						String encodedKey = str.substring(INIT_KEY.length());
						initParams.meetingKey = encodedKey; // Storing Session Key
						String sessionType = PersistenceHandler.getSessionType(encodedKey, false);
						// Putting the constant first lets a null session type fall through without
						// a NullPointerException.
						if("Meeting".equals(sessionType)){
							initParams.key = PersistenceHandler.getDecodedShortMeetingKey(encodedKey);
						}
						else if(null != sessionType){ // an unknown key leaves initParams.key null, which authenticate refuses
							initParams.key = String.valueOf(PersistenceHandler.getSysID(Long.parseLong(encodedKey)));
						}
						LOGGER.log(Level.SEVERE, "Key         : '" + initParams.key + "'");
					}
					catch(StringIndexOutOfBoundsException siobe){
						siobe.printStackTrace();
						return false;
					}
				}
				else if ( str.startsWith(INIT_CLIENT_TYPE) ) {
					// Any client type is accepted here; only NATIVE has an effect, by marking the
					// client as an agent.
					initParams.clientType = str.substring(INIT_CLIENT_TYPE.length());
					LOGGER.log(Level.SEVERE, "Client type : '" + initParams.clientType + "'");
					if(!initParams.clientType.equals(INIT_CLIENT_TYPE_NATIVE)){
						LOGGER.log(Level.SEVERE, "Resetting the initParamsCount to 5....");
					}
					else {
						LOGGER.log(Level.SEVERE, "isAgent is true..");
						initParams.isAgent = true;
					}
				}
				else if ( str.startsWith(INIT_IP_ADDRESS) ) {
					StringTokenizer tokens = new StringTokenizer(str);

					if ( tokens.countTokens() == 3 ) {
						tokens.nextToken();
						initParams.ipAddress = tokens.nextToken();
						LOGGER.log(Level.SEVERE, "IP Address : '" + initParams.ipAddress + "'");

						initParams.email = tokens.nextToken();

						if(initParams.email.length() >= 50) {
							initParams.email = initParams.email.substring(0, 50);
							LOGGER.log(Level.SEVERE, "Email ( Trimmed, as length more than 50 ): '" + initParams.email + "'");
						} else {
							LOGGER.log(Level.SEVERE, "Email : '" + initParams.email + "'");
						}

					} else if ( tokens.countTokens() == 2 ) {
						tokens.nextToken();
						initParams.ipAddress = tokens.nextToken();
						LOGGER.log(Level.SEVERE, "IP Address : '" + initParams.ipAddress + "'");
					} else {
						LOGGER.log(Level.SEVERE, "IP Address tokens not as expected");
					}
				}
				else if ( str.startsWith(INIT_EMAIL) ) {
					initParams.email = str.substring(INIT_EMAIL.length());
					if(initParams.email.length() >= 50) {
						initParams.email = initParams.email.substring(0, 50);
						LOGGER.log(Level.SEVERE, "Email ( Trimmed, as length more than 50 ): '" + initParams.email + "'");
					} else {
						LOGGER.log(Level.SEVERE, "Email : '" + initParams.email + "'");
					}
				}
				else {
					LOGGER.log(Level.SEVERE, "Unexpected initialization string found: '" + str + "'!");
					return false;
				}

			}
			else {
				LOGGER.log(Level.SEVERE, "Expected initialization string not found!");
				return false;
			}
			i++;
		}
		LOGGER.log(Level.SEVERE, "Returning true from getInitParams...");
		return true;
	}

	/**
	 * Viewer-only start for text clients: every role becomes a ViewerServicer, even RDS_AGENT. A
	 * refusal from the Session returns DUPLICATE CLIENT. Success records the connect event, runs
	 * startFlash, sends the joined message and returns startFlash's reply.
	 */
	private static String startServicer(ClientDetails clientDetails, boolean isFlashClient, String clientType, Session session, InitParams initParams)throws Exception{

		long id = session.getID();

		LOGGER.log(Level.SEVERE, id + " - calling ViewerServicer");
		// This constructor takes no socket; the servicer's output comes back as the startFlash
		// return value instead of being written to a connection.
		ViewerServicer viewerServicer = new ViewerServicer(session, isFlashClient, clientType, initParams, clientDetails);


		boolean status = session.addViewer(viewerServicer);

		if ( false == status ) {

			LOGGER.log(Level.SEVERE, "ViewerServicer for system (" + id + ") could not be started!");
			LOGGER.log(Level.FINEST, id + " - Sending: '" + RSP_DUPLICATE_CLIENT + "'");
			return RSP_DUPLICATE_CLIENT;

		} else {
			LOGGER.log(Level.SEVERE, "Writing Viewer connected details to DB: system ID: " + clientDetails.systemID + ", IP address: " + initParams.ipAddress);
			String gatewayName = Util.getHostName();
			viewerServicer.connectionID = PersistenceHandler.storeViewerConnectEvent(clientDetails.systemID, initParams.ipAddress, System.currentTimeMillis(), clientDetails.email, clientType, viewerServicer.getID(), gatewayName);
			LOGGER.log(Level.SEVERE,"STARTING VIEWER : " + viewerServicer.getID() + "/" + viewerServicer.getType() + "/" + viewerServicer.getIpAddress() + "/" + viewerServicer.getEmail());
			gwactionslogger.log(Level.SEVERE,"STARTING VIEWER : "+clientType+" / " + initParams.ipAddress + " / " + clientDetails.systemID + " / " + viewerServicer.getID() + " / " + clientDetails.email);
			LOGGER.log(Level.SEVERE, "Viewer connection ID is: " + viewerServicer.connectionID);
			viewerServicer.linkedToSession = true;
			// connectionID is stored before this call, so the servicer already has it; the joined
			// message is sent only after startFlash returns.
			String response = viewerServicer.startFlash();
			String message = "ZM_JOINED";
			Hashtable viewerDetails = new Hashtable();
			viewerDetails.put("VIEWER_ID", String.valueOf(viewerServicer.getID()));
			viewerDetails.put("EMAIL", viewerServicer.getEmail());
			PersistenceHandler.sendCustomMessage(message, clientDetails.systemID, viewerDetails);
			LOGGER.log(Level.SEVERE, "ViewerServicer for account (" + id + ") started!");
			return response;
		}
	}
}
