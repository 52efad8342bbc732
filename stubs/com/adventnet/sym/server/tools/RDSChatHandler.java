/*
 * Plain stand-in for Desktop Central's RDSChatHandler (com.adventnet.sym.server.tools),
 * the host program that is not rebuilt here: it logs the chat requests it is handed.
 */
package com.adventnet.sym.server.tools;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RDSChatHandler {
    private static final Logger LOGGER = Logger.getLogger(RDSChatHandler.class.getName());
    private static final RDSChatHandler INSTANCE = new RDSChatHandler();

    public static RDSChatHandler getInstance() {
        return INSTANCE;
    }

    public void rdsChatViewerInit(List<String> arguments) {
        LOGGER.log(Level.INFO, "Viewer chat initiated: " + arguments);
    }
}
