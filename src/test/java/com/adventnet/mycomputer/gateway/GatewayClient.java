/*
 * Test client that speaks the gateway's line protocol over TCP, together with static helpers that
 * start one shared gateway and prepare its data. startGateway must run first. It picks two free
 * ports, loads the schema into an in-memory H2 database, sets the port properties and runs
 * Gateway.main on a daemon thread, then polls until the TCP port accepts connections. newMeeting
 * inserts a meeting row. agent and viewer connect, send the handshake and read up to the lines
 * showing that the session is set up. Text goes out and comes back as ISO-8859-1, one byte per
 * character.
 */
package com.adventnet.mycomputer.gateway;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.fail;

import com.adventnet.mycomputer.common.EncodeDecodeKey;
import com.adventnet.mycomputer.persistence.PersistenceHandler;
import com.adventnet.persistence.Persistence;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A TCP client of the gateway, as an agent or a JAVA viewer, and the gateway that the
 * tests share: started once through Gateway.main on free ports with a private H2 database.
 */
class GatewayClient implements AutoCloseable {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
	 * the gateway and every test see the same tables.
	 */
	static final String DB_URL = "jdbc:h2:mem:gatewaytest;DB_CLOSE_DELAY=-1";
	static int tcpPort;
	static int webSocketPort;
	/**
	 * The counter is incremented before use, so the first meeting gets sysID 1001, and concurrent
	 * callers still get distinct IDs.
	 */
	private static final AtomicLong NEXT_SYS_ID = new AtomicLong(1000);

	final Socket socket;
	private final InputStream in;
	String viewerId;

	static synchronized void startGateway() throws Exception {
		// A non-zero port means the gateway is already running; synchronized keeps two callers
		// from starting it twice.
		if (tcpPort != 0) {
			return;
		}
		tcpPort = freePort();
		webSocketPort = freePort();
		System.setProperty(Persistence.URL_PROPERTY, DB_URL);
		try (Connection c = DriverManager.getConnection(DB_URL)) {
			c.createStatement().execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
		}
		System.setProperty(PersistenceHandler.PORT_TYPE_GATEWAY_NON_SSL, String.valueOf(tcpPort));
		System.setProperty(Gateway.PORT_TYPE_GATEWAY_WEBSOCKET, String.valueOf(webSocketPort));
		Thread gateway = new Thread(() -> {
			try {
				Gateway.main(new String[0]);
			} catch (IOException ioe) {
				throw new RuntimeException(ioe);
			}
		}, "Gateway");
		gateway.setDaemon(true);
		gateway.start();
		// Tries up to 100 times, 100 ms apart (about ten seconds); the first connection that
		// succeeds proves the listener is up.
		for (int i = 0; i < 100; i++) {
			try (Socket probe = new Socket("127.0.0.1", tcpPort)) {
				return;
			} catch (IOException notYet) {
				Thread.sleep(100);
			}
		}
		fail("gateway did not start");
	}

	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Adds a meeting row, as the host does, and returns its sysID. */
	static long newMeeting() throws Exception {
		long sysId = NEXT_SYS_ID.incrementAndGet();
		try (Connection c = DriverManager.getConnection(DB_URL)) {
			c.createStatement().execute("INSERT INTO RCOnGoingMeetings (MEETING_KEY, MEETING_STATUS) VALUES (" + sysId + ", 1)");
		}
		return sysId;
	}

	static String key(long sysId) {
		return EncodeDecodeKey.getEncodedMeetingKey(String.valueOf(sysId), EncodeDecodeKey.generateRandomID());
	}

	static String handshake(String key, String clientType, String ipAddress) {
		return "CONN_DETAILS 7 a b c\nSTART\nVERSION M5\nKEY " + key + "\nCLIENT_TYPE " + clientType + "\nIP_ADDRESS " + ipAddress + "\n";
	}

	static GatewayClient agent(long sysId) throws IOException {
		GatewayClient agent = new GatewayClient();
		agent.send(handshake(key(sysId), "NATIVE", "127.0.0.1:PC1,WORKGROUP,1,301 agent@example.com"));
		agent.expect("DEFAULTSHARE TRUE");
		return agent;
	}

	static GatewayClient viewer(long sysId, GatewayClient agent) throws IOException {
		GatewayClient viewer = new GatewayClient();
		viewer.send(handshake(key(sysId), "JAVA", "127.0.0.2 viewer@example.com") + "EMAIL viewer@example.com\n");
		// The viewer's ID comes from its VIEWER_ID line, and the agent must then see that ID in
		// its VIEWER CONNECTED line.
		viewer.viewerId = viewer.expect("VIEWER_ID ").substring("VIEWER_ID ".length());
		viewer.expect("SESSION STARTED");
		agent.expect("VIEWER CONNECTED " + viewer.viewerId + " JAVA 127.0.0.2 viewer@example.com");
		return viewer;
	}

	GatewayClient() throws IOException {
		socket = new Socket("127.0.0.1", tcpPort);
		// A ten-second read timeout makes a missing reply fail the test with an exception instead
		// of hanging.
		socket.setSoTimeout(10000);
		in = socket.getInputStream();
	}

	void send(String data) throws IOException {
		socket.getOutputStream().write(data.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** Returns the next line, or null at the end of the stream. */
	String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		// Reads one byte at a time so that no bytes after the newline are buffered away from
		// expectBytes; a carriage return stays part of the line.
		while ((b = in.read()) != '\n') {
			if (b == -1) {
				// At the end of the stream a partial line is still returned, and null only when
				// nothing was read.
				return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
			}
			line.write(b);
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	/** Reads lines up to the first that starts with the given text and returns it. */
	String expect(String start) throws IOException {
		List<String> skipped = new ArrayList<String>();
		String line;
		while ((line = readLine()) != null) {
			if (line.startsWith(start)) {
				return line;
			}
			skipped.add(line);
		}
		return fail("no line starting '" + start + "', got " + skipped);
	}

	void expectBytes(String data) throws IOException {
		// readNBytes blocks until that many bytes arrive or the stream ends; data.length() is the
		// byte count because ISO-8859-1 uses one byte per character.
		assertArrayEquals(data.getBytes(StandardCharsets.ISO_8859_1), in.readNBytes(data.length()));
	}

	public void close() throws IOException {
		socket.close();
	}
}
