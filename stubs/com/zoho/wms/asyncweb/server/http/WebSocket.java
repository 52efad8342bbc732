/*
 * Stand-in for Zoho's AsyncWeb server (com.zoho.wms.asyncweb.server.http.WebSocket),
 * which is not served by any registry. It hands on to Java-WebSocket: listen opens a
 * WebSocket server, and each connection gets a new WebSocket from the factory, told of
 * onConnect with the remote address and the query parameters, of onMessage per text
 * frame and of onClose. write sends a text or a binary frame.
 */
package com.zoho.wms.asyncweb.server.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public abstract class WebSocket {
    private static final Logger LOGGER = Logger.getLogger(WebSocket.class.getName());

    private org.java_websocket.WebSocket connection;

    public abstract void onConnect(HttpRequest req, HttpResponse res) throws IOException;

    public abstract void onMessage(String message) throws IOException;

    public abstract void onClose() throws IOException;

    public void write(String message) throws IOException {
        connection.send(message);
    }

    public void write(byte[] data) throws IOException {
        connection.send(data);
    }

    public void close() throws IOException {
        connection.close();
    }

    public static WebSocketServer listen(int port, final Supplier<? extends WebSocket> factory) {
        WebSocketServer server = new WebSocketServer(new InetSocketAddress(port)) {
            public void onOpen(org.java_websocket.WebSocket conn, ClientHandshake handshake) {
                WebSocket socket = factory.get();
                socket.connection = conn;
                conn.setAttachment(socket);
                try {
                    socket.onConnect(new HttpRequest(conn.getRemoteSocketAddress().getAddress().getHostAddress(), handshake.getResourceDescriptor()), new HttpResponse());
                } catch (IOException ioe) {
                    LOGGER.log(Level.SEVERE, "WebSocket connect failed", ioe);
                    conn.close();
                }
            }

            public void onMessage(org.java_websocket.WebSocket conn, String message) {
                try {
                    ((WebSocket) conn.getAttachment()).onMessage(message);
                } catch (IOException ioe) {
                    LOGGER.log(Level.SEVERE, "WebSocket message failed", ioe);
                }
            }

            public void onClose(org.java_websocket.WebSocket conn, int code, String reason, boolean remote) {
                try {
                    ((WebSocket) conn.getAttachment()).onClose();
                } catch (IOException ioe) {
                    LOGGER.log(Level.SEVERE, "WebSocket close failed", ioe);
                }
            }

            public void onError(org.java_websocket.WebSocket conn, Exception ex) {
                LOGGER.log(Level.SEVERE, "WebSocket error", ex);
            }

            public void onStart() {
                LOGGER.log(Level.INFO, "WebSocket listener started on port " + getPort());
            }
        };
        server.setReuseAddr(true);
        server.start();
        return server;
    }
}
