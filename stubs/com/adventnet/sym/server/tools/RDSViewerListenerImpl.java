/*
 * Plain stand-in for Desktop Central's RDSViewerListenerImpl (com.adventnet.sym.server.tools),
 * the host program that is not rebuilt here: it logs the viewer events it is handed.
 */
package com.adventnet.sym.server.tools;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RDSViewerListenerImpl {
    private static final Logger LOGGER = Logger.getLogger(RDSViewerListenerImpl.class.getName());

    public static void handleViewerConnection(String sysId, Long clientId, String email, String ipAddress, String viewerType) {
        LOGGER.log(Level.INFO, "Viewer connected: " + sysId + " / " + clientId + " / " + email + " / " + ipAddress + " / " + viewerType);
    }

    public static void handleViewerDisconnection(String sysId, Long clientId, String email, String ipAddress, String viewerType) {
        LOGGER.log(Level.INFO, "Viewer disconnected: " + sysId + " / " + clientId + " / " + email + " / " + ipAddress + " / " + viewerType);
    }
}
