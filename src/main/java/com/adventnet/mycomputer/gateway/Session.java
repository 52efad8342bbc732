/*
 * Keeps one gateway session per system id and links at most one agent to a list of viewers,
 * relaying traffic both ways. getSession creates sessions lazily into the static
 * ID_TO_SESSION_MAP, and cleanup removes a session once it is not started, has no agent and has no
 * viewers. Agent-side output (images, cursor images, byte data, clipboard, resolution, user name,
 * messages) is fanned out to viewers while holding the viewerList lock. Viewer-side input (keys,
 * mouse, refresh, control, clipboard) is forwarded to the agent only when one is attached. A
 * second static map buffers SharedImage objects per viewer under a byte cap, and a fixed-length
 * queue keeps recent important log lines.
 */
package com.adventnet.mycomputer.gateway;

import com.adventnet.meetings.logger.DebugLogger;
import com.adventnet.mycomputer.common.EncodeDecodeKey;
import com.adventnet.mycomputer.common.Util;
import com.adventnet.mycomputer.persistence.PersistenceHandler;
import com.adventnet.sym.server.tools.RDSViewerListenerImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Session 
{
	public static final Logger LOGGER = Logger.getLogger("RDSGatewayLogger");
	private Logger logger=LOGGER;
	private static Logger dlogger= Logger.getLogger(DebugLogger.class.getName()); 
	/**
	 * Per-viewer cap on buffered image bytes in VIEWER_ID_TO_IMAGES_MAP; 6 * 1024 * 1024 =
	 * 6291456, and putImage flushes once a total reaches or passes it.
	 */
	public static final long MAX_CUMULATIVE_IMAGE_SIZE=(6 * 1024 * 1024); // 6MB
	/**
	 * Command strings that sendMessageToAgent and sendMessageToViewer match with equals or
	 * startsWith.
	 */
	public static final String CMD_REFRESH="REFRESH";
	public static final String CMD_STOPMEET="STOPMEET";
	public static final String CMD_STOPAGENT="STOPAGENT";
	public static final String CMD_ROLE_CHANGE="ROLE_CHANGE";
	public static final String CMD_STOPSHARE="STOPSHARE";
	public static final String CMD_STARTSHARE="STARTSHARE";
	public static final String CMD_SWITCH_GATEWAY="SWITCHGW";
	private long id;
	/**
	 * Set by startSession and cleared by endSession; while true, cleanup returns early, so the
	 * session stays in ID_TO_SESSION_MAP.
	 */
	public boolean sessionStartedFlag;
	/**
	 * Raw HashMap keyed by Long system id; callers synchronize on the map itself because HashMap
	 * does no locking of its own.
	 */
	public static final Map ID_TO_SESSION_MAP=new HashMap();
	/**
	 * Holds two entries per viewer uniqueID: "I"+id maps to a Map of key to SharedImage, and
	 * "S"+id maps to an Integer running byte total. For uniqueID 7 the keys are "I7" and "S7".
	 */
	private static final Map VIEWER_ID_TO_IMAGES_MAP=new HashMap();
	/**
	 * Null until setAgent succeeds and again after unsetAgent; every method that forwards to the
	 * agent checks it first.
	 */
	public Agent agent;
	/**
	 * Also serves as the lock for viewer state, so fan-out loops never see the list change
	 * mid-iteration through these methods.
	 */
	public List viewerList;
	/**
	 * Counts list members whose flashViewer() is true; sendImage and sendCurImage use it as the
	 * reference count of a shared image.
	 */
	private int flashViewerCount;
	/**
	 * -1 means no image batch is being timed; sendImageTime(String) sets it and stopImageTimer
	 * resets it.
	 */
	private int imageBatchID;
	private long imageBatchStartTime;
	public String encodedMeetingKey;
	private int currentBatch;
	private ViewerListener listener=null;
	/**
	 * Cleared by STOPSHARE and set by STARTSHARE; addViewer sends "SHARE STOP" to a new viewer
	 * while this is false.
	 */
	public boolean isShared=true;
	/**
	 * Last resolution and agent user name seen, cached so addViewer can replay them to viewers
	 * that join later.
	 */
	public String resolution=null;
	public String currentUserName=null;
	/**
	 * Fixed-length queue of recent important log messages; initImpLogQueue fills it with 25
	 * placeholders, and addImpLogToQueue drops one entry for each one it adds.
	 */
	public ConcurrentLinkedQueue impLogQueue;
	
	/**
	 * Private, so getSession is the only way to make a session, and each id maps to a single
	 * instance.
	 */
	private Session(long id)
	{
		this.id=id;
		this.viewerList=new ArrayList();
		this.flashViewerCount=0;
		this.imageBatchID=-1;
		this.imageBatchStartTime=0L;
		this.currentBatch=1;
		this.sessionStartedFlag=false;
		LOGGER.log(Level.FINE,"Session object for ID: "+id+", constructed.");
		initImpLogQueue();		
	}
	
	/**
	 * Runs after an agent is unset, a viewer is removed or the session ends. With no agent it may
	 * post a ZM_STOPPED notice; if there are also no viewers, it drops the session from the map,
	 * and the next getSession builds a fresh one. It takes the viewerList lock and then the map
	 * lock.
	 */
	private void cleanup()
	{
		LOGGER.log(Level.FINEST,this.id+" Session cleanup called: sessionStartedFlag is: "+this.sessionStartedFlag+", agent is: "+this.agent+", viewer list is: "+this.viewerList);
		if(this.sessionStartedFlag)
		{
			//Session already started so no cleanup required 
			return;
		}
		
		synchronized(this.viewerList)
		{
			if(null == this.agent)
			{
				// Both names come from Util.getHostName(); the stop notice is sent only when they
				// compare equal, otherwise only a log line is written.
				String GatewayNameForSysId = Util.getHostName();
				String gName = Util.getHostName();
				if(gName.equals(GatewayNameForSysId))
				{			
					String message = "ZM_STOPPED";
					PersistenceHandler.sendCustomMessage(message, new Long(this.id),null);
				}
				else
				{					
					logger.log(Level.FINE, this.id+ " No updateAgentStatus done. gateway name is NULL or mismatches");
				}
				
				// Removal needs both no agent and no viewers, so a session with a viewer still
				// attached survives for a later agent.
				if (this.viewerList.size() == 0)
				{
					synchronized(Session.ID_TO_SESSION_MAP)
					{
						logger.log(Level.INFO, "Session Id "+this.id+" removed from ID_TO_SESSION_MAP");
						Session.ID_TO_SESSION_MAP.remove(new Long(this.id));
						if(!gName.equals(GatewayNameForSysId))
						{
							logger.log(Level.FINE, this.id+ " No nullifyGatewayName done, gateway name mismatches");
						}
					}
					LOGGER.log(Level.FINE,"Session object for ID: "+this.id+", freed up.");
				}
			}
		}	
	}
	
	/**
	 * Lookup-or-create under the map lock. A new session gets its encodedMeetingKey before it is
	 * put in the map, so other callers never find it without one. For a "Meeting" type, the key
	 * comes from PersistenceHandler with a fresh random id; for any other type, it is the decimal
	 * text of PersistenceHandler.getSessionID(id).
	 */
	public static Session getSession(long id)
	{
		LOGGER.log(Level.SEVERE, "inside getSession: id is >> "+id);
		Session session=null;
		synchronized(Session.ID_TO_SESSION_MAP)
		{
			LOGGER.log(Level.SEVERE, "inside synchronized(ID_TO_SESSION_MAP)..");
			session=(Session)Session.ID_TO_SESSION_MAP.get(new Long(id));
			if(null == session)
			{
				LOGGER.log(Level.FINE,"Adding Session object for ID: "+id);
				session=new Session(id);
				String sessionType= PersistenceHandler.getSessionType(Long.toString(id), true);
				if(sessionType.equals("Meeting"))
				{
					String RandomID = EncodeDecodeKey.generateRandomID();
					session.encodedMeetingKey = PersistenceHandler.getEncodedShortMeetingKey(Long.toString(id), RandomID, "Get");
				}
			    else
			    {
			    	long sessionID = PersistenceHandler.getSessionID(id);
			    	LOGGER.log(Level.INFO, "sessionID : " + sessionID );
					session.encodedMeetingKey = String.valueOf(sessionID);
			    }  // No I18N
				Session.ID_TO_SESSION_MAP.put(new Long(id),session);
			}
		}
		return session;
	}

	/**
	 * Pure lookup: unlike getSession, it never creates a session.
	 */
	public static boolean isSession(long id)
	{
		Session session=null;
		synchronized(Session.ID_TO_SESSION_MAP)
		{
			LOGGER.log(Level.SEVERE, "inside synchronized(ID_TO_SESSION_MAP)..");
			session=(Session)Session.ID_TO_SESSION_MAP.get(new Long(id));
			if(null == session)
			{
				return false;
			}
			else
			{
				return true;
			}
		}
	}
	
	/**
	 * Holds the map lock while forwarding, and ignores the request with only a log line when the
	 * id has no session or the session has no agent.
	 */
	public static void allowControl(long systemID,boolean controlAllowed)
	{
		synchronized(Session.ID_TO_SESSION_MAP)
		{
			Session session=(Session)Session.ID_TO_SESSION_MAP.get(new Long(systemID));
			if(null != session && null != session.agent)
			{
				LOGGER.log(Level.FINE,"Control mode change request effected for system: "+systemID+" (control allowed? "+controlAllowed+")");
				session.agent.allowControl(controlAllowed);
			}
			else
			{
				LOGGER.log(Level.FINE,"Control mode change request ignored for system: "+systemID+" (control allowed? "+controlAllowed+") as there is no active session.");
			}
		}	
	}
	
	/**
	 * Buffers sharedImage for viewer uniqueID under key and returns true. If the new total would
	 * reach the cap, it instead derefers every buffered image and the new one, clears the buffer,
	 * stores a total of 0, asks the agent for a refresh and returns false. Example: 6,000,000
	 * buffered plus a 300,000-byte image gives 6,300,000 >= 6,291,456, so the buffer is flushed.
	 */
	public static boolean putImage(int uniqueID,String key,SharedImage sharedImage, Session session)
	{
		boolean status=true;
		
		synchronized(Session.VIEWER_ID_TO_IMAGES_MAP)
		{
			Map imagesMap=(Map)Session.VIEWER_ID_TO_IMAGES_MAP.get("I"+uniqueID);
			Integer cumulativeImageSize=(Integer)Session.VIEWER_ID_TO_IMAGES_MAP.get("S"+uniqueID);
			if(null == imagesMap)
			{
				imagesMap=new HashMap();
				Session.VIEWER_ID_TO_IMAGES_MAP.put("I"+uniqueID,imagesMap);
				// A viewer with no buffer starts counting from zero, ignoring any "S" entry.
				cumulativeImageSize=new Integer(0);
			}
			int size=cumulativeImageSize.intValue()+sharedImage.getBytes().length;
			if(size >= MAX_CUMULATIVE_IMAGE_SIZE)
			{
				LOGGER.log(Level.FINE, uniqueID + " Dropping all events in image queue as cumulative size exceeded " + MAX_CUMULATIVE_IMAGE_SIZE + " bytes ..." );					
				session.addImpLogToQueue(uniqueID + " Dropping all events in image queue as cumulative size exceeded " + MAX_CUMULATIVE_IMAGE_SIZE + " bytes ..." );
				Iterator i=imagesMap.values().iterator();
				while(i.hasNext())
				{
					SharedImage si=(SharedImage)i.next();
					si.derefer();
				}
				imagesMap.clear();
				size=0;
								
				// Queue limit reached: drop the current image too and ask the agent for a full refresh
				sharedImage.derefer();
				LOGGER.log(Level.FINE, "Requesting image refresh ...");
				session.requestRefresh(Session.CMD_REFRESH);
				status=false;
			}
			else
			{
				imagesMap.put(key,sharedImage);
			}
			// The total is written back in both branches, so after a flush it reads 0.
			cumulativeImageSize=new Integer(size);
			Session.VIEWER_ID_TO_IMAGES_MAP.put("S"+uniqueID,cumulativeImageSize);	
		}
		return status;
	}
	
	/**
	 * Removes and returns the image stored under key, or null if none. It does not derefer, so the
	 * caller takes over that reference.
	 */
	public static SharedImage getImage(int uniqueID,String key)
	{
		SharedImage sharedImage=null;
		byte[] b=null;
		synchronized(Session.VIEWER_ID_TO_IMAGES_MAP)
		{
			Map imagesMap=(Map)Session.VIEWER_ID_TO_IMAGES_MAP.get("I"+uniqueID);
			if(null != imagesMap)
			{
				sharedImage=(SharedImage)imagesMap.remove(key);
				if(null != sharedImage)
				{	
					b=sharedImage.getBytes();
				}	
				// An emptied buffer drops both entries, keeping "I" and "S" present together;
				// otherwise the removed bytes are subtracted, for example 500 - 200 = 300.
				if(imagesMap.size() == 0)
				{
					Session.VIEWER_ID_TO_IMAGES_MAP.remove("I"+uniqueID);
					Session.VIEWER_ID_TO_IMAGES_MAP.remove("S"+uniqueID);
				}
				else
				{
					if (b != null && (b.length!=0))
					{
						Integer cumulativeImageSize=(Integer)Session.VIEWER_ID_TO_IMAGES_MAP.get("S"+uniqueID);
						int size=cumulativeImageSize.intValue() - b.length;
						Session.VIEWER_ID_TO_IMAGES_MAP.put("S"+uniqueID,new Integer(size));
					}
				}
			}
		}
		return sharedImage;
	}
	
	public long getID()
	{
		return this.id;
	}
	
	/**
	 * Returns false while the current agent is alive. A stale agent is stopped and detached
	 * through unsetAgent, which runs cleanup, before the new one is attached. A null argument
	 * throws IllegalStateException only after any stale agent has been removed.
	 */
	public boolean setAgent(Agent agent)
	{
		if(null != this.agent)
		{
		    if(this.agent.isAlive())
			{
		    	LOGGER.log(Level.SEVERE,"Agent already running at IP address: "+this.agent.getIpAddress()+", with display name: "+this.agent.getDisplayName());
				return false;
			}
			else
			{
				LOGGER.log(Level.SEVERE,"Stale Agent linked to IP address: "+this.agent.getIpAddress()+", with display name: "+this.agent.getDisplayName());
				this.agent.stop();
				if(this.agent != null)
				{
					LOGGER.log(Level.SEVERE, "calling unsetAgent from setAgent.........");
					unsetAgent(this.agent);
				}
			}
		}
		if(null != agent)
		{
			this.agent=agent;
			synchronized (this.viewerList)
			{
				logger.log(Level.FINE, this.id+ " viewerList.size is "+this.viewerList.size());
				if (this.viewerList.size() != 0)
				{
					// Replays viewerConnected for every viewer already present, so the new agent
					// learns about viewers that joined before it.
					Iterator i = this.viewerList.iterator();
					while (i.hasNext())
					{
						Viewer viewer = (Viewer)i.next();
						this.agent.viewerConnected(viewer.getID(), viewer.getType(), viewer.getIpAddress(), viewer.getEmail());
					}
				}
			}
			return true;
		}
		throw new IllegalStateException("New Agent object is null");
	}
		
	/**
	 * Clears the agent only when the caller passes the very instance attached, so a late call from
	 * an older agent cannot detach a newer one.
	 */
	public boolean unsetAgent(Agent agent) 
	{
		if(null != this.agent && agent==this.agent)
		{
			this.agent=null;
			cleanup();
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * On connect, tells each other viewer about the new one and the new one about each other
	 * viewer; on disconnect, only the others are told. The id check skips the viewer itself, which
	 * addViewer has already added to the list. Callers hold the viewerList lock.
	 */
	public void sendViewerDetails(Viewer viewer,boolean connected){
		Iterator i=this.viewerList.iterator();
		while(i.hasNext())
		{
			Viewer existingViewer=(Viewer)i.next();
			if(existingViewer.getID()!=viewer.getID()){
				if(connected)
				{
					existingViewer.viewerConnected(viewer.getID(), viewer.getType(), viewer.getIpAddress(), viewer.getEmail());	
					viewer.viewerConnected(existingViewer.getID(), existingViewer.getType(), existingViewer.getIpAddress(), existingViewer.getEmail());
				}
				else
				{
					existingViewer.viewerDisconnected(viewer.getID(), viewer.getType(), viewer.getIpAddress(), viewer.getEmail());	
				}
			}
		}
	}	
	
	/**
	 * After adding the viewer under the lock, it replays state in a fixed order: session started,
	 * resolution, user name, then agent notice or "AGENT NOT STARTED", then "SHARE STOP" if
	 * sharing is off. A null viewer returns false.
	 */
	public boolean addViewer(Viewer viewer)
	{
		LOGGER.log(Level.FINE, "Inside addViewer -----");
		if(null != viewer)
		{
		    LOGGER.log(Level.FINE, "Waiting on sync(viewerList) -----");
			synchronized(this.viewerList)
			{
				this.viewerList.add(viewer);
				RDSViewerListenerImpl.handleViewerConnection(Long.toString(id), viewer.getClientId(), viewer.getEmail(), viewer.getIpAddress(), viewer.getType());
				if(viewer.flashViewer())
				{
					this.flashViewerCount++;
				}
				sendViewerDetails(viewer,true);
			}

			// Sent in the right sequence, only if already received
			if(this.sessionStartedFlag)
			{
				viewer.sessionStarted();
			}
			if(null != resolution)
			{
				viewer.newResolution(resolution);
			}
			if(null != currentUserName)
			{
				viewer.newAgentUser(currentUserName);
			}
			if(agent != null)
			{
				this.agent.viewerConnected(viewer.getID(), viewer.getType(), viewer.getIpAddress(), viewer.getEmail());
			}
			else
			{
				viewer.sendMessage("AGENT NOT STARTED");				
			}
			if (false == this.isShared)
			{
				viewer.sendMessage("SHARE STOP");
			}
			return true;
		}
		else
		{
			LOGGER.log(Level.SEVERE, "Viewer is NULL");
			return false;
		}
	}
	
	/**
	 * Returns whether the viewer was in the list. flashViewerCount is decremented only on a real
	 * removal, so it stays equal to the flash viewers present. The agent is told of the disconnect
	 * even when the viewer was not found, and cleanup may then drop the session.
	 */
	public boolean removeViewer(Viewer viewer)
	{
		boolean status = false;
		if(null != viewer)
		{
			synchronized(this.viewerList)
			{
				status = this.viewerList.remove(viewer);
				if(status && viewer.flashViewer())
				{
					this.flashViewerCount--;
				}
				sendViewerDetails(viewer,false);	
			}
			if(this.agent != null)
			{	
				if (!status)
				{
					LOGGER.log(Level.SEVERE, this.id + " Agent not NULL - Viewer ( " +viewer.getID()+" ) not removed from viewerList..still sending disconnect event to Agent");
				}
				this.agent.viewerDisconnected(viewer.getID(), viewer.getType(), viewer.getIpAddress(), viewer.getEmail());
			}else
			{
				LOGGER.log(Level.SEVERE, this.id + " "+viewer.getID()+" Agent is NULL - thus not sending disconnect event to Agent");
			}
			LOGGER.log(Level.SEVERE, "Session ended from remove viewer with viewer ID....."+ viewer.getID());
			RDSViewerListenerImpl.handleViewerDisconnection(Long.toString(id), viewer.getClientId(), viewer.getEmail(), viewer.getIpAddress(), viewer.getType());
			cleanup();
		}
		return status;
	}
	
	/**
	 * Builds at most one SharedImage, and only when a flash viewer is present, referenced
	 * flashViewerCount times. Example: 3 flash and 2 other viewers give one SharedImage referred 3
	 * times plus 2 addImage calls with the raw buffer.
	 */
	public void sendImage(byte[] imageBuffer,int imageFormat,int uncompresImgLength,int x1,int y1,int x2,int y2,String imageType,int monitorNumber)
	{
		synchronized(this.viewerList)
		{
			int viewerCount=this.viewerList.size();
			if(viewerCount == 0)
			{
				dlogger.log(Level.FINE, this.id + " No Viewer available to receive image!");
				return;
			}	
			SharedImage sharedImage=null;
			Iterator i=this.viewerList.iterator();
			while(i.hasNext())
			{
				Viewer viewer=(Viewer)i.next();
				if(viewer.flashViewer())
				{
					if(null == sharedImage)
					{
						// one image for all flash viewers, each of which dereferences it once
						sharedImage=new SharedImage(imageBuffer, imageFormat, x1, y1, x2, y2,imageType);
						sharedImage.refer(this.flashViewerCount);
					}
					viewer.newImage(sharedImage);
				}
				else
				{
					// normal viewer uses images one by one
					viewer.addImage(imageBuffer,imageFormat,uncompresImgLength,x1,y1,x2,y2,imageType,monitorNumber);
				}
			}
		}
	}
	
	/**
	 * Each list element is cast to ViewerServicer, so an element of another type raises
	 * ClassCastException here.
	 */
	public void addByteData(byte[] dataBuffer, String command)
	{
		synchronized(this.viewerList)
		{
			int viewerCount=this.viewerList.size();
			if(viewerCount == 0)
			{
				logger.log(Level.FINE,"No Viewer available to receive image data!");
				return;
			}
			Iterator i=this.viewerList.iterator();
			while(i.hasNext())
			{
				ViewerServicer viewer=(ViewerServicer)i.next();
				viewer.sendByteData(dataBuffer,command);
			}
		}
	}
	
	/**
	 * Sends to the first viewer whose id matches, then returns; if none matches, only a log line
	 * is written.
	 */
	public void addByteData(byte[] dataBuffer, String command, int viewerId)
	{
		synchronized(this.viewerList)
		{
			int viewerCount=this.viewerList.size();
			if(viewerCount == 0)
			{
				logger.log(Level.FINE, this.id + " - " +viewerId+" no viewer available to receive byte data!");
				return;
			}
			Iterator i=this.viewerList.iterator();
			while(i.hasNext())
			{
				ViewerServicer viewer=(ViewerServicer)i.next();
				if (viewerId == viewer.getID())
				{
					logger.log(Level.FINE,"Byte sent to viewer "+viewerId);
					viewer.sendByteData(dataBuffer,command);
					return;
			    }
		    }
			logger.log(Level.FINE, this.id + "Viewer id " +viewerId+" not available to receive byte data!");
		}
	}		
	
	/**
	 * Same fan-out as sendImage, using the cursor-image SharedImage constructor.
	 */
	public void sendCurImage(byte[] imageBuffer,int x1,int y1,int x2,int y2)
	{
		synchronized(this.viewerList)
		{
			int viewerCount=this.viewerList.size();
			if(viewerCount == 0)
			{
				dlogger.log(Level.FINE, this.id + " No Viewer available to receive cursor image!");
				return;
			}
			SharedImage sharedImage=null;
			Iterator i=this.viewerList.iterator();
			while(i.hasNext())
			{
				Viewer viewer=(Viewer)i.next();
				if(viewer.flashViewer())
				{
					if(null == sharedImage)
					{
						// one image for all flash viewers, each of which dereferences it once
						sharedImage=new SharedImage(imageBuffer,x1,y1,x2,y2);
						sharedImage.refer(this.flashViewerCount);
					}
					viewer.newImage(sharedImage);
				}
				else
				{
					// normal viewer uses images one by one
					viewer.addImage(imageBuffer,0,x1,y1,x2,y2);
				}
			}
		}
	}

	/**
	 * Linear search; the long argument is compared with each int viewer id after widening. Returns
	 * null when the list is empty or nothing matches.
	 */
	public Viewer getViewer(long viewerId)
	{
		synchronized(this.viewerList)
		{
			int viewerCount=this.viewerList.size();
			if(viewerCount == 0)
			{
				dlogger.log(Level.FINE, this.id + " No viewer available for this session");
				return null;
			}
			Iterator i=this.viewerList.iterator();
			while(i.hasNext())
			{
				Viewer viewer=(Viewer)i.next();
				if(viewerId == viewer.getID())
				{
					return viewer;
				}
			}
		}
		return null;
	}
	
	/**
	 * Matches viewers by the decimal text of their id, so "12" reaches viewer 12 but "012" reaches
	 * none; only the first match receives the data.
	 */
	public void sendClip(byte[] clipBuffer,int length,String vID) 
	{
		synchronized(this.viewerList)
		{
			int viewerCount=this.viewerList.size();
			if(viewerCount == 0)
			{
				dlogger.log(Level.FINE, "No Viewer available to receive clip data!");
				return;
			}
			Iterator i=this.viewerList.iterator();
			while(i.hasNext())
			{
				Viewer viewer=(Viewer)i.next();
				String IDString =Integer.toString(viewer.getID());
				if (IDString.equals(vID))
				{	
					LOGGER.log(Level.FINE, id + " Sending CLIP data to viewerid : "+ vID);
					viewer.sendClipBoardData(clipBuffer,length);
					break;
				}
			}
		}			
	}
	
	
	public void sendClipMsgInfo(String command,String viewerId) 
	{
		synchronized(this.viewerList)
		{
			int viewerCount=this.viewerList.size();
			if(viewerCount == 0)
			{
				dlogger.log(Level.FINE, "No Viewer available to receive clip data!");
				return;
			}
			Iterator i=this.viewerList.iterator();
			while(i.hasNext())
			{
				Viewer viewer=(Viewer)i.next();
				String IDString =Integer.toString(viewer.getID());
				if (IDString.equals(viewerId))
				{	
					LOGGER.log(Level.FINE, id + " Setting Invalid CLIP data flag to viewerid : "+ viewerId);
					viewer.sendClipInfoMsg(command);
					break;
				}
			}
		}			
	}
	
	/**
	 * Viewer-to-agent direction; data is dropped when no agent is attached.
	 */
	public void sendClip(byte[] clipBuffer,int length) 
	{
		if(null !=this.agent)
		{
			this.agent.sendClipBoardData(clipBuffer,length);
		}
	}
	

	
	private void startImageTimer()
	{
		this.imageBatchStartTime=System.currentTimeMillis();
	}
	
	/**
	 * Reports elapsed milliseconds for the current batch to the agent, for example a start at 1000
	 * and a stop at 1250 give 250. The reset to -1 lets each batch be reported at most once.
	 */
	private void stopImageTimer()
	{
		if(this.imageBatchID != -1)
		{
			long imageBatchEndTime=System.currentTimeMillis();
			long timeTakenInMillis=imageBatchEndTime - this.imageBatchStartTime;
			if(agent != null)
				this.agent.newGatewayImageTime(this.imageBatchID,timeTakenInMillis);
			
			this.imageBatchID=-1;
		}
	}
	
	
	public synchronized int getCurrentBatch()
	{
		return this.currentBatch;
	}

	/**
	 * Caches the value before checking for viewers, so a viewer that joins later still gets it
	 * from addViewer.
	 */
	public void sendResolution(String command)
	{
		this.resolution=command;
		synchronized(this.viewerList)
		{
			if(this.viewerList.size() == 0)
			{
				dlogger.log(Level.FINE, this.id + " No Viewer available to receive resolution event!");
				return;
			}
			Iterator i=this.viewerList.iterator();
			while(i.hasNext())
			{
				Viewer viewer=(Viewer)i.next();
				viewer.newResolution(command);	
			}
		}
	}

	public void sendAgentUserName(String command)
	{
		this.currentUserName=command;
		synchronized(this.viewerList)
		{
			if(this.viewerList.size() == 0)
			{
				dlogger.log(Level.FINE, this.id + " No viewer available to receive resolution event!");
				return;
			}
			Iterator i=this.viewerList.iterator();
			while(i.hasNext())
			{
				Viewer viewer=(Viewer)i.next();
				viewer.newAgentUser(command);	
			}
		}
	}
	
	/**
	 * The batch id is the text after the first Servicer.LEN_IMAGE_TIME + 1 characters of command;
	 * text that is not an integer throws NumberFormatException. Timing starts even when there are
	 * no viewers to forward to.
	 */
	public void sendImageTime(String command)
	{
		String imageBatchIdString=command.substring(Servicer.LEN_IMAGE_TIME+ 1);
		this.imageBatchID=Integer.parseInt(imageBatchIdString);
		startImageTimer();
		synchronized(this.viewerList)
		{
			if(this.viewerList.size() == 0)
			{
				dlogger.log(Level.FINE, this.id + " No Viewer available to receive image time event!");
				return;
			}
			Iterator i=this.viewerList.iterator();
			while(i.hasNext())
			{
				Viewer viewer=(Viewer)i.next();
				viewer.newImageTime(command);	
			}
		}
	}	

	/**
	 * Viewer-side timing for a batch, passed to the agent if one is attached.
	 */
	public void sendImageTime(int clientID,int imageBatchId,long time)
	{
		if(null != agent)
		{
			this.agent.newImageTime(clientID,imageBatchId,time);
		}
	}
	
	/**
	 * These input forwarders drop the event silently when no agent is attached.
	 */
	public void sendKeyEvent(Servicer.KeyEvent keyEvent)
	{
		if(null != agent)
		{
			this.agent.newKeyEvent(keyEvent);
		}
	}
	
	public void sendMouseEvent(Servicer.MouseEvent mouseEvent)
	{
		if(null != agent)
		{
			this.agent.newMouseEvent(mouseEvent);
		}
	}
	
	public void sendMouseScrollEvent(Servicer.MouseScrollEvent mouseScrollEvent)
	{
		if(null != agent)
		{
			this.agent.newMouseScrollEvent(mouseScrollEvent);
		}
	}

	
	public void sendBulkKeyMouseEvent(List keyMouseEvents)
	{
		if(null != agent)
		{
			this.agent.newBulkKeyMouseEvent(keyMouseEvents);
		}
	}
	
	public void requestRefresh(String command)
	{
		if(null != agent)
		{
			this.agent.requestRefresh(command);
		}
	}
	
	public void whiteBoard(String command)
	{
		if(null != agent)
		{
			this.agent.whiteBoard(command);
		}
	}
	
	public void requestControl(String command)
	{
		if(null != agent)
		{
			this.agent.requestControl(command);
		}
	}

	public void systemInfo(String command,int uniqueID)
	{
		if(null != agent)
		{
			this.agent.systemInfo(command,uniqueID);
		}
	}
	

	public void roleChange(String command,int uniqueID)
	{
		if(null != agent)
		{
			this.agent.roleChange(command,uniqueID);
		}
	}
	

	
	
	/**
	 * Broadcasts the control grant to every viewer.
	 */
	public void grantControl(String command)
	{
		synchronized(this.viewerList)
		{
			if(this.viewerList.size() == 0)
			{
				dlogger.log(Level.FINE, this.id + " No Viewer available to receive messages!");
				return;
			}
			Iterator i=this.viewerList.iterator();
			while(i.hasNext())
			{
				Viewer viewer=(Viewer)i.next();
				viewer.grantControl(command);
			}
		}
	}
	
	

	
	/**
	 * Forwards the raw message to the agent if present; with no agent, STOPMEET posts ZM_STOPPED
	 * instead. The share and stop branches below run whether or not an agent exists; any other
	 * message goes only to the agent.
	 */
	public void sendMessageToAgent(long sysId, String agentMessage )
	{
		logger.log(Level.FINE, sysId +" sendMessageToAgent : Msg -> "+agentMessage);

		if(null != agent)
		{
			agent.sendMessage(agentMessage );
		}
		else
		{
			logger.log(Level.FINE, sysId+" sendMessageToAgent - agent is null");
			if(agentMessage.equals(CMD_STOPMEET))
			{
				String message = "ZM_STOPPED";
				PersistenceHandler.sendCustomMessage(message, sysId, null);
			}
		}
		
		// Viewers get the translated text "SHARE STOP", not the command name, and later viewers
		// get it from addViewer through isShared.
		if(agentMessage.equals(CMD_STOPSHARE))
		{
			agentMessage = "SHARE STOP";			
			isShared = false;
			String message = "ZM_STOPSHARE";
			PersistenceHandler.sendCustomMessage(message, sysId, null);
			sendMessageToViewer(agentMessage);
		}
		else if(agentMessage.equals(CMD_STARTSHARE))
		{
			agentMessage = "SHARE START";
			isShared = true;
			if(null != agent)
			{
				// Resets the agent's last image time when sharing resumes.
				agent.resetLastImageTime();
			}
			String message = "ZM_STARTSHARE";
			PersistenceHandler.sendCustomMessage(message, sysId, null);
			sendMessageToViewer(agentMessage);
		}
		else if(agentMessage.equals(CMD_STOPMEET))
		{
			sendMessageToViewer(agentMessage);
		}
		
	}
	
	/**
	 * A ROLE_CHANGE message goes only to the viewer whose id text equals its second
	 * whitespace-separated token, for example "ROLE_CHANGE 12" goes to viewer 12. STOPMEET is sent
	 * to every viewer and each is stopped; anything else is broadcast.
	 */
	public void sendMessageToViewer(String viewerMessage)
	{
		logger.log(Level.FINE, "Inside Session.sendMessageToViewer , message is ------ "+viewerMessage);
		synchronized(this.viewerList)
		{
			if(this.viewerList.size() == 0)
			{
				dlogger.log(Level.FINE, this.id + " - Session.sendMessageToViewer - No Viewer available to receive messages!");
				return;
			}
			Iterator i=this.viewerList.iterator();
			while(i.hasNext())
			{
				Viewer viewer=(Viewer)i.next();
				if(viewerMessage.startsWith(CMD_ROLE_CHANGE))
				{
					LOGGER.log(Level.FINE, this.id + " - Session.sendMessageToViewer - RoleChange message received in session ");
					StringTokenizer tokenizer = new StringTokenizer(viewerMessage);
					// skip the command token, the next one is the target viewer id
					tokenizer.nextToken();
					// StringTokenizer throws NoSuchElementException if the message has no second
					// token.
					String ID = tokenizer.nextToken();
					String IDString =Integer.toString(viewer.getID());
					if (IDString.equals(ID))
					{	
						LOGGER.log(Level.FINE, this.id + " - Session.sendMessageToViewer - Sending Rolechange message to viewerid : "+ ID);
						viewer.sendMessage(viewerMessage);
						break;
					}
				}
				else if(viewerMessage.equals(Session.CMD_STOPMEET))
				{
					LOGGER.log(Level.FINE,  this.id + " - Session.sendMessageToViewer -- Viewer " + viewer.getID()+" is alive");	
					viewer.sendMessage(viewerMessage);
					LOGGER.log(Level.INFO, this.id + " - Stopping Viewer - " +viewer.getID());
					viewer.stop();
				}
				else
				{
					viewer.sendMessage(viewerMessage);
				}	
			}
		}
	}
	
	/**
	 * Static entry point by system id; sysId is boxed to a Long to match the map keys. An unknown
	 * id posts ZM_STOPPED, and any exception is printed and swallowed.
	 */
	public static void agentMessages(long sysId,String agentMessage)
	{
		try
		{
			Session session=(Session)Session.ID_TO_SESSION_MAP.get(sysId);
			if(null != session)
			{
				session.sendMessageToAgent(sysId,agentMessage);
			}
			else
			{
				String message = "ZM_STOPPED";
				PersistenceHandler.sendCustomMessage(message, sysId,null);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	
	}
	/**
	 * The 25 placeholders let addImpLogToQueue keep the length fixed, with each new entry evicting
	 * the oldest.
	 */
	public void initImpLogQueue()
	{
		int maxLimit = 25;
		int counter=0;
		impLogQueue=new ConcurrentLinkedQueue();
		while(counter<maxLimit)
		{
			String errorLog="TEST";
			impLogQueue.add(errorLog);
			counter++;
		}
	}
	
	public void addImpLogToQueue(String errorLog)
	{	
		impLogQueue.poll();
		impLogQueue.add(errorLog);
	}
	
	/**
	 * The flag is set before the viewers are notified, and while it stays set cleanup leaves the
	 * session in the map.
	 */
	public void startSession()
	{
		this.sessionStartedFlag=true;
	
				// Notify the viewers already connected
				synchronized(this.viewerList)
				{	
					if(this.viewerList.size() != 0) 
					{		
						Iterator i=this.viewerList.iterator();
						while(i.hasNext())
						{
							Viewer viewer=(Viewer)i.next();
							viewer.sessionStarted();	
						}
					}
				}
				LOGGER.log(Level.SEVERE, "Session started ...");	
	}
	
	/**
	 * Clears the flag first so the closing cleanup can drop the session when the agent and viewers
	 * are gone. Each viewer gets sessionEnded and is reported as disconnected, but the list itself
	 * is not changed.
	 */
	public void endSession()
	{
		this.sessionStartedFlag=false;
		synchronized(this.viewerList)
		{	
			if(this.viewerList.size() != 0) 
			{		
				Iterator i=this.viewerList.iterator();
				while(i.hasNext())
				{
					Viewer viewer=(Viewer)i.next();
					viewer.sessionEnded();
					LOGGER.log(Level.SEVERE, "Session ended calling viewerDisconnected of Listener...");
					RDSViewerListenerImpl.handleViewerDisconnection(Long.toString(id), viewer.getClientId(), viewer.getEmail(),viewer.getIpAddress(), viewer.getType());
				}
			}
		}
		LOGGER.log(Level.SEVERE, "Session ended ...");
		cleanup();
	}	
	
	/**
	 * Calls stop on every viewer under the list lock but does not remove them; removal is left to
	 * removeViewer.
	 */
	public void stopViewers()
	{
		synchronized(this.viewerList)
		{	
		    if(this.viewerList.size() != 0)
			{		
				Iterator i=this.viewerList.iterator();
				while(i.hasNext())
				{
					Viewer viewer=(Viewer)i.next();
					logger.log(Level.FINE, viewer.getID()+"viewer stopped");
					viewer.stop();
				}
			}
		}
	}
	
	public void addListener(ViewerListener listener)
	{
		this.listener = listener;
	}
}
