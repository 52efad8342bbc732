/*
 * Stand-in for Zoho's AsyncWeb server (com.zoho.wms.asyncweb.server.http.HttpResponse),
 * which is not served by any registry. Its callers use none of its members.
 */
package com.zoho.wms.asyncweb.server.http;

public class HttpResponse {
}
