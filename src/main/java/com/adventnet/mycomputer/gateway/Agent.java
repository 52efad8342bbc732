/*
 * Contract through which the gateway drives one connected agent. It forwards viewer input (keys,
 * mouse, scroll, bulk batches, clipboard bytes), reports viewer connects and disconnects, carries
 * image timing figures, and passes text commands such as refresh, control requests, whiteboard,
 * system info and role change. The interface holds no state and fixes no order of calls.
 */
package com.adventnet.mycomputer.gateway;

import java.util.List;

public interface Agent {
	public void allowControl(boolean controlAllowed);

	public boolean isAlive();

	public String getIpAddress();

	public String getDisplayName();

	public void stop();

	public void viewerConnected(long id, String type, String ipAddress, String email);

	public void viewerDisconnected(long id, String type, String ipAddress, String email);

	public void sendClipBoardData(byte[] clipBuffer, int length);

	public void newGatewayImageTime(int imageBatchID, long timeTakenInMillis);

	public void newImageTime(int clientID, int imageBatchID, long time);

	public void newKeyEvent(Servicer.KeyEvent keyEvent);

	public void newMouseEvent(Servicer.MouseEvent mouseEvent);

	public void newMouseScrollEvent(Servicer.MouseScrollEvent mouseScrollEvent);

	public void newBulkKeyMouseEvent(List keyMouseEvents);

	public void requestRefresh(String command);

	public void whiteBoard(String command);

	public void requestControl(String command);

	public void systemInfo(String command, int uniqueID);

	public void roleChange(String command, int uniqueID);

	// Sends a message to the agent
	public void sendMessage(String command);

	public void resetLastImageTime();
}
