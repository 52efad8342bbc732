/*
 * Stand-in for Zoho's AsyncWeb server (com.zoho.wms.asyncweb.server.http.HttpRequest),
 * which is not served by any registry: the remote address and query parameters of the
 * request that opened a WebSocket.
 */
package com.zoho.wms.asyncweb.server.http;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class HttpRequest {
    private String remoteAddr;
    private Map<String, String> parameters = new HashMap<String, String>();

    public HttpRequest(String remoteAddr, String resource) {
        this.remoteAddr = remoteAddr;
        int query = resource.indexOf('?');
        if (query != -1) {
            for (String pair : resource.substring(query + 1).split("&")) {
                int eq = pair.indexOf('=');
                String name = eq == -1 ? pair : pair.substring(0, eq);
                String value = eq == -1 ? "" : pair.substring(eq + 1);
                parameters.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
    }

    public String getRemoteAddr() {
        return remoteAddr;
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }
}
