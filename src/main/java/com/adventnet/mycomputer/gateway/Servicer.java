/*
 * Turns gateway commands and events for a connected agent or viewer into newline-terminated text
 * messages and writes them through a SocketUtility. Each outgoing message is an inner Data
 * subclass: its toString builds the line, and its send writes it. Image types either follow the
 * header with raw bytes, or, for Flash clients, hand the bytes to Session.putImage under a
 * generated file name and send only the header. Event methods such as isAlive and viewerConnected
 * add Data objects to miscQueue under its lock and then wake a thread waiting on
 * outgoingAgentDataNotifier, which is expected to drain the queue. stop clears the run flags, and
 * cleanup releases the socket unless flash is set.
 */
package com.adventnet.mycomputer.gateway;

import com.adventnet.meetings.logger.DebugLogger;
import com.adventnet.mycomputer.persistence.PersistenceHandler;

import java.io.IOException;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class Services the commands sent by Server or Viewer.
 * 
 * It interprets the commands, Formats them as outgoing data and sends
 * them to the client.
 * 
 */
public abstract class Servicer
{
    /**
     * Logs under the DebugLogger class name, not under the RDSGatewayLogger name used by the
     * instance logger, so the two streams can be configured separately.
     */
    private static Logger dlogger = Logger.getLogger(DebugLogger.class.getName());

    public static final String CMD_RESOLUTION = "RES";
    public static final String CMD_FWD = "FWD";
    public static final String CMD_IMAGE_TIME = "IMAGETIME";
    /**
     * Equals 9, the length of "IMAGETIME". A prefix test of this length also matches
     * CMD_GATEWAY_IMAGE_TIME, because "IMAGETIMEG" begins with the same nine characters.
     */
    public final static int LEN_IMAGE_TIME = CMD_IMAGE_TIME.length();

    public static final String CMD_GATEWAY_IMAGE_TIME = "IMAGETIMEG";
    public static final String CMD_ECHO = "ECHO";
    public static final String CMD_ALIVE = "ALIVE";
    public static final String CMD_INVITE = "INVITE";
    public static final String CMD_FT_INITIATE = "FILETRANSFER INITIATE";
    public static final String CMD_SEND_BYTES = "SENDBYTES";
    public static final String CMD_GET_SYS_INFO = "GETSYSINFO";
    public static final String CMD_REQ_CTRL = "CTRL";
    /**
     * Holds the same text as CMD_REQ_CTRL, so either constant matches exactly the same incoming
     * line.
     */
    public static final String CMD_CTRL = "CTRL";
    public static final String CMD_SHARE_DISABLE = "SHARE STOP";
    public static final String CMD_SHARE_ENABLE = "SHARE START";
    /**
     * The trailing space in this prefix and in CMD_CURSOR separates the keyword from its
     * arguments, so "W" alone or a longer word starting with W does not match.
     */
    public static final String CMD_WHITEBOARD = "W ";
    public static final String CMD_CURSOR = "CUR ";
    public static final String CMD_ROLE_CHANGE = "ROLE_CHANGE";
    public static final String CMD_BYE = "BYE";
    public static final String CMD_UNKNOWN = "UNKNOWN COMMAND";
    /**
     * The reply form of CMD_UNKNOWN, with the line terminator already appended so it can be sent
     * as is.
     */
    public static final String RSP_UNKNOWN = "UNKNOWN COMMAND\n";
    public static final String ROLE_AGENT = "RDS_AGENT";
    public static final String ROLE_VIEWER = "RDS_VIEWER";

    public static final String CMD_LOGTHIS = "LOGTHIS";

    public static final int IMAGE_JPEG = 1;
    public static final int IMAGE_PNG = 2;

    // timeout value for the client response to ECHO, in milliseconds
    public static final int ECHO_TIMEOUT = 5000;
    /**
     * Shared by every instance to make generated image file names distinct. nextInt can return a
     * negative value, giving names such as "temp-7-PNG--123.png".
     */
    private static Random random = new Random();
    
