/*
 * Callbacks that receive a viewer and its system id when it connects and when it disconnects.
 */
package com.adventnet.mycomputer.gateway;

public interface ViewerListener {
	public void viewerConnected(long sysID, Viewer viewerObject);

	public void viewerDisconnected(long sysID, Viewer viewerObject);
}
