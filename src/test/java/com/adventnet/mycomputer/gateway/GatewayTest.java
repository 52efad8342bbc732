/*
 * End-to-end tests of the shared gateway. Each test adds its own meeting row, so no two sessions
 * share a sysID. It then drives an agent and viewers over TCP, or an HTML5 viewer over WebSocket,
 * and checks what the other side receives. The tests cover handshake replies, screen data sent to
 * viewers, viewer input and clipboard sent to the agent, commands in both directions, how sessions
 * end, duplicate agents, handshake errors and host control of input.
 */
package com.adventnet.mycomputer.gateway;

import static com.adventnet.mycomputer.gateway.GatewayClient.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.sym.server.tools.RDSChatHandler;

import java.net.URI;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GatewayTest {

	@BeforeAll
	static void start() throws Exception {
		startGateway();
	}

	@Test
	void agentIsGreetedAndItsAddressStoredInTheMeetingRow() throws Exception {
		long sysId = newMeeting();
		try (GatewayClient agent = new GatewayClient()) {
			agent.send(handshake(key(sysId), "NATIVE", "127.0.0.1:PC1,WORKGROUP,1,301 agent@example.com"));
			assertEquals("OK", agent.readLine());
			assertEquals("SYSTEM_ID " + sysId, agent.readLine());
			assertEquals("ROLE RDS_AGENT", agent.readLine());
			// expect skips any lines between ROLE and TOPIC; the topic comes back empty for this
			// row.
			assertEquals("TOPIC ", agent.expect("TOPIC"));
			agent.expect("DEFAULTSHARE TRUE");
			String stored = null;
			// The address can land in the row after the greeting, so the row is polled every 100
			// ms for up to five seconds.
			for (int i = 0; i < 50 && stored == null; i++) {
				Thread.sleep(100);
				try (Connection c = DriverManager.getConnection(DB_URL)) {
					ResultSet rs = c.createStatement().executeQuery("SELECT IP_ADDRESS, RESOURCE_ID FROM RCOnGoingMeetings WHERE MEETING_KEY = " + sysId);
					rs.next();
					stored = rs.getString(1) == null ? null : rs.getString(1) + " " + rs.getLong(2);
				}
			}
			assertEquals("127.0.0.1 301", stored);
		}
	}

	@Test
	void javaViewerJoinsTheAgentsSession() throws Exception {
		long sysId = newMeeting();
		try (GatewayClient agent = agent(sysId); GatewayClient viewer = new GatewayClient()) {
			viewer.send(handshake(key(sysId), "JAVA", "127.0.0.2 viewer@example.com") + "EMAIL viewer@example.com\n");
			assertEquals("OK", viewer.readLine());
			assertEquals("SYSTEM_ID " + sysId, viewer.readLine());
			assertEquals("ROLE RDS_VIEWER", viewer.readLine());
			String viewerId = viewer.expect("VIEWER_ID ").substring("VIEWER_ID ".length());
			viewer.expect("SESSION STARTED");
			agent.expect("VIEWER CONNECTED " + viewerId + " JAVA 127.0.0.2 viewer@example.com");
		}
	}

	@Test
	void screenImagesAndCursorReachTheViewer() throws Exception {
		long sysId = newMeeting();
		String image = "I".repeat(300);
		String cursor = "C".repeat(150);
		try (GatewayClient agent = agent(sysId); GatewayClient viewer = viewer(sysId, agent)) {
			agent.send("RES 1024 768\n");
			// The first number after LENGTH, 300, is the count of image bytes that follow the
			// header line; the header reaches the viewer unchanged.
			agent.send("IMAGEDATA LENGTH 300 900 0 0 100 100 BMP 1\n" + image);
			agent.send("CURIMG 150 1 2 3 4\n" + cursor);
			agent.send("IMAGETIME 7\nFINISHED\n");
			assertEquals("RES 1024 768", viewer.expect("RES"));
			assertEquals("IMAGEDATA LENGTH 300 900 0 0 100 100 BMP 1", viewer.readLine());
			viewer.expectBytes(image);
			// The cursor header gains a 0 after its length on the way to the viewer: CURIMG 150 1
			// 2 3 4 becomes CURIMG 150 0 1 2 3 4.
			assertEquals("CURIMG 150 0 1 2 3 4", viewer.readLine());
			viewer.expectBytes(cursor);
			assertEquals("IMAGETIME 7", viewer.readLine());
			assertEquals("FINISHED", viewer.readLine());
			// IMAGETIME 7 is sent on to the viewer and also answered to the agent as IMAGETIMEG 7.
			agent.expect("IMAGETIMEG 7");
		}
	}

	@Test
	void shortImageAndTheNextCommandInOneWriteBothReachTheViewer() throws Exception {
		long sysId = newMeeting();
		try (GatewayClient agent = agent(sysId); GatewayClient viewer = viewer(sysId, agent)) {
			// Header, five image bytes and the next commands arrive in one write, so exactly five
			// bytes must be cut after the header and IMAGETIME read from the rest.
			agent.send("RES 1024 768\nIMAGEDATA LENGTH 5 10 0 0 100 100 BMP 1\nhelloIMAGETIME 7\nFINISHED\n");
			viewer.expect("RES 1024 768");
			assertEquals("IMAGEDATA LENGTH 5 10 0 0 100 100 BMP 1", viewer.readLine());
			viewer.expectBytes("hello");
			assertEquals("IMAGETIME 7", viewer.readLine());
			assertEquals("FINISHED", viewer.readLine());

			// This header ends in a carriage return, and its newline comes in a write 300 ms
			// later; the header must still be read whole, with the image starting after the
			// newline.
			agent.send("IMAGEDATA LENGTH 5 10 0 0 100 100 BMP 1\r");
			Thread.sleep(300);
			agent.send("\nworldIMAGETIME 8\nFINISHED\n");
			assertEquals("IMAGEDATA LENGTH 5 10 0 0 100 100 BMP 1", viewer.readLine());
			viewer.expectBytes("world");
			assertEquals("IMAGETIME 8", viewer.readLine());
		}
	}

	@Test
	void viewerKeysAndMouseReachTheAgent() throws Exception {
		long sysId = newMeeting();
		try (GatewayClient agent = agent(sysId); GatewayClient viewer = viewer(sysId, agent)) {
			viewer.send("K 65 1\n");
			agent.expect("K 65 1");
			viewer.send("M 10 20 1\n");
			agent.expect("M 10 20 1");
			viewer.send("MS 3 100\n");
			agent.expect("MS 3 100");
			// BULK KM 2 announces two key or mouse lines, which reach the agent right after it and
			// in the same order.
			viewer.send("BULK KM 2\nK 66 1\nM 5 6 0\n");
			agent.expect("BULK KM 2");
			assertEquals("K 66 1", agent.readLine());
			assertEquals("M 5 6 0", agent.readLine());
		}
	}

	@Test
	void clipboardGoesBothWays() throws Exception {
		long sysId = newMeeting();
		try (GatewayClient agent = agent(sysId); GatewayClient viewer = viewer(sysId, agent)) {
			// A viewer's CLIP carries a byte count and then the data. From the agent, CLIP names
			// the target viewer before the count, and the viewer receives only the count.
			viewer.send("CLIP 5\nhello");
			agent.expect("CLIP 5");
			assertEquals("hello", agent.readLine());
			agent.send("CLIP " + viewer.viewerId + " 5\nworld");
			viewer.expect("CLIP 5");
			assertEquals("world", viewer.readLine());
			// A CLIP count that is not a number ends this viewer's connection, which the agent is
			// told as VIEWER DISCONNECTED.
			viewer.send("CLIP x\nREFRESH\n");
			agent.expect("VIEWER DISCONNECTED " + viewer.viewerId);
		}
	}

	@Test
	void viewerCommandsReachTheAgentAndTheChat() throws Exception {
		List<String> chats = new CopyOnWriteArrayList<String>();
		// A handler on the RDSChatHandler logger collects the logged messages, so the test can see
		// what INITIATE_CHAT led to.
		Logger chatLogger = Logger.getLogger(RDSChatHandler.class.getName());
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				chats.add(record.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		};
		chatLogger.addHandler(handler);
		long sysId = newMeeting();
		try (GatewayClient agent = agent(sysId); GatewayClient viewer = viewer(sysId, agent)) {
			viewer.send("CTRL REQUEST\n");
			agent.expect("CTRL REQUEST");
			viewer.send("REFRESH\n");
			agent.expect("REFRESH");
			viewer.send("CMD CAD\n");
			agent.expect("CMD CAD");
			// Waiting for the REFRESH that follows shows the gateway has read past INITIATE_CHAT
			// before the log is checked; the logged chat must hold resource ID 301 and the
			// viewer's email.
			viewer.send("INITIATE_CHAT\nREFRESH\n");
			agent.expect("REFRESH");
			assertTrue(chats.toString().contains("[301, viewer@example.com]"), chats.toString());
		} finally {
			chatLogger.removeHandler(handler);
		}
	}

	@Test
	void agentMessagesReachTheViewer() throws Exception {
		long sysId = newMeeting();
		try (GatewayClient agent = agent(sysId); GatewayClient viewer = viewer(sysId, agent)) {
			agent.send("SHARE STOP\n");
			viewer.expect("SHARE STOP");
			// ROLE_CHANGE naming a viewer reaches that viewer, and the agent is answered
			// ROLE_CHANGE_ACCEPTED.
			agent.send("ROLE_CHANGE " + viewer.viewerId + "\n");
			viewer.expect("ROLE_CHANGE " + viewer.viewerId);
			agent.expect("ROLE_CHANGE_ACCEPTED");
			// SENDBYTES gives a byte count and a target viewer; the four bytes after the line
			// reach that viewer unchanged.
			agent.send("SENDBYTES 4 " + viewer.viewerId + "\ndata");
			viewer.expect("SENDBYTES 4 " + viewer.viewerId);
			viewer.expectBytes("data");
		}
	}

	@Test
	void agentByeOrAnUnreadableImageHeaderEndsTheSession() throws Exception {
		// Each ending runs in turn on a fresh meeting: the agent's BYE, and an image header whose
		// third number, x, is not a number.
		for (String last : new String[] {"BYE\n", "IMAGEDATA LENGTH 11 11 x 0 100 100 BMP 1\nSHARE STOP\n"}) {
			long sysId = newMeeting();
			try (GatewayClient agent = agent(sysId); GatewayClient viewer = viewer(sysId, agent)) {
				agent.send(last);
				viewer.expect("SESSION ENDED");
			}
		}
	}

	@Test
	void viewerByeAndAgentCloseAreTold() throws Exception {
		long sysId = newMeeting();
		try (GatewayClient agent = agent(sysId); GatewayClient leaving = viewer(sysId, agent); GatewayClient staying = viewer(sysId, agent)) {
			// A viewer's BYE only tells the agent VIEWER DISCONNECTED, while closing the agent's
			// socket ends the session for the viewer that stays.
			leaving.send("BYE\n");
			agent.expect("VIEWER DISCONNECTED " + leaving.viewerId);
			agent.close();
			staying.expect("SESSION ENDED");
		}
	}

	@Test
	void html5ViewerJoinsOverWebSocket() throws Exception {
		long sysId = newMeeting();
		BlockingQueue<Object> frames = new LinkedBlockingQueue<Object>();
		WebSocketClient html5 = new WebSocketClient(new URI("ws://127.0.0.1:" + webSocketPort + "/?meetingkey=" + key(sysId))) {
			public void onOpen(ServerHandshake handshake) {
			}
			public void onMessage(String message) {
				frames.add(message);
			}
			public void onMessage(ByteBuffer bytes) {
				frames.add(bytes);
			}
			public void onClose(int code, String reason, boolean remote) {
			}
			public void onError(Exception ex) {
			}
		};
		try (GatewayClient agent = agent(sysId)) {
			assertTrue(html5.connectBlocking(10, TimeUnit.SECONDS));
			// Each handshake line goes as its own text frame, and the key is also given in the
			// connect URL.
			for (String line : handshake(key(sysId), "HTML5", "127.0.0.3 html@example.com").split("\n")) {
				html5.send(line);
			}
			String init = (String) frames.poll(10, TimeUnit.SECONDS);
			// A WebSocket viewer gets one INIT_RESPONSE line with OK, the sysID, the role and
			// PROMPT, where TCP clients get separate lines.
			assertTrue(init.startsWith("INIT_RESPONSE OK " + sysId + " RDS_VIEWER PROMPT "), init);
			agent.expect("VIEWER CONNECTED");
			agent.send("RES 1024 768\nIMAGEDATA LENGTH 3 9 0 0 10 10 PNG 1\nabc");
			Object frame;
			// Text frames before the image header are skipped; a binary frame, or null after a
			// timeout, fails the test.
			while (!((frame = frames.poll(10, TimeUnit.SECONDS)) instanceof String && ((String) frame).startsWith("IMAGEDATA"))) {
				assertTrue(frame instanceof String, "no image header before " + frame);
			}
			assertEquals("IMAGEDATA LENGTH 3 9 0 0 10 10 PNG 1\n", frame);
			// The header arrives as a text frame that keeps its newline, and the image bytes as
			// the next binary frame.
			assertEquals(ByteBuffer.wrap("abc".getBytes()), frames.poll(10, TimeUnit.SECONDS));
			html5.closeBlocking();
			agent.expect("VIEWER DISCONNECTED");
			boolean reading = true;
			// Polls for up to five seconds until no thread is still inside
			// WebSocketConnection.readLine, proving the reader ends when the socket closes.
			for (int i = 0; i < 50 && reading; i++) {
				Thread.sleep(100);
				reading = Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
						.anyMatch(call -> call.getClassName().equals(WebSocketConnection.class.getName()) && call.getMethodName().equals("readLine"));
			}
			assertTrue(!reading, "a reader still waits on the closed WebSocket");
		} finally {
			html5.closeBlocking();
		}
	}

	@Test
	void handshakeErrorsAreAnswered() throws Exception {
		// Waits up to five seconds for verifiers from earlier tests to finish, so the count read
		// next holds steady.
		for (int i = 0; i < 50 && !ClientVerifier.usedVerifierMap.isEmpty(); i++) {
			Thread.sleep(100);
		}
		int verifiers = ClientVerifier.cvCount;
		// A verifier for the unknown socket type 0 must end within ten seconds and leave cvCount
		// unchanged.
		ClientVerifier unknownSocketType = new ClientVerifier(0);
		unknownSocketType.join(10000);
		assertEquals(verifiers, ClientVerifier.cvCount);

		long sysId = newMeeting();
		// handleClient takes handshake text without CONN_DETAILS and returns the reply; version M4
		// is refused.
		assertEquals("INVALID VERSION\n", ClientVerifier.handleClient("START\nVERSION M4\nKEY " + key(sysId) + "\nCLIENT_TYPE FLASH\nIP_ADDRESS 127.0.0.4 flash@example.com\n"));
		try (GatewayClient client = new GatewayClient()) {
			client.send(handshake("abcdefgh", "NATIVE", "127.0.0.1:PC1,WORKGROUP,1,301 agent@example.com"));
			assertEquals("INVALID KEY", client.readLine());
		}
		try (GatewayClient client = new GatewayClient()) {
			// A well-formed key for a sysID with no meeting row is refused as well.
			client.send(handshake(key(sysId + 500000), "NATIVE", "127.0.0.1:PC1,WORKGROUP,1,301 agent@example.com"));
			assertEquals("INVALID KEY", client.readLine());
		}
		try (GatewayClient client = new GatewayClient()) {
			client.send("CONN_DETAILS 7 a b c\nHELLO\n");
			assertEquals("Invalid GWADDR / START protocol", client.readLine());
		}
		try (GatewayClient client = new GatewayClient()) {
			client.send("CONN_DETAILS 7 a b c\nGWRESET " + key(sysId) + "\n");
			assertEquals("GWRESET OK", client.readLine());
		}
	}

	@Test
	void secondAgentWhileTheFirstAnswersEchoIsRefused() throws Exception {
		long sysId = newMeeting();
		// A second agent for the same meeting makes the gateway send ECHO to the first; once the
		// first answers, the second is told DUPLICATE CLIENT.
		try (GatewayClient first = agent(sysId); GatewayClient second = new GatewayClient()) {
			second.send(handshake(key(sysId), "NATIVE", "127.0.0.1:PC2,WORKGROUP,1,302 other@example.com"));
			first.expect("ECHO");
			first.send("ECHO\n");
			assertEquals("DUPLICATE CLIENT", second.readLine());
		}
	}

	@Test
	void hostControlsInputAndStopsTheMeeting() throws Exception {
		long alone = newMeeting();
		try (GatewayClient viewer = new GatewayClient()) {
			viewer.send(handshake(key(alone), "JAVA", "127.0.0.2 viewer@example.com") + "EMAIL viewer@example.com\n");
			viewer.expect("VIEWER_ID ");
			// allowControl on a meeting that has a viewer but no agent must not throw.
			Session.allowControl(alone, false);
		}

		long sysId = newMeeting();
		try (GatewayClient agent = agent(sysId); GatewayClient viewer = viewer(sysId, agent)) {
			Session.allowControl(sysId, false);
			// With control off the key event is dropped, so the next line the agent reads is
			// REFRESH.
			viewer.send("K 65 1\nREFRESH\n");
			assertEquals("REFRESH", agent.readLine());
			Session.allowControl(sysId, true);
			viewer.send("M 1 2 0\n");
			assertEquals("M 1 2 0", agent.readLine());

			Session.agentMessages(sysId, Session.CMD_STOPMEET);
			agent.expect("STOPMEET");
			String line;
			// After STOPMEET every line the viewer reads must be STOPMEET until its connection
			// closes.
			while ((line = viewer.readLine()) != null) {
				assertTrue(line.equals("STOPMEET"), line);
			}
			assertNull(viewer.readLine());
		}
	}
}