    /**
     * The constructors below replace this default with the RDSGatewayLogger logger, so it is only
     * seen by code that runs before that assignment.
     */
    protected Logger logger = Logger.global; // Set the default logger
    protected Socket socket;
    protected long id;
    protected String role;
    /**
     * The run flags ask the data threads to keep looping, while the matching Running flags below
     * report whether they are active. stop only clears the run flags.
     */
    protected boolean runOutgoingDataThread;
    protected boolean runIncomingDataThread;
    protected boolean outgoingDataThreadRunning;
    protected boolean incomingDataThreadRunning;
    protected long count;
    protected boolean echoReceived;
    protected SocketUtility socketUtility;
    protected Object outgoingAgentDataNotifier;
    protected Object outgoingViewerDataNotifier;
    
    /**
     * Holds pending Data messages. Every access in this class synchronizes on the list itself, and
     * new entries go to the end except echo requests, which go to the front.
     */
    protected List miscQueue;
    public boolean linkedToSession;
	public boolean flash;
    /**
     * 
     * @param socket -
     *            The socket connection with the client.
     * @param id -
     *            The user's ID.
     * @throws IOException -
     *             If an I/O error occurs when creating the input stream, the
     *             socket is closed, the socket is not connected, or the socket
     *             input has been shutdown using shutdownInput()
     */

    public Servicer(Socket socket, long id, String role) throws IOException
    {
        this.socket = socket;
        this.id = id;
        this.role = role;
        this.flash = false;
        // Must come before the TcpSocketConnection is built on the next lines, so the connection
        // receives the named gateway logger rather than the global default.
        this.logger = Logger.getLogger("RDSGatewayLogger");

        this.runIncomingDataThread = false;
        this.runOutgoingDataThread = false;
        this.linkedToSession = false;

        // The final false argument is passed straight to TcpSocketConnection, and its meaning is
        // defined there.
        socketUtility = new TcpSocketConnection(socket, logger, false);
        socketUtility.setSysId(id);
        outgoingAgentDataNotifier = new Object();
        outgoingViewerDataNotifier = new Object();
        miscQueue = new ArrayList();
    }

    /**
     * 
     * @param socketUtility -
     *            The connection with the client.
     * @param id -
     *            The user's ID.
     */

    public Servicer(SocketUtility socketUtility, long id, String role)
            throws IOException
    {
        // This form leaves the socket field null and relies entirely on the supplied SocketUtility
        // for I/O.
        this.id = id;
       
        this.role = role;
        this.flash = false;
        this.socketUtility =socketUtility;
        this.logger = Logger.getLogger("RDSGatewayLogger");

        this.runIncomingDataThread = false;
        this.runOutgoingDataThread = false;
        this.linkedToSession = false;
        outgoingAgentDataNotifier = new Object();
        outgoingViewerDataNotifier = new Object();
        miscQueue = new ArrayList();
        socketUtility.setSysId(id);
    }
    
    /**
     * 
     * @param flash 
     * - The flash Indicator.
     * @param id -
     *            The user's ID.
     * @param role
     *            Viewer or Agent
     */
    public Servicer(long id, String role,boolean flash)
            throws IOException
    {
    	// Neither a socket nor a socketUtility is assigned here, so any call that goes through
    	// socketUtility needs one set later. cleanup skips the socket only when flash is true.
    	this.id = id;
        this.role = role;
        this.flash = flash;
        this.logger = Logger.getLogger("RDSGatewayLogger");

        this.runIncomingDataThread = false;
        this.runOutgoingDataThread = false;
        this.linkedToSession = false;
        outgoingAgentDataNotifier = new Object();
        outgoingViewerDataNotifier = new Object();
        miscQueue = new ArrayList();
    }
    /**
     * Method to stop the incoming and outgoing data threads.
     */
    public void stop()
    {
        // Only the outgoing thread is notified, because it blocks on outgoingAgentDataNotifier.
        // The incoming flag is simply cleared, and that thread sees it the next time it checks.
        if (true == runOutgoingDataThread)
        {
            // Stop the outgoing threads
            runOutgoingDataThread = false;
            notifyOutgoingDataThread(); // Notify the thread to exit
        }

        if (true == runIncomingDataThread)
        {
            // Stop the incoming data thread
            runIncomingDataThread = false;
        }
    }

