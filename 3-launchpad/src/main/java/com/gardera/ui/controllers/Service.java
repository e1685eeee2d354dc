/*
 * Holds a static HttpClient and a static HttpContext that the controllers pass to their requests;
 * constructing a Service registers the cookie store as an attribute of that shared context.
 */
package com.gardera.ui.controllers;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class Service {
	public Service() {
		// Runs on every construction, so each new instance sets the same attribute again on the
		// one shared context.
		context.setAttribute("the-phi.com", cookieStore);
	}

	/* Create a basic one-off HTTP Client */
	public static CloseableHttpClient httpclient;
	
	/* Shared HTTP context and cookie store */
	public static HttpContext context = new BasicHttpContext();
	public static CookieStore cookieStore = new BasicCookieStore();

	static {
		httpclient = HttpClients.createDefault();
	}
	
}
