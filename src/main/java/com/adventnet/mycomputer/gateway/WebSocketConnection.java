/*
 * Adapts a server-side WebSocket to the SocketUtility read and send calls. The server's onMessage
 * callback queues each incoming text message and wakes readLine, which blocks on queueMutexObject
 * until a message is queued. readImage builds binary data by joining such messages. Outgoing
 * strings and byte arrays of up to 6,000,000 bytes go out as single frames, while larger arrays
 * are split into chunks sent between a CHUNK_DATA header and a CHUNK_END marker. onConnect must
 * run first, since it creates the queue and both monitor objects and passes the connection to
 * ClientVerifier. onClose marks the connection CLOSED and wakes both readLine and
 * notifyOnSocketClose.
 */
package com.adventnet.mycomputer.gateway;

import com.zoho.wms.asyncweb.server.http.HttpRequest;
import com.zoho.wms.asyncweb.server.http.HttpResponse;
import com.zoho.wms.asyncweb.server.http.WebSocket;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WebSocketConnection extends WebSocket implements SocketUtility {

	private static final Logger LOGGER = Logger.getLogger("RDSGatewayLogger");
	private static final int WS_MAX_CHUNK_SIZE = 6000000; //6MB
	private static final String CMD_CHUNK_DATA = "CHUNK_DATA";
	private static final String CMD_CHUNK_END = "CHUNK_END";
	
	/**
	 * webSocketStatus starts at 0, so a connection counts as CLOSED until onConnect sets
	 * VERIFYING. Reads and sends throw IOException only in the CLOSED state.
	 */
	public static final int CLOSED = 0;
	public static final int CONNECTED = 1;
	public static final int VERIFYING = 2;
	
	private String clientIpAddress;
	private String clientMeetingKey;
	private String clientVersion;

	/**
	 * notifyOnSocketClose waits on this monitor, and onClose notifies it.
	 */
	private Object wsCloseNotifyObj;
	private Long sysId;
	
	private int webSocketStatus;
	
	/**
	 * readLine waits on this monitor while messageQueue is empty, and onMessage and onClose notify
	 * it.
	 */
	private Object queueMutexObject;
	private ConcurrentLinkedQueue<String> messageQueue;

	@Override
	public void onConnect(HttpRequest req, HttpResponse res) throws IOException {
		try {
			LOGGER.info("WS - Received Connection Request");
			
			clientIpAddress = req.getRemoteAddr();
			clientMeetingKey = req.getParameter("meetingkey");
			clientVersion = req.getParameter("version");
			
			// Created before ClientVerifier.newClient is called, so the queue and monitors are in
			// place for any message or read that follows.
			messageQueue = new ConcurrentLinkedQueue<String>();
			
			queueMutexObject = new Object();
			wsCloseNotifyObj = new Object();
			
			setWebSocketStatus(WebSocketConnection.VERIFYING);
			ClientVerifier.newClient(this, ClientVerifier.WEB_SOCKET_CONNECTION);
			
			LOGGER.info("Client IP - "+clientIpAddress+"\nClient MeetingKey - "+clientMeetingKey);
		}
		catch(Exception ex) {
			LOGGER.severe("WS - Exception in OnConnect - "+ex);
			// A failure during setup leaves the connection CLOSED, so later reads and sends throw
			// IOException.
			webSocketStatus = WebSocketConnection.CLOSED;
		}
	}

	@Override
	public void onMessage(String command) throws IOException {
		try {
			if(command != null) {
				LOGGER.fine("WS - OnMessage received - "+command);
				// The message is queued outside the lock, yet its notify cannot be missed, because
				// readLine checks for emptiness and waits while holding the same monitor.
				messageQueue.add(command);
				synchronized(queueMutexObject) {
					queueMutexObject.notify();
				}
			}
		}
		catch(Exception ex) {
			LOGGER.log(Level.SEVERE, "WS - OnMessage Exception - ", ex);
			throw new IOException();
		}
	}

	@Override
	public void onClose() throws IOException {
		LOGGER.info("WS - Closing WebSocket Conenction of - "+clientIpAddress);
		// With the queue gone, a reader woken below fails its next peek with NullPointerException,
		// which readLine turns into IOException.
		messageQueue = null;
		
		setWebSocketStatus(WebSocketConnection.CLOSED);
		synchronized(wsCloseNotifyObj){
			wsCloseNotifyObj.notify();
		}
		synchronized(queueMutexObject){
			queueMutexObject.notify();
		}
	}

	@Override
	public String readLine() throws IOException {
		String message = null;
		// Checked only on entry. A close during the wait is detected through the nulled queue
		// instead.
		if(webSocketStatus == CLOSED) {
			LOGGER.log(Level.SEVERE, "WS - readline - WebSocket is in closed state... throwing IOException");
			throw new IOException("WebSocket Connection is Closed");
		}
		
		do {
			try {
				// Messages come out in arrival order, one whole message per call, with no
				// splitting into lines.
				message = messageQueue.peek();
				if(message != null) {
					messageQueue.remove();
					return message;
				}
				
				synchronized (queueMutexObject) {
					// Emptiness is rechecked under the lock so that a message queued since the
					// peek is not waited past. After a wakeup the loop peeks again.
					if(messageQueue.isEmpty()) {
						queueMutexObject.wait();
					}
				}
			}
			catch(InterruptedException interExcep) {
				LOGGER.log(Level.SEVERE, "WS - readline - Interrupted Exception while reading from message queue - ",interExcep);
				throw new IOException(interExcep);
			}
			catch(NullPointerException npExcep) {
				LOGGER.log(Level.SEVERE, "WS - readline - Null Pointer Exception while reading from message queue - ",npExcep);
				throw new IOException();
			}
			catch(Exception ex) {
				LOGGER.log(Level.SEVERE, "WS - readline - Unknown Exception while reading from message queue - ",ex);
				throw new IOException();
			}
		}while(message == null);
		
		return message;
	}

	@Override
	public void readImage(byte[] imageBuffer) throws IOException {
		int imgBufferLength = 0;
		StringBuffer imgStrBuffer = new StringBuffer();
		String binaryMsg = null;
		byte[] tempImageBuffer = null;
		
		try {
			// Length is counted in chars over whole messages, so the last message may overshoot.
			// Example: a 10-byte buffer and 4-char messages stop after three messages, at 12
			// chars.
			while(imgBufferLength < imageBuffer.length) {
				binaryMsg = readLine();
				imgStrBuffer.append(binaryMsg);
				imgBufferLength = imgStrBuffer.length();
			}
			
			// Converted with the platform default charset. At most imageBuffer.length bytes are
			// copied, and a shorter result leaves the rest of imageBuffer unchanged.
			tempImageBuffer = (String.valueOf(imgStrBuffer)).getBytes();
			
			if(tempImageBuffer.length > imageBuffer.length) {
				LOGGER.log(Level.INFO, "WS - readImage - Byte data read is greater than the required bytes!");
				LOGGER.log(Level.INFO, "WS - readImage - Skipping exceeded byte data");
				System.arraycopy(tempImageBuffer, 0, imageBuffer, 0, imageBuffer.length);
			}
			else if(tempImageBuffer.length == imageBuffer.length) {
				LOGGER.log(Level.INFO, "WS - readImage - Byte data read successfully!");
				System.arraycopy(tempImageBuffer, 0, imageBuffer, 0, imageBuffer.length);
			}
			else {
				LOGGER.log(Level.INFO, "WS - readImage - Byte data read is smaller than the required bytes!");
				System.arraycopy(tempImageBuffer, 0, imageBuffer, 0, tempImageBuffer.length);
			}
		}
		catch(IOException ioEx) {
			LOGGER.log(Level.SEVERE, "WS - readImage - Exception while reading binary data",ioEx);
			throw ioEx;
		}
		catch(Exception ex) {
			LOGGER.log(Level.SEVERE, "WS - readImage - Exception while reading binary data",ex);
		}
	}

	@Override
	public void readBytes(byte[] imageBuffer) throws IOException {
		// STUB
	}

	@Override
	public void send(String msg) throws IOException {
		if(webSocketStatus == CLOSED) {
			LOGGER.severe( "WS - Send - WebSocket is closed... throwing IOException");
			throw new IOException("WebSocket Connection is Closed");
		}
		
		try {
			// A null message is logged and dropped without an exception.
			if(msg != null) {
				write(msg);
				LOGGER.log(Level.FINE,"WS - Send - MSG : "+msg);
			}
			else {
				LOGGER.severe("WS - Send - Message to send is null");
			}
		}
		catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "WS - Send - Exception while sending - ", ex);
			// The original exception is only logged, and the new IOException carries no cause.
			throw new IOException();
		}
	}
	
	public void splitAndSend(byte[] binaryData) throws Exception {
		final String sourceMethod = "splitAndSend - ";
		
		String chnkCmd = null;
		int offSet = 0;
		int binaryLength = binaryData.length;
		int chunkCount;
		byte[][] resultArray;
		try {
			// Example: 13,000,000 bytes give ceil(2.17) = 3 chunks of 6,000,000, 6,000,000 and
			// 1,000,000 bytes. 12,000,000 bytes give exactly 2 full chunks, because the last-chunk
			// test is strictly greater-than.
			chunkCount = (int)Math.ceil(binaryLength / (double) WS_MAX_CHUNK_SIZE);
			
			resultArray = new byte[chunkCount][];
			for ( int index = 0; index < resultArray.length; index++) {
				if ((offSet + WS_MAX_CHUNK_SIZE) > binaryLength) { // last chunk
					resultArray[index] = new byte[binaryLength - offSet];
					System.arraycopy(binaryData, offSet, resultArray[index], 0, binaryLength - offSet);
				} 
				else {
					resultArray[index] = new byte[WS_MAX_CHUNK_SIZE];
					System.arraycopy(binaryData, offSet, resultArray[index], 0, WS_MAX_CHUNK_SIZE);
				}
				offSet = offSet + WS_MAX_CHUNK_SIZE;
			}
			
			// The header gives the receiver the chunk count, chunk size and total length, e.g.
			// "CHUNK_DATA 3 6000000 13000000". Each chunk then goes out as its own binary frame,
			// followed by the CHUNK_END text frame.
			chnkCmd = CMD_CHUNK_DATA+" "+chunkCount+" "+WS_MAX_CHUNK_SIZE+" "+binaryLength;
			write(chnkCmd);
			LOGGER.log(Level.INFO, sourceMethod+"Sending Chunk Data - "+chnkCmd);
			
			for ( int index = 0; index < resultArray.length; index++) {
				LOGGER.log(Level.INFO,sourceMethod+ "Sending Chunk - "+index);
				write(resultArray[index]);
			}
			
			write(CMD_CHUNK_END);
			LOGGER.log(Level.INFO, sourceMethod+"Sending Chunk data ended");
		}
		catch(Exception ex) {
			LOGGER.log(Level.SEVERE, sourceMethod+"Exception while sending chunk - ",ex);
			throw ex;
		}
	}

	@Override
	public void send(byte[] binaryData) throws IOException {
		if(webSocketStatus == CLOSED) {
			LOGGER.log(Level.SEVERE,"WS - Send - WebSocket is closed... throwing IOException");
			throw new IOException("WebSocket Connection is Closed");
		}
		
		try {
			if(binaryData != null) {
				// An array of exactly 6,000,000 bytes still goes out as one frame, and only larger
				// ones are chunked.
				if(binaryData.length <= WS_MAX_CHUNK_SIZE) {
					write(binaryData);
				}
				else {
					splitAndSend(binaryData);
				}
			}
			else {
				LOGGER.severe("WS - Send - binaryData to send is null");
			}
		}catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "WS - Send - Exception while sending - ", ex);
			throw new IOException();
		} 
	}
	
	@Override
    public void setSysId(long sysId){
    	this.sysId = sysId;
    }
	
	@Override
	public String getClientIpAddress() {
		return clientIpAddress;
	}

	@Override
	public void cleanUpSocket() {
		// If close throws, the status is left unchanged and the exception is only logged.
		try {
			LOGGER.info("WS - cleanUp - Closing Socket Connection");
			close();
			setWebSocketStatus(WebSocketConnection.CLOSED);
		} catch (Exception excep) {
			LOGGER.log(Level.SEVERE,"WS - cleanUp - Exception while cleaning up - ", excep);
		}	
	}

	@Override
	public void notifyOnSocketClose() {
		try {
			synchronized(wsCloseNotifyObj) {
				// Rechecked after every wakeup, so the method returns only once the status is
				// CLOSED, or at once if it already is. An interrupt ends the wait with only a log
				// entry.
				while(webSocketStatus != CLOSED) {
					wsCloseNotifyObj.wait();
				}
			}
		}
		catch(InterruptedException iExcep) {
			LOGGER.log(Level.SEVERE, "WS - notifyOnSocketClose: Interrupted Exception while waiting for close event.",iExcep);
		}
		catch(Exception excep) {
			LOGGER.log(Level.SEVERE, "WS - notifyOnSocketClose: Exception while Waiting for close event.",excep);
		}
		
	}
	
	/**
	 * Every status change is logged with the client IP.
	 */
	public void setWebSocketStatus(int webSocketStatus) {
		LOGGER.info("WS - WebSocket status of "+clientIpAddress+" changed to - "+webSocketStatus);
		this.webSocketStatus = webSocketStatus;
	}

}