    public String getTimeString(long timeInMillis)
    {
        // A fresh formatter is created per call because SimpleDateFormat keeps internal state and
        // is not safe to share between threads. The pattern gives an abbreviated month, the day,
        // and a 24-hour time with no year, in the default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.applyPattern("MMM dd, HH:mm");
        return sdf.format(new Date(timeInMillis));
    }

    /**
     * Used for cleaning the socket's resources
     */
    protected void cleanup()
    {
        logger.log(Level.INFO, "Servicer - Cleaning Up Socket");
        // Flash servicers leave the socket untouched, so socketUtility is not dereferenced for
        // them.
        if(false == flash)
        {
        	socketUtility.cleanUpSocket();
        }
    }

    /**
     * All Outgoing Data types should extend this class. This class has the
     * method <code>send</code> which sends the data. This completes the command
     * and sends it to the client.
     */
    protected abstract class Data
    {
        /**
         * The default send writes only the text form. Subclasses that carry binary data override
         * it to also write bytes or to register an image first.
         */
        public void send() throws IOException
        {
            String s = this.toString();
            socketUtility.send(s);
        }

        public abstract String toString();
    }

    public class KeyEvent extends Data
    {
        private String keyEvent;

        public KeyEvent(String event)
        {
            keyEvent = event;
        }

        public String toString()
        {
            // Passes the event text through unchanged and adds only the line terminator, so the
            // caller must supply the full command text.
            return keyEvent + "\n";
        }
    }

    public class MouseEvent extends Data
    {
        private String mouseEvent;

        public MouseEvent(String event)
        {
            mouseEvent = event;
        }

        public String toString()
        {
            // Like KeyEvent, the stored text goes out as is, followed by a newline.
            return mouseEvent + "\n";
        }
    }

    public class MouseScrollEvent extends Data
    {
        private int rotationCount;

        private long time;

        public MouseScrollEvent(int rotationCount, long time)
        {
            this.rotationCount = rotationCount;
            this.time = time;
        }

        /**
         * Expects exactly two space-separated numbers, without the "MS" keyword. For "3 1000" this
         * sets rotationCount to 3 and time to 1000, and toString later gives "MS 3 1000\n". "MS 3
         * 1000" has three tokens and is rejected. A non-numeric token throws NumberFormatException
         * from the parse calls.
         */
        public MouseScrollEvent(String event)
        {
            StringTokenizer tokenizer = new StringTokenizer(event, " ");
            int tokenCount = tokenizer.countTokens();
            if (tokenCount == 2)
            {
                this.rotationCount = Integer.parseInt(tokenizer.nextToken());
                this.time = Long.parseLong(tokenizer.nextToken());
            }
            else
            {
                dlogger.log(Level.FINEST,
                        "WARNING: Mouse scroll event not processed: "
                                + "invalid event (token count: " + tokenCount
                                + "!");
                // Thrown after the FINEST log, so callers must catch IllegalArgumentException to
                // skip a malformed scroll event.
                throw new IllegalArgumentException("Invalid event (token count: "
                        + tokenCount);
            }
        }

        public String toString()
        {
            return "MS " + rotationCount + " " + time + "\n";
        }
    }

    public class BulkKeyMouseEvent extends Data
    {
        private List keyMouseEvents;

        public BulkKeyMouseEvent(List keyMouseEvents)
        {
            this.keyMouseEvents = keyMouseEvents;
        }

        public int size()
        {
            return keyMouseEvents.size();
        }

