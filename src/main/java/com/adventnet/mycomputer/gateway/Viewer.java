/*
 * Declares what a connected viewer offers the gateway: identity and session details, and callbacks
 * for connect, disconnect and session start or end. It also covers delivery of images and of
 * resolution, user and image-time updates, clipboard and raw byte transfer, one-way and
 * request-reply messages, and control over its own lifetime and socket. No behaviour is fixed
 * here, so each implementation decides how these calls reach its client.
 */
package com.adventnet.mycomputer.gateway;

public interface Viewer {
	public int getID();
	public Long getClientId();

	public String getType();

	public String getIpAddress();

	public String getEmail();

	public String getStartTime();

	public boolean flashViewer();

	public boolean isViewerInactive();

	public void viewerConnected(long sysID, String viewerIpAddress, String eventDetails, String email);

	public void viewerDisconnected(long sysID, String viewerIpAddress, String eventDetails, String email);

	public void sessionStarted();

	public void sessionEnded();

	public void newImage(SharedImage sharedImage);

	public void addImage(byte[] i, int x, int y, int width, int height, int algoId);

	/**
	 * Longer form of addImage that also carries the image size, a uuId and a sequence number.
	 */
	public void addImage(byte[] i, int x, int y, int width, int height, int algoID, int imageSize, String uuId, int sequenceNumber);

	// Sends a message to the client
	public void sendMessage(String message);
	
	public void newResolution(String agentResolution);

	public void newAgentUser(String agentUser);

	public void newImageTime(String imageTime);
	
	public void sendClipBoardData(byte[] data, int type);
	
	public void sendByteData(byte[] data, String viewerType);

	// Sends messages to client and waits for reply
	public String sendAndReceive(String message);

	public void flashLogout();
	
	public void grantControl(String email);

	public boolean isAlive();

    public void stop();

    public void cleanUpSocket();

    public ClipboardData getClipboardData();

	public void sendClipInfoMsg(String msg);

    
}
