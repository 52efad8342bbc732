package com.adventnet.mycomputer.gateway;

import com.adventnet.mycomputer.persistence.PersistenceHandler;
import com.zoho.wms.asyncweb.server.http.WebSocket;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Gateway starts the remote desktop gateway: the WebSocket listener for HTML5 viewers
 * and the TCP listener for agents and JAVA / ACTIVEX viewers, each client handed to
 * ClientVerifier. The ports are the system properties GatewayNonSslPort and
 * GatewayWebSocketPort.
 */
public class Gateway
{
	public static final Logger LOGGER = Logger.getLogger("RDSGatewayLogger");

	public static final String PORT_TYPE_GATEWAY_WEBSOCKET = "GatewayWebSocketPort"; //No I18N

	public static void main(String[] args) throws IOException
	{
		// Each port falls back to its default, 8080 or 8081, when the property is absent or is not
		// a valid integer.
		int tcpPort = Integer.getInteger(PersistenceHandler.PORT_TYPE_GATEWAY_NON_SSL, 8080);
		int webSocketPort = Integer.getInteger(PORT_TYPE_GATEWAY_WEBSOCKET, 8081);

		ClientVerifier.initialize();
		WebSocket.listen(webSocketPort, WebSocketConnection::new);

		ServerSocket serverSocket = new ServerSocket(tcpPort);
		LOGGER.log(Level.SEVERE, "Gateway listening on TCP port " + tcpPort + " and WebSocket port " + webSocketPort);
		// Accepts forever: each socket is handed to ClientVerifier, and the loop goes straight
		// back to accept the next one.
		while (true) {
			ClientVerifier.newClient(serverSocket.accept(), ClientVerifier.TCP_SOCKET_CONNECTION);
		}
	}
}
