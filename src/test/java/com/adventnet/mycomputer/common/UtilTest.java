/*
 * Checks two Util helpers. createChat returns a positive ID that differs between calls.
 * isGatewayAlive is true for a 200 answer from host:port and false for a 404 or a port with
 * nothing listening.
 */
package com.adventnet.mycomputer.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class UtilTest {

	@Test
	void createChatReturnsTheNewChatsId() throws Exception {
		long first = Util.createChat("owner@example.com", "Support");
		long second = Util.createChat("owner@example.com", "Support");
		assertTrue(first > 0);
		assertNotEquals(first, second);
	}

	@Test
	void gatewayIsAliveWhenItsHttpServerAnswers() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler reads the status from this one-element array on every request, so changing
		// it switches the answer without restarting the server.
		int[] status = {200};
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(status[0], -1);
			exchange.close();
		});
		server.start();
		try {
			assertTrue(Util.isGatewayAlive("127.0.0.1:" + server.getAddress().getPort()));
			status[0] = 404;
			assertFalse(Util.isGatewayAlive("127.0.0.1:" + server.getAddress().getPort()));
		} finally {
			server.stop(0);
		}
		int closedPort;
		// Binding and closing port 0 leaves a port with no listener, which covers the
		// refused-connection case.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		assertFalse(Util.isGatewayAlive("127.0.0.1:" + closedPort));
	}
}