        /**
         * Concatenates each element's toString with no separator added. Elements such as KeyEvent
         * already end in a newline, so the result is one line per event. An empty list yields an
         * empty string, and a null element appears as the text "null".
         */
        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            Iterator i = keyMouseEvents.iterator();
            while (i.hasNext())
            {
                sb.append(i.next());
            }
            return sb.toString();
        }
    }
    
    /**
     * This class represents image with Whiteboard and Flash Clients
     */
    public class ImageFlashEvent extends Data
    {
        private SharedImage sharedImage;
        private boolean flash;
        private int uniqueID;
        private Session session;
        private String fileName;
        private String key;
        
        /**
         * The file name combines uniqueID, the image type and a random number, with an extension
         * chosen from the image format. For uniqueID 7, type "PNG" and random 42 it is
         * "temp-7-PNG-42.png". Formats other than PNG or JPEG throw here, after a random number
         * has already been drawn.
         */
        public ImageFlashEvent(SharedImage sharedImage,boolean flash, int uniqueID,Session session, String key)
        {
        	this.sharedImage = sharedImage;
        	this.flash = flash;
        	this.uniqueID = uniqueID;
        	this.session= session;
        	this.key = key;
        	int randomID = random.nextInt();
            if (SharedImage.IMAGE_PNG == sharedImage.getImageFormat()) 
            { 
            	this.fileName = "temp-" + uniqueID + "-" + sharedImage.getImageType() + "-" + randomID + ".png";
            }
            else if (SharedImage.IMAGE_JPEG == sharedImage.getImageFormat())
            {
            	this.fileName = "temp-" + uniqueID + "-" + sharedImage.getImageType() + "-" + randomID + ".jpg";
            }
            else
            {
            	throw new IllegalArgumentException("Image format is invalid: " + sharedImage.getImageFormat());
            }
        }
                
        public void free()
        {
            // Releases this event's single reference to the shared image. Calling free twice would
            // decrement the count twice.
            if (sharedImage != null)
            {
                sharedImage.derefer();
            }
        }

        public int getImageSize() 
        {
            // Returns 0 when no image is attached, so callers can size a null image without a
            // check.
            return (sharedImage != null) ? sharedImage.getBytes().length : 0;
        }
        
        public String toString()
        {
        	// Fields are length, x1, y1, x2, y2, type and file name, in that order. For a
        	// 2048-byte PNG covering 0,0 to 100,50 the line is "IMAGEDATA LENGTH 2048 0 0 100 50
        	// PNG temp-7-PNG-42.png\n". The image bytes are not part of this text.
        	return "IMAGEDATA LENGTH " + sharedImage.getBytes().length+ " " + sharedImage.getX1() + " " + sharedImage.getY1() + " " +  sharedImage.getX2() + " " + sharedImage.getY2()+ " "+sharedImage.getImageType()+" "+this.fileName + "\n";
        }
        
        public void send() throws IOException 
        { 
        	// The bytes never go over this socket. They are stored through Session.putImage under
        	// fileName, and only the header naming that file is sent, and only when the store
        	// reports success.
        	boolean isImageAdded = Session.putImage(this.uniqueID, this.fileName, this.sharedImage, this.session);
            if(isImageAdded)
            {
            	String buf = this.toString();
                socketUtility.send(buf);
            }
            else
            {
            	dlogger.log(Level.FINE, "Image cleaned up while adding to Session. Not sending to Flash Viewer.");
            }
         }
            
        /**
         * Stores the image in the session as send does, but writes nothing to the client. A false
         * result is only logged.
         */
        public void storeImageBuffer()
        {
	        if(!Session.putImage(this.uniqueID, this.fileName, this.sharedImage, this.session))
	        {
	            logger.log(Level.FINE, "Image cleaned and not stored in session");
	        }  
        } 
        
    }
    
      /**
     * This class represents cursor image with Flash Clients
     */
    public class CurImageFlashEvent extends Data
    {
        private SharedImage sharedImage;
        private boolean flash;
        private int uniqueID;
        private Session session;
        private String fileName;
        private String key;
        
        public CurImageFlashEvent(SharedImage sharedImage,boolean flash, int uniqueID,Session session,String key)
        {
        	this.sharedImage = sharedImage;
        	this.flash = flash;
        	this.uniqueID = uniqueID;
        	this.session= session;
        	this.key = key ;
        	int randomID = random.nextInt();
            // Unlike ImageFlashEvent, the extension is always .png and the image format is not
            // checked, so no format is rejected here.
            this.fileName = "temp-" + uniqueID + "-" + sharedImage.getImageType() + "-" + randomID + ".png";		
        }
                
        public void free()
        {
            if (sharedImage != null)
            {
                sharedImage.derefer();
            }
        }

        public int getImageSize() 
        {
            return (sharedImage != null) ? sharedImage.getBytes().length : 0;
        }
        
        public String toString()
        {
        	// Same layout as the Flash image header but with the CURIMG keyword and no image type,
        	// e.g. "CURIMG 512 10 20 42 52 temp-7-CUR-9.png\n".
        	return "CURIMG " + sharedImage.getBytes().length + " " + sharedImage.getX1() + " " + sharedImage.getY1() + " " +  sharedImage.getX2() + " " + sharedImage.getY2() + " "+this.fileName + "\n";
        }
        
        public void send() throws IOException 
        { 
             // As with ImageFlashEvent, nothing is written when the session store fails, so the
             // client never receives a header for an image that was not stored.
             boolean isImageAdded = Session.putImage(this.uniqueID, this.fileName, this.sharedImage, this.session);
             if(isImageAdded)
             {
            	String buf = this.toString();
                socketUtility.send(buf);
             }
             else
             {
            	dlogger.log(Level.FINE, "Cursor Image cleaned up while adding to Session. Not sending to Flash Viewer."); 
             }
        }
    }
    
    public class ImageEvent extends Data
    {
        private boolean flash;
        private int uniqueID;
        private Session session;
        private String fileName;
        public byte[] imageBuffer;
        private String imageType;
        private int uncompresImgLength;
        private int x1, x2, y1, y2;	
        private int monitorNumber;
        
        /**
         * The Boolean flash argument is unboxed into the primitive field, so passing null throws
         * NullPointerException. fileName is generated only for Flash clients and stays null
         * otherwise.
         */
        public ImageEvent(byte[] imageBuffer, String imageType,int uncompresImgLength, int x1, int y1, int x2, int y2,int monitorNumber,Boolean flash, int uniqueID,Session session)
        {
        	this.imageBuffer = imageBuffer;
            this.imageType = imageType;
        	this.flash = flash;
        	this.uniqueID = uniqueID;
        	this.uncompresImgLength = uncompresImgLength;
        	this.session= session;	
        	this.x1 = x1;
			this.x2 = x2;
			this.y1 = y1;
			this.y2 = y2;	
			this.monitorNumber = monitorNumber;
			int randomID = random.nextInt();
			if(flash){
				this.fileName = "temp-" + uniqueID + "-" + imageType + "-" + randomID + ".png";
			}
			
        }
                        
        public int getImageSize() 
        {
            // There is no null check here, unlike the Flash variants, so a null buffer throws
            // NullPointerException.
            return (imageBuffer.length);
        }
        
        public String toString()
        {
            // The two forms differ only in their last field. Flash clients get the file name, and
            // others get the monitor number, e.g. "IMAGEDATA LENGTH 800 4000 0 0 64 64 JPG 1\n"
            // for monitor 1.
            if(flash){
                return "IMAGEDATA LENGTH " + imageBuffer.length + " " + uncompresImgLength + " " + x1 + " " + y1 + " " + x2 + " " + y2+ " "+imageType+" "+fileName + "\n";
            }
        	return "IMAGEDATA LENGTH " + imageBuffer.length + " " + uncompresImgLength + " " + x1 + " " + y1 + " " + x2 + " " + y2+ " "+imageType+" "+monitorNumber + "\n";
        }
        
        public void send() throws IOException
        { 
            // For Flash clients only the header is written, because the text refers to a file name
            // rather than announcing inline bytes.
            if(flash){
                String buf = this.toString();
                socketUtility.send(buf);
            }
            else{
                String buf = this.toString();
                socketUtility.send(buf);
                // The header goes first because it carries imageBuffer.length, which tells the
                // reader how many raw bytes follow.
                socketUtility.send(imageBuffer);
            }
        }
        
        /**
         * The id argument is not read. This always writes the header and then the bytes, even when
         * flash is set, in which case the header ends with the file name.
         */
        public void send(int id) throws IOException
        { 
            String buf = this.toString();
            socketUtility.send(buf);
            socketUtility.send(imageBuffer);           
        }
        
    }
    
    public class CurImageEvent extends Data
    {
        public byte[] imageBuffer;
        private int uncompresImgLength;
			private int x1,x2,y1,y2;

        public CurImageEvent(byte[] imageBuffer,int uncompresImgLength, int x1, int y1, int x2, int y2)
        {
            this.imageBuffer = imageBuffer;
            this.uncompresImgLength = uncompresImgLength;
			this.x1 = x1;
			this.x2 = x2;
			this.y1 = y1;
			this.y2 = y2;
        }
        
        
        public int getImageSize() 
        {
            return (imageBuffer.length);
        }
        
        public String toString()
        {
        	// Layout is compressed length, uncompressed length, then x1 y1 x2 y2, e.g. "CURIMG 300
        	// 1024 5 5 37 37\n".
        	return "CURIMG " +  imageBuffer.length + " " + uncompresImgLength + " " + x1 + " " + y1 + " " + x2 + " " + y2  + "\n";
        }
        
        public void send() throws IOException {
            
            String buf = this.toString();
            socketUtility.send(buf);
            // The raw bytes follow directly after the header, whose first number gives their
            // count.
            socketUtility.send(imageBuffer);           
         }
    }

    
    public class ResolutionEvent extends Data
    {
        private String command;

        public ResolutionEvent(String command)
        {
            this.command = command;
        }

        public String toString()
        {
            return command + "\n";
        }
    }

    public class ImageTimeEvent extends Data
    {
        private String command;

        public ImageTimeEvent(String command)
        {
            this.command = command;
        }

        public ImageTimeEvent(String commandPrefix, int clientID, int imageID,
                long time)
        {
            // With prefix CMD_IMAGE_TIME, clientID 3, imageID 17 and time 1200, this builds
            // "IMAGETIME 3 17 1200". The three-argument form below drops the client ID.
            this.command = commandPrefix + " " + clientID + " " + imageID + " "
                    + time;
        }

        public ImageTimeEvent(String commandPrefix, int imageID, long time)
        {
            this.command = commandPrefix + " " + imageID + " " + time;
        }

        public String toString()
        {
            return command + "\n";
        }
    }

    public class RefreshRequest extends Data
    {
        private String command;

        public RefreshRequest(String command)
        {
            this.command = command;
        }

        public String toString()
        {
            return command + "\n";
        }
    }

    public class ControlRequest extends Data
    {
        private String command;

        public ControlRequest(String command)
        {
            this.command = command;
        }

        public String toString()
        {
            return command + "\n";
        }
    }

    public class SystemInformation extends Data
    {
        private String command;

        private int uniqueID;

        public SystemInformation(String command, int uniqueID)
        {
            this.command = command;
            this.uniqueID = uniqueID;
        }

        public String toString()
        {
            // Appends the unique ID to the command, e.g. "GETSYSINFO 5\n" for CMD_GET_SYS_INFO and
            // 5.
            return command + " " + uniqueID + "\n";
        }
    }

    public class RoleChange extends Data
    {
        private String command;

        private int uniqueID;

        public RoleChange(String command, int uniqueID)
        {
            this.command = command;
            this.uniqueID = uniqueID;
        }

        public String toString()
        {
            // The output is always the ROLE_CHANGE keyword plus uniqueID, e.g. "ROLE_CHANGE 5\n".
            // The stored command does not appear in it.
            return "ROLE_CHANGE " + uniqueID + "\n";
        }
    }

    public class SendMessage extends Data
    {
        private String command;

        public SendMessage(String command)
        {
            this.command = command;
        }

        public String toString()
        {
            return command + "\n";
        }
    }

    public class EchoRequest extends Data
    {
        public EchoRequest()
        {
        }

        public String toString()
        {
            // Matches CMD_ECHO. isAlive puts this message at the head of miscQueue.
            return "ECHO" + "\n";
        }
    }

    public class SessionStatus extends Data
    {
        private boolean sessionStarted;

        public SessionStatus(boolean sessionStarted)
        {
            this.sessionStarted = sessionStarted;
        }

        public String toString()
        {
            if (sessionStarted)
            {
                return "SESSION STARTED" + "\n";
            }
            else
            {
                return "SESSION ENDED" + "\n";
            }
        }
    }

    public class ViewerEvent extends Data
    {
        private boolean viewerConnected;

        /**
         * Shadows Servicer.id. This is the viewer's id, not the id of the servicer sending the
         * message.
         */
        private long id;

        private String viewerType;
        
        private String ipAddress;
        
        private String email;

        /**
         * @param viewerConnected
         * @param id
         * @param viewerType
         * @param ipAddress
         * @param email
         */
        public ViewerEvent(boolean viewerConnected, long id, String viewerType, String ipAddress, String email)
        {
            this.viewerConnected = viewerConnected;
            this.id = id;
            this.viewerType = viewerType;
            this.ipAddress = ipAddress;
            this.email = email;
        }

        public String toString()
        {
            if (viewerConnected)
            {
                // Fields are space-separated with no quoting, so a value containing a space splits
                // into extra tokens, and a null value prints as "null". The disconnected form
                // below carries only the id.
                return "VIEWER CONNECTED " + id + " " + viewerType + " " + ipAddress + " " + email + "\n";
            }
            else
            {
                return "VIEWER DISCONNECTED " + id + "\n";
            }
        }
    }

    public void notifyOutgoingDataThread()
    {
        // viewer and the agent notifier variable is same here.
        synchronized (outgoingAgentDataNotifier)
        {
            // notify wakes at most one thread waiting on outgoingAgentDataNotifier. If none is
            // waiting at that moment the signal is lost, so the waiting thread has to recheck its
            // queues rather than rely on receiving every notify.
            outgoingAgentDataNotifier.notify();
        }
    }

    /**
     * Method to send system ID, ROLE, CHAT SERVER, WMS SERVER as strings
     * to the client.
     */
    protected void sendInitInfo() throws IOException 
    {
        logger.log(Level.FINE,"Sending initialization information ...");
        StringBuffer buffer = new StringBuffer();
        buffer.append("OK\n");	
        // Builds lines of the form "OK", "SYSTEM_ID <id>" and "ROLE <role>", each ending in a
        // newline. The server lines are added only when both servers are known.
        buffer.append("SYSTEM_ID ").append(id).append("\n");
        buffer.append("ROLE ").append(role).append("\n");

        String chatServer = PersistenceHandler.getChatServer();
        String wmsServer = PersistenceHandler.getWmsServer();
        
        // If either server name is null, neither line is added, so the client never sees just one
        // of the two.
        if(null != chatServer && null != wmsServer)
        {
            buffer.append("CHAT_SERVER ").append(chatServer).append("\n");
            buffer.append("WMS_SERVER ").append(wmsServer).append("\n");
            logger.log(Level.FINE,"Sending init info: '" + buffer + "'");
            // The whole block goes out in a single send, so the lines reach the client together
            // and in this order.
            socketUtility.send(buffer.toString());
        }
        else
        {
            logger.log(Level.FINE,"Sending init info without chat server and wms server name: '" + buffer + "'");
            socketUtility.send(buffer.toString());
        }
    }
    
    /**
     * Method to build system ID, ROLE, CHAT SERVER, WMS SERVER as a string
     * for the client.
     */
    protected String sendFlashInitInfo() 
    {
        logger.log(Level.FINE,"Sending initialization information ...");
        StringBuffer buffer = new StringBuffer();
        buffer.append("OK\n");	
        buffer.append("SYSTEM_ID ").append(id).append("\n");
        buffer.append("ROLE ").append(role).append("\n");

        String chatServer = PersistenceHandler.getChatServer();
        String wmsServer = PersistenceHandler.getWmsServer();
        
        if(null != chatServer && null != wmsServer)
        {
            buffer.append("CHAT_SERVER ").append(chatServer).append("\n");
            buffer.append("WMS_SERVER ").append(wmsServer).append("\n");
            logger.log(Level.FINE,"Sending init info: '" + buffer + "'");
            return buffer.toString();
        }
        else
        {
            logger.log(Level.FINE,"Sending init info without chat server and wms server name: '" + buffer + "'");
            return buffer.toString();
        }
        
    }
    
    public boolean isAlive()
    {
        dlogger.log(Level.FINEST, id + " Is alive verification request received!");
        // Reset before the request is queued, so a true result can only come from something
        // setting it during the wait below.
        this.echoReceived = false;
        // send ECHO request as the top most data
        // This will ensure that the data is send top quickly
        EchoRequest echoRequest = new EchoRequest();
        synchronized (miscQueue)
        {
            // Inserted at index 0 so the echo goes out ahead of any messages already waiting in
            // the queue.
            miscQueue.add(0, echoRequest);
        }
        notifyOutgoingDataThread();

        synchronized (this)
        {
            try
            {
                // Waits on this object's monitor for at most ECHO_TIMEOUT (5000 ms). It returns
                // early on a notify on this object or on a spurious wakeup, so the result reflects
                // whatever echoReceived holds at that moment.
                this.wait(ECHO_TIMEOUT);
            }
            catch (InterruptedException ie)
            {

                // Catching the interrupt clears the thread's interrupted status. The method then
                // reports the current echoReceived value instead of propagating the interrupt.
                dlogger.log(Level.FINE, "Interrupted while waiting for echo from Client",
                        ie);
            }
        }
        dlogger.log(Level.FINEST, id + " Client is alive? " + echoReceived);
        return echoReceived;
    }
    /**
     * @param id
     * @param type
     * @param ipAddress
     * @param email i.e. mail id of viewer
     */
    public void viewerConnected(long id, String type, String ipAddress, String email)
    {
        logger.log(Level.FINEST, id + " Viewer connected event notification received!");
        ViewerEvent viewerEvent = new ViewerEvent(true, id, type, ipAddress, email);
        synchronized (miscQueue)
        {
            // Appended at the end, so the viewer notice is sent after messages queued earlier,
            // unlike echo requests.
            miscQueue.add(viewerEvent);
        }
        notifyOutgoingDataThread();
    }

    /**
     * @param id
     * @param type
     * @param ipAddress
     * @param email
     */
    public void viewerDisconnected(long id, String type, String ipAddress, String email)
    {
        logger.log(Level.FINEST, "Viewer disconnected event notification received!");
        ViewerEvent viewerEvent = new ViewerEvent(false, id, type, ipAddress, email);
        synchronized (miscQueue)
        {
            // A disconnect notice queues in the same FIFO order, so it follows any earlier connect
            // notice for the same viewer.
            miscQueue.add(viewerEvent);
        }
        notifyOutgoingDataThread();
    }

 
   }
